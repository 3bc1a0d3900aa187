// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, a push
// service that can't be had here). A push reaches the app as a start of its messaging service (action
// com.google.firebase.MESSAGING_EVENT) with the data map as String extras: onStartCommand hands them to
// onMessageReceived as a RemoteMessage, then stops. A new token comes the same way (see onNewToken).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * A refreshed token reaches the service as a start with action NEW_TOKEN and the token as extra "token".
     */
    public void onNewToken(String token) {
    }
}
