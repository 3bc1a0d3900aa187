/*
 * Tests the remittance chat. chat(n) takes its users and zeep from the remittance inbox tests and
 * accepts the zeep after a paid verification. It then sends n messages through the API and opens
 * the chat from the inbox's chats tab on Ana's phone. Messages and the last message live under
 * "chatsRemittance". The view-type and text checks reuse the helpers of the deal chat tests. The
 * fields request and chatId are written by chat() and read by say().
 */
package com.zenmelor.app.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.ShadowFusedLocationProviderClient;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.APIController;
import com.zenmelor.app.model.Message;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.zenmelor.app.ui.activities.InboxRemittancesActivityTest.accept;
import static com.zenmelor.app.ui.activities.InboxRemittancesActivityTest.ana;
import static com.zenmelor.app.ui.activities.InboxRemittancesActivityTest.anas;
import static com.zenmelor.app.ui.activities.InboxRemittancesActivityTest.bea;
import static com.zenmelor.app.ui.activities.InboxRemittancesActivityTest.beas;
import static com.zenmelor.app.ui.activities.InboxRemittancesActivityTest.zeep;
import static com.zenmelor.app.ui.activities.ChatActivityTest.LOCATION_SENT;
import static com.zenmelor.app.ui.activities.ChatActivityTest.RECEIVED;
import static com.zenmelor.app.ui.activities.ChatActivityTest.SENT;
import static com.zenmelor.app.ui.activities.ChatActivityTest.sendTheLocation;
import static com.zenmelor.app.ui.activities.ChatActivityTest.types;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ChatRemittanceActivityTest extends AppTestCase {

    /**
     * request is the zeep's id and chatId the accepted chat's id. Both are written by chat().
     */
    private String request, chatId;

    /** Ana's phone; Bea sent a zeep on Ana's remittance and Ana, verified, accepted it; the chat opened from the inbox. */
    private ChatRemittanceActivity chat(int messagesBefore) throws Exception {
        InboxRemittancesActivityTest.users();
        // Bea sends the zeep on Ana's remittance.
        request = zeep(bea, beas, ana, anas, "");
        // The inbox is opened before the verification and the acceptance, and is the screen from
        // which the chat is later tapped.
        InboxRemittancesActivity inbox = InboxRemittancesActivityTest.inbox();
        // The verification is paid before accept(), because the accepting side must be verified.
        paidVerification();
        chatId = accept(request);
        // Messages go in after acceptance and before the chat opens. Odd numbers come from Bea and
        // even ones from Ana.
        for (int i = 1; i <= messagesBefore; i++) say(i % 2 == 0 ? ana : bea, "m" + i);
        RecyclerView chats = InboxActivityTest.list(inbox, 1);
        // The chats tab fills asynchronously, so the test waits for the one chat before tapping
        // it.
        waitFor(() -> chats.getAdapter().getItemCount() == 1);
        chats.findViewHolderForAdapterPosition(0).itemView.performClick();
        return next(inbox, ChatRemittanceActivity.class);
    }

    @Test
    public void textsGoThroughTheBackendAndAreReadBackForBothSides() throws Exception {
        ChatRemittanceActivity chat = chat(0);
        RecyclerView messages = chat.findViewById(R.id.recyclerview);
        ((TextView) chat.findViewById(R.id.etxt_message)).setText("Te espero en el banco");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("", ((TextView) chat.findViewById(R.id.etxt_message)).getText().toString());
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        // The text sent from the screen becomes the stored last message under "chatsRemittance".
        assertEquals("Te espero en el banco", stored("chatsRemittance/" + chatId + "/lastMessage"));

        // Bea's reply arrives while the chat is open. It must be added under Ana's own message as
        // RECEIVED.
        say(bea, "Voy");
        waitFor(() -> messages.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Te espero en el banco", "Voy"), ChatActivityTest.texts(messages));
        assertEquals(Arrays.asList(SENT, RECEIVED), types(messages));
    }

    @Test
    public void pullingDownLoadsTheOlderMessages() throws Exception {
        ChatRemittanceActivity chat = chat(55);
        RecyclerView messages = chat.findViewById(R.id.recyclerview);
        // As in the deal chat, the first page is the 50 newest of 55, so it starts at m6.
        waitFor(() -> messages.getAdapter().getItemCount() == 50);
        assertEquals("m6", ChatActivityTest.texts(messages).get(0));

        SwipeRefreshLayout spinner = chat.findViewById(R.id.swipeRefreshLayout);
        pull(chat);
        waitFor(() -> messages.getAdapter().getItemCount() == 55);
        // After the pull, the list runs from m1 at index 0 to m55 at index 54.
        assertEquals(Arrays.asList("m1", "m55"), Arrays.asList(ChatActivityTest.texts(messages).get(0), ChatActivityTest.texts(messages).get(54)));
        assertFalse(spinner.isRefreshing());
    }

    @Test
    public void theAttachMenuSendsTheLocationAsABubbleThatOpensTheMapsApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ChatRemittanceActivity chat = chat(0);
        // The fix is set only after the chat is open, so the location must be read when it is
        // sent.
        ShadowFusedLocationProviderClient.setFix(4.6, -74.1);
        RecyclerView messages = chat.findViewById(R.id.recyclerview);

        sendTheLocation(chat);
        assertEquals("[LOCATION]4.6:-74.1[/LOCATION]", stored("chatsRemittance/" + chatId + "/lastMessage"));
        assertEquals(Arrays.asList(LOCATION_SENT), types(messages));

        messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_map).performClick();
        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map is labelled with the sender, Ana.
        assertEquals("geo:4.6,-74.1?q=4.6,-74.1(Ana)", map.getData().toString());
    }

    /** A text sent on a user's phone, as the app's APIController sends it. */
    private void say(String from, String text) throws Exception {
        // The zeep always has Bea as sender and Ana as receiver, whoever writes. Only the
        // message's user changes with `from`.
        Request zeep = new Request();
        zeep.setId(request);
        zeep.setUserFrom(new User(bea));
        zeep.setUserTo(new User(ana));
        Message message = new Message();
        message.setRequest(zeep);
        message.setUser(new User(from));
        message.setMessage(text);
        // Remittance messages use sendRemittanceMessage, not sendMessage.
        answer(APIController.SendMessageListener.class, l -> new APIController(RuntimeEnvironment.getApplication()).sendRemittanceMessage(message, l));
    }
}
