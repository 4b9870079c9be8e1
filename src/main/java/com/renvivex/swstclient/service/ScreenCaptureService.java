/*
 * Puts the process in the foreground with a low-importance notification while the screen is
 * captured, then tells ScreenCaptureManager the service is running.
 */
package com.renvivex.swstclient.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.renvivex.easiair.client.R;
import com.renvivex.swstclient.util.ScreenCaptureManager;

/**
 * The foreground service the system asks for while the screen is captured (Android 10 and
 * later): the projection may only be taken once it runs in the foreground.
 */
public class ScreenCaptureService extends Service {
    private static final String CHANNEL_ID = "screen_capture";
    private static final int NOTIFICATION_ID = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26; creating one with an existing id again
        // only updates that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.mirror_running), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.screen_capture_running))
                .build();
        // The three-argument startForeground with a service type exists only from API 29, so older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // Runs after startForeground, so the manager hears of the service only once it is already
        // in the foreground.
        ScreenCaptureManager.getInstance().onServiceStarted();
        // The system does not recreate the service after killing the process; capture has to be
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only by start commands.
        return null;
    }
}
