/*
 * Tests three background pieces directly: KeepAliveService's start result and foreground
 * notification, BootReceiver's action filter, and RingtoneService's play and stop cycle. Each
 * service is built with a ServiceController and its onStartCommand is called by hand, so the tests
 * control exactly which intents arrive and in what order.
 */
package com.elvedex.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keepAlive_postsForegroundNotificationAndIsSticky() {
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();

        // A null intent is what a sticky service gets when the system restarts it. It must still
        // go foreground and ask to stay sticky.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(99901, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("KeepAliveChannel", notification.getChannelId());
        // The small icon must resolve to a drawable that is really packaged.
        assertNotNull(app.getDrawable(notification.getSmallIcon().getResId()));
        // Pins the exact foreground service type value the service reports.
        assertEquals(0x200, service.getForegroundServiceType());
    }

    @Test
    public void boot_startsKeepAliveOnBothBootActionsOnly() {
        BootReceiver receiver = new BootReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        receiver.onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        // SCREEN_ON is the negative case: only the two boot actions may start the service, so
        // exactly two starts are expected.
        receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));

        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void ringtone_playLoopsOnceInForeground_stopReleasesAndStops() throws Exception {
        try (java.io.InputStream tone = app.getResources().openRawResource(R.raw.ringtone)) {
            // Reading one byte proves the raw resource exists and is not empty.
            assertTrue(tone.read() != -1); // the committed id finds the linked res/raw/ringtone
        }
        // ShadowMediaPlayer fails on data sources with no media info. This registers the
        // ringtone's android.resource URI with a 1,000 ms duration and zero preparation delay, so
        // the player created from R.raw.ringtone prepares at once.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ringtone),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records every player the shadow creates, so the test can count them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ServiceController<RingtoneService> controller = Robolectric.buildService(RingtoneService.class).create();
        RingtoneService service = controller.get();

        service.onStartCommand(new Intent("PLAY_RINGTONE"), 0, 1);
        service.onStartCommand(new Intent("PLAY_RINGTONE"), 0, 2);
        // Two PLAY starts give one player, which shows the early return in playRingtone.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals(99902, shadowOf(service).getLastForegroundNotificationId());

        service.onStartCommand(new Intent("STOP_RINGTONE"), 0, 3);
        // END is the state a player reaches after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // STOP must both leave the foreground and stop the service, not just silence the player.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
