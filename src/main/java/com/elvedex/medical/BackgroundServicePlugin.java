/*
 * Exposes battery-optimization, keep-alive service and call-audio controls to the web layer as
 * Capacitor plugin methods. The battery methods query PowerManager and, if the app is not yet
 * exempt, open the system exemption dialog; the service methods start or stop KeepAliveService.
 * Call audio is stateful: startCallAudioMode acquires voice-communication focus, saves the prior
 * mode, switches to MODE_IN_COMMUNICATION and routes to the speaker when no headset is attached,
 * keeping what it took in four fields. releaseCallAudioMode undoes those steps in reverse order
 * and clears the fields; it runs from stopCallAudioMode or from handleOnDestroy.
 */
package com.elvedex.medical;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * BackgroundServicePlugin
 *
 * Capacitor plugin for battery optimization checks, starting and stopping
 * KeepAliveService, and switching the audio system into call mode.
 */
@CapacitorPlugin(name = "BackgroundService")
public class BackgroundServicePlugin extends Plugin {
    private static final String TAG = "BackgroundServicePlugin";

    /**
     * Resolves with {isExempt: boolean}; a missing PowerManager leaves the false default in place,
     * so it reports not exempt instead of failing.
     */
    @PluginMethod
    public void checkBatteryOptimization(PluginCall call) {
        PowerManager powerManager = (PowerManager) getContext()
            .getSystemService(Context.POWER_SERVICE);

        boolean isExempt = false;
        if (powerManager != null) {
            isExempt = powerManager.isIgnoringBatteryOptimizations(
                getContext().getPackageName()
            );
        }

        JSObject result = new JSObject();
        result.put("isExempt", isExempt);
        call.resolve(result);
    }

    /**
     * Resolves without data both when already exempt and after the dialog is shown, so the caller
     * cannot tell whether the user granted the exemption; call checkBatteryOptimization afterwards
     * to learn the outcome.
     */
    @PluginMethod
    public void requestBatteryOptimizationExemption(PluginCall call) {
        try {
            PowerManager powerManager = (PowerManager) getContext()
                .getSystemService(Context.POWER_SERVICE);

            if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(
                    getContext().getPackageName())) {
                // No power manager or already exempt
                call.resolve();
                return;
            }

            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The system action expects this app's package name as a "package:" scheme URI so the
            // dialog targets this app.
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK is needed for the fallback through the application Context, since starting
            // an activity from a non-Activity context without it throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (getActivity() != null) {
                getActivity().startActivity(intent);
            } else {
                getContext().startActivity(intent);
            }

