/*
 * Turns an alarm broadcast's extras into one posted notification. A missing or empty message drops
 * the broadcast. A missing title falls back to the app name. The identifier extra sets the
 * notification id, so a later broadcast with the same identifier replaces the earlier
 * notification.
 */
package com.mivedor.wedding;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mivedor.wedding.Password.Password;

/**
 * Posts the local notification that WeddingViewHelper.scheduleNotification set an alarm for, from
 * the "title" and "message" extras. A tap opens the app.
 */
public class MyNotificationPublisher extends BroadcastReceiver {

    /**
     * The single channel all of these notifications are posted to on Android O and later.
     */
    static final String CHANNEL_ID = "com.mivedor.wedding.channelId";

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        // Without a message nothing is posted and nothing is logged.
        if (message == null || message.isEmpty()) {
            return;
        }
        String title = intent.getStringExtra("title");
        if (title == null || title.isEmpty()) {
            title = context.getString(R.string.app_name);
        }
        String identifier = intent.getStringExtra("identifier");
        AppLog.debug("MyNotificationPublisher", "notification: " + identifier);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change it, so this can run on every
            // broadcast. Below Android O there are no channels and the builder needs none.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Wedding", NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId(CHANNEL_ID);
        }
        Intent openApp = new Intent(context, Password.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is used for every notification, so all of them share one PendingIntent.
        // FLAG_IMMUTABLE is required by newer Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // The identifier's hashCode becomes the id, so the same identifier replaces its earlier
        // notification. Without an identifier every notification shares id 0 and replaces the
        // previous one.
        notificationManager.notify(identifier != null ? identifier.hashCode() : 0, builder.build());
    }
}
