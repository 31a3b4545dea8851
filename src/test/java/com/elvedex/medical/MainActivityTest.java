/*
 * Starts MainActivity under Robolectric with two shadows that fake the page's load progress and
 * the full-screen-intent grant, then checks start-up work and the handling of call intents. The
 * call tests advance the main looper's clock with idle and read the last JavaScript the WebView
 * evaluated, so the timing windows asserted here are part of the contract. Helper methods empty
 * the start queues, so each assertion sees only new starts.
 */
package com.elvedex.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoadedWebViewShadow.class, FullScreenIntentShadow.class})
public class MainActivityTest {
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        // Both shadows keep static state, so each test begins with a loaded page and no
        // full-screen-intent grant.
        LoadedWebViewShadow.progress = 100;
        FullScreenIntentShadow.allowed = false;
    }

    private static Intent callIntent(String action, String callId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.setAction(action);
        intent.putExtra("callId", callId);
        return intent;
    }

    private static void idle(long millis) {
        // idleFor runs every main-looper task due within the span and advances the clock with it,
        // which is how the delayed call steps become observable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    private Set<String> startedActivityActions() {
        Set<String> actions = new HashSet<>();
        // Empties the started-activity queue. A Set drops order and duplicates, so the tests
        // compare which screens opened, not in what order.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    @Config(instrumentedPackages = "com.elvedex.medical.MainActivity") // its clock follows the looper's
    public void appStart_loadsWebAppSubscribesStartsKeepAliveAndCreatesChannels() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals(R.style.AppTheme_NoActionBar, activity.getThemeResId());
        WebView webView = activity.getBridge().getWebView();
        // The bridge's WebView must be the first child of the content view.
        assertEquals(webView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(Bridge.START_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("app_updates"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());
        // onResume within 30 s of onCreate does not start it again
        assertNull(shadowOf(app).getNextStartedService());
        // 30,001 ms is just past the 30 s window, so this resume starts KeepAliveService again.
        idle(30_001);
        controller.pause().resume();
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(nm.getNotificationChannel("chat_messages"));
        assertNotNull(nm.getNotificationChannel("notifications"));
        // Only the emergency channel is checked for bypassing Do Not Disturb.
        assertTrue(nm.getNotificationChannel("emergency_pages").canBypassDnd());
        // A plain launch does not show over the lock screen. The accept test expects the opposite
        // for a call intent.
        assertFalse(shadowOf(activity).getShowWhenLocked());
    }

    @Test
    public void startupPrompts_openWhileNotGranted_andNotOnceGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing granted, onCreate opens all four prompts and also requests
        // BLUETOOTH_CONNECT at runtime.
        assertEquals(Set.of(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                PackageManager.ACTION_REQUEST_PERMISSIONS,
                Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), startedActivityActions());
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        FullScreenIntentShadow.allowed = true;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // A second activity is built after every grant, and it must open no screens and request no
        // permissions.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Set.of(), startedActivityActions());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void acceptAtStart_stopsRingingStoresPendingActionAndDispatchesTwice() {
        // This notification stands for the call notification that accepting must cancel.
        nm.notify(12345, new Notification());
        Intent intent = callIntent("ACCEPT_CALL", "c-1").putExtra("fromNotification", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertNull(shadowOf(nm).getNotification(12345));
        List<Intent> services = shadowOf(app).getAllStartedServices();
        // The STOP_RINGTONE request comes last, after the services started during launch.
        Intent stop = services.get(services.size() - 1);
        assertEquals(RingtoneService.class.getName(), stop.getComponent().getClassName());
        assertEquals("STOP_RINGTONE", stop.getAction());
        // The action is cleared once the intent has been handled.
        assertNull(activity.getIntent().getAction());

        // Nothing is evaluated at 1,900 ms, but by 2,100 ms the pending-action script has run, so
        // the first step lies in that window.
        idle(1900);
        assertNull(web(activity).getLastEvaluatedJavascript());
        idle(200);
        String pending = web(activity).getLastEvaluatedJavascript();
        assertTrue(pending, pending.startsWith("try { localStorage.setItem('pendingCallAction', "
                + "JSON.stringify({action: \"accept-call-from-notification\", callId: \"c-1\", timestamp: "));
        ValueCallback<String> stored = web(activity).getLastEvaluatedJavascriptCallback();
        // Hands back the result of the localStorage script. The dispatch script is evaluated at
        // once in reaction, without further idling.
        stored.onReceiveValue("null");
        String dispatch = CallIntentScript.dispatch("accept-call-from-notification", "c-1");
        assertEquals(dispatch, web(activity).getLastEvaluatedJavascript());

        // The marker overwrites the last evaluated script, so seeing the dispatch again within
        // 1,500 ms proves a second dispatch.
        activity.getBridge().getWebView().evaluateJavascript("marker", null);
        idle(1500);
        assertEquals(dispatch, web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void declineWhileRunning_dispatchesAndMovesTaskBackAfterFiveSeconds() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        controller.newIntent(callIntent("DECLINE_CALL", "c-2"));

        // When the call intent reaches a running activity, dispatch happens within 600 ms. The
        // task moves back only between 600 and 5,100 ms.
        idle(600);
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("decline-call-from-notification"));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        idle(4500);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void callIntentWithoutCallIdOrWithUnknownAction_dispatchesNothingAndIsCleared() {
        Intent wakeWithoutId = new Intent(app, MainActivity.class).setAction("WAKE_FOR_CALL");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, wakeWithoutId).setup().get();
        // WAKE_FOR_CALL without a callId is dropped, and the action is cleared all the same.
        assertNull(activity.getIntent().getAction());

        MainActivity other = Robolectric.buildActivity(MainActivity.class, callIntent("END_CALL", "c-3")).setup().get();
        assertNull(other.getIntent().getAction());

        // 30 s is long enough to pass any retry or fallback, yet neither activity evaluates
        // anything, not even the dashboard fallback.
        idle(30_000);
        assertNull(web(activity).getLastEvaluatedJavascript());
        assertNull(web(other).getLastEvaluatedJavascript());
    }

    @Test
    public void dispatchFallsBackToDashboardAfterTheLastTry() {
        // Progress below 100 keeps the page counted as not loaded, so every dispatch attempt is
        // deferred.
        LoadedWebViewShadow.progress = 42;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, callIntent("WAKE_FOR_CALL", "c-4")).setup().get();

        // The dashboard fallback lands between 18 s and 19 s, once the logged attempts are used
        // up.
        idle(18_000);
        assertNull(web(activity).getLastEvaluatedJavascript());
        idle(1_000);
        assertEquals("window.location.href='/#/dashboard'", web(activity).getLastEvaluatedJavascript());
        long tries = ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(log -> log.msg.startsWith("[CallDispatch] Attempt ")).count();
        // Exactly 60 logged attempts come before the fallback.
        assertEquals(60, tries);
    }
}
