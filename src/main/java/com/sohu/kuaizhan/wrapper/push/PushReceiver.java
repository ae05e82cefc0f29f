/*
 * Broadcast receiver that turns each push callback into a system notification. It reads the
 * message and URL extras, builds a launch intent for the app's own entry activity carrying the
 * URL, and posts a notification whose tap opens it. Ids from nextId keep each notification and its
 * PendingIntent separate. On Android O and later a channel is created before building.
 */
package com.sohu.kuaizhan.wrapper.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sohu.kzpush.config.PushBuildConfig;

/**
 * 收到推送后发通知，点击打开启动页并带上推送的URL
 */
public class PushReceiver extends BroadcastReceiver {
    /**
     * Same channel id on every call; createNotificationChannel with an existing id does not add a
     * second channel.
     */
    private static final String CHANNEL_ID = "kzpush";
    // 每条通知不同的id和request code
    private static int mNextId = (int) System.currentTimeMillis();

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(PushBuildConfig.CALLBACK_TO_APPS_DATA);
        String url = intent.getStringExtra(PushBuildConfig.CALLBACK_TO_APPS_URL);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This extra is what MainActivity.openPushUrl reads; when it is absent the app shows its
        // normal main page.
        launch.putExtra(PushBuildConfig.CALLBACK_TO_APPS_URL, url);
        int id = nextId();
        // A distinct request code per notification keeps PendingIntents from matching one another,
        // so each tap carries its own URL; with a shared code, FLAG_UPDATE_CURRENT would overwrite
        // the extras of the earlier one.
        PendingIntent pending = PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist only from API 26; older versions use the channel-less builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(appName)
                .setContentText(message)
                .setContentIntent(pending)
                .setAutoCancel(true);
        // Uses the same id as the request code; auto-cancel removes the notification once tapped.
        manager.notify(id, builder.build());
    }

    /**
     * Synchronized so receivers on different threads never get the same id; the counter starts
     * from the current time cast to int and wraps on overflow.
     */
    private static synchronized int nextId() {
        return mNextId++;
    }
}
