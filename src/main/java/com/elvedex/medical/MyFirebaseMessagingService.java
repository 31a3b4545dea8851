/*
 * Receives push messages, reacts to some of them natively, and then passes every message on to the
 * Capacitor push plugin through a broadcast limited to this package. The data field type selects
 * the reaction. call starts RingtoneService and posts a full-screen call notification whose tap,
 * accept and decline targets lead to MainActivity or CallActionReceiver. stop_call stops the
 * ringtone and cancels that notification, and app_update posts a notification that opens a
 * download link. New tokens are forwarded the same way and also stored in private
 * SharedPreferences.
 */
package com.elvedex.medical;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFCMService";
    /**
     * Package-private so MainActivity can cancel the call notification; using one fixed ID means a
     * new call notification replaces an older one.
     */
    static final int CALL_NOTIFICATION_ID = 12345;
    /**
     * Kept apart from the call ID, so an update notice never replaces the call notification, while
     * a newer update notice replaces an older one.
     */
    private static final int APP_UPDATE_NOTIFICATION_ID = 54321;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        
        // Ensure default channel exists for generic FCM messages (Android 8+)
        createDefaultNotificationChannel();
        
        Log.d(TAG, "Message received from: " + remoteMessage.getFrom());

        // Check if message contains data payload
        Map<String, String> data = remoteMessage.getData();
        // Messages without a type key, or with a type not matched below, skip all native handling
        // and are only forwarded; getData returns an empty map when the message has no data
        // payload.
        if (data.containsKey("type")) {
            String type = data.get("type");
            String callId = data.get("callId");
            String callerName = data.get("callerName");

            if ("call".equals(type)) {
                Log.d(TAG, "Call notification detected! callId: " + callId);
                
                // Start ringtone service
                try {
                    Intent ringtoneIntent = new Intent(this, RingtoneService.class);
                    ringtoneIntent.setAction("PLAY_RINGTONE");
                    
                    // startForegroundService is needed on API 26 and later because the message can
                    // arrive while the app is in the background; a failed start is only logged,
                    // and the notification is still posted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(ringtoneIntent);
                    } else {
                        startService(ringtoneIntent);
                    }
                    Log.d(TAG, "Ringtone service started");
                } catch (Exception e) {
                    Log.e(TAG, "Error starting ringtone service", e);
                }
                
                // Show wake-up notification
                if (callId != null) {
                    // A missing callerName becomes Someone; a missing callId posts no
                    // notification, although the ringtone has already been started above.
                    showWakeUpNotification(callId, callerName != null ? callerName : "Someone");
                } else {
                    Log.e(TAG, "No callId found in notification data");
                }
            } else if ("app_update".equals(type)) {
                // version and message may be null; downloadUrl is checked in
                // showAppUpdateNotification, which posts nothing without it.
                String downloadUrl = data.get("downloadUrl");
                String version = data.get("version");
                Log.d(TAG, "App update notification: v=" + version + " url=" + downloadUrl);
                showAppUpdateNotification(version, downloadUrl, data.get("message"));
            } else if ("stop_call".equals(type)) {
                Log.d(TAG, "Stop call signal received. Stopping ringtone...");
                // Unlike the start branch, STOP_RINGTONE is sent with plain startService on every
                // API level; if that throws, stopService ends the service without the action being
                // delivered.
                try {
                    Intent stopIntent = new Intent(this, RingtoneService.class);
                    stopIntent.setAction("STOP_RINGTONE");
                    
                    try {
                        startService(stopIntent);
                    } catch (Exception e) {
                        Log.w(TAG, "Could not start service to stop ringtone, trying stopService", e);
                        stopService(stopIntent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error stopping ringtone service", e);
                }
                
                // Also clear the notification
                android.app.NotificationManager notificationManager = 
                    (android.app.NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // The call notification is cancelled even when stopping the service failed.
                    notificationManager.cancel(CALL_NOTIFICATION_ID);
                }
            }
        }

        // Forward message to Capacitor
        Intent intent = new Intent("com.capacitorjs.plugins.pushnotifications.PUSH_NOTIFICATION_RECEIVED");
        // The whole RemoteMessage goes in as a Parcelable extra, and setPackage keeps the
        // broadcast inside this app; this runs for every message, including call and stop_call.
        intent.putExtra("message", remoteMessage);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        
        // Forward token to Capacitor
        Intent intent = new Intent("com.capacitorjs.plugins.pushnotifications.FCM_TOKEN");
        // The token is broadcast to the Capacitor plugin and also stored under fcm_token in
        // fcm_prefs; apply writes asynchronously, so the log line can run before the write reaches
        // disk.
        intent.putExtra("token", token);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        
        // Persist token to SharedPreferences immediately
        android.content.SharedPreferences prefs = getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("fcm_token", token).apply();
        Log.d(TAG, "FCM token persisted to SharedPreferences");
    }

    private void showAppUpdateNotification(String version, String downloadUrl, String customMessage) {
        // An empty string counts as missing, and in that case no notification is posted.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            Log.w(TAG, "app_update: missing downloadUrl");
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Created only once; default importance is lower than the call channel's, so update
            // notices make sound but do not pop up over other apps.
            if (nm != null && nm.getNotificationChannel("app_updates_channel") == null) {
                NotificationChannel ch = new NotificationChannel(
                        "app_updates_channel",
                        "App updates",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("New ElveDex APK available");
                nm.createNotificationChannel(ch);
            }
        }

        // The tap opens downloadUrl in whatever app handles ACTION_VIEW for it; NEW_TASK is needed
        // because the PendingIntent is started from outside an activity.
        Intent open = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(downloadUrl));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 3 keeps this PendingIntent separate from the call notification's 0, 1 and
        // 2; FLAG_UPDATE_CURRENT makes a repeated notice use the latest URL, and FLAG_IMMUTABLE is
        // required from API 31.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                3,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A non-blank custom message wins over the version line; a message of only spaces counts
        // as absent, and without a version the generic download text is used.
        String versionLine = version != null && !version.isEmpty()
                ? "Version " + version + " — tap to download"
                : "Tap to download the latest app";
        String msg = customMessage != null && !customMessage.trim().isEmpty() ? customMessage : versionLine;
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "app_updates_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("ElveDex update")
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(APP_UPDATE_NOTIFICATION_ID, b.build());
        }
    }

    /**
     * Runs for every incoming message; the lookup turns every call after the first into a no-op.
     */
    private void createDefaultNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                if (nm.getNotificationChannel("default") == null) {
                    NotificationChannel ch = new NotificationChannel(
                            "default", "General Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                    ch.setDescription("General app notifications");
                    nm.createNotificationChannel(ch);
                }
            }
        }
    }

    private void showWakeUpNotification(String callId, String callerName) {
        String channelId = "call_wakeup_channel_v2";
        createWakeUpNotificationChannel(channelId);
        
        // Full-screen intent
        Intent fullScreenIntent = new Intent(this, MainActivity.class);
        // WAKE_FOR_CALL with fromNotification true makes MainActivity wait 2000 ms before its
        // first WebView check; SINGLE_TOP lets a running instance already on top receive the
        // intent in onNewIntent instead of a new instance being created.
        fullScreenIntent.setAction("WAKE_FOR_CALL");
        fullScreenIntent.putExtra("callId", callId);
        fullScreenIntent.putExtra("callerName", callerName);
        fullScreenIntent.putExtra("fromNotification", true);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // Request codes 0, 1 and 2 give the tap, accept and decline PendingIntents separate
        // identities; FLAG_UPDATE_CURRENT puts the newest callId into a PendingIntent that a later
        // call reuses.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
            this, 0, fullScreenIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Accept action
        Intent acceptIntent = new Intent(this, CallActionReceiver.class);
        // Accept and decline go to CallActionReceiver as broadcasts; decline carries only the
        // callId.
        acceptIntent.setAction("ACCEPT_CALL");
        acceptIntent.putExtra("callId", callId);
        acceptIntent.putExtra("callerName", callerName);
        
        PendingIntent acceptPI = PendingIntent.getBroadcast(
            this, 1, acceptIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Decline action
        Intent declineIntent = new Intent(this, CallActionReceiver.class);
        declineIntent.setAction("DECLINE_CALL");
        declineIntent.putExtra("callId", callId);
        
        PendingIntent declinePI = PendingIntent.getBroadcast(
            this, 2, declineIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Waits 0 ms, then vibrates 1000 ms and pauses 500 ms, three pulses in all; from API 26
        // the channel's identical pattern applies, and setVibrate below takes effect only on older
        // versions.
        long[] pattern = {0, 1000, 500, 1000, 500, 1000};

        // setOngoing keeps the user from swiping the notification away; it goes away on tap
        // through auto-cancel, or when MainActivity or the stop_call branch cancels
        // CALL_NOTIFICATION_ID.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Incoming Video Call")
            .setContentText("Incoming call from " + callerName)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setOngoing(true)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        
        // Use CallStyle on Android 12+, classic actions otherwise
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // forIncomingCall takes the decline intent before the answer intent; if building the
            // style throws, the classic Accept and Decline buttons are added instead, so both
            // actions are still offered.
            try {
                androidx.core.app.Person caller = new androidx.core.app.Person.Builder()
                        .setName(callerName)
                        .setImportant(true)
                        .build();
                
                androidx.core.app.NotificationCompat.CallStyle callStyle = 
                    androidx.core.app.NotificationCompat.CallStyle.forIncomingCall(
                        caller, declinePI, acceptPI
                    );
                builder.setStyle(callStyle);
                Log.d(TAG, "Using Android 12+ CallStyle notification");
            } catch (Exception e) {
                Log.w(TAG, "Failed to use CallStyle, falling back to classic actions", e);
                builder.addAction(android.R.drawable.ic_menu_call, "Accept", acceptPI);
                builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", declinePI);
            }
        } else {
            builder.addAction(android.R.drawable.ic_menu_call, "Accept", acceptPI);
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", declinePI);
        }

        builder.setVibrate(pattern);
        
        NotificationManager notificationManager = 
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the fixed ID replaces any call notification already showing, so only the
        // latest caller appears.
        notificationManager.notify(CALL_NOTIFICATION_ID, builder.build());

        Log.d(TAG, "Full-screen wake-up notification shown for call from: " + callerName);
    }

    /**
     * Called before every call notification; for a channel that already exists,
     * createNotificationChannel only updates its name and description, so the sound, vibration and
     * DND settings here take effect only when the channel is first created.
     */
    private void createWakeUpNotificationChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Call Wake-Up";
            String description = "Background wake-up for incoming calls";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setSound(null, null); // Sound handled by RingtoneService
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500, 1000});
            channel.setBypassDnd(true); // Bypass Do Not Disturb so call always reaches user
            
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                // Removes the call_wakeup_channel channel, leaving call notifications to go only
                // through the ID passed in.
                notificationManager.deleteNotificationChannel("call_wakeup_channel");
            }
        }
    }

}
