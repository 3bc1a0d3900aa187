/*
 * Drives the deal detail screen under Robolectric, reached mostly by tapping the first timeline
 * card, and checks what it shows and what sending a zeep writes to the Firebase database. Each
 * test first seeds users, deals, requests or chats, using anaAndBea, request or direct database
 * writes. It then opens the screen through card or through an explicit Intent carrying
 * TransactionId, RequestId, IsSent, IsAccepted or pending_dynamic_link. Finally it asserts on
 * started intents, dialogs and stored nodes. The ids in the three fields are set only by anaAndBea
 * and are read by request, so request must run after it. The helpers dialog and press act on the
 * latest dialog Robolectric recorded, so a dialog must already be shown.
 */
package com.zenmelor.app.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.ShadowFusedLocationProviderClient;
import com.zenmelor.app.controllers.ApplicationDataController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import static com.zenmelor.app.ui.activities.TimeLineActivityTest.loaded;
import static com.zenmelor.app.ui.activities.TimeLineActivityTest.timeLine;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A deal's detail (OfferProfileActivity, OfferProfileFragment) from a timeline card, and sending a zeep to it. */
public class OfferProfileActivityTest extends AppTestCase {

    /**
     * Ids returned by the fixture helpers: the two users and Bea's deal, which the detail screen
     * and every stored zeep point to.
     */
    private String ana, bea, beaDeal;

    /** Ana's phone; Bea, 6.48 km away, offers euros for pesos. */
    private void anaAndBea() throws Exception {
        // The distance the screen shows follows from these coordinates and Bea's. 0.05° of
        // latitude is about 5.56 km, and 0.03° of longitude at about 4.6° north is about 3.33 km,
        // so the straight line is √(5.56² + 3.33²) ≈ 6.48 km.
        ana = signedInUser("ana@example.com", "Ana Gil", 4.60, -74.08);
        phoneOf(ana);
        bea = otherUser("Bea Ruiz", 4.65, -74.05);
        // Bea's deal is placed at her own position, so the distance on the detail is measured
        // between Ana and Bea.
        beaDeal = deal(bea, "EUR", "COP", 4.65, -74.05);
    }

    @Test
    public void aCardOpensTheDealWithItsRateAndDistanceAndTheUserOpensTheProfile() throws Exception {
        anaAndBea();
        OfferProfileActivity detail = card(timeLine(true, true));
        // The message is the whole list of shown texts, so a failure prints what the screen had.
        // Each entry must match exactly, including the trailing space after the name.
        assertTrue(texts(detail).toString(), texts(detail).containsAll(asList(
                "Bea Ruiz ", "EUR", "Euro", "COP", "Colombian Peso", "$ 4,347.83 COP per EUR*", "Monday, January 1", "6.48 Km")));

        detail.findViewById(R.id.linearLayout_image_user).performClick();
        // The profile is started with the deal's id under TransactionId, not with a user id.
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(beaDeal, profile.getStringExtra("TransactionId"));
    }

    @Test
    public void aZeepWithItsMessageIsStoredAsSentAndAfterTheAdTheInboxOpens() throws Exception {
        anaAndBea();
        // Unlike the timeLine helper, this path launches the app, so the location permission and a
        // fused fix at Ana's coordinates are set up before launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowFusedLocationProviderClient.setFix(4.60, -74.08);
        OfferProfileActivity detail = card(loaded((TimeLineActivity) launch()));

        detail.findViewById(R.id.zeepButton2).performClick();
        // The dialog appears asynchronously, and its message field can lag behind the dialog
        // itself, so the wait covers both.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.start_zeep_message_text) != null);
        assertEquals("EUR / COP", ((TextView) dialog().findViewById(R.id.start_zeep_message_offer)).getText().toString());
        ((TextView) dialog().findViewById(R.id.start_zeep_message_text)).setText("Hola, ¿hoy?");
        // The positive button sends the zeep. The latest dialog then switches to the sent view,
        // which the next wait looks for.
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialog().findViewById(R.id.sent_zeep_message_text) != null);

