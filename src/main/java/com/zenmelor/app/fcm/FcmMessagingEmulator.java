/*
 * Posts sample notifications of four kinds through a NotificationsManager built in the
 * constructor, using the application context read there. Each public method raises its own counter
 * and uses a text naming the sender on the first call and a group text after that. It then wraps
 * an InboxActivity intent in a one-shot PendingIntent and posts under the hash of a fixed key
 * string, so later calls of the same kind replace the notification on screen. Chat lines pile up
 * in a static list, which an instance's first chat call replaces with an empty one.
 */
package com.zenmelor.app.fcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.zenmelor.app.R;
import com.zenmelor.app.ui.activities.InboxActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Posts local sample notifications through the same NotificationsManager calls as ZenmelorNotifier,
 * with the same notification ids and request codes, so a sample replaces a real notification of
 * the same kind. Counters belong to the instance and are never reset.
 */
public class FcmMessagingEmulator {

    /**
     * Static, so every instance shares it; whichever instance makes its first chatMessage call
     * swaps in a new empty list, dropping lines another instance added.
     */
    private static List<String> chatBody = new ArrayList<>();
    private static List<String> requestBody = new ArrayList<>();
    private static List<String> acceptedBody = new ArrayList<>();

    private NotificationsManager notificationsManager;
    private Context context;
    private int numRequests = 0;
    private int numAccepted = 0;
    private int numChats = 0;
    private int numRatings = 0;

    /**
     * The context is read once here and reused by every method, so MainApp must already hold a
     * context when this object is created.
     */
    public FcmMessagingEmulator() {
        notificationsManager = new NotificationsManager();
        context = MainApp.getContext();
    }

    public void zeepRequest() {
        numRequests++;
        String from = "Bobby " + numRequests;
        String title = context.getString(R.string.push_received_title);
        // On the first call "Bobby 1" is formatted into the single-sender text. From the second
        // call on, the group text is used and the count is passed on, for example 2;
        // NotificationsManager only shows a number above 1.
        String body = numRequests <= 1 ?
                String.format(context.getString(R.string.push_received_text), from) :
                context.getString(R.string.push_group_received_text);

        Intent intent = new Intent(context, InboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 1 with FLAG_ONE_SHOT, so this PendingIntent can be sent once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                1,
                intent,
                PendingIntent.FLAG_ONE_SHOT);
        // The id is the hash of the key string, the same value ZenmelorNotifier derives from
        // ZEEP_REQUEST, so each call replaces the previous notification instead of adding one.
        notificationsManager.sendNotification("zeep_request".hashCode(), title, body, pendingIntent, numRequests);
    }

    public void zeepAccepted() {
        numAccepted++;
        String from = "Bobby " + numAccepted;
        String title = context.getString(R.string.push_accepted_title);
        String body = numAccepted <= 1 ?
                String.format(context.getString(R.string.push_accepted_text), from) :
                context.getString(R.string.push_group_accepted_text);
        Intent intent = new Intent(context, InboxActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                2,
                intent,
                PendingIntent.FLAG_ONE_SHOT);
        notificationsManager.sendNotification("zeep_accepted".hashCode(), title, body, pendingIntent, numAccepted);
    }

    public void chatMessage() {
        // Only an instance's first call clears the shared list; numChats is never reset, so after
        // that every line stays and is shown again on each call.
        if (numChats == 0) {
            chatBody = new ArrayList<>();
        }

        numChats++;
        String from = "Bobby";
        String title = numChats <= 1 ?
                String.format(context.getString(R.string.push_chat_title), from) :
                context.getString(R.string.push_chat_group_title);
        // Each call adds one numbered line; the whole list becomes the inbox lines and its newest
        // entry the collapsed text.
        chatBody.add("Este es el mensaje # " + numChats + " lala la la" +
                "la");
        Bitmap largeIcon = BitmapFactory.decodeResource(MainApp.getContext().getResources(),
                R.drawable.ic_default_avatar);

        Intent intent = new Intent(context, InboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                3,
                intent,
                PendingIntent.FLAG_ONE_SHOT);
        // The map has a single key, so the inbox shows every stored line, and the summary reads
        // numChats messages, e.g. "3 messages" on the third call.
        HashMap<String, List<String>> chats = new HashMap<>();
        chats.put(from, chatBody);
        notificationsManager.sendNotification("chat_message".hashCode(), title, chats, chatBody.get(chatBody.size() - 1), pendingIntent, largeIcon, numChats, NotificationCompat.PRIORITY_HIGH);
    }

    public void ratingMessage() {
        numRatings++;
        String from = "Bobby " + numRatings;
        // The title changes here too: the first rating names "Bobby 1" in both title and body, and
        // later ones use the group title and group text.
        String title = numRatings <= 1 ?
                String.format(context.getString(R.string.push_rating_title), from) :
                context.getString(R.string.push_rating_group_title);
        String body = numRatings <= 1 ?
                String.format(context.getString(R.string.push_rating_text), from) :
                context.getString(R.string.push_group_rating_text);

        Intent intent = new Intent(context, InboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 4, while the id below is the hash of "zeep_rating", the key
        // ZenmelorNotifier uses for ratings.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                4,
                intent,
                PendingIntent.FLAG_ONE_SHOT);
        notificationsManager.sendNotification("zeep_rating".hashCode(), title, body, pendingIntent, numRatings);
    }
}
