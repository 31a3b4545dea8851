/*
 * The flag is static, so it is shared by every NotificationManager in the test process and
 * outlives a test, which is why MainActivityTest resets it to false in setUp.
 */
package com.elvedex.medical;

import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** Robolectric has no setting for the full-screen-intent grant: this stands for it. */
@Implements(NotificationManager.class)
public class FullScreenIntentShadow extends ShadowNotificationManager {
    static boolean allowed;

    @Implementation
    protected boolean canUseFullScreenIntent() {
        return allowed;
    }
}
