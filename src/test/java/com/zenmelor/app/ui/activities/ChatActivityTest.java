/*
 * Robolectric tests that drive one chat end to end. chat() seeds two users, a matching deal for
 * each and an accepted zeep, and open() reaches the chat through the inbox's chats tab as a user
 * would. Each test then checks the message list, the stored values read back by path, the dialogs
 * shown and the intents started. The fields bea, ana, zeep and chatId are written by chat() and
 * read by later steps, so chat() must run before open() or say(). The static helpers and view-type
 * constants at the end are reused by the remittance chat tests.
 */
package com.zenmelor.app.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.zenmelor.app.ui.activities.InboxActivityTest.accept;
import static com.zenmelor.app.ui.activities.InboxActivityTest.zeep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A chat between two users (ChatActivity, ChatFragment, ChatAdapter, MessageController), and rating from it. */
public class ChatActivityTest extends AppTestCase {

    /**
     * All four are written by chat(). zeep holds the request's id, and chatId holds the id that
     * accepting it returns, which names the chat's stored paths.
     */
    private String bea, ana, zeep, chatId;

    /** Bea's phone; Ana sent a zeep on Bea's deal and Bea accepted it. */
    private void chat() throws Exception {
        bea = signedInUser("bea@example.com", "Bea Ruiz", 4.65, -74.05);
        // The steps that follow run on Bea's phone. The second test later switches to Ana's the
        // same way.
        phoneOf(bea);
        ana = otherUser("Ana Gomez", 4.66, -74.06);
        // Ana's deal offers COP and needs USD, and Bea's is the reverse, so the two deals match.
        // Ana is the zeep's sender and Bea its receiver.
        zeep = zeep(ana, deal(ana, "COP", "USD", 4.66, -74.06), bea, deal(bea, "USD", "COP", 4.65, -74.05));
        // The returned id builds paths such as "chats/<id>/lastMessage".
        chatId = accept(zeep);
    }

    /** The chat opened from the inbox's chats tab, as Bea opens it. */
    private ChatActivity open() throws Exception {
        InboxActivity inbox = start(InboxActivity.class);
        // Index 1 is the chats tab.
        RecyclerView chats = InboxActivityTest.list(inbox, 1);
        // The list fills asynchronously, so the test waits for the single accepted chat before
        // tapping its row.
        waitFor(() -> chats.getAdapter().getItemCount() == 1);
        chats.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Returns the ChatActivity that the row tap started from the inbox.
        return next(inbox, ChatActivity.class);
    }

