/*
 * Hosts the Capacitor web app and turns incoming-call intents into JavaScript events inside its
 * WebView. onCreate registers a plugin, installs the splash screen and subscribes to a push topic.
 * It then starts the keep-alive service, creates notification channels and opens a series of
 * permission and settings screens. Call intents arrive as the launch intent, read in onResume, or
 * through onNewIntent, and both paths lead to handleIncomingIntentDelayed. That method maps the
 * action to an event name and schedules dispatchCallEventWithRetry on the main-thread handler,
 * which polls the bridge WebView until a page has fully loaded and then evaluates scripts built by
 * CallIntentScript. The single pendingCallRetry slot keeps only one dispatch chain alive, and the
 * activity intent is replaced with an empty one after handling so the same call is not replayed.
 */
package com.elvedex.medical;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /**
     * Set when a call intent whose action contains CALL is handled; while it is true, the first
     * finger-down touch on the window calls stopRingtone, which clears it.
     */
    private boolean isCallRinging = false;
    /**
     * Bound to the main looper, so every retry step, secondary dispatch and decline timer runs on
     * the UI thread, where WebView calls must happen; onDestroy drops everything still queued on
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds whichever retry step is currently scheduled, so a new call intent can remove it before
     * starting its own chain; each failed step overwrites it with its successor.
     */
    private Runnable pendingCallRetry;
    /**
     * Minimum gap between keep-alive starts triggered by onResume; onCreate starts the service
     * without checking this gap.
     */
    private static final long KEEP_ALIVE_DEBOUNCE_MS = 30_000L;
    /**
     * Updated only when the start call does not throw, so after a failed start the next onResume
     * past the debounce tries again.
     */
    private long lastKeepAliveStartTime = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins before the bridge is created
        registerPlugin(BackgroundServicePlugin.class);

        // Initialize splash screen
        SplashScreen.installSplashScreen(this);
        
        // Always call super.onCreate to initialize Capacitor's bridge
        super.onCreate(savedInstanceState);

        // Steps 0 to 3 share one try block, so an exception in the topic subscription or the
        // lock-screen step skips the keep-alive start and channel creation; steps 4 to 7 run
        // regardless, and each can open a system screen, so several may be launched one after
        // another in this same call.
        try {
            // 0. Subscribe to topic for in-app update notifications
            FirebaseMessaging.getInstance().subscribeToTopic("app_updates")
                .addOnCompleteListener(task -> {
                    // Runs asynchronously once the subscription completes; a failure is only
                    // logged and is not retried in this class.
                    if (task.isSuccessful()) {
                        Log.d("MainActivity", "Subscribed to FCM topic app_updates");
                    } else {
                        Log.w("MainActivity", "app_updates topic subscribe failed", task.getException());
                    }
                });

            // 1. Tell the system to show this over the lock screen
            Intent intent = getIntent();
            // Matches any action containing CALL, such as ACCEPT_CALL or WAKE_FOR_CALL, or any
            // intent with a callId extra; a null action fails the check even when callId is
            // present. Here only the window flags are applied, and the intent itself is handled in
            // onResume.
            if (intent != null && intent.getAction() != null && 
                (intent.getAction().contains("CALL") || intent.getStringExtra("callId") != null)) {
                applyLockScreenFlags();
            }

            // 2. Start "Alive" Service
            startKeepAliveServiceNow();

            // 3. Create app notification channels (chat + general alerts)
            createAppNotificationChannels();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 4. Request battery optimization exemption for persistent connection
        requestBatteryOptimizationExemption();
        
        // 5. ANDROID 14+: Check for Full Screen Intent permission
        // Required for showing full-screen wake-up notifications while phone is locked
        checkFullScreenIntentPermission();

        // 6. ANDROID 12+: Ask for Bluetooth Permission
        requestBluetoothPermission();

        // 7. Ask for DND (Do Not Disturb) Access
        requestDndAccess();
    }

    /**
     * On API 27 and later the activity methods replace the deprecated keyguard and turn-on flags,
     * while FLAG_KEEP_SCREEN_ON is added as a window flag on every level. Flags are only ever
     * added in this class, so the screen stays on while this window is visible after a call
     * intent.
     */
    private void applyLockScreenFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // The older branch also adds FLAG_DISMISS_KEYGUARD, which has no counterpart in the
            // newer branch.
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
    }

    /**
     * On API 26 and later startForegroundService obliges the started service to call
     * startForeground within the system time limit; exceptions, for example from a disallowed
     * background start, are printed and swallowed.
     */
    private void startKeepAliveServiceNow() {
        try {
            // Start the keep-alive foreground service immediately
            Intent aliveIntent = new Intent(this, KeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(aliveIntent);
            } else {
                startService(aliveIntent);
            }
            lastKeepAliveStartTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the exemption prompt only while the package is not yet exempt, so it appears on every
     * launch until granted; any exception, such as no activity handling the action, is printed and
     * ignored.
     */
    private void requestBatteryOptimizationExemption() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                android.content.Intent intent = new android.content.Intent(
                        android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The package: URI scopes the request to this app; the system dialog needs it to
                // know which package to exempt.
                intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestBluetoothPermission() {
        // Android 12 (API 31) and above require explicit BLUETOOTH_CONNECT permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Asks only when the permission is missing; the dialog answer arrives asynchronously,
            // tagged with request code 101. Below API 31 nothing is requested.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, 
                    new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 101);
            }
        }
    }
    
    /**
     * ANDROID 14+: Check for USE_FULL_SCREEN_INTENT permission
     * On Android 14+, users must explicitly grant this permission for full-screen
     * notifications to work when the phone is locked or app is in background.
     */
    private void checkFullScreenIntentPermission() {
        try {
            // The version guard is required because canUseFullScreenIntent and the matching
            // settings action exist only from API 34.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                NotificationManager notificationManager = (NotificationManager) 
                    getSystemService(Context.NOTIFICATION_SERVICE);
                
                if (notificationManager != null && !notificationManager.canUseFullScreenIntent()) {
                    // Open settings to let user grant full-screen intent permission
                    android.content.Intent intent = new android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                    intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates app notification channels for chat messages, general alerts and emergency pages.
     * Required on Android 8+ for notifications to appear in the status bar drawer.
     * All channels use IMPORTANCE_HIGH.
     */
    private void createAppNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Each channel is created only when getNotificationChannel returns null, so an
            // existing channel keeps whatever settings it has; recreating it could not change its
            // importance or DND bypass anyway.
            if (nm != null) {
                // Channel for chat messages — HIGH importance ensures it shows in status bar
                if (nm.getNotificationChannel("chat_messages") == null) {
                    NotificationChannel chatChannel = new NotificationChannel(
                            "chat_messages",
                            "Chat Messages",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    chatChannel.setDescription("New messages from your team");
                    chatChannel.enableVibration(true);
                    nm.createNotificationChannel(chatChannel);
                }

                // Channel for general notifications
                if (nm.getNotificationChannel("notifications") == null) {
                    NotificationChannel generalChannel = new NotificationChannel(
                            "notifications",
                            "Alerts",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    generalChannel.setDescription("General app alerts");
                    generalChannel.enableVibration(true);
                    nm.createNotificationChannel(generalChannel);
                }

                // Channel for emergency pages — HIGH importance + DND bypass
                if (nm.getNotificationChannel("emergency_pages") == null) {
                    NotificationChannel pageChannel = new NotificationChannel(
                            "emergency_pages",
                            "Emergency Pages",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    pageChannel.setDescription("Urgent pages that require immediate attention");
                    pageChannel.enableVibration(true);
                    // Bypass Do Not Disturb so pages always reach the user
                    try {
                        pageChannel.setBypassDnd(true);
                    } catch (Exception e) {
                        // Ignored: the channel is still created without DND bypass
                    }
                    nm.createNotificationChannel(pageChannel);
                }
            }
        }
    }

    /**
     * Requests Do Not Disturb (DND) policy access by opening the system settings
     * page when access has not been granted yet.
     */
    private void requestDndAccess() {
        // Checked on every onCreate, so the settings list opens on each launch until access is
        // granted; unlike the battery and full-screen screens, this action carries no package URI,
        // so the user has to find the app in a list.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && !nm.isNotificationPolicyAccessGranted()) {
                android.util.Log.w("MainActivity", "DND access not granted — opening settings");
                // Directly opens the system settings page for Do Not Disturb access
                android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a new intent delivered while the activity is already running,
     * so call intents are processed here as well as in onCreate().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is needed because getIntent would otherwise keep returning the original launch
        // intent. handleIncomingIntentDelayed clears it on most paths, so the onResume that
        // follows finds no action and does not schedule the same call a second time.
        super.onNewIntent(intent);
        
        // Update the activity's intent so getIntent() returns the new one
        setIntent(intent);

        // Apply lock screen flags even if app was already in background/minimized
        if (intent != null && intent.getAction() != null && 
                ("ACCEPT_CALL".equals(intent.getAction()) || "WAKE_FOR_CALL".equals(intent.getAction()))) {
            // Only ACCEPT_CALL and WAKE_FOR_CALL turn the screen on; DECLINE_CALL and other
            // intents are still handled below, without lock-screen flags.
            applyLockScreenFlags();
        }
        
        // Handle FCM & Notification Call events
        handleIncomingIntentDelayed(intent);
    }

    /**
     * Uses the same call check as onCreate; for an activity created by a call intent, this is
     * where the intent is actually processed.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // Restart KeepAlive if it was last started more than the debounce interval ago
        if (System.currentTimeMillis() - lastKeepAliveStartTime > KEEP_ALIVE_DEBOUNCE_MS) {
            // Example: started at t=0 s and resumed at t=20 s gives 20 000 ms, not above 30 000,
            // so no restart; resumed at t=45 s gives 45 000 > 30 000, and the service is started
            // again.
            startKeepAliveServiceNow();
        }

        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null && 
            (intent.getAction().contains("CALL") || intent.getStringExtra("callId") != null)) {
            
            handleIncomingIntentDelayed(intent);
        }
    }

    /**
     * Any finger-down anywhere in the window silences the ringing while the flag is set; the event
     * is always passed on to super, so the WebView still gets the touch.
     */
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
            if (isCallRinging) {
                stopRingtone();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void stopRingtone() {
        try {
            // Cleared before the service call, so even if sending the stop request fails, later
            // touches do not try again.
            isCallRinging = false;
            Intent stopIntent = new Intent(this, RingtoneService.class);
            stopIntent.setAction("STOP_RINGTONE");
            
            // On API 26 and later startService throws IllegalStateException when a background
            // start is not allowed; stopService then ends RingtoneService directly without
            // delivering the STOP_RINGTONE action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    startService(stopIntent);
                } catch (Exception e) {
                    Log.w("MainActivity", "startService failed for STOP_RINGTONE, using stopService", e);
                    stopService(stopIntent);
                }
            } else {
                startService(stopIntent);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error stopping ringtone", e);
        }
    }
    
    /**
     * Reads callId, callerName and fromNotification from the intent; callerName is used only for
     * logging.
     */
    private void handleIncomingIntentDelayed(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        String callId = intent.getStringExtra("callId");
        String callerName = intent.getStringExtra("callerName");
        boolean fromNotification = intent.getBooleanExtra("fromNotification", false);

        // Without a callId no event is ever dispatched; only a WAKE_FOR_CALL intent is cleared in
        // that case, and any other intent stays as the activity intent.
        if (callId == null || callId.isEmpty()) {
            // Check for wake-up without specific callId
            if ("WAKE_FOR_CALL".equals(action)) {
                android.util.Log.d("MainActivity", "Wake-up for call - app brought to foreground");
                // Clear the intent to prevent reprocessing on orientation change
                setIntent(new Intent());
            }
            return;
        }

        if (action != null && action.contains("CALL")) {
            isCallRinging = true;
        }

        android.util.Log.d("MainActivity", String.format(
            Locale.ROOT,
            "Processing call intent: action=%s, callId=%s, callerName=%s, fromNotification=%s",
            action, callId, callerName, fromNotification
        ));

        // Stopping the ringtone and cancelling the call notification happen before the action is
        // mapped, so they take effect even for unknown actions that return early below.
        stopRingtone();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Same constant under which MyFirebaseMessagingService posts the call notification, so
            // this removes exactly that notification.
            nm.cancel(MyFirebaseMessagingService.CALL_NOTIFICATION_ID);
        }

        String event = null;

        // Only three actions map to events, for example ACCEPT_CALL becomes
        // accept-call-from-notification; any other action with a callId is logged, cleared and
        // dropped.
        if ("ACCEPT_CALL".equals(action)) {
            event = "accept-call-from-notification";
        } else if ("DECLINE_CALL".equals(action)) {
            event = "decline-call-from-notification";
        } else if ("WAKE_FOR_CALL".equals(action)) {
            event = "wake-for-call";
        } else {
            android.util.Log.d("MainActivity", "Unknown action: " + action);
            // Clear the intent to prevent reprocessing on orientation change
            setIntent(new Intent());
            return;
        }

        // Give the WebView time to initialize before we try to communicate with it
        final int initialDelay = fromNotification ? 2000 : 500;
        // With fromNotification true the first WebView check waits 2000 ms, otherwise 500 ms. With
        // 60 checks 300 ms apart, the last check comes 59 × 300 = 17 700 ms after the first, so
        // about 19.7 s or 18.2 s after this point.
        android.util.Log.d("MainActivity", String.format(
            Locale.ROOT,
            "Scheduling %s dispatch with %dms initial delay (fromNotification=%s)",
            event, initialDelay, fromNotification
        ));

        // Cancel any pending call operation before making a new one to prevent overlap
        if (pendingCallRetry != null) {
            // Removing the currently scheduled step ends the older chain, because each step
            // reschedules itself only through pendingCallRetry; the 1.5 s secondary dispatch and
            // the decline timer are separate runnables and are not removed here.
            handler.removeCallbacks(pendingCallRetry);
        }

        final boolean isDecline = "decline-call-from-notification".equals(event);

        // Start retry loop
        final String finalEvent = event;
        // The lambda captures callId and the event name, so later steps do not depend on the
        // activity intent, which is cleared below.
        pendingCallRetry = () -> dispatchCallEventWithRetry(callId, finalEvent, 0);
        handler.postDelayed(pendingCallRetry, initialDelay);

        // On decline, move the app to the background after 5 seconds
        if (isDecline) {
            // The task moves to the back 5000 ms after scheduling, whether or not the decline
            // event has been dispatched by then.
            handler.postDelayed(() -> moveTaskToBack(true), 5000);
        }

        // Clear the intent to prevent reprocessing on orientation change
        setIntent(new Intent());
    }

    /**
     * Retries the call event dispatch until the WebView is ready, then dispatches the event.
     * After the last attempt it falls back to navigating to the dashboard.
     */
    private void dispatchCallEventWithRetry(String callId, String event, int attempt) {
        final int MAX_ATTEMPTS = 60;        // ~18 seconds at 300ms intervals
        final long RETRY_INTERVAL_MS = 300; // 300ms between retries

        // The logged attempt is 1-based, so attempt index 59 prints as 60/60.
        android.util.Log.d("MainActivity", String.format(
            Locale.ROOT,
            "[CallDispatch] Attempt %d/%d: event=%s, callId=%s, nextRetryDelay=%dms",
            attempt + 1, MAX_ATTEMPTS, event, callId, RETRY_INTERVAL_MS
        ));

        // A missing bridge or WebView is not an error; both cases fall through to the retry
        // scheduling at the end.
        if (bridge != null && bridge.getWebView() != null) {
            try {
                WebView webView = bridge.getWebView();

                // Check if WebView has loaded content
                // getUrl() will be null or empty if content hasn't loaded yet
                String currentUrl = webView.getUrl();
                // Both conditions must hold: a URL set while getProgress is still 80 counts as not
                // ready, and the step retries.
                boolean hasContent = currentUrl != null && !currentUrl.isEmpty();
                boolean isFinished = webView.getProgress() == 100;

                // WebView must have content loaded (URL set) AND be fully rendered (progress 100)
                if (hasContent && isFinished) {
                    android.util.Log.d("MainActivity", "[CallDispatch] WebView READY: URL=" + currentUrl + ", progress=" + webView.getProgress() + " - dispatching event");

                    // The readiness check and the return below complete before this posted block
                    // runs, so an exception while evaluating scripts is only logged and never
                    // leads to a retry.
                    webView.post(() -> {
                        try {
                            // Persist the pending action to localStorage then dispatch
                            String pendingScript = CallIntentScript.pendingAction(event, callId, System.currentTimeMillis());
                            String script = CallIntentScript.dispatch(event, callId);

                            // The dispatch script is evaluated from the first script's callback,
                            // so it always runs after that script finishes; a result containing
                            // error is only logged, and the dispatch still goes ahead.
                            webView.evaluateJavascript(pendingScript, result -> {
                                // Check if localStorage operation succeeded
                                if (result != null && result.contains("error")) {
                                    android.util.Log.w("MainActivity", "[CallDispatch] localStorage store may have failed: " + result);
                                }
                                // Dispatch the event after the localStorage script has run
                                webView.evaluateJavascript(script, (String r) -> android.util.Log.d("MainActivity", "[CallDispatch] JavaScript dispatch result: " + r));
                            });

                            // Secondary dispatch after 1.5s in case the first one was missed
                            handler.postDelayed(() -> {
                                // Runs 1500 ms after the first evaluations were queued and
                                // re-evaluates only the dispatch script, so the page gets the same
                                // event twice if both runs succeed; bridge and WebView are read
                                // again at that moment.
                                try {
                                    if (bridge != null && bridge.getWebView() != null) {
                                        bridge.getWebView().post(() -> {
                                            android.util.Log.d("MainActivity", "[CallDispatch] Secondary insurance dispatch firing");
                                            bridge.getWebView().evaluateJavascript(script, (String r) -> {
                                                android.util.Log.d("MainActivity", "[CallDispatch] Secondary dispatch result: " + r);
                                            });
                                        });
                                    }
                                } catch (Exception e) {
                                    android.util.Log.e("MainActivity", "[CallDispatch] Secondary dispatch error", e);
                                }
                            }, 1500);

                        } catch (Exception e) {
                            android.util.Log.e("MainActivity", "[CallDispatch] Error evaluating JavaScript", e);
                        }
                    });
                    return; // Success — stop retrying
                } else {
                    android.util.Log.d("MainActivity", "[CallDispatch] WebView exists but not loaded yet (URL=" + currentUrl + ", progress=" + webView.getProgress() + "), will retry");
                }
            } catch (Exception e) {
                android.util.Log.e("MainActivity", "Error checking WebView state", e);
            }
        } else {
            android.util.Log.d("MainActivity", "Bridge or WebView not ready yet (bridge=" + (bridge != null) + "), will retry");
        }

        // Not ready yet — retry or give up
        if (attempt + 1 < MAX_ATTEMPTS) {
            // Each failed step schedules exactly one successor. For example, when index 58 fails,
            // 59 is scheduled; when 59 fails, 59 + 1 = 60 is not below 60, so the dashboard
            // fallback runs instead.
            pendingCallRetry = () -> dispatchCallEventWithRetry(callId, event, attempt + 1);
            handler.postDelayed(pendingCallRetry, RETRY_INTERVAL_MS);
        } else {
            android.util.Log.e("MainActivity", String.format(
                Locale.ROOT,
                "Failed to dispatch %s after %d attempts. WebView may not be ready.",
                event, MAX_ATTEMPTS
            ));

            // At minimum, try to navigate to dashboard as a safe fallback
            try {
                // Only navigates the page to the dashboard hash route; the call event itself is
                // never delivered on this path, and nothing happens if the WebView is still
                // missing.
                if (bridge != null && bridge.getWebView() != null) {
                    bridge.getWebView().post(() -> {
                        // Navigate to a safe default page
                        bridge.getWebView().evaluateJavascript("window.location.href='/#/dashboard'", null);
                    });
                }
            } catch (Exception e) {
                android.util.Log.e("MainActivity", "Failed to navigate to dashboard", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeCallbacksAndMessages(null) drops every pending retry step, secondary dispatch and
        // decline timer, so none of them run against a destroyed activity.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        pendingCallRetry = null;
    }
}
