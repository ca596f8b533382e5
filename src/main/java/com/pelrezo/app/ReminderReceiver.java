package com.pelrezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the app's notices: a timed reminder's alarm (set by ReminderStore) arrives here, and
 * LaunchWatch posts its watch notices through notify().
 */
public class ReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        String launchId = intent.getStringExtra("launch");
        if (launchId == null) return;
        notify(context, launchId, intent.getStringExtra("title"), intent.getStringExtra("text"),
                intent.getIntExtra("notification", 0));
    }

    /** Posts a notification about a launch; a tap opens the app at that launch. */
    @SuppressWarnings("deprecation")
    static void notify(Context context, String launchId, String title, String text,
                       int notificationId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again only updates its name and description.
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    context.getString(R.string.reminder_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getString(R.string.reminder_channel_description));
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // The notification id doubles as the request code, so each notice keeps its own launch.
        PendingIntent open = PendingIntent.getActivity(context, notificationId,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("open_launch", launchId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true);
        manager.notify(notificationId, builder.build());
    }
}