    @Test
    public void theMessagesShowInOrderWithOnesOwnApart() throws Exception {
        chat();
        // The arguments are request, sender, receiver and text. The three texts alternate senders
        // and are listed in the order they were sent.
        say(zeep, ana, bea, "Hola");
        say(zeep, bea, ana, "Hola Ana");
        say(zeep, ana, bea, "Nos vemos");
        ChatActivity chat = open();
        assertEquals("Ana Gomez", ((TextView) chat.findViewById(R.id.chat_user_name)).getText().toString());
        RecyclerView messages = chat.findViewById(R.id.recyclerview);
        waitFor(() -> messages.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Hola", "Hola Ana", "Nos vemos"), texts(messages));
        // The view type tells Bea's own message (SENT, 2) apart from Ana's (RECEIVED, 1).
        assertEquals(Arrays.asList(RECEIVED, SENT, RECEIVED), types(messages));
    }

    @Test
    public void aTextSentShowsForBothUsersAndBecomesTheChatsLastMessage() throws Exception {
        chat();
        ChatActivity chat = open();
        RecyclerView messages = chat.findViewById(R.id.recyclerview);
        ((TextView) chat.findViewById(R.id.etxt_message)).setText("Te espero en el parque");
        chat.findViewById(R.id.btn_send).performClick();
        // The input is cleared as soon as send is tapped, before the list shows the new message.
        assertEquals("", ((TextView) chat.findViewById(R.id.etxt_message)).getText().toString());
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Te espero en el parque"), texts(messages));
        assertEquals(Arrays.asList(SENT), types(messages));
        // Sending also overwrites the chat's stored last message.
        assertEquals("Te espero en el parque", stored("chats/" + chatId + "/lastMessage"));

        // Ana's phone opens the same chat from her own inbox, so the same text must show there as
        // RECEIVED.
        phoneOf(ana);
        ChatActivity anas = open();
        RecyclerView received = anas.findViewById(R.id.recyclerview);
        waitFor(() -> received.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Te espero en el parque"), texts(received));
        assertEquals(Arrays.asList(RECEIVED), types(received));
    }

    @Test
    public void theAttachMenuSendsTheLocationAsAMapThatOpensTheMapsApp() throws Exception {
        chat();
        // The permission and the fixed location 4.6, -74.1 are set before the chat opens, so the
        // attach menu can read this fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowFusedLocationProviderClient.setFix(4.6, -74.1);
        ChatActivity chat = open();
        RecyclerView messages = chat.findViewById(R.id.recyclerview);

        sendTheLocation(chat);
        // A location is stored as text: latitude and longitude joined by ":" between [LOCATION]
        // tags.
        assertEquals("[LOCATION]4.6:-74.1[/LOCATION]", stored("chats/" + chatId + "/lastMessage"));
        // Only the location's view type (4) is checked, because its row shows a map image instead
        // of the text.
        assertEquals(Arrays.asList(LOCATION_SENT), types(messages));

        messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_map).performClick();
        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo URI centres on the point and queries the same point, labelled with the sender's
        // display name.
        assertEquals("geo:4.6,-74.1?q=4.6,-74.1(Bea Ruiz)", map.getData().toString());
        // The intent is aimed at the maps app's package.
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }

    @Test
    public void pullingDownLoadsTheOlderMessages() throws Exception {
        chat();
        // m1 to m55 are sent with odd numbers from Ana and even numbers from Bea.
        for (int i = 1; i <= 55; i++) say(zeep, i % 2 == 0 ? bea : ana, i % 2 == 0 ? ana : bea, "m" + i);
        ChatActivity chat = open();
        RecyclerView messages = chat.findViewById(R.id.recyclerview);
        waitFor(() -> messages.getAdapter().getItemCount() == 50);
        // The first page holds the 50 newest messages, m6 to m55 (55 - 50 + 1 = 6), so m6 is the
        // top row.
        assertEquals("m6", texts(messages).get(0));

        SwipeRefreshLayout spinner = chat.findViewById(R.id.swipeRefreshLayout);
        // Pulling down starts the load of older messages. Afterwards all 55 must be in order from
        // m1, and the spinner must have stopped.
        pull(chat);
        waitFor(() -> messages.getAdapter().getItemCount() == 55);
        List<String> all = new ArrayList<>();
        for (int i = 1; i <= 55; i++) all.add("m" + i);
        assertEquals(all, texts(messages));
        assertFalse(spinner.isRefreshing());

        // no older ones left: the spinner stops and nothing changes
        pull(chat);
        waitFor(() -> !spinner.isRefreshing());
        assertEquals(all, texts(messages));

        // a new one goes under them
        say(zeep, ana, bea, "m56");
        waitFor(() -> messages.getAdapter().getItemCount() == 56);
        assertEquals("m56", texts(messages).get(55));
    }

    @Test
    public void rowsScrolledBackShowTheInitialSeparatorOnlyAtTheTopAndAMessageSeparatorWhereTheSenderChanges() throws Exception {
        chat();
        // Only m3 and m6 (i % 3 == 0) are from Bea. The rest are from Ana, so the sender changes
        // after m2, m3, m5 and m6.
        for (int i = 1; i <= 8; i++) say(zeep, i % 3 == 0 ? bea : ana, i % 3 == 0 ? ana : bea, "m" + i);
        ChatActivity chat = open();
        RecyclerView messages = chat.findViewById(R.id.recyclerview);
        waitFor(() -> messages.getAdapter().getItemCount() == 8);
        // Scrolling to the top and back makes rows bind again, so the visibility checks also cover
        // reused rows.
        messages.scrollBy(0, -100000);
        idle();
        messages.scrollBy(0, 100000);
        idle();
        // Only the rows laid out on screen are checked. With 8 messages, a row's position and
        // index agree (position 0 is m1).
        for (int i = 0; i < messages.getChildCount(); i++) {
            View row = messages.getChildAt(i);
            int position = messages.getChildAdapterPosition(row);
            String text = ((TextView) row.findViewById(R.id.message_text)).getText().toString();
            // The initial separator must show on the first message only.
            assertEquals(text, position == 0, row.findViewById(R.id.initial_separator).getVisibility() == View.VISIBLE);
            // only m1, m4 and m7 have a message of the same sender below them
            assertEquals(text, position % 3 != 0, row.findViewById(R.id.message_separator).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void theAvatarListsTheChatsDealsAndOpensOne() throws Exception {
        chat();
        ChatActivity chat = open();
        // Tapping the avatar opens a dialog that lists the chat's deals. Here that is the single
        // deal, Ana's COP-to-USD deal.
        chat.findViewById(R.id.chat_user_image).performClick();
        idle();
        AlertDialog offers = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = offers.getListView();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Arrays.asList("COP", "USD"), Arrays.asList(
                ((TextView) row.findViewById(R.id.offeredCurrencyIso)).getText().toString(),
                ((TextView) row.findViewById(R.id.neededCurrencyIso)).getText().toString()));

        // Tapping the row starts a deal screen with the zeep's id and an accepted flag. Starting
        // the profile with that intent must show Ana.
        list.performItemClick(row, 0, 0);
        Intent deal = shadowOf(chat).getNextStartedActivity();
        assertEquals(zeep, deal.getStringExtra("RequestId"));
        assertTrue(deal.getBooleanExtra("IsAccepted", false));
        OfferProfileActivity profile = start(OfferProfileActivity.class, deal);
        waitFor(() -> texts(profile).toString().contains("Ana"));
    }

    @Test
    public void theQualifyActionRatesTheOtherUser() throws Exception {
        chat();
        ChatActivity chat = open();
        // The qualify action opens a rating dialog that names the other user.
        shadowOf(chat).clickMenuItem(R.id.action_qualify);
        idle();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) rating.findViewById(R.id.qualify_description)).getText().toString().contains("Ana Gomez"));
        // The fourth star sets the score, stored below as "4".
        rating.findViewById(R.id.start_image_four).performClick();
        ((TextView) rating.findViewById(R.id.qualify_message_text)).setText("Muy puntual");
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rating is written asynchronously, so the test waits until the ratings node exists.
        waitFor(() -> stored("ratings") != null);

        // Takes the first rating under ratings. Only one is written in this test.
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) stored("ratings")).values().iterator().next();
        // Bea received the zeep: her score and comment are Ana's, as the request's sender
        assertEquals(Arrays.asList(zeep, ana, bea, "4", "Muy puntual"), Arrays.asList(stored.get("requestId"),
                stored.get("userFrom"), stored.get("userTo"), stored.get("userFromScore"), stored.get("userFromComment")));
        // Only the userTo date is filled, because Bea, the request's receiver, is the one who
        // rated.
        assertNotNull(stored.get("dateUserTo"));
        assertNull(stored.get("dateUserFrom"));
    }

    @Test
    public void aChatOpenedByItsRequestRatesToo() throws Exception {
        chat();
        // The inbox is started and its chats loaded before the chat is opened directly by its
        // request id.
        InboxActivity inbox = start(InboxActivity.class);
        RecyclerView chats = InboxActivityTest.list(inbox, 1);
        waitFor(() -> chats.getAdapter().getItemCount() == 1);
        // as the accepted zeep's notification opens it, while the app runs
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("RequestId", zeep);
        ChatActivity chat = start(ChatActivity.class, intent);
        // A filled name means the chat has loaded its other user. Without it, the rating dialog
        // would have no name to show.
        waitFor(() -> ((TextView) chat.findViewById(R.id.chat_user_name)).getText().length() > 0);
        shadowOf(chat).clickMenuItem(R.id.action_qualify);
        idle();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) rating.findViewById(R.id.qualify_description)).getText().toString().contains("Ana Gomez"));
    }

    /** A text sent on a user's phone, as the app's APIController sends it. */
    static void say(String requestId, String from, String to, String text) throws Exception {
        // The request carries its id and both users. The message carries the sender and the text.
        Request request = new Request();
        request.setId(requestId);
        request.setUserFrom(new User(from));
        request.setUserTo(new User(to));
        Message message = new Message();
        message.setRequest(request);
        message.setUser(new User(from));
        message.setMessage(text);
        // sendMessage gets a SendMessageListener through answer(), as the app's own send does.
        answer(APIController.SendMessageListener.class, l -> new APIController(RuntimeEnvironment.getApplication()).sendMessage(message, l));
    }

    /** The attach menu's first entry sends the phone's location; the chat's list then holds it. */
    static void sendTheLocation(Activity chat) throws Exception {
        // idle() lets the attach popup show before its list is searched.
        chat.findViewById(R.id.btn_attachment).performClick();
        idle();
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // The first menu entry is the location.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        RecyclerView messages = chat.findViewById(R.id.recyclerview);
        // Waits for exactly one row, so this helper assumes the chat was empty before.
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
    }

    /**
     * These are the adapter's view types: 1 for a received message, 2 for a sent one, 4 for a sent
     * location.
     */
    static final int RECEIVED = 1, SENT = 2, LOCATION_SENT = 4;

    /** The text of each message, top to bottom, as its row shows it. */
    @SuppressWarnings("unchecked")
    static List<String> texts(RecyclerView messages) {
        // Binds a new holder of each item's own view type for every position. This reads rows that
        // are not laid out too, in adapter order. Every type's row must have a message_text view.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = messages.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(messages, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            texts.add(((TextView) row.itemView.findViewById(R.id.message_text)).getText().toString());
        }
        return texts;
    }

    /**
     * Returns the adapter's view type for each position, top to bottom, without binding any row.
     */
    static List<Integer> types(RecyclerView messages) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < messages.getAdapter().getItemCount(); i++) types.add(messages.getAdapter().getItemViewType(i));
        return types;
    }
}