        // Exactly one request must exist. Its five fields are compared as one list so that a
        // mismatch shows them all.
        Map<?, ?> requests = (Map<?, ?>) stored("requests");
        assertEquals(1, requests.size());
        Map<?, ?> request = (Map<?, ?>) requests.values().iterator().next();
        assertEquals(asList(ana, bea, beaDeal, "SE", "Hola, ¿hoy?"), asList(request.get("userFrom"), request.get("userTo"),
                request.get("transactionTo"), request.get("status"), request.get("startMessage")));
        // Sending also stores a deal for Ana, mirrored from Bea's: it offers COP and needs EUR.
        // The key currencyNedeed is spelled as the data stores it.
        Map<?, ?> ownDeal = (Map<?, ?>) stored("transactions/" + request.get("transactionFrom"));
        assertEquals(asList("COP", "EUR", "SE"), asList(ownDeal.get("currencyOffered"), ownDeal.get("currencyNedeed"), ownDeal.get("status")));

        // The second positive press closes the sent dialog. Only after that are the analytics
        // event with item_id=sent, the Inbox start and the finishing detail expected.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("item_id=sent")));
        assertEquals(InboxActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aGuestsZeepLeadsToTheLogin() throws Exception {
        // No signed-in user here, so the app starts on the login screen. Closing it lets the
        // timeline load as a guest.
        deal(otherUser("Bea Ruiz", 4.65, -74.05), "EUR", "COP", 4.65, -74.05);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowFusedLocationProviderClient.setFix(4.60, -74.08);
        LoginInitActivity login = next(start(MainActivity.class), LoginInitActivity.class);
        login.findViewById(R.id.img_btn_close).performClick();
        OfferProfileActivity detail = card(loaded(next(login, TimeLineActivity.class)));

        detail.findViewById(R.id.zeepButton2).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginInitActivity.class.getName(), intent.getComponent().getClassName());
        // getFlags is compared for equality, so the login intent must carry exactly these two
        // flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void aSecondZeepToTheSameDealIsRefused() throws Exception {
        anaAndBea();
        // A zeep from Ana's own deal to Bea's is stored before the screen opens.
        String zeep = request(deal(ana, "COP", "EUR", 4.60, -74.08));
        OfferProfileActivity detail = card(timeLine(true, true));
        // The tap is made only once the app's request cache holds the seeded zeep. Otherwise the
        // screen could not yet know a zeep was already sent.
        waitFor(() -> ApplicationDataController.getInstance().getRequestHash().containsKey(zeep));

        detail.findViewById(R.id.zeepButton2).performClick();
        idle();
        assertTrue(texts(detail).contains(detail.getString(R.string.zeep_already_sent)));
        assertFalse(detail.findViewById(R.id.zeepButton2).isEnabled());
        // The refusal writes nothing, so only the seeded request remains.
        assertEquals(1, ((Map<?, ?>) stored("requests")).size());
    }

