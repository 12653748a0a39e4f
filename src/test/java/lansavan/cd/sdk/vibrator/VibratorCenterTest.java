/*
 * Checks through Robolectric's shadow that a vibrate request reaches the Android vibrator, and
 * that the SDK's vibrator check follows what the device reports.
 */
package lansavan.cd.sdk.vibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;

import lansavan.cd.sdk.SdkTestBase;

public class VibratorCenterTest extends SdkTestBase {
    @Test
    public void vibratesForTheScaledDuration() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(sdk.hasVibrator());
        sdk.vibrator(3);
        assertTrue(shadowOf(vibrator).isVibrating());
        // An input of 3 must become a 105 ms vibration, so the SDK scales the value it is given.
        assertEquals(105, shadowOf(vibrator).getMilliseconds());
        shadowOf(vibrator).setHasVibrator(false);
        assertFalse(sdk.hasVibrator());
    }
}
