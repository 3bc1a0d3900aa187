/*
 * Drives the inbox screen under Robolectric for one signed-in user while zeeps are written to the
 * database the way other phones write them, then checks the two tabs' rows, the drawer badge, the
 * screens started and the stored request and chat records. Each test must call users() first,
 * because it fills the ids that the zeep and accept helpers take. The zeeps tab puts a label row
 * before each section, so a section holding n zeeps spans n+1 positions. swipe hands a row's
 * holder straight to the adapter's touch callback, and snackbarTimesOut lets the snackbar's
 * pending outcome go through unless it was undone. Several static helpers here are reused by the
 * remittance inbox tests.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.adapters.InboxAdapter;
import com.zenmelor.app.adapters.SectionsPagerAdapter;
import com.zenmelor.app.controllers.APIController;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The inbox (InboxActivity, InboxRequestsFragment, InboxChatFragment, InboxAdapter) of one user, while others send,
 * accept and cancel zeeps from their phones.
 */
public class InboxActivityTest extends AppTestCase {

    /**
     * Ids of the three users and of one deal each, all set by users(); each call overwrites them.
     */
    private String bea, ana, carl, beaDeal, anaDeal, carlDeal;

    /** Bea's phone; Ana and Carl, on their phones, have deals that match Bea's. */
    private void users() throws Exception {
        // The signed-in user's deal uses the currency pair in one order, and both other users'
        // deals use the reverse order, at nearby coordinates, so the deals match.
        bea = signedInUser("bea@example.com", "Bea Ruiz", 4.65, -74.05);
        phoneOf(bea);
        ana = otherUser("Ana Gomez", 4.66, -74.06);
        carl = otherUser("Carl Diaz", 4.64, -74.04);
        beaDeal = deal(bea, "USD", "COP", 4.65, -74.05);
        anaDeal = deal(ana, "COP", "USD", 4.66, -74.06);
        carlDeal = deal(carl, "COP", "USD", 4.64, -74.04);
    }

    @Test
    public void receivedAndSentZeepsShowNewestFirstAndOpenTheirDeal() throws Exception {
        users();
        // Two zeeps are received and one is sent; the expected rows below list the later received
        // zeep first.
        zeep(ana, anaDeal, bea, beaDeal);
        zeep(carl, carlDeal, bea, beaDeal);
        zeep(bea, beaDeal, ana, anaDeal);

        InboxActivity inbox = start(InboxActivity.class);
        RecyclerView requests = list(inbox, 0);
        // Five rows: the received label, two received zeeps, the sent label and one sent zeep.
        waitFor(() -> requests.getAdapter().getItemCount() == 5);
        assertEquals(Arrays.asList("Zeeps recibidos", "Carl Diaz ", "Ana Gomez ", "Zeeps enviados", "Ana Gomez "),
                rows(requests));
        NavigationView drawer = inbox.findViewById(R.id.nav_view);
        // The badge is the action view of the drawer's inbox item; it reads 2 here, the number of
        // received zeeps, with the sent one not counted.
        TextView badge = (TextView) MenuItemCompat.getActionView(drawer.getMenu().findItem(R.id.nav_inbox));
        assertEquals("2", badge.getText().toString());

        // Position 1 is the newest received zeep; the started intent carries IsReceived, and it is
        // replayed into the profile screen, which must come to show the sender's deal.
        requests.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.list_item).performClick();
        Intent received = shadowOf(inbox).getNextStartedActivity();
        assertTrue(received.getBooleanExtra("IsReceived", false));
        OfferProfileActivity carlsDeal = start(OfferProfileActivity.class, received);
        waitFor(() -> texts(carlsDeal).toString().contains("Carl"));

