/*
 * Shows the app's request notification and removes notifications by id. Each time showNotification
 * is called, buildNotification makes a new notification, only its text is set, and it is posted
 * under NOTIFICATION_ID, so a new message replaces the one on screen. notifyIfActivityLaunched
 * does not touch the notification manager; it posts an EventBus message carrying
 * NotificationController's clear action.
 */
package com.renvivex.swstclient.transport;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.renvivex.easiair.client.R;
import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.action.NotificationController;
import com.renvivex.swstclient.activity.BaseNotificationActivity;
import com.renvivex.swstclient.activity.DeviceListActivity;
import com.renvivex.swstclient.application.MyApplication;

public class NotificationHelper {

    /**
     * Fixed id used by every showNotification call; pass it to cancelNotification to remove that
     * notification.
     */
    public static final int NOTIFICATION_ID = 1;

    /** Android 8 and later show a notification only in a channel. */
    private static final String CHANNEL_ID = "requests";

    /**
     * Resolved once when the class is first used, so the application instance must already exist
     * by then.
     */
    private static NotificationManager notificationManager = (NotificationManager) MyApplication.getInstance()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    public static void showNotification(String content) {
        NotificationCompat.Builder builder = NotificationHelper.buildNotification();
        builder.setContentText(content);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(int notificationId) {
        notificationManager.cancel(notificationId);
    }

    /**
     * Posts the clear event only when the intent targets a BaseNotificationActivity subclass. A class name
     * that cannot be loaded is logged and ignored.
     */
    public static void notifyIfActivityLaunched(Intent intent) {
        if (intent != null && intent.getComponent() != null) {
            Class<?> cls = null;
            try {
                // Loads the target class by name only to test its type; the activity itself is not
                // started here.
                cls = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (cls != null && BaseNotificationActivity.class.isAssignableFrom(cls)) {
                EventBus.getInstance().post(new EventMessage(NotificationController.actionClearNotificationInside));
            }
        }
    }

    /**
     * Tapping opens DeviceListActivity and dismisses the notification. Request code 0 and the same
     * flags make every build reuse the same PendingIntent.
     */
    private static NotificationCompat.Builder buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every build; creating a channel whose id already exists does not add a
            // second channel, it only updates the name.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    MyApplication.getInstance().getString(R.string.notification_channel_requests),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getInstance(), CHANNEL_ID);

        // Uses the system default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentTitle(MyApplication.getInstance().getString(R.string.app_name));
        builder.setSmallIcon(com.renvivex.easiair.client.R.mipmap.app_launcher);
        builder.setAutoCancel(true);

        Intent intent = new Intent(MyApplication.getInstance(), DeviceListActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(MyApplication.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        return builder;
    }
}
