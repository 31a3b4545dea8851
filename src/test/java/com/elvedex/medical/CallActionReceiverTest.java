/*
 * Calls CallActionReceiver.onReceive directly with intents shaped like the call notification's
 * buttons. It checks what the receiver leaves behind: a ringtone stop request, a cancelled call
 * notification, a released wake lock and MainActivity opened with the call extras.
 */
package com.elvedex.medical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CallActionReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * callerName is always present, so the tests can check that it is copied onto the activity
     * intent.
     */
    private void receive(String action, String callId) {
        Intent intent = new Intent(app, CallActionReceiver.class).setAction(action);
        intent.putExtra("callId", callId);
        intent.putExtra("callerName", "Dr Ada");
        new CallActionReceiver().onReceive(app, intent);
    }

    @Test
    public void accept_stopsRingingUnderWakeLockAndOpensMainActivity() {
        // A plain Notification under the call notification id is enough, since only whether it is
        // present gets checked.
        nm.notify(12345, new Notification());
        receive("ACCEPT_CALL", "c-1");

        // The receiver's wake lock must already be released when onReceive returns.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("STOP_RINGTONE", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(nm).getNotification(12345));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ACCEPT_CALL", opened.getAction());
        assertEquals("c-1", opened.getStringExtra("callId"));
        assertEquals("Dr Ada", opened.getStringExtra("callerName"));
    }

    @Test
    public void decline_opensMainActivity_acceptWithoutCallIdOrUnknownActionOpensNothing() {
        receive("DECLINE_CALL", "c-2");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("DECLINE_CALL", opened.getAction());
        assertEquals("c-2", opened.getStringExtra("callId"));

        // An empty callId counts as missing, so no activity is opened, just as for the unknown
        // action on the next line.
        receive("ACCEPT_CALL", "");
        receive("SNOOZE_CALL", "c-3");
        assertNull(shadowOf(app).getNextStartedActivity());
        // Three receives give three started services: the ringtone stop is requested even when the
        // call id is empty or the action is unknown.
        assertEquals(3, shadowOf(app).getAllStartedServices().size()); // the ringtone is stopped each time
    }
}
