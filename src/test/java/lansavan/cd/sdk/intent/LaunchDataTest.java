/*
 * Verifies that the SDK's launch data comes from the intent that started the game screen, and that
 * a later new intent leaves it as it was. The screen is rebuilt with a chosen intent, then each
 * launch getter is checked for what it answers when the intent carries nothing for it.
 */
package lansavan.cd.sdk.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import lansavan.cd.sdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchDataTest extends SdkTestBase {
    /** Ends the game screen and starts it again from the given intent. */
    protected void restartWith(Intent intent) throws Exception {
        // The running screen goes through pause, stop and destroy before a new one is built, so
        // the rebuilt screen gets a full create cycle with the given intent.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    @Test
    public void launchDataComesFromTheStartIntent() throws Exception {
        restartWith(new Intent(Intent.ACTION_MAIN).putExtra("push_id", "p7"));
        assertEquals("p7", sdk.GetStringDataFromLaunchBundle("push_id"));
        // A key missing from the bundle answers an empty string, not null, while the other getters
        // answer -1, null or an empty string.
        assertEquals("", sdk.GetStringDataFromLaunchBundle("other"));
        assertEquals(-1, sdk.GetEnterType());
        assertNull(sdk.GetEnterArgs());
        assertNull(sdk.GetFbBuffer());
        assertNull(sdk.GetDetailInfoFromFacebook());
        assertEquals("", sdk.getDeepLinkInfo());

        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("push_id", "p8"));
        assertEquals("p8", activity.getIntent().getStringExtra("push_id"));
        // The activity's intent now holds p8, yet the SDK still answers p7: launch data is taken
        // at start and a new intent does not refresh it.
        assertEquals("p7", sdk.GetStringDataFromLaunchBundle("push_id"));
    }
}
