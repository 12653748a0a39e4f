/*
 * Posts local notifications unless LansaVanMultiCenter.GameStartFlag is set, choosing a builder
 * path by Android version. Both overloads need the ic_launcher_adaptive mipmap and route taps as
 * broadcasts to GameStartRecevier, which opens the game. The title/message overload tags pushes
 * LocalPush_Reboot and uses fixed ids, so a newer notification replaces the older one. The intent
 * overload reads the title, content and type extras and gives each notification its own id. Below
 * Jelly Bean only the first overload posts anything, and its notification opens the game activity
 * directly.
 */
package lansavan.cd.sdk.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.unity3d.player.LansaVanMultiCenter;

import lansavan.cd.sdk.SDKManager;
import lansavan.cd.sdk.log.LogCenter;
import lansavan.cd.sdk.tools.ResourcesHelper;

public class NotificationCenter {
    public static void ShowNotification(Context context, String title, String msg) throws Exception{
        if (LansaVanMultiCenter.GameStartFlag)
        {
            return;
        }

        // An id of 0 is treated as not found, and nothing is posted.
        int icon = ResourcesHelper.getMipMapId(context, "ic_launcher_adaptive");
        if (icon == 0) {
            LogCenter.e("UnityNotifCenter", "get icon failed");
            return;
        }

        Intent intent = new Intent(context, GameStartRecevier.class);
        intent.putExtra("notification_from", PushConst.PushSource.LocalPush_Reboot.toString());
        intent.putExtra("local_push_type", PushConst.PushSource.LocalPush_Reboot.toString());
        // The fixed request code combined with FLAG_UPDATE_CURRENT means every call shares one
        // PendingIntent, whose extras are replaced by the latest call.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, OriRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel_push";
            // Re-creating an existing channel id is allowed. The platform keeps the behaviour
            // settings the channel first had, so editing the lights or vibration here does not
            // change installs that already have the channel.
            NotificationChannel channel = new NotificationChannel(channelId, "tfgame", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // Values alternate between off and on durations in milliseconds, starting with a 100
            // ms delay.
            channel.setVibrationPattern(new long[] {100, 200, 300, 400, 500, 400, 300, 200, 400});
            nm.createNotificationChannel(channel);
            Notification note = new Notification.Builder(context,channelId)
                    .setContentTitle(title)
                    .setSmallIcon(icon)
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent).build();
            nm.notify(1, note);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setContentIntent(pIntent);
            builder.setSmallIcon(icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
            // Without channels, sound, vibration and lights come from DEFAULT_ALL.
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setAutoCancel(true);
            nm.notify(0, builder.build());
        } else {
            // This path skips GameStartRecevier, so no push type reaches the game. getNotification
            // is used because build needs Jelly Bean.
            Intent launchIntent = new Intent(context, SDKManager.getInstance().getUnityPlayerActivityClass());
            PendingIntent contentIntent = PendingIntent.getActivity(context, OriRequestCode, launchIntent, 0);
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setContentIntent(contentIntent)
                    .setNumber(1)
                    .getNotification();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            nm.notify(1, notification);
        }
    }

    public static void ShowNotification(Context context, Intent intent) throws Exception {
        if (LansaVanMultiCenter.GameStartFlag)
        {
            return;
        }
        int icon = ResourcesHelper.getMipMapId(context, "ic_launcher_adaptive");
        if (icon == 0) {
            LogCenter.e("UnityNotifCenter", "get icon failed");
            return;
        }
        String title = intent.getStringExtra("local_push_title");
        String msg = intent.getStringExtra("local_push_content");
        String rawType = intent.getStringExtra("local_push_type");
        // The millisecond clock cast to int keeps its low 32 bits and serves as both the
        // notification id and the request code; for example, pushes posted one second apart get
        // ids 1000 apart.
        int notificationId = (int) System.currentTimeMillis();
        // The title and content are required. The type is optional, and when absent
        // GameStartRecevier reads null for it.
        if (null == title || title.isEmpty() || null == msg || msg.isEmpty()) {
            LogCenter.e("title is null or content is null in local push");
            return;
        }
        Intent receiverIntent = new Intent(context, GameStartRecevier.class);
        receiverIntent.putExtra("local_push_title", title);
        receiverIntent.putExtra("local_push_content", msg);
        if (null != rawType && !rawType.isEmpty()) {
            receiverIntent.putExtra("local_push_type", rawType);
        }
        // Each notification gets its own request code, so a tap delivers that push's own extras.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, notificationId, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "game_notification";
            NotificationChannel channel = new NotificationChannel(channelId, "GameInfo", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[] {100, 200, 300, 400, 500, 400, 300, 200, 400});
            nm.createNotificationChannel(channel);
            Notification note = new Notification.Builder(context,channelId)
                    .setContentTitle(title)
                    .setSmallIcon(icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent).build();
            nm.notify(notificationId, note);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setContentIntent(pIntent);
            builder.setSmallIcon(icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
            builder.setDefaults(Notification.DEFAULT_ALL);
            // High priority is the pre-channel counterpart of the channel's IMPORTANCE_HIGH.
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            nm.notify(notificationId, builder.build());
        }
    }

    /**
     * Used by both PendingIntents of the title/message overload, so each call updates the same
     * one; the intent overload uses per-notification codes instead.
     */
    private static int OriRequestCode = 7751;
}