    @Test
    public void withAChatAlreadyOpenTheDialogOffersIt() throws Exception {
        anaAndBea();
        Map<String, Object> chat = new HashMap<>();
        chat.put("userOne", bea);
        chat.put("userTwo", ana);
        // The chat lists Bea as userOne and Ana as userTwo. With this chat present, the zeep
        // button offers to open it instead of sending a request.
        chat.put("status", "AC");
        chat.put("createdAt", System.currentTimeMillis());
        chat.put("updatedAt", System.currentTimeMillis());
        String chatId = FirebaseDatabase.getInstance().getReference().child("chats").push().getKey();
        FirebaseDatabase.getInstance().getReference().child("chats").child(chatId).setValue(chat);
        OfferProfileActivity detail = card(timeLine(true, true));

        detail.findViewById(R.id.zeepButton2).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(detail.getString(R.string.dialog_chat_started_title),
                ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(chatId, next(detail, ChatActivity.class).getIntent().getStringExtra("ChatId"));
        assertTrue(detail.isFinishing());
        // Opening the existing chat sends no zeep, so the requests node stays absent.
        assertNull(stored("requests"));
    }

    @Test
    public void theDealOfASentZeepShowsTheDistanceTheBackendMeasures() throws Exception {
        anaAndBea();
        String zeep = request(deal(ana, "COP", "EUR", 4.60, -74.08));
        timeLine(true, false);
        waitFor(() -> ApplicationDataController.getInstance().getRequestHash().containsKey(zeep));

        // The screen is opened for the request itself, with RequestId and IsSent, instead of for a
        // deal.
        Intent sent = new Intent(RuntimeEnvironment.getApplication(), OfferProfileActivity.class);
        sent.putExtra("RequestId", zeep);
        sent.putExtra("IsSent", true);
        OfferProfileActivity detail = start(OfferProfileActivity.class, sent);
        // The distance is filled in asynchronously, so the test waits for the text rather than
        // asserting right away.
        waitFor(() -> texts(detail).contains("6.48 Km"));
        assertFalse(detail.findViewById(R.id.zeepButton2).isShown());
    }

    @Test
    public void aDealThatIsNotAtHandOpensNoProfileAndSendsNoZeep() throws Exception {
        anaAndBea();
        timeLine(true, false);
        // The id "gone" matches no deal, so both taps below must do nothing: no activity starts,
        // no request is stored, and the button stays enabled.
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), OfferProfileActivity.class).putExtra("TransactionId", "gone");
        OfferProfileActivity detail = start(OfferProfileActivity.class, gone);
        detail.findViewById(R.id.linearLayout_image_user).performClick();
        detail.findViewById(R.id.zeepButton2).performClick();
        idle();
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertTrue(detail.findViewById(R.id.zeepButton2).isEnabled());
        assertNull(stored("requests"));
    }

    @Test
    public void aLinkedDealLeftBeforeItArrivesIsLeftAloneWhenItDoes() throws Exception {
        anaAndBea();
        timeLine(true, false);
        Intent link = new Intent(RuntimeEnvironment.getApplication(), OfferProfileActivity.class)
                .putExtra("TransactionId", beaDeal).putExtra("pending_dynamic_link", true);
        // The screen is stopped and destroyed right after start, before its data can arrive. idle
        // then runs whatever was still pending, and the test passes only if that throws nothing.
        ActivityController<OfferProfileActivity> detail = Robolectric.buildActivity(OfferProfileActivity.class, link).create().start();
        detail.stop().destroy();
        idle();
    }

    @Test
    public void anAcceptedZeepOpenedWithoutTheUserGoesBackToTheTimeline() throws Exception {
        anaAndBea();
        String zeep = request(deal(ana, "COP", "EUR", 4.60, -74.08));
        timeLine(true, false);
        waitFor(() -> ApplicationDataController.getInstance().getRequestHash().containsKey(zeep));
        // The local user is cleared only after the request cache has loaded, so the screen opens
        // with the request known but no user.
        ApplicationDataController.getInstance().updateLocalUser(null);

        Intent accepted = new Intent(RuntimeEnvironment.getApplication(), OfferProfileActivity.class);
        accepted.putExtra("RequestId", zeep);
        accepted.putExtra("IsAccepted", true);
        OfferProfileActivity detail = start(OfferProfileActivity.class, accepted);
        assertEquals(TimeLineActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    /* ---------------------------------------------------------------------------------------- */

    /** The detail of the first deal on the timeline, opened by tapping its card. */
    private static OfferProfileActivity card(TimeLineActivity timeLine) throws Exception {
        // findViewById returns the first view with this id in the hierarchy, which here is the
        // first card.
        timeLine.findViewById(R.id.externalCard).performClick();
        return next(timeLine, OfferProfileActivity.class);
    }

    /** A zeep Ana sent before from her deal to Bea's, as the backend stores it. */
    private String request(String anaDeal) {
        Map<String, Object> request = new HashMap<>();
        request.put("userFrom", ana);
        request.put("userTo", bea);
        request.put("transactionFrom", anaDeal);
        request.put("transactionTo", beaDeal);
        request.put("status", "SE");
        request.put("createdAt", System.currentTimeMillis());
        request.put("updatedAt", System.currentTimeMillis());
        String id = FirebaseDatabase.getInstance().getReference().child("requests").push().getKey();
        FirebaseDatabase.getInstance().getReference().child("requests").child(id).setValue(request);
        return id;
    }

    private static AlertDialog dialog() {
        // The cast assumes the latest dialog is a support AlertDialog. Any other kind of dialog
        // would fail with ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // idle after the click lets the work the button posted run before the caller asserts.
        idle();
    }
}
