/*
 * Checks that each push the backend sends to Bea's phone becomes the right notification and that
 * tapping it opens the right screen. Each test signs Bea in with signedInUser, writes other users,
 * deals or remittances into the database, and makes the other user's calls through otherPhone;
 * answer waits for the backend's reply. receive then takes the messaging intent the backend
 * delivered, runs ZenmelorMessagingService with it, and reads the notification posted under the
 * key's hashCode. tap sends that notification's content intent and returns the activity intent it
 * started.
 */
package com.zenmelor.app.fcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.APIController;
import com.zenmelor.app.model.Message;
import com.zenmelor.app.model.Remittance;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.activities.ChatActivity;
import com.zenmelor.app.ui.activities.ChatRemittanceActivity;
import com.zenmelor.app.ui.activities.InboxActivity;
import com.zenmelor.app.ui.activities.InboxRemittancesActivity;
import com.zenmelor.app.ui.activities.QualifyActivity;
import com.zenmelor.app.ui.application.MainApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ZenmelorMessagingServiceTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Calls made through this controller play the other user's side; the pushes they cause are
     * received on Bea's side.
     */
    private final APIController otherPhone = new APIController(app);

    @Test
    public void theOtherUsersZeepAcceptanceMessageAndRatingEachPostANotificationThatOpensItsScreen() throws Exception {
        String bea = signedInUser("bea@example.com", "Bea Ruiz", 4.65, -74.05);
        String ana = otherUser("Ana Gomez", 4.66, -74.06);
        start(InboxActivity.class); // Bea's phone has the app open
        String beaDeal = deal(bea, "USD", "COP", 4.65, -74.05);
        String anaDeal = deal(ana, "COP", "USD", 4.66, -74.06);

        // The first deal is the sender's: Ana zeeps Bea's deal, so Bea gets a ZEEP_REQUEST.
        answer(APIController.SendZeepListener.class, l -> otherPhone.sendZeep(deal(anaDeal, ana), deal(beaDeal, bea), l));
        Notification zeep = receive(ZenmelorNotifier.ZEEP_REQUEST);
        assertShows(zeep, app.getString(R.string.push_received_title), app.getString(R.string.push_received_text, "Ana Gomez"));
        assertEquals(InboxActivity.class.getName(), tap(zeep).getComponent().getClassName());

        // Bea's own zeep, accepted on Ana's phone
        Request request = request(answer(APIController.SendZeepListener.class,
                l -> otherPhone.sendZeep(deal(beaDeal, bea), deal(anaDeal, ana), l)), bea, ana);
        // The id sendZeep answered became the request's id; acceptZeep answers with the chat's id,
        // which the message push later carries as ChatId.
        String chatId = answer(APIController.AcceptZeepListener.class, l -> otherPhone.acceptZeep(request, l));
        Notification accepted = receive(ZenmelorNotifier.ZEEP_ACCEPTED);
        assertShows(accepted, app.getString(R.string.push_accepted_title), app.getString(R.string.push_accepted_text, "Ana Gomez"));
        Intent chat = tap(accepted);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(request.getId(), chat.getStringExtra("RequestId"));

        // The chat notification's text is the sender's name, a colon and the message.
        answer(APIController.SendMessageListener.class, l -> otherPhone.sendMessage(message(request, ana, "hola"), l));
        Notification message = receive(ZenmelorNotifier.CHAT_MESSAGE);
        assertShows(message, app.getString(R.string.push_chat_title, "Ana Gomez"), "Ana Gomez: hola");
        chat = tap(message);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(chatId, chat.getStringExtra("ChatId"));

        // A rating of 5 from Ana; the RATING_MESSAGE notification opens QualifyActivity.
        answer(APIController.QualifyListener.class, l -> otherPhone.qualify(new User(ana), request, "Muy bien", 5, l));
        Notification rating = receive(ZenmelorNotifier.RATING_MESSAGE);
        assertShows(rating, app.getString(R.string.push_rating_title, "Ana Gomez"), app.getString(R.string.push_rating_text, "Ana Gomez"));
        assertEquals(QualifyActivity.class.getName(), tap(rating).getComponent().getClassName());
    }

    @Test
    public void requestsAreCountedTogetherUntilTheInboxIsOpened() throws Exception {
        String bea = signedInUser("bea@example.com", "Bea Ruiz", 4.65, -74.05);
        String ana = otherUser("Ana Gomez", 4.66, -74.06);
        String carla = otherUser("Carla Diaz", 4.64, -74.04);
        start(InboxActivity.class);
        String beaDeal = deal(bea, "USD", "COP", 4.65, -74.05);
        String anaDeal = deal(ana, "COP", "USD", 4.66, -74.06);
        String carlaDeal = deal(carla, "COP", "USD", 4.64, -74.04);

        answer(APIController.SendZeepListener.class, l -> otherPhone.sendZeep(deal(anaDeal, ana), deal(beaDeal, bea), l));
        receive(ZenmelorNotifier.ZEEP_REQUEST);
        answer(APIController.SendZeepListener.class, l -> otherPhone.sendZeep(deal(carlaDeal, carla), deal(beaDeal, bea), l));
        // Both zeeps use the ZEEP_REQUEST id, so the second replaces the first: a group text,
        // number 2, and a single active notification.
        Notification two = receive(ZenmelorNotifier.ZEEP_REQUEST);
        assertShows(two, app.getString(R.string.push_received_title), app.getString(R.string.push_group_received_text));
        assertEquals(2, two.number);
        assertEquals(1, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length);

        // Opening the inbox with the tapped intent is expected to clear the count, so the next
        // zeep shows the single-sender text again with number 0.
        start(InboxActivity.class, tap(two));
        answer(APIController.SendZeepListener.class, l -> otherPhone.sendZeep(deal(anaDeal, ana), deal(beaDeal, bea), l));
        Notification again = receive(ZenmelorNotifier.ZEEP_REQUEST);
        assertShows(again, app.getString(R.string.push_received_title), app.getString(R.string.push_received_text, "Ana Gomez"));
        assertEquals(0, again.number);
    }

    @Test
    public void messagesOfSeveralChatsOpenTheInboxUntilOneOfThemIsOpened() throws Exception {
        String bea = signedInUser("bea@example.com", "Bea Ruiz", 4.65, -74.05);
        String ana = otherUser("Ana Gomez", 4.66, -74.06);
        String carla = otherUser("Carla Diaz", 4.64, -74.04);
        start(InboxActivity.class);
        String beaDeal = deal(bea, "USD", "COP", 4.65, -74.05);
        Request withAna = acceptedZeep(bea, beaDeal, ana, deal(ana, "COP", "USD", 4.66, -74.06));
        Request withCarla = acceptedZeep(bea, beaDeal, carla, deal(carla, "COP", "USD", 4.64, -74.04));

        answer(APIController.SendMessageListener.class, l -> otherPhone.sendMessage(message(withAna, ana, "hola"), l));
        receive(ZenmelorNotifier.CHAT_MESSAGE);
        answer(APIController.SendMessageListener.class, l -> otherPhone.sendMessage(message(withCarla, carla, "buenas"), l));
        // Messages from two chats give a group title with one line per message, and the tap opens
        // the inbox instead of a chat.
        Notification both = receive(ZenmelorNotifier.CHAT_MESSAGE);
        assertEquals(app.getString(R.string.push_chat_group_title), both.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, both.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        Intent inbox = tap(both);
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());
        assertTrue(inbox.hasExtra(ZenmelorNotifier.CHAT_MESSAGE));

        // Bea reads Ana's chat: its lines go, Carla's stay
        Intent anaChat = new Intent(app, ChatActivity.class).putExtra("ChatId", withAna.getChatId());
        // Opening Ana's chat drops her lines, so the next push lists only Carla's two messages and
        // its tap opens Carla's chat directly.
        ChatActivity chat = start(ChatActivity.class, anaChat);
        assertTrue(texts(chat).contains("hola"));
        answer(APIController.SendMessageListener.class, l -> otherPhone.sendMessage(message(withCarla, carla, "¿sigues?"), l));
        Notification carlaOnly = receive(ZenmelorNotifier.CHAT_MESSAGE);
        assertShows(carlaOnly, app.getString(R.string.push_chat_title, "Carla Diaz"), "Carla Diaz: ¿sigues?");
        assertEquals(Arrays.asList("Carla Diaz: buenas", "Carla Diaz: ¿sigues?"),
                Arrays.asList(carlaOnly.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertEquals(withCarla.getChatId(), tap(carlaOnly).getStringExtra("ChatId"));
    }

    @Test
    public void theAcceptedNotificationOpensTheChatOfTheLatestAcceptedZeep() throws Exception {
        String bea = signedInUser("bea@example.com", "Bea Ruiz", 4.65, -74.05);
        String ana = otherUser("Ana Gomez", 4.66, -74.06);
        String carla = otherUser("Carla Diaz", 4.64, -74.04);
        start(InboxActivity.class);
        String beaDeal = deal(bea, "USD", "COP", 4.65, -74.05);
        acceptedZeep(bea, beaDeal, ana, deal(ana, "COP", "USD", 4.66, -74.06));
        Request withCarla = acceptedZeep(bea, beaDeal, carla, deal(carla, "COP", "USD", 4.64, -74.04));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // acceptedZeep already ran receive for both acceptances; both share one id, and the
        // notification left points at the later request, Carla's.
        Intent chat = tap(shadowOf(manager).getNotification(ZenmelorNotifier.ZEEP_ACCEPTED.hashCode()));
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(withCarla.getId(), chat.getStringExtra("RequestId"));
    }

    @Test
    public void remittancePushesOpenTheRemittanceScreensAndSwitchTheMode() throws Exception {
        String bea = signedInUser("bea@example.com", "Bea Ruiz", 4.65, -74.05);
        String ana = otherUser("Ana Gomez", 4.66, -74.06);
        start(InboxActivity.class);
        String beaRemittance = remittance(bea, "COL", "COP", "USA", "USD", 4.65, -74.05);
        String anaRemittance = remittance(ana, "USA", "USD", "COL", "COP", 4.66, -74.06);
        // Bea starts outside remittance mode, so the switch at the tap is observable.
        assertFalse(MainApp.getInstance().isUsingLikeRemittance());

        // The fourth argument is passed as an empty string; the push kind is REMITTANCE_REQUEST,
        // not ZEEP_REQUEST.
        answer(APIController.SendZeepListener.class,
                l -> otherPhone.sendRemittanceZeep(remittance(anaRemittance, ana), remittance(beaRemittance, bea), "", l));
        Notification zeep = receive(ZenmelorNotifier.REMITTANCE_REQUEST);
        assertShows(zeep, app.getString(R.string.push_received_title), app.getString(R.string.push_received_text, "Ana Gomez"));
        Intent inbox = tap(zeep);
        assertEquals(InboxRemittancesActivity.class.getName(), inbox.getComponent().getClassName());
        // Tapping the remittance request asks the inbox to change profile and switches MainApp
        // into remittance mode.
        assertTrue(inbox.getBooleanExtra("change_profile", false));
        assertTrue(MainApp.getInstance().isUsingLikeRemittance());

        Request request = request(answer(APIController.SendZeepListener.class,
                l -> otherPhone.sendRemittanceZeep(remittance(beaRemittance, bea), remittance(anaRemittance, ana), "", l)), bea, ana);
        answer(APIController.AcceptZeepListener.class, l -> otherPhone.acceptRemittanceZeep(request, l));
        Intent chat = tap(receive(ZenmelorNotifier.REMITTANCE_ACCEPTED));
        assertEquals(ChatRemittanceActivity.class.getName(), chat.getComponent().getClassName());
        // Once the mode has switched, the accepted push's intent carries no change_profile extra.
        assertFalse(chat.hasExtra("change_profile"));
    }

    @Test
    public void aRefreshedTokenIsSavedUnderDevices() throws Exception {
        String bea = signedInUser("bea@example.com", "Bea Ruiz", 4.65, -74.05);
        start(InboxActivity.class);

        // A token refresh is delivered to the service as this NEW_TOKEN action with the token in
        // the "token" extra.
        Intent refresh = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "refreshed-token");
        Robolectric.buildService(ZenmelorMessagingService.class, refresh).create().startCommand(0, 1);
        idle();

        // The device record is keyed by the token and holds the signed-in user's id.
        assertEquals(bea, stored("devices/refreshed-token/userId"));
    }

    /** The push the backend sent to this phone, run through the app's messaging service as Android runs it. */
    private Notification receive(String key) throws Exception {
        Intent[] push = {null};
        waitFor(() -> {
            // Every started service is drained and the last messaging event is kept; other started
            // services are dropped. waitFor fails after 500 rounds of about 20 ms each if no push
            // arrives.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if ("com.google.firebase.MESSAGING_EVENT".equals(started.getAction())) push[0] = started;
            }
            return push[0] != null;
        });
        // A new service instance handles each push, with flags 0 and start id 1.
        Robolectric.buildService(ZenmelorMessagingService.class, push[0]).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by key.hashCode(), so pushes of one kind share an id and
        // replace each other; null if nothing was posted.
        return shadowOf(manager).getNotification(key.hashCode());
    }

    /** The screen a tap on the notification opens. */
    private Intent tap(Notification notification) throws Exception {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The loop above empties the queue of started activities, so the intent read after send is
        // the one this tap opened.
        notification.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Compares the title and text extras as strings; a missing extra throws a NullPointerException
     * instead of failing the assertion.
     */
    private static void assertShows(Notification notification, String title, String text) {
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Unlike AppTestCase.deal, which writes a deal into the database, this builds the model the
     * API calls take: only its id and creator are set.
     */
    private static Transaction deal(String id, String userId) {
        Transaction deal = new Transaction(id);
        deal.setCreatedBy(new User(userId));
        return deal;
    }

    /** Bea's zeep to another user's deal, accepted on that user's phone. */
    private Request acceptedZeep(String bea, String beaDeal, String other, String otherDeal) throws Exception {
        Request request = request(answer(APIController.SendZeepListener.class,
                l -> otherPhone.sendZeep(deal(beaDeal, bea), deal(otherDeal, other), l)), bea, other);
        // The chat id is stored on the request so that message() carries it for later sends.
        request.setChatId(answer(APIController.AcceptZeepListener.class, l -> otherPhone.acceptZeep(request, l)));
        // The accepted push is consumed here, so a later receive waits for a push of its own.
        receive(ZenmelorNotifier.ZEEP_ACCEPTED);
        return request;
    }

    /**
     * The model counterpart of AppTestCase.remittance: only the id and creator are set, as
     * sendRemittanceZeep is given them.
     */
    private static Remittance remittance(String id, String userId) {
        Remittance remittance = new Remittance(id);
        remittance.setCreatedBy(new User(userId));
        return remittance;
    }

    /**
     * userFrom is the zeep's sender and userTo its receiver, the order the deals went to sendZeep
     * in.
     */
    private static Request request(String id, String userFrom, String userTo) {
        Request request = new Request();
        request.setId(id);
        request.setUserFrom(new User(userFrom));
        request.setUserTo(new User(userTo));
        return request;
    }

    /**
     * The message belongs to the request's chat and is attributed to userId, whose name appears in
     * the notification.
     */
    private static Message message(Request request, String userId, String text) {
        Message message = new Message();
        message.setRequest(request);
        message.setUser(new User(userId));
        message.setMessage(text);
        return message;
    }
}