            call.resolve();
        } catch (Exception e) {
            // Any exception, such as no activity handling the settings action, rejects the call
            // with the exception attached.
            call.reject("Failed to request battery optimization exemption", e);
        }
    }

    /**
     * Start the KeepAliveService as a foreground service.
     */
    @PluginMethod
    public void startKeepAliveService(PluginCall call) {
        try {
            Intent serviceIntent = new Intent(getContext(), KeepAliveService.class);
            // On API 26+ startForegroundService is used because plain background service starts
            // are restricted; the service must then call startForeground promptly, which
            // KeepAliveService does in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(serviceIntent);
            } else {
                getContext().startService(serviceIntent);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to start KeepAliveService", e);
        }
    }

    /**
     * Stop the KeepAliveService.
     */
    @PluginMethod
    public void stopKeepAliveService(PluginCall call) {
        try {
            Intent serviceIntent = new Intent(getContext(), KeepAliveService.class);
            // Stopping a service that is not running is not an error, so this still resolves.
            getContext().stopService(serviceIntent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to stop KeepAliveService", e);
        }
    }

    // ── Audio-mode state ───────────────
    private boolean callAudioModeActive = false;
    /**
     * Kept so release can abandon the exact request object used to gain focus on API 26+.
     */
    private android.media.AudioFocusRequest callAudioFocusRequest;
    /**
     * Kept for the pre-26 path, where abandonAudioFocus matches focus by the same listener
     * instance.
     */
    private android.media.AudioManager.OnAudioFocusChangeListener legacyFocusListener;
    /**
     * Boxed so null means nothing was saved; release then falls back to MODE_NORMAL.
     */
    private Integer previousAudioMode;

    /**
     * Switch the audio system into MODE_IN_COMMUNICATION and route to the
     * built-in speaker unless a headset is connected.
     *
     * Idempotent — calling while active is a no-op.
     */
    @PluginMethod
    public void startCallAudioMode(PluginCall call) {
        try {
            // Without this guard a second start would overwrite previousAudioMode with
            // MODE_IN_COMMUNICATION, and release would restore call mode instead of the original
            // mode.
            if (callAudioModeActive) {
                android.util.Log.d(TAG, "startCallAudioMode: already active, ignoring");
                call.resolve();
                return;
            }

            // Stop ringtone before switching audio mode
            try {
                // The ringtone is stopped by sending STOP_RINGTONE to RingtoneService; a failure
                // is only logged and does not block the mode switch.
                Intent stopIntent = new Intent(getContext(), RingtoneService.class);
                stopIntent.setAction("STOP_RINGTONE");
                getContext().startService(stopIntent);
            } catch (Exception e) {
                android.util.Log.w(TAG, "startCallAudioMode: could not stop ringtone", e);
            }

            android.media.AudioManager am = (android.media.AudioManager)
                    getContext().getSystemService(Context.AUDIO_SERVICE);
            // With no AudioManager nothing is changed and callAudioModeActive stays false.
            if (am == null) {
                call.resolve();
                return;
            }

            // 1. Acquire audio focus with USAGE_VOICE_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The grant result of the request is not checked, so the mode switch proceeds
                // whatever focus outcome the system returns.
                callAudioFocusRequest = new android.media.AudioFocusRequest
                        .Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .build();
                am.requestAudioFocus(callAudioFocusRequest);
            } else {
                // The pre-26 API needs a listener; this one ignores focus changes and is kept in a
                // field for the matching abandon call.
                legacyFocusListener = focusChange -> { /* no-op */ };
                am.requestAudioFocus(legacyFocusListener,
                        android.media.AudioManager.STREAM_VOICE_CALL,
                        android.media.AudioManager.AUDIOFOCUS_GAIN);
            }

            // 2. Save prior audio mode and switch to MODE_IN_COMMUNICATION
            previousAudioMode = am.getMode();
            // getMode is read just before the switch, so previousAudioMode holds the pre-call
            // mode.
            am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
            // Set right after the mode change so stop and handleOnDestroy know there is something
            // to restore.
            callAudioModeActive = true;

            // 3. Route audio based on connected devices:
            //    - Headset/Bluetooth connected: leave routing to system (audio goes to the headset)
            //    - No headset: force built-in speaker.
            if (isHeadsetConnected(am)) {
                android.util.Log.d(TAG, "startCallAudioMode: headset connected — leaving routing to system");
            } else {
                // routeToBuiltInSpeaker catches its own errors, so a routing failure still ends in
                // a successful resolve.
                routeToBuiltInSpeaker(am);
            }

            android.util.Log.d(TAG, "startCallAudioMode: MODE_IN_COMMUNICATION applied");
            call.resolve();
        } catch (Exception e) {
            android.util.Log.e(TAG, "startCallAudioMode failed", e);
            // Resolve rather than reject; audio stays in its default mode.
            call.resolve();
        }
    }

    /**
     * Restore the audio system to its pre-call state. Safe to call
     * repeatedly.
     */
    @PluginMethod
    public void stopCallAudioMode(PluginCall call) {
        // Runs teardown without checking callAudioModeActive, so calling it without a prior start
        // still resets routing and forces MODE_NORMAL.
        releaseCallAudioMode();
        call.resolve();
    }

    /**
     * Internal teardown — used both by stopCallAudioMode and the
     * plugin lifecycle (handleOnDestroy).
     */
    private void releaseCallAudioMode() {
        try {
            android.media.AudioManager am = (android.media.AudioManager)
                    getContext().getSystemService(Context.AUDIO_SERVICE);
            // Returning here still runs the finally block, which clears all audio-mode state.
            if (am == null) return;

            // Each step has its own try so one failure does not skip the later steps.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // clearCommunicationDevice undoes setCommunicationDevice on API 31+; older
                    // versions turn the speakerphone off, which also happens when a headset kept
                    // it from being turned on.
                    am.clearCommunicationDevice();
                } else {
                    am.setSpeakerphoneOn(false);
                }
            } catch (Exception e) {
                android.util.Log.w(TAG, "releaseCallAudioMode: routing reset failed", e);
            }

            try {
                // Restores the saved mode; with nothing saved, as when stop runs without a prior
                // start, MODE_NORMAL is used.
                am.setMode(previousAudioMode != null
                        ? previousAudioMode
                        : android.media.AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                android.util.Log.w(TAG, "releaseCallAudioMode: setMode failed", e);
            }

            try {
                // Mirrors the SDK branch in startCallAudioMode, so only the field filled on this
                // API level is consulted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (callAudioFocusRequest != null) {
                        am.abandonAudioFocusRequest(callAudioFocusRequest);
                    }
                } else if (legacyFocusListener != null) {
                    am.abandonAudioFocus(legacyFocusListener);
                }
            } catch (Exception e) {
                android.util.Log.w(TAG, "releaseCallAudioMode: abandon focus failed", e);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "releaseCallAudioMode failed", e);
        } finally {
            // The fields are cleared even when the AudioManager was missing or a step threw, so
            // the next startCallAudioMode is not ignored as already active.
            callAudioFocusRequest = null;
            legacyFocusListener = null;
            previousAudioMode = null;
            callAudioModeActive = false;
        }
    }

    /**
     * Pick the built-in phone speaker as the communication audio device
     * on API 31+, or turn on the speakerphone on older versions.
     */
    private void routeToBuiltInSpeaker(android.media.AudioManager am) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // Selects the first TYPE_BUILTIN_SPEAKER among the available communication devices
                // and logs whether the system accepted it; with no match routing is left
                // unchanged.
                for (android.media.AudioDeviceInfo device : am.getAvailableCommunicationDevices()) {
                    if (device.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        boolean ok = am.setCommunicationDevice(device);
                        android.util.Log.d(TAG, "routeToBuiltInSpeaker: setCommunicationDevice=" + ok);
                        return;
                    }
                }
                android.util.Log.w(TAG, "routeToBuiltInSpeaker: no built-in speaker available");
            } else {
                // Before API 31 the speakerphone toggle is the only routing control used here.
                am.setSpeakerphoneOn(true);
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "routeToBuiltInSpeaker failed", e);
        }
    }

    /**
     * Returns true if any headset-class output (wired, Bluetooth SCO/A2DP, USB)
     * is currently connected. When true, audio should be left to route naturally.
     */
    private boolean isHeadsetConnected(android.media.AudioManager am) {
        // Only output devices are listed; any one of the six matched types returns true at once,
        // and a failed query is logged and treated as no headset, which leads to speaker routing.
        try {
            android.media.AudioDeviceInfo[] outputDevices =
                    am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS);
            for (android.media.AudioDeviceInfo device : outputDevices) {
                int type = device.getType();
                if (type == android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || type == android.media.AudioDeviceInfo.TYPE_USB_HEADSET
                        || type == android.media.AudioDeviceInfo.TYPE_USB_DEVICE
                        || type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "isHeadsetConnected check failed", e);
        }
        return false;
    }

    /**
     * Releases only while a session is active, unlike stopCallAudioMode, so destroying the plugin
     * with no call leaves the audio mode alone; the superclass runs last.
     */
    @Override
    protected void handleOnDestroy() {
        // Safety net: if an active call audio session is still up when
        // the plugin is destroyed, restore the previous audio mode.
        if (callAudioModeActive) {
            releaseCallAudioMode();
        }
        super.handleOnDestroy();
    }

}
