/*
 * Turns incoming data maps into app notifications through a single lazily created instance. notify
 * picks a handler from the "key" entry and raises that kind's counter. The handler uses the
 * counter to choose a sender-naming or group text, builds the intent to open and posts via a new
 * NotificationsManager under the hash of the key constant, so each kind keeps one notification.
 * Chat lines are kept per chat id in a static map until deleteChatMessages drops them, and
 * resetCounters zeroes the counts. Handlers also switch MainApp between remittance and normal use
 * when a notification's kind differs from the current mode.
 */
package com.zenmelor.app.fcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.ui.activities.ChatActivity;
import com.zenmelor.app.ui.activities.ChatRemittanceActivity;
import com.zenmelor.app.ui.activities.InboxActivity;
import com.zenmelor.app.ui.activities.InboxRemittancesActivity;
import com.zenmelor.app.ui.activities.ProfileActivity;
import com.zenmelor.app.ui.activities.QualifyActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZenmelorNotifier {

    /**
     * Its value picks the handler in notify, compared case-insensitively against the kind
     * constants below.
     */
    public static final String DATA_KEY = "key";

    public static final String DATA_USER = "user";

    public static final String DATA_USER_PIC = "userPic";

    public static final String DATA_MESSAGE = "message";

    public static final String DATA_CHAT_ID = "chatId";

    public static final String DATA_REQUEST_ID = "requestId";

    public static final String DATA_RATING_ID = "ratingId";

    public static final String ZEEP_REQUEST = "zeep_request";

    public static final String ZEEP_ACCEPTED = "zeep_accepted";

    public static final String CHAT_MESSAGE = "chat_message";

    public static final String RATING_MESSAGE = "zeep_rating";

    public static final String REMITTANCE_REQUEST = "remittance_request";

    public static final String REMITTANCE_ACCEPTED = "remittance_accepted";

    public static final String REMITTANCE_CHAT_MESSAGE = "chat_remittance_message";

    /**
     * Maps a chat id to its lines, each "user: message". It is static and shared by normal and
     * remittance chats. The whole map goes into every chat notification, and its size, the number
     * of chats, decides the title, icon and target screen.
     */
    private static HashMap<String, List<String>> chats = new HashMap<>();

    /**
     * Created by the first getInstance call and reused after that; the counters live on this
     * object.
     */
    private static ZenmelorNotifier instance = null;

    protected ZenmelorNotifier() {

    }

    /**
     * Normal and remittance variants share a counter: a zeep request followed by a remittance
     * request makes numRequests 2, so the remittance notification already uses the group text.
     */
    private int numRequests = 0;
    private int numAccepted = 0;
    private int numMessages = 0;
    private int numRatings = 0;

    public static ZenmelorNotifier getInstance() {
        if (instance == null) {
            instance = new ZenmelorNotifier();
        }
        return instance;
    }

    /**
     * Drops that chat's lines so chats.size() falls and its next message starts a new list;
     * numMessages is not changed.
     */
    public void deleteChatMessages(String idChat) {
        chats.remove(idChat);
    }

    /**
     * A map without "key" leaves key null, so the first comparison throws NullPointerException; a
     * key matching no constant posts nothing and changes no counter.
     */
    public void notify(Map<String, String> data) {
        final String key = data.get(DATA_KEY);
        NotificationsManager sender = new NotificationsManager();
        if (key.equalsIgnoreCase(ZEEP_REQUEST)) {
            // Each counter is raised before its handler runs, so the first message of a kind sees
            // 1 and gets the singular text.
            numRequests++;
            zeepRequest(data, sender, false);
        } else if (key.equalsIgnoreCase(ZEEP_ACCEPTED)) {
            numAccepted++;
            zeepAccepted(data, sender, false);
        } else if (key.equalsIgnoreCase(CHAT_MESSAGE)) {
            numMessages++;
            chatMessage(data, sender, false);
        } else if (key.equalsIgnoreCase(RATING_MESSAGE)) {
            numRatings++;
            zeepRating(data, sender);
        } else if (key.equalsIgnoreCase(REMITTANCE_REQUEST)){
            numRequests++;
            zeepRequest(data, sender, true);
        } else if (key.equalsIgnoreCase(REMITTANCE_ACCEPTED)){
            numAccepted++;
            zeepAccepted(data, sender, true);
        } else if(key.equalsIgnoreCase(REMITTANCE_CHAT_MESSAGE)){
            numMessages++;
            chatMessage(data, sender, true);
        }
    }

    private void zeepRequest(Map<String, String> data, NotificationsManager sender, boolean isRemittance) {
        Context context = MainApp.getContext();
        final String user = data.get(DATA_USER);
        String title = context.getString(R.string.push_received_title);
        // With numRequests 1 the user's name is formatted into the text; from 2 on the group text
        // is used and the count reaches the number shown.
        String body = numRequests <= 1 ?
                String.format(context.getString(R.string.push_received_text), user) :
                context.getString(R.string.push_group_received_text);

        Intent intent = new Intent(context, isRemittance ? InboxRemittancesActivity.class : InboxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // When the notification's mode differs from the app's, the intent gets change_profile and
        // the mode is switched right away, when the notification arrives rather than when it is
        // tapped; a matching mode adds no extra.
        if(isRemittance && !MainApp.getInstance().isUsingLikeRemittance()){
            intent.putExtra("change_profile", true);
            MainApp.getInstance().setUsingLikeRemittance(true);
        }else if(!isRemittance && MainApp.getInstance().isUsingLikeRemittance()){
            intent.putExtra("change_profile", true);
            MainApp.getInstance().setUsingLikeRemittance(false);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                1,
                intent,
                PendingIntent.FLAG_ONE_SHOT);
        Log.d("Notification Received:" , "key: " + data.get(DATA_KEY));
        Log.d("Notification Received:" , "user: " + data.get(DATA_USER));
        // Separate ids give remittance and normal requests separate notifications, though both
        // raise numRequests.
        if(isRemittance){
            sender.sendNotification(REMITTANCE_REQUEST.hashCode(), title, body, pendingIntent, numRequests);
        }else{
            sender.sendNotification(ZEEP_REQUEST.hashCode(), title, body, pendingIntent, numRequests);
        }
    }

    private void zeepAccepted(Map<String, String> data, NotificationsManager sender, boolean isRemittance) {
        Context context = MainApp.getContext();
        final String user = data.get(DATA_USER);
        final String idRequest = data.get(DATA_REQUEST_ID);
        String title = context.getString(R.string.push_accepted_title);
        String body = numAccepted <= 1 ?
                String.format(context.getString(R.string.push_accepted_text), user) :
                context.getString(R.string.push_group_accepted_text);
        Intent intent;
        if(isRemittance){
            intent = new Intent(context, ChatRemittanceActivity.class);
        }else {
            intent = new Intent(context, ChatActivity.class);
        }
        // RequestId comes straight from the data and is null when the map lacks that entry.
        intent.putExtra("RequestId", idRequest);
        if(isRemittance && !MainApp.getInstance().isUsingLikeRemittance()){
            intent.putExtra("change_profile", true);
            MainApp.getInstance().setUsingLikeRemittance(true);
        }else if(!isRemittance && MainApp.getInstance().isUsingLikeRemittance()){
            intent.putExtra("change_profile", true);
            MainApp.getInstance().setUsingLikeRemittance(false);
        }
        intent.putExtra("RemittanceChat", isRemittance);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras,
        // so the latest RequestId is delivered; FLAG_ONE_SHOT still limits it to one send.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                2,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Log.d("Notification Received:" , "key: " + data.get(DATA_KEY));
        Log.d("Notification Received:" , "user: " + data.get(DATA_USER));
        Log.d("Notification Received:" , "requestId: " + data.get(DATA_REQUEST_ID));
        if(isRemittance){
            sender.sendNotification(REMITTANCE_ACCEPTED.hashCode(), title, body, pendingIntent, numAccepted);
        }else{
            sender.sendNotification(ZEEP_ACCEPTED.hashCode(), title, body, pendingIntent, numAccepted);
        }
    }

    private void zeepRating(Map<String, String> data, NotificationsManager sender) {
        Context context = MainApp.getContext();
        final String user = data.get(DATA_USER);
        final String idRequest = data.get(DATA_REQUEST_ID);
        final String idRating = data.get(DATA_RATING_ID);
        // Title and body both switch: the first rating names the user, and later ones use the
        // group texts.
        String title = numRatings <= 1 ?
                String.format(context.getString(R.string.push_rating_title), user) :
                context.getString(R.string.push_rating_group_title);
        String body = numRatings <= 1 ?
                String.format(context.getString(R.string.push_rating_text), user) :
                context.getString(R.string.push_group_rating_text);

        String urlImage = data.get(DATA_USER_PIC);
        Bitmap image = null;
        // Only a single rating downloads the sender's picture, on the calling thread; a group uses
        // the stock icon since several senders are involved.
        if (numRatings <= 1) {
            image = getBitmapFromURL(urlImage);
        }else {
            image = BitmapFactory.decodeResource(MainApp.getContext().getResources(),
                    R.drawable.ic_stat_ic_notification);
        }
        Intent intent;
        // A rating id already in ApplicationDataController's ratings opens ProfileActivity; any
        // other id opens QualifyActivity.
        if(ApplicationDataController.getInstance().getRatingsHash().containsKey(idRating)){
            intent = new Intent(context, ProfileActivity.class);
        }else{
            intent = new Intent(context, QualifyActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                3,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        Log.d("Notification Received:" , "key: " + data.get(DATA_KEY));
        Log.d("Notification Received:" , "user: " + data.get(DATA_USER));
        Log.d("Notification Received:" , "requestId: " + data.get(DATA_REQUEST_ID));
        Log.d("Notification Received:" , "ratingId: " + data.get(DATA_RATING_ID));
        Log.d("Notification Received:" , "userPic: " + data.get(DATA_USER_PIC));
        // High priority, with the downloaded or stock image; the id is the hash of zeep_rating.
        sender.sendNotification(RATING_MESSAGE.hashCode(), title, body, pendingIntent, image, numRatings, NotificationCompat.PRIORITY_HIGH);
    }

    private void chatMessage(Map<String, String> data, NotificationsManager sender, boolean isRemittance) {
        final String idChat = data.get(DATA_CHAT_ID);
        // The first message of a chat id creates its list, so chats.size() grows by one for each
        // distinct chat.
        if (chats.get(idChat) == null) {
            chats.put(idChat, new ArrayList<String>());
        }

        Context context = MainApp.getContext();
        final String user = data.get(DATA_USER);
        // The title follows the number of chats, not of messages: three messages in one chat still
        // name the user, while one message in each of two chats gives the group title.
        String title = chats.size() <= 1 ?
                String.format(context.getString(R.string.push_chat_title), user) :
                context.getString(R.string.push_chat_group_title);

        chats.get(idChat).add(String.format("%s: ", user) + data.get(DATA_MESSAGE));
        // Built the same way as the stored line, so the collapsed text matches the newest inbox
        // line.
        final String lastMessage = String.format("%s: ", user) + data.get(DATA_MESSAGE);
        final String requestId = data.get(DATA_REQUEST_ID);
        String urlImage = data.get(DATA_USER_PIC);
        Bitmap image = null;
        // A single chat downloads the sender's picture; with two or more chats the stock icon is
        // used.
        if (chats.size() <= 1) {
            image = getBitmapFromURL(urlImage);
        }else {
            image = BitmapFactory.decodeResource(MainApp.getContext().getResources(),
                    R.drawable.ic_stat_ic_notification);
        }
        Log.d("Notification Received:" , "key: " + data.get(DATA_KEY));
        Log.d("Notification Received:" , "user: " + data.get(DATA_USER));
        Log.d("Notification Received:" , "userPic: " + data.get(DATA_USER_PIC));
        Log.d("Notification Received:" , "message: " + data.get(DATA_MESSAGE));
        Log.d("Notification Received:" , "chatId: " + data.get(DATA_CHAT_ID));
        Log.d("Notification Received:" , "requestId: " + data.get(DATA_REQUEST_ID));
        Intent intent;
        // A single open chat opens that chat directly, several open chats open the inbox
        if(chats.size() <= 1){
            if(isRemittance){
                intent = new Intent(context, ChatRemittanceActivity.class);
            } else {
                intent = new Intent(context, ChatActivity.class);
            }
            intent.putExtra("ChatId", idChat);
        }else{
            if(isRemittance){
                intent = new Intent(context, InboxRemittancesActivity.class);
            }else{
                intent = new Intent(context, InboxActivity.class);
            }
            intent.putExtra(CHAT_MESSAGE, CHAT_MESSAGE);
        }
        if(isRemittance && !MainApp.getInstance().isUsingLikeRemittance()){
            intent.putExtra("change_profile", true);
            MainApp.getInstance().setUsingLikeRemittance(true);
        }else if(!isRemittance && MainApp.getInstance().isUsingLikeRemittance()){
            intent.putExtra("change_profile", true);
            MainApp.getInstance().setUsingLikeRemittance(false);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // No FLAG_ONE_SHOT here, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // matching PendingIntent, e.g. the latest ChatId.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                3,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Both variants pass the whole map, so the inbox lists lines from every stored chat,
        // normal and remittance alike, and the summary counts numMessages.
        if(isRemittance){
            sender.sendNotification(REMITTANCE_CHAT_MESSAGE.hashCode(), title, chats, lastMessage, pendingIntent, image, numMessages, NotificationCompat.PRIORITY_HIGH);
        }else{
            sender.sendNotification(CHAT_MESSAGE.hashCode(), title, chats, lastMessage, pendingIntent, image, numMessages, NotificationCompat.PRIORITY_HIGH);
        }
    }

    /**
     * Downloads and decodes the picture on the calling thread, blocking until done. Any
     * IOException, a malformed URL included, falls back to the default avatar, while a stream that
     * does not decode gives null, which is returned as is. The connection is disconnected in every
     * case.
     */
    private Bitmap getBitmapFromURL(String src) {

        Bitmap myBitmap;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                myBitmap = BitmapFactory.decodeStream(input);
            } finally {
                // Closed in finally so the stream is released even if decoding throws.
                input.close();
            }
        } catch (IOException e) {
            myBitmap = BitmapFactory.decodeResource(MainApp.getContext().getResources(), R.drawable.ic_default_avatar);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return myBitmap;
    }

    /**
     * Zeroes the four counts so the next message of each kind gets the singular text again; the
     * chats map stays, and chat titles and icons follow its size, not numMessages.
     */
    public void resetCounters() {
        numAccepted = 0;
        numRequests = 0;
        numMessages = 0;
        numRatings = 0;
    }
}
