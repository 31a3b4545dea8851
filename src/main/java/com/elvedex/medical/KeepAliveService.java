package com.elvedex.medical;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * KeepAliveService
 *
 * Minimal foreground service that keeps the Android process alive.
 *
 * It only holds a lightweight persistent notification so Android does not
 * suspend or kill the process.
 */
public class KeepAliveService extends Service {

    /**
     * This runs on every start, including a sticky restart with a null intent. The intent is never
     * read, so null is fine.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();

        // Each start must post this notification through startForeground, because the service is
        // launched with startForegroundService.
        Notification notification = new NotificationCompat.Builder(this, "KeepAliveChannel")
            .setContentTitle("Total Relief Medical")
            .setContentText("Connected — receiving calls, pages & messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setSilent(true)
            // Show the notification immediately on Android 12+
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(99901, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            // The fixed ID 99901 makes repeated starts update one notification instead of adding
            // more.
            startForeground(99901, notification);
        }

        // START_STICKY: if the system kills us, restart with null intent
        return START_STICKY;
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. On older versions the channel ID in the builder is
        // ignored. Re-creating an existing channel leaves its importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "KeepAliveChannel",
                "Background Service",
                NotificationManager.IMPORTANCE_LOW   // No sound, no heads-up — purely for keepalive
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Not a bound service
    }
}
