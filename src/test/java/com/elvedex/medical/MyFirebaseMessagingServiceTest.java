/*
 * Feeds RemoteMessages built from plain data maps into a created MyFirebaseMessagingService, then
 * inspects the results through Robolectric shadows. It looks at started services, notifications
 * under fixed ids, the intents saved inside their PendingIntents, broadcasts and shared
 * preferences. The data "type" selects the behaviour: "call" rings and posts notification 12345,
 * "stop_call" undoes that, and "app_update" posts notification 54321. Every message, with or
 * without a type, is also broadcast inside the app.
 */
package com.elvedex.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * JUnit creates a new test instance per method, so each test gets its own created service.
     */
    private final MyFirebaseMessagingService service =
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    private RemoteMessage push(Map<String, String> data) {
        RemoteMessage message = new RemoteMessage("sender-1", data);
        service.onMessageReceived(message);
        return message;
    }

    private static Intent savedIntent(PendingIntent pendingIntent) {
        // Reads the Intent wrapped by a PendingIntent, so targets and extras can be checked
        // without sending it.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void callPush_ringsAndPostsFullScreenCallNotification() {
        push(Map.of("type", "call", "callId", "c-1", "callerName", "Dr Ada"));

        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneService.class.getName(), ring.getComponent().getClassName());
        assertEquals("PLAY_RINGTONE", ring.getAction());
        Notification n = shadowOf(nm).getNotification(12345);
        assertEquals("call_wakeup_channel_v2", n.getChannelId());
        assertEquals("Incoming call from Dr Ada", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The call person extra shows the notification carries a caller for the call layout, not
        // only text.
        assertEquals("Dr Ada", n.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class).getName());
        // The full-screen intent opens MainActivity with WAKE_FOR_CALL and the call id.
        Intent tap = savedIntent(n.fullScreenIntent);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("WAKE_FOR_CALL", tap.getAction());
        assertEquals("c-1", tap.getStringExtra("callId"));
        // Tapping and the full-screen launch share one PendingIntent, so both lead to the same
        // place.
        assertSame(n.fullScreenIntent, n.contentIntent);
        // Answer and decline go to CallActionReceiver rather than straight to the activity, each
        // carrying the call extras.
        Intent accept = savedIntent(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
        Intent decline = savedIntent(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
        assertEquals(CallActionReceiver.class.getName(), accept.getComponent().getClassName());
        assertEquals("ACCEPT_CALL", accept.getAction());
        assertEquals("Dr Ada", accept.getStringExtra("callerName"));
        assertEquals("DECLINE_CALL", decline.getAction());
        assertEquals("c-1", decline.getStringExtra("callId"));
    }

    @Test
    public void callPush_withoutCallerNameSaysSomeone_withoutCallIdPostsNothing() {
        push(Map.of("type", "call", "callId", "c-2"));
        // With no callerName, the text falls back to "Someone".
        assertEquals("Incoming call from Someone",
                shadowOf(nm).getNotification(12345).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // cancelAll makes the null check below reflect only the push that follows.
        nm.cancelAll();
        push(Map.of("type", "call", "callerName", "Dr Ada"));
        // Without a callId, no call notification is posted.
        assertNull(shadowOf(nm).getNotification(12345));
    }

    @Test
    public void stopCallPush_stopsRingtoneAndCancelsCallNotification() {
        push(Map.of("type", "call", "callId", "c-3"));
        // Clearing makes the next started service the one the stop push starts, not the PLAY from
        // the line above.
        shadowOf(app).clearStartedServices();

        push(Map.of("type", "stop_call"));
        assertEquals("STOP_RINGTONE", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(nm).getNotification(12345));
    }

    @Test
    public void appUpdatePush_postsNotificationThatOpensTheDownload() {
        push(Map.of("type", "app_update", "downloadUrl", "https://example.test/app.apk",
                "version", "2.1", "message", "Please update"));

        Notification n = shadowOf(nm).getNotification(54321);
        assertEquals("app_updates_channel", n.getChannelId());
        assertEquals("Please update", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = savedIntent(n.contentIntent);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.test/app.apk", open.getDataString());
    }

    @Test
    public void appUpdatePush_fallsBackToVersionText_andNeedsDownloadUrl() {
        push(Map.of("type", "app_update", "downloadUrl", "https://example.test/app.apk",
                "version", "2.1", "message", "  "));
        assertEquals("Version 2.1 — tap to download",
                shadowOf(nm).getNotification(54321).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        nm.cancelAll();
        push(Map.of("type", "app_update", "version", "2.2"));
        // Without a downloadUrl, no update notification is posted even though a version is given.
        assertNull(shadowOf(nm).getNotification(54321));
    }

    @Test
    public void everyPushIsForwardedInsideTheApp() {
        // A message with no "type" is still forwarded.
        RemoteMessage message = push(Map.of("title", "hello"));

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent forwarded = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.capacitorjs.plugins.pushnotifications.PUSH_NOTIFICATION_RECEIVED", forwarded.getAction());
        // Setting the package keeps the forwarded broadcast inside this app.
        assertEquals(app.getPackageName(), forwarded.getPackage());
        assertSame(message, forwarded.getParcelableExtra("message", RemoteMessage.class));
    }

    @Test
    public void newToken_isBroadcastAndSaved() {
        service.onNewToken("token-1");

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.capacitorjs.plugins.pushnotifications.FCM_TOKEN", sent.getAction());
        assertEquals("token-1", sent.getStringExtra("token"));
        // The token is both broadcast and stored under "fcm_token" in the private "fcm_prefs"
        // file.
        assertEquals("token-1", app.getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE).getString("fcm_token", null));
    }
}
