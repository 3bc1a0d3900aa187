/*
 * Builds notifications with NotificationCompat and posts them through the system
 * NotificationManager, always with the application context from MainApp. Two short overloads fill
 * in defaults and pass on to the big-text builder: a MainActivity intent and fixed title for the
 * one-argument form, and the stock status icon and default priority for both. A separate overload
 * builds an inbox-style notification from lists of lines. Every path calls notify with an id the
 * caller picks, so a second post with the same id replaces the first, which callers use to keep
 * one notification per kind.
 */
package com.zenmelor.app.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenmelor.app.R;
import com.zenmelor.app.ui.activities.MainActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NotificationsManager {

    private static final String TAG = NotificationsManager.class.getSimpleName();
    /**
     * Request code for the PendingIntent built by the one-argument overload.
     */
    private static final int DEFAULT_REQUEST_CODE = 420;
    private static final List<String> chats = new ArrayList<>();

    /**
     * The id is the hash of the fixed title, so each call replaces the previous one; a count of 0
     * means no number is shown.
     */
    void sendNotification(String messageBody) {
        Intent intent = new Intent(MainApp.getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(MainApp.getContext(),
                DEFAULT_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_ONE_SHOT);
        String messageTitle = "FCM Message";
        sendNotification(messageTitle.hashCode(),
                messageTitle,
                messageBody,
                pendingIntent,
                BitmapFactory.decodeResource(MainApp.getContext().getResources(),
                        R.drawable.ic_stat_ic_notification),
                0,
                NotificationCompat.PRIORITY_DEFAULT);
    }

    /**
     * Adds the stock status icon as large icon and default priority, then hands everything to the
     * full overload.
     */
    void sendNotification(int id,
                          String messageTitle,
                          String messageBody,
                          PendingIntent intent,
                          int numMessages) {
        sendNotification(id,
                messageTitle,
                messageBody,
                intent,
                BitmapFactory.decodeResource(MainApp.getContext().getResources(),
                        R.drawable.ic_stat_ic_notification), numMessages, NotificationCompat.PRIORITY_DEFAULT);
    }

    /**
     * BigTextStyle lets the expanded notification show the whole body while setContentText gives
     * the collapsed line; auto-cancel removes it once tapped, and the default notification sound
     * plays.
     */
    public void sendNotification(int id,
                                 String messageTitle,
                                 String messageBody,
                                 PendingIntent intent,
                                 Bitmap largeIcon,
                                 int numMessages,
                                 int priority) {

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(MainApp.getContext())
                        .setSmallIcon(R.drawable.mini_notification_icon)
                        .setTicker(MainApp.getContext().getResources().getString(R.string.app_name))
                        .setContentTitle(messageTitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(priority)
                        .setContentIntent(intent);
        // Counts of 0 and 1 set no number, so only a series shows one, e.g. the third request
        // shows 3.
        if (numMessages > 1) {
            notificationBuilder.setNumber(numMessages);
        }

        notificationBuilder.setLargeIcon(largeIcon);

        NotificationManager notificationManager =
                (NotificationManager) MainApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);


        // Posting an id that is already on screen updates that notification instead of adding a
        // second one.
        notificationManager.notify(id, notificationBuilder.build());

        Log.d(TAG, "Notification created: " + messageTitle + ": " + messageBody);
    }

    /**
     * Every line of every list goes into the inbox style, following the HashMap's iteration order
     * across keys, which has no defined order. The summary uses numMessages rather than the number
     * of lines, and this overload sets no number and writes no log.
     */
    public void sendNotification(int id,
                                 String messageTitle,
                                 HashMap<String, List<String>> messagesBody,
                                 String lastMessage,
                                 PendingIntent intent,
                                 Bitmap largeIcon,
                                 int numMessages,
                                 int priority) {
        NotificationCompat.InboxStyle notification = new NotificationCompat.InboxStyle();
        for (Map.Entry<String, List<String>> messagelist : messagesBody.entrySet()) {
            for (String message : messagelist.getValue()) {
                notification.addLine(message);
            }
        }
        // For example numMessages 4 gives "4 messages".
        notification.setSummaryText(numMessages +" messages");

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // lastMessage is the collapsed text; the inbox lines appear only when the notification is
        // expanded.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(MainApp.getContext())
                        .setSmallIcon(R.drawable.mini_notification_icon)
                        .setTicker(MainApp.getContext().getResources().getString(R.string.app_name))
                        .setContentTitle(messageTitle)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(priority)
                        .setContentIntent(intent)
                        .setContentText(lastMessage)
                        .setStyle(notification);

        notificationBuilder.setLargeIcon(largeIcon);

        NotificationManager notificationManager =
                (NotificationManager) MainApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, notificationBuilder.build());
    }
}
