/*
 * Keeps a looping raw sound playing inside a foreground service, so the sound does not depend on
 * any activity being open. Every onStartCommand first creates the channel and calls
 * startForeground, and only then reads the intent action. That action either starts the one
 * MediaPlayer or stops the player, leaves the foreground and stops the service. The mediaPlayer
 * field is the only state the methods share: null means silent. playRingtone, stopRingtone and
 * onDestroy all test it, so repeated or out-of-order starts do no harm.
 */
package com.elvedex.medical;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * RingtoneService
 *
 * Foreground service that rings for an incoming call.
 *
 * PLAY_RINGTONE loops res/raw/ringtone until STOP_RINGTONE, which stops
 * the player and the service.
 */
public class RingtoneService extends Service {
    private static final String TAG = "RingtoneService";

    /**
     * Holds the player only while it is playing: playRingtone sets it and stopRingtone releases it
     * and sets it back to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Callers use startForegroundService for PLAY (and for STOP on API 26+), so every start posts
     * the foreground notification first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 26+ the channel must exist before startForeground posts into it. Calling this on
        // every start does no harm, because creating a channel with an id that already exists does
        // not add a second channel.
        createNotificationChannel();

        // Silent and low priority so this notification makes no sound of its own.
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show it at once rather than after its
        // usual delay for foreground services.
        Notification notification = new NotificationCompat.Builder(this, "RingtoneChannel")
            .setContentTitle("Incoming call")
            .setContentText("Ringing")
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setSilent(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();
        // The stop path reaches this call too, because a service launched with
        // startForegroundService must call startForeground promptly. ServicesTest checks for this
        // notification id.
        startForeground(99902, notification);

        // A null intent has no action, so it falls into the stop branch below.
        String action = intent != null ? intent.getAction() : null;
        if ("PLAY_RINGTONE".equals(action)) {
            playRingtone();
        } else {
            // STOP_RINGTONE, or a restart with nothing to play
            stopRingtone();
            stopForeground(true); // the int form is API 24; minSdk is 23
            stopSelf();
        }
        // START_NOT_STICKY means the service is not recreated after its process is killed, so
        // ringing never resumes by itself.
        return START_NOT_STICKY;
    }

    private void playRingtone() {
        // A second PLAY while ringing would otherwise create a second player that overlaps the
        // first, and would lose the reference to the first.
        if (mediaPlayer != null) {
            return; // Already ringing
        }
        // create prepares the player synchronously and returns null on failure. The field then
        // stays null, so a later PLAY tries again, while the service stays in the foreground
        // without sound until a STOP arrives.
        mediaPlayer = MediaPlayer.create(this, R.raw.ringtone);
        if (mediaPlayer == null) {
            Log.e(TAG, "Cannot play the ringtone");
            return;
        }
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    private void stopRingtone() {
        // The null check makes stopping repeatable. The STOP path calls this, and onDestroy calls
        // it again afterwards without a second release.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "RingtoneChannel",
                "Ringtone",
                NotificationManager.IMPORTANCE_LOW   // The ringing is the player's, not the notification's
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Also covers a destroy that does not come through STOP, so the player is never left
        // running or unreleased.
        stopRingtone();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Not a bound service
    }
}
