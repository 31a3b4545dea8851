/*
 * Restarts the keep-alive foreground service after the device boots. onReceive compares the
 * intent's action with the normal and the Direct Boot completion actions and, for either, calls
 * startKeepAliveService, which uses startForegroundService on API 26+ and startService before
 * that. Any other action, including the null from a null intent, is only logged.
 */
package com.elvedex.medical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * BootReceiver
 *
 * Receives BOOT_COMPLETED and LOCKED_BOOT_COMPLETED (Direct Boot)
 * broadcasts and starts KeepAliveService.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches neither constant because equals on a
        // constant returns false for null.
        String action = intent != null ? intent.getAction() : null;

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d("BootReceiver", "BOOT_COMPLETED received, starting KeepAliveService");
            startKeepAliveService(context);
        } else if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
            Log.d("BootReceiver", "LOCKED_BOOT_COMPLETED received, starting KeepAliveService");
            startKeepAliveService(context);
        } else {
            Log.w("BootReceiver", "Received unexpected action: " + action);
        }
    }

    /**
     * Start KeepAliveService in foreground mode (persistent notification).
     */
    private void startKeepAliveService(Context context) {
        Intent serviceIntent = new Intent(context, KeepAliveService.class);
        // Start failures are caught and logged so the receiver returns normally; nothing retries
        // the start.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.e("BootReceiver", "Failed to start KeepAliveService on boot", e);
        }
    }
}
