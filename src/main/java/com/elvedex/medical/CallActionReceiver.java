/*
 * Handles the Accept and Decline buttons of an incoming-call notification. onReceive holds a
 * partial wake lock while it stops the ringtone, cancels the call notification and forwards the
 * action with the callId, plus callerName for accept, to MainActivity as an activity intent, so
 * the call is handled there. The wake lock is released in a finally block, whatever the outcome.
 */
package com.elvedex.medical;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * CallActionReceiver
 *
 * Handles Accept/Decline call actions from notification buttons.
 *
 * Launches MainActivity to handle the call action.
 */
public class CallActionReceiver extends BroadcastReceiver {
    private static final String TAG = "CallActionReceiver";
    /**
     * NotificationManager.cancel only removes a notification posted under this same ID.
     */
    private static final int CALL_NOTIFICATION_ID = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.w(TAG, "Received null intent");
            return;
        }

        String action = intent.getAction();
        // Missing extras come back as null; accept rejects a null or empty callId, while decline
        // forwards it as is.
        String callId = intent.getStringExtra("callId");
        String callerName = intent.getStringExtra("callerName");

        Log.d(TAG, "Received action: " + action + ", callId: " + callId);

        // Acquire wake lock to ensure we can process the action
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;

        try {
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "ElveDex:CallActionReceiver"
                );
                // The timeout makes the system drop the lock after 10000 ms even if release is
                // skipped.
                wakeLock.acquire(10000); // 10 seconds max
                Log.d(TAG, "Wake lock acquired");
            }

            // Stop ringtone and dismiss notification
            stopRingtone(context);
            // Both steps run before the action is checked, so even an unknown action silences the
            // ringtone and clears the notification.
            cancelNotification(context);

            // Handle the action
            if ("ACCEPT_CALL".equals(action)) {
                handleAcceptCall(context, callId, callerName);
            } else if ("DECLINE_CALL".equals(action)) {
                handleDeclineCall(context, callId);
            } else {
                Log.w(TAG, "Unknown action: " + action);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error handling call action", e);
        } finally {
            // isHeld is checked because the timed lock may already have expired, and releasing a
            // lock that is not held throws.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "Wake lock released");
            }
        }
    }

    /**
     * Stop the ringtone playing in RingtoneService
     */
    private void stopRingtone(Context context) {
        try {
            Intent stopIntent = new Intent(context, RingtoneService.class);
            stopIntent.setAction("STOP_RINGTONE");

            // On API 26+ send the stop action via startForegroundService
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try {
                    // If this throws, stopService is used instead, which stops RingtoneService
                    // outright rather than delivering the action.
                    context.startForegroundService(stopIntent);
                    Log.d(TAG, "Ringtone stop action sent via startForegroundService");
                } catch (Exception serviceError) {
                    // Fallback to stopService if startForegroundService fails
                    Log.w(TAG, "startForegroundService failed for STOP_RINGTONE, using stopService", serviceError);
                    context.stopService(stopIntent);
                }
            } else {
                // Pre-Oreo, startService works fine
                context.startService(stopIntent);
                // Before API 26 a plain startService delivers the action without background-start
                // limits.
                Log.d(TAG, "Ringtone stop requested");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping ringtone", e);
        }
    }

    /**
     * Cancel the incoming call notification
     */
    private void cancelNotification(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(CALL_NOTIFICATION_ID);
                Log.d(TAG, "Notification cancelled");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error cancelling notification", e);
        }
    }

    /**
     * Handle Accept Call action by launching MainActivity.
     */
    private void handleAcceptCall(Context context, String callId, String callerName) {
        Log.d(TAG, "Handling ACCEPT_CALL for callId: " + callId);

        // A missing callId aborts the launch; the ringtone and notification are already gone by
        // then.
        if (callId == null || callId.isEmpty()) {
            Log.e(TAG, "Cannot accept call - missing callId");
            return;
        }

        try {
            // Launch MainActivity with the call indication
            Intent activityIntent = new Intent(context, MainActivity.class);
            activityIntent.setAction("ACCEPT_CALL");
            activityIntent.putExtra("callId", callId);
            activityIntent.putExtra("callerName", callerName);
            activityIntent.putExtra("fromNotification", true);
            // NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP
            // hands the intent to an existing MainActivity on top of its task instead of creating
            // another.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(activityIntent);

            Log.d(TAG, "MainActivity launched for call acceptance");

        } catch (Exception e) {
            Log.e(TAG, "Error launching MainActivity for call acceptance", e);
        }
    }

    /**
     * Handle Decline Call action by launching MainActivity without animation.
     */
    private void handleDeclineCall(Context context, String callId) {
        Log.d(TAG, "Handling DECLINE_CALL for callId: " + callId);

        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.setAction("DECLINE_CALL");
        activityIntent.putExtra("callId", callId);
        activityIntent.putExtra("fromNotification", true);

        // We use FLAG_ACTIVITY_NEW_TASK so that launching from a BroadcastReceiver works.
        // FLAG_ACTIVITY_NO_ANIMATION suppresses the launch transition.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // This launch has no try, so a failure propagates to the catch in onReceive, which logs
        // it, and the wake lock is still released.
        context.startActivity(activityIntent);

        Log.d(TAG, "Call declined - MainActivity launched silently to notify backend");
    }
}