        // Position 4 is the only sent zeep, just after the sent label at 3; its intent carries
        // IsSent instead.
        requests.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.list_item).performClick();
        Intent sent = shadowOf(inbox).getNextStartedActivity();
        assertTrue(sent.getBooleanExtra("IsSent", false));
        OfferProfileActivity anasDeal = start(OfferProfileActivity.class, sent);
        waitFor(() -> texts(anasDeal).toString().contains("Ana"));
    }

    @Test
    public void swipingAReceivedZeepRightAcceptsItAndOpensTheChat() throws Exception {
        users();
        String zeep = zeep(ana, anaDeal, bea, beaDeal);
        InboxActivity inbox = start(InboxActivity.class);
        RecyclerView requests = list(inbox, 0);
        // Three rows: the received label, the single zeep, and the sent label with no zeep under
        // it.
        waitFor(() -> requests.getAdapter().getItemCount() == 3);

        // A right swipe on a received zeep only shows the accept snackbar; the accept goes through
        // when the snackbar times out, and the chat screen is started asynchronously after that,
        // hence the wait on the next started activity.
        swipe(requests, 1, ItemTouchHelper.RIGHT);
        assertTrue(texts(inbox).contains("The zeep will be accepted"));
        snackbarTimesOut();
        waitFor(() -> shadowOf(inbox).peekNextStartedActivity() != null);

        ChatActivity chat = next(inbox, ChatActivity.class);
        assertEquals("Ana Gomez", ((TextView) chat.findViewById(R.id.chat_user_name)).getText().toString());
        // An accepted request gets status AC and a chatId; the chat stores the zeep's sender as
        // userOne and its receiver as userTwo.
        assertEquals("AC", stored("requests/" + zeep + "/status"));
        String chatId = (String) stored("requests/" + zeep + "/chatId");
        assertEquals(Arrays.asList(ana, bea), Arrays.asList(stored("chats/" + chatId + "/userOne"), stored("chats/" + chatId + "/userTwo")));
    }

    @Test
    public void swipingLeftRejectsAReceivedZeepAndCancelsASentOne() throws Exception {
        users();
        String received = zeep(ana, anaDeal, bea, beaDeal);
        String sent = zeep(bea, beaDeal, carl, carlDeal);
        InboxActivity inbox = start(InboxActivity.class);
        RecyclerView requests = list(inbox, 0);
        // Four rows: each section label followed by its one zeep.
        waitFor(() -> requests.getAdapter().getItemCount() == 4);

        // A left swipe on the received zeep rejects it; the status only turns to RE after the
        // snackbar times out.
        swipe(requests, 1, ItemTouchHelper.LEFT);
        assertTrue(texts(inbox).contains("The zeep has been rejected"));
        snackbarTimesOut();
        assertEquals("RE", stored("requests/" + received + "/status"));

        // Once the rejected row is gone the received section is just its label, so the sent zeep
        // has moved up from position 3 to 2, and a left swipe on it cancels it (CA).
        swipe(requests, 2, ItemTouchHelper.LEFT);
        assertTrue(texts(inbox).contains("The zeep has been deleted"));
        snackbarTimesOut();
        assertEquals("CA", stored("requests/" + sent + "/status"));
        // Letting the list rebind lets both sections show their empty text.
        idle();
        assertTrue(texts(inbox).containsAll(Arrays.asList("No hay zeeps recibidos", "No hay zeeps enviados")));
    }

    @Test
    public void undoKeepsTheZeepAsItWas() throws Exception {
        users();
        String received = zeep(ana, anaDeal, bea, beaDeal);
        String sent = zeep(bea, beaDeal, carl, carlDeal);
        InboxActivity inbox = start(InboxActivity.class);
        RecyclerView requests = list(inbox, 0);
        waitFor(() -> requests.getAdapter().getItemCount() == 4);

        // Each pair is a position and a direction: accept and reject on the received zeep at 1,
        // then cancel on the sent zeep at 3. Each swipe drops its row at once (4 rows to 3), and
        // the snackbar's action restores it in place before the timeout.
        for (int[] swipe : new int[][]{{1, ItemTouchHelper.RIGHT}, {1, ItemTouchHelper.LEFT}, {3, ItemTouchHelper.LEFT}}) {
            swipe(requests, swipe[0], swipe[1]);
            assertEquals(3, requests.getAdapter().getItemCount());
            inbox.findViewById(R.id.snackbar_action).performClick();
            snackbarTimesOut();
            assertEquals(Arrays.asList("Zeeps recibidos", "Ana Gomez ", "Zeeps enviados", "Carl Diaz "), rows(requests));
        }
        // After all three undos both requests keep SE, and no chats node was written.
        assertEquals("SE", stored("requests/" + received + "/status"));
        assertEquals("SE", stored("requests/" + sent + "/status"));
        assertNull(stored("chats"));
    }

    @Test
    public void aZeepIsListedByItsStatusAsItChanges() throws Exception {
        users();
        String sent = zeep(bea, beaDeal, ana, anaDeal);
        InboxActivity inbox = start(InboxActivity.class);
        RecyclerView requests = list(inbox, 0);
        // The chats tab is fetched up front so its adapter can be watched as the data change.
        RecyclerView chats = list(inbox, 1);
        waitFor(() -> requests.getAdapter().getItemCount() == 3);

        // sent (SE): Bea's sent zeeps; received (SE): her received ones
        String received = zeep(carl, carlDeal, bea, beaDeal);
        // The zeep received while the inbox is open appears without reopening the screen.
        waitFor(() -> requests.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList("Zeeps recibidos", "Carl Diaz ", "Zeeps enviados", "Ana Gomez "), rows(requests));

        // accepted (AC) on Ana's phone: out of the zeeps, the chat with Ana in the chats
        accept(sent);
        // Accepting the sent zeep from the receiver's side moves it out of the zeeps tab and into
        // the chats tab.
        waitFor(() -> chats.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Zeeps recibidos", "Carl Diaz ", "Zeeps enviados"), rows(requests));
        assertEquals(Arrays.asList("Ana Gomez "), rows(chats));

        // cancelled (CA) on Carl's phone: out of the received zeeps
        FirebaseDatabase.getInstance().getReference().child("requests").child(received).child("status").setValue("CA");
        // Two rows are left: the two section labels, with the received section showing its empty
        // text.
        waitFor(() -> requests.getAdapter().getItemCount() == 2);
        assertTrue(texts(inbox).contains("No hay zeeps recibidos"));
    }

    @Test
    public void theChatsTabListsTheChatsNewestFirstAndOpensOne() throws Exception {
        users();
        String withAnaZeep = zeep(ana, anaDeal, bea, beaDeal);
        // accept returns the chat's id, which is kept to compare with the intent extra later.
        String withAna = accept(withAnaZeep);
        accept(zeep(carl, carlDeal, bea, beaDeal));
        InboxActivity inbox = start(InboxActivity.class);
        RecyclerView chats = list(inbox, 1);
        waitFor(() -> chats.getAdapter().getItemCount() == 2);
        // The chat accepted last is listed first.
        assertEquals(Arrays.asList("Carl Diaz ", "Ana Gomez "), rows(chats));

        ChatActivityTest.say(withAnaZeep, ana, bea, "Hola Bea");
        // After a message is posted to the older chat, that chat rises to the top and its text
        // shows in the row.
        waitFor(() -> rows(chats).get(0).equals("Ana Gomez "));
        assertTrue(texts(inbox).contains("Hola Bea"));

        // Clicking the top row must start ChatActivity with that chat's id in its ChatId extra.
        chats.findViewHolderForAdapterPosition(0).itemView.performClick();
        ChatActivity chat = next(inbox, ChatActivity.class);
        assertEquals(withAna, chat.getIntent().getStringExtra("ChatId"));
        waitFor(() -> texts(chat).contains("Hola Bea"));
    }

    /** The row swiped off the screen, as ItemTouchHelper reports the gesture. */
    static void swipe(RecyclerView list, int position, int direction) {
        InboxAdapter adapter = (InboxAdapter) list.getAdapter();
        // The callback's onSwiped is called directly, without a drag, so a holder must already be
        // laid out at that position; idle then runs the work the adapter posts.
        adapter.getTouchCallback().onSwiped(list.findViewHolderForAdapterPosition(position), direction);
        idle();
    }

    /** The list of the inbox's tab: 0 the zeeps, 1 the chats. */
    static RecyclerView list(Activity inbox, int tab) {
        ViewPager pager = inbox.findViewById(R.id.container);
        // The pager's adapter returns the tab's fragment, whose view is searched for its
        // RecyclerView.
        return find(((SectionsPagerAdapter) pager.getAdapter()).getItem(tab).getView(), RecyclerView.class);
    }

    /** The label of each section and the other user's name on each zeep or chat, top to bottom. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every position must have a bound holder: findViewHolderForAdapterPosition returns
            // null for a row that is not laid out, and this line would then throw.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView text = row.findViewById(R.id.inboxSeparatorLabel);
            // A row with inboxSeparatorLabel is a section label; any other row yields its
            // zeepNameLabel, whose text ends in a space in the expected lists.
            rows.add((text != null ? text : (TextView) row.findViewById(R.id.zeepNameLabel)).getText().toString());
        }
        return rows;
    }

    /** A zeep sent from a user's phone, as the app's APIController sends it. */
    static String zeep(String userFrom, String dealFrom, String userTo, String dealTo) throws Exception {
        // Each side is a transaction built from its deal id with only its creator set; the
        // returned string is used as the new request's id.
        Transaction from = new Transaction(dealFrom);
        from.setCreatedBy(new User(userFrom));
        Transaction to = new Transaction(dealTo);
        to.setCreatedBy(new User(userTo));
        return answer(APIController.SendZeepListener.class, l -> new APIController(RuntimeEnvironment.getApplication()).sendZeep(from, to, l));
    }

    /** A zeep accepted on the receiver's phone, as the app's APIController accepts it: the chat's id. */
    static String accept(String requestId) throws Exception {
        // Only the request's id is set; the returned string is the id of the chat the accept
        // creates.
        Request request = new Request();
        request.setId(requestId);
        return answer(APIController.AcceptZeepListener.class, l -> new APIController(RuntimeEnvironment.getApplication()).acceptZeep(request, l));
    }

    static void snackbarTimesOut() {
        // Four seconds of main-looper time pass, which is enough for the snackbar to time out and
        // run its queued outcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }
}
