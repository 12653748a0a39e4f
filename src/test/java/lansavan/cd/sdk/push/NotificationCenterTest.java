/*
 * Checks that local notifications appear only while the game screen is closed, and that tapping
 * one starts the game screen with the push type in its intent. tap() fires the content intent of
 * each notification whose title matches, runs pending work, and returns the first activity
 * started.
 */
package lansavan.cd.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;

import lansavan.cd.sdk.SdkTestBase;

public class NotificationCenterTest extends SdkTestBase {
    /** Taps the notification with this title and returns the screen it started. */
    private Intent tap(Application app, NotificationManager nm, String title) throws Exception {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Every notification with that title is fired, so a repeated title would start more
            // than one screen; only the first started is checked.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) n.contentIntent.send();
        }
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void notifiesOnlyWhenTheGameIsClosedAndTheTapStartsIt() throws Exception {
        Application app = activity.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCenter.ShowNotification(app, "Energy", "Your energy is full");
        // While the screen is running, ShowNotification posts nothing.
        assertEquals(0, shadowOf(nm).size());

        controller.pause().stop().destroy();
        NotificationCenter.ShowNotification(app, "Energy", "Your energy is full");
        // The title-and-text form tags the launch with LocalPush_Reboot as notification_from.
        assertEquals("LocalPush_Reboot", tap(app, nm, "Energy").getStringExtra("notification_from"));
        Intent push = new Intent().putExtra("local_push_title", "Chest").putExtra("local_push_content", "Open it")
                .putExtra("local_push_type", "daily");
        // The intent form reads the title, text and type from the local_push_ extras, and the type
        // becomes notification_from.
        NotificationCenter.ShowNotification(app, push);
        assertEquals("daily", tap(app, nm, "Chest").getStringExtra("notification_from"));
        // Both notifications are still posted after being tapped.
        assertEquals(2, shadowOf(nm).size());
    }
}
