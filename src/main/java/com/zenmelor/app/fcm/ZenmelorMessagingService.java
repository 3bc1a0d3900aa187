package com.zenmelor.app.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenmelor.app.controllers.ApplicationDataController;

/**
 * Receives the app's pushes and shows them through ZenmelorNotifier. A new push token of this
 * install is saved for the local user, as the session start does.
 */
public class ZenmelorMessagingService extends FirebaseMessagingService {

    private static final String TAG = ZenmelorMessagingService.class.getSimpleName();

    /**
     * Pushes carry only data. Its "key" tells ZenmelorNotifier which notification to post.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data: " + remoteMessage.getData());
            ZenmelorNotifier.getInstance().notify(remoteMessage.getData());
        }
    }

    /**
     * Without a local user the token is not saved here; the next session start saves it.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        ApplicationDataController.getInstance().saveTokenForUser(token);
    }
}
