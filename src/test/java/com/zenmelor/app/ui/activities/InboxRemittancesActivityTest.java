/*
 * Repeats the inbox flows in remittance mode: the signed-in user opens the inbox from the first
 * screen's drawer, and zeeps and chats are stored under requestsRemittance and chatsRemittance.
 * Accepting a zeep needs paid verification first; without it a right swipe opens the verification
 * screen and the zeep stays SE. users() must run before the zeep and accept helpers, and it turns
 * remittance mode on before any screen starts. Reading rows, finding a tab's list and timing out
 * the snackbar reuse InboxActivityTest's helpers.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.TextView;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.adapters.InboxRemittancesAdapter;
import com.zenmelor.app.controllers.APIController;
import com.zenmelor.app.model.Remittance;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.zenmelor.app.ui.activities.InboxActivityTest.list;
import static com.zenmelor.app.ui.activities.InboxActivityTest.rows;
import static com.zenmelor.app.ui.activities.InboxActivityTest.snackbarTimesOut;
import static com.zenmelor.app.ui.activities.TimeLineRemittanceActivityTest.tapDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InboxRemittancesActivityTest extends AppTestCase {

    /**
     * Static fields set by users(); each call overwrites them.
     */
    static String ana, bea, carl, anas, beas, carls;

    /** Ana's phone, in remittance mode; Bea and Carl, on their phones, have remittances that match Ana's. */
    static void users() throws Exception {
        ana = signedInUser("ana@example.com", "Ana", 4.65, -74.05);
        phoneOf(ana);
        // Remittance mode is set before any screen launches, so the drawer's inbox item starts
        // InboxRemittancesActivity.
        MainApp.getInstance().setUsingLikeRemittance(true);
        bea = otherUser("Bea Ruiz", 4.66, -74.06);
        carl = otherUser("Carl Diaz", 4.64, -74.04);
        // The signed-in user's remittance goes from one country and currency to the other, and
        // both other users' remittances run the reverse way, so they match.
        anas = remittance(ana, "COL", "COP", "ESP", "EUR", 4.65, -74.05);
        beas = remittance(bea, "ESP", "EUR", "COL", "COP", 4.66, -74.06);
        carls = remittance(carl, "ESP", "EUR", "COL", "COP", 4.64, -74.04);
    }

    /** The inbox opened from the drawer of the app's first screen. */
    static InboxRemittancesActivity inbox() throws Exception {
        Activity timeline = launch();
        tapDrawerItem(timeline, R.id.nav_inbox);
        // The inbox item in the drawer must start InboxRemittancesActivity, which is returned.
        return next(timeline, InboxRemittancesActivity.class);
    }

    @Test
    public void receivedAndSentZeepsShowAndOpenTheirRemittance() throws Exception {
        users();
        // A zeep sent with a message, which the remittance profile later shows in quotes.
        zeep(bea, beas, ana, anas, "Hola Ana");
        InboxRemittancesActivity inbox = inbox();
        // Verification is given only after the inbox opens; the sent zeep is made after that, so
        // the list picks it up while the screen is open.
        paidVerification();
        zeep(ana, anas, carl, carls, "");
        RecyclerView requests = list(inbox, 0);
        // Four rows: each section label followed by its one zeep.
        waitFor(() -> requests.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList("Zeeps recibidos", "Bea Ruiz ", "Zeeps enviados", "Carl Diaz "), rows(requests));

        requests.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.list_item).performClick();
        Intent received = shadowOf(inbox).getNextStartedActivity();
        assertTrue(received.getBooleanExtra("IsReceived", false));
        RemittanceProfileActivity beasRemittance = start(RemittanceProfileActivity.class, received);
        // The profile shows the sender's name, the quoted message, the country name and the
        // currency.
        assertTrue(texts(beasRemittance).containsAll(Arrays.asList("Bea Ruiz ", "\"Hola Ana\"", "Spain", "EUR")));
    }

    @Test
    public void acceptingAsksForPaidVerificationThenOpensTheChat() throws Exception {
        users();
        String zeep = zeep(bea, beas, ana, anas, "Hola Ana");
        InboxRemittancesActivity inbox = inbox();
        RecyclerView requests = list(inbox, 0);
        waitFor(() -> requests.getAdapter().getItemCount() == 3);

        // With no paid verification, the right swipe starts PaidVerificationActivity instead of
        // the snackbar; finishing it leaves the zeep at SE.
        swipe(requests, 1, ItemTouchHelper.RIGHT);
        next(inbox, PaidVerificationActivity.class).finish();
        assertEquals("SE", stored("requestsRemittance/" + zeep + "/status"));

        // Once verification is given, the same swipe goes through the snackbar, the accept and the
        // chat screen.
        paidVerification();
        swipe(requests, 1, ItemTouchHelper.RIGHT);
        assertTrue(texts(inbox).contains("The zeep will be accepted"));
        snackbarTimesOut();
        waitFor(() -> shadowOf(inbox).peekNextStartedActivity() != null);
        ChatRemittanceActivity chat = next(inbox, ChatRemittanceActivity.class);
        assertEquals("Bea Ruiz", ((TextView) chat.findViewById(R.id.chat_user_name)).getText().toString());
        assertEquals("AC", stored("requestsRemittance/" + zeep + "/status"));
        String chatId = (String) stored("requestsRemittance/" + zeep + "/chatId");
        // As with deal zeeps, the zeep's sender is stored as userOne and its receiver as userTwo.
        assertEquals(Arrays.asList(bea, ana), Arrays.asList(stored("chatsRemittance/" + chatId + "/userOne"),
                stored("chatsRemittance/" + chatId + "/userTwo")));
    }

    @Test
    public void swipingLeftRejectsOrCancelsAZeepUnlessUndone() throws Exception {
        users();
        String received = zeep(bea, beas, ana, anas, "");
        InboxRemittancesActivity inbox = inbox();
        paidVerification();
        String sent = zeep(ana, anas, carl, carls, "");
        RecyclerView requests = list(inbox, 0);
        waitFor(() -> requests.getAdapter().getItemCount() == 4);

        swipe(requests, 1, ItemTouchHelper.LEFT);
        assertTrue(texts(inbox).contains("The zeep has been rejected"));
        // Undo from the reject snackbar puts the row back and leaves the status at SE.
        inbox.findViewById(R.id.snackbar_action).performClick();
        snackbarTimesOut();
        assertEquals(Arrays.asList("Zeeps recibidos", "Bea Ruiz ", "Zeeps enviados", "Carl Diaz "), rows(requests));
        assertEquals("SE", stored("requestsRemittance/" + received + "/status"));

        // A second left swipe, this time without undo, stores RE once the snackbar times out.
        swipe(requests, 1, ItemTouchHelper.LEFT);
        snackbarTimesOut();
        assertEquals("RE", stored("requestsRemittance/" + received + "/status"));
        // With the received zeep gone, the sent zeep sits at position 2, and a left swipe cancels
        // it (CA).
        swipe(requests, 2, ItemTouchHelper.LEFT);
        assertTrue(texts(inbox).contains("The zeep has been deleted"));
        snackbarTimesOut();
        assertEquals("CA", stored("requestsRemittance/" + sent + "/status"));
        idle();
        assertTrue(texts(inbox).containsAll(Arrays.asList("No hay zeeps recibidos", "No hay zeeps enviados")));
        // Nothing was written under the deal inbox's requests node.
        assertEquals(null, stored("requests"));
    }

    @Test
    public void theChatsTabListsTheChatsAndOpensOne() throws Exception {
        users();
        String withBea = zeep(bea, beas, ana, anas, "");
        String withCarl = zeep(carl, carls, ana, anas, "");
        InboxRemittancesActivity inbox = inbox();
        paidVerification();
        // Both zeeps are accepted after the inbox opens, so the chats tab fills while it is open.
        String chatWithBea = accept(withBea);
        accept(withCarl);
        RecyclerView chats = list(inbox, 1);
        waitFor(() -> chats.getAdapter().getItemCount() == 2);
        // Only membership is checked here, not the order of the chats.
        assertTrue(rows(chats).containsAll(Arrays.asList("Bea Ruiz ", "Carl Diaz ")));

        // The row is found by name because the order is not asserted.
        chats.findViewHolderForAdapterPosition(rows(chats).indexOf("Bea Ruiz ")).itemView.performClick();
        ChatRemittanceActivity chat = next(inbox, ChatRemittanceActivity.class);
        assertEquals(chatWithBea, chat.getIntent().getStringExtra("ChatId"));
        assertEquals("Bea Ruiz", ((TextView) chat.findViewById(R.id.chat_user_name)).getText().toString());
    }

    /** A remittance zeep sent from a user's phone, as the app's APIController sends it. */
    static String zeep(String userFrom, String from, String userTo, String to, String message) throws Exception {
        // Each side is a remittance built from its id with only its creator set; the message may
        // be empty, and the returned string is used as the request's id.
        Remittance mine = new Remittance(from);
        mine.setCreatedBy(new User(userFrom));
        Remittance theirs = new Remittance(to);
        theirs.setCreatedBy(new User(userTo));
        return answer(APIController.SendZeepListener.class, l -> new APIController(RuntimeEnvironment.getApplication()).sendRemittanceZeep(mine, theirs, message, l));
    }

    /** A remittance zeep accepted on the receiver's phone, as the app's APIController accepts it: the chat's id. */
    static String accept(String requestId) throws Exception {
        Request request = new Request();
        request.setId(requestId);
        // Only the request's id is set; the returned string is the id of the new remittance chat.
        return answer(APIController.AcceptZeepListener.class, l -> new APIController(RuntimeEnvironment.getApplication()).acceptRemittanceZeep(request, l));
    }

    /** The row swiped off the screen, as ItemTouchHelper reports the gesture. */
    private static void swipe(RecyclerView list, int position, int direction) {
        ((InboxRemittancesAdapter) list.getAdapter()).getTouchCallback().onSwiped(list.findViewHolderForAdapterPosition(position), direction);
        idle();
    }
}
