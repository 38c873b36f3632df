/*
 * Stand-in for Google's push service, which is not to be had here: the service the manifest
 * registers for com.google.firebase.MESSAGING_EVENT. The host delivers each message and new token
 * by calling onMessageReceived and onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
