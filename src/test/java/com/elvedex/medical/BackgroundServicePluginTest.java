/*
 * Calls the "BackgroundService" plugin through the Capacitor bridge of a real MainActivity under
 * Robolectric, and checks its effects on the shadowed Application, PowerManager and AudioManager.
 * setUp builds the activity and then empties the queues of started services and activities, so
 * each assertion sees only what the plugin call itself started. The audio tests pin a saved-mode
 * contract. startCallAudioMode remembers the audio mode it found, stopCallAudioMode puts that mode
 * back once, and destroying the activity restores it as well.
 */
package com.elvedex.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.PluginCall;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicePluginTest {
    /**
     * JUnit makes a fresh instance for each test, so these fields and the speaker device are
     * rebuilt for every test method.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = app.getSystemService(AudioManager.class);
    /**
     * The built-in speaker device. setUp offers it as the only available communication device, and
     * the audio tests expect the plugin to route to it.
     */
    private final AudioDeviceInfo speaker =
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Building MainActivity starts services of its own. Clearing them makes each test's
        // getNextStartedService return what the plugin started.
        shadowOf(app).clearStartedServices();
        // Each getNextStartedActivity call removes one intent, so looping until null empties the
        // queue of activities opened during setup.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop the start-up prompts
        }
        shadowOf(am).setAvailableCommunicationDevices(List.of(speaker));
    }

    /** Calls the plugin as the web app does, through the bridge that MainActivity created. */
    private PluginCall call(String method) {
        // A fresh call is made for every invocation. Asserting that it resolved makes a rejected
        // or unknown method fail right here, with the reject message in the failure text.
        PluginCall call = new PluginCall();
        controller.get().getBridge().callPluginMethod("BackgroundService", method, call);
        assertNotNull(method + " did not resolve: " + call.getRejectMessage(), call.getResolvedData());
        return call;
    }

    @Test
    public void batteryOptimization_reportsNotExemptAndOpensTheExemptionScreen() {
        // The fallback of true means a missing "isExempt" key fails the test instead of passing as
        // not exempt.
        assertFalse(call("checkBatteryOptimization").getResolvedData().optBoolean("isExempt", true));

        call("requestBatteryOptimizationExemption");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
    }

    @Test
    public void batteryOptimization_onceExemptReportsItAndOpensNothing() {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);

        // The fallback here is false, for the same reason: only an explicit true passes.
        assertTrue(call("checkBatteryOptimization").getResolvedData().optBoolean("isExempt", false));
        call("requestBatteryOptimizationExemption");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void keepAliveService_startsAndStops() {
        call("startKeepAliveService");
        // The start and stop requests are both checked by class name, which proves they target the
        // same service.
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        call("stopKeepAliveService");
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void callAudioMode_takesVoiceFocusAndSpeaker_thenRestoresTheSavedMode() {
        // Starting from MODE_RINGTONE makes a real restore distinguishable from the MODE_NORMAL
        // fallback.
        am.setMode(AudioManager.MODE_RINGTONE);
        call("startCallAudioMode");

        // Taking call audio also sends STOP_RINGTONE, which ends any ringing before the call audio
        // begins.
        assertEquals("STOP_RINGTONE", shadowOf(app).getNextStartedService().getAction());
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(am).getLastAudioFocusRequest();
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus.audioFocusRequest.getAudioAttributes().getUsage());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(speaker, am.getCommunicationDevice());

        call("stopCallAudioMode");
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertNull(am.getCommunicationDevice());
        // The abandoned focus request must be the very request that was granted, not just an equal
        // one.
        assertEquals(focus.audioFocusRequest, shadowOf(am).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void callAudioMode_secondStartKeepsTheFirstSavedMode_stopWithNothingSavedGivesNormal() {
        am.setMode(AudioManager.MODE_RINGTONE);
        call("startCallAudioMode");
        // The second start finds MODE_IN_COMMUNICATION but must keep the saved MODE_RINGTONE.
        // Trace: start saves RINGTONE, the second start keeps it, and stop restores RINGTONE.
        call("startCallAudioMode");
        call("stopCallAudioMode");
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());

        am.setMode(AudioManager.MODE_IN_CALL);
        // The first stop consumed the saved mode, so this stop ignores the current MODE_IN_CALL
        // and falls back to MODE_NORMAL.
        call("stopCallAudioMode");
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void callAudioMode_leavesRoutingToAConnectedHeadset() {
        // With a wired headset among the output devices, the plugin still switches the mode but
        // sets no communication device.
        shadowOf(am).setOutputDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        call("startCallAudioMode");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertNull(am.getCommunicationDevice());
    }

    @Test
    public void destroyingTheActivityReleasesAnActiveCallAudioMode() {
        am.setMode(AudioManager.MODE_RINGTONE);
        call("startCallAudioMode");

        // Runs the full pause, stop and destroy sequence that the activity's teardown goes
        // through.
        controller.pause().stop().destroy();
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertNull(am.getCommunicationDevice());
    }
}
