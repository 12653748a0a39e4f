/*
 * Checks what starting the game screen leaves behind: SDKManager holds the activity,
 * LansaVanMultiCenter's start flag is set, Firebase holds the user property u_font_size as
 * "normal", and the app version reads 1.0.0.
 */
package lansavan.cd.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.LansaVanMultiCenter;

import org.junit.Test;

public class StartTest extends SdkTestBase {
    @Test
    public void startingTheGameScreenStartsEveryCenter() {
        assertSame(activity, sdk.getUnityActivity());
        assertTrue(LansaVanMultiCenter.GameStartFlag);
        assertEquals("normal", FirebaseAnalytics.getInstance(activity).userProperties.get("u_font_size"));
        assertEquals("1.0.0", sdk.GetAppVersion());
    }
}
