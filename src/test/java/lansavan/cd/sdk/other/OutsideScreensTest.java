/*
 * Checks the screens the SDK opens outside the game: a Facebook page, an email chooser, rating,
 * the store's subscription page, a toast, the clipboard and moving the task to the back. next()
 * pops the next started activity intent in start order. Each start is therefore consumed once, and
 * null means nothing was started.
 */
package lansavan.cd.sdk.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import lansavan.cd.sdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OutsideScreensTest extends SdkTestBase {
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void outsideScreensOpen() throws Exception {
        sdk.OpenUrl("mygame");
        assertEquals("https://www.facebook.com/mygame", next().getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        sdk.OpenUrl("mygame");
        assertEquals("fb://page/mygame", next().getDataString());

        sdk.SendAndroidEMail("help@example.com", "Hi", "Body");
        // The mail intent sits inside a chooser under EXTRA_INTENT, and the address goes in as a
        // one-element array.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        sdk.TurnToRate();
        idle();
        // Rating starts no activity here, even after pending work has run.
        assertNull(next());

        String subs = "https://play.google.com/store/account/subscriptions";
        sdk.TurnToSub();
        // TurnToSub starts nothing until some activity in the store package is registered to
        // resolve the subscriptions address; after that, it opens that package directly.
        assertNull(next());
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(subs)).setPackage("com.android.vending");
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new android.content.pm.ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        sdk.TurnToSub();
        assertEquals("com.android.vending", next().getPackage());
        sdk.OpenPlayStoreSubscriptions();
        assertEquals(subs, next().getDataString());

        // Only the message is checked; it is what shows as the toast text.
        sdk.ShowSystemMsgWindow("Title", "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        sdk.CopyToClipborad("CODE42");
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE42", clip.getPrimaryClip().getItemAt(0).getText().toString());
        sdk.CallMoveTaskToBack();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
