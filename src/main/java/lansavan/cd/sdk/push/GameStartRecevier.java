/*
 * Handles taps on local notifications. It reads the push type, looks up the player activity class
 * through SDKManager, and opens that activity with the type under notification_from. Failures are
 * only logged.
 */
package lansavan.cd.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import lansavan.cd.sdk.SDKManager;
import lansavan.cd.sdk.log.LogCenter;

public class GameStartRecevier extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String pushType = intent.getStringExtra("local_push_type");
            Class<?> unityPlayerClz = SDKManager.getUnityPlayerActivityClass(context);
            if (null == unityPlayerClz) {
                LogCenter.e("get unity class failed");
                return;
            }
            Intent launchIntent = new Intent(context, unityPlayerClz);
            launchIntent.putExtra("notification_from", pushType);
            // A new-task flag is required because startActivity is called from a receiver context,
            // not an activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "launch game from local push failed: " + ex.getMessage());
        }
    }

    private static final String LOG_TAG = "UnityGameStartReceiver";
}
