/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, written for this project from
 * how its code calls it. Whoever delivers a push calls onMessageReceived, a new token onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

/**
 * Unlike Firebase's service, this receives no pushes on its own.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    public void onNewToken(@NonNull String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
