/*
 * Robolectric tests for the ratings still to give after an accepted zeep: how QualifyActivity asks
 * for them, what it stores under "ratings", and how a rating that arrives later reaches the screen
 * in front. deal() sets up two users, one deal each in opposite currency pairs, and a zeep between
 * them that is then accepted. phoneOf picks which user's device the next screens run as. rate()
 * sends a rating straight through APIController, as the chat dialog would, so one side can be
 * rated without going through its screens. rating() and scores() read the stored records back.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.APIController;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.zenmelor.app.ui.activities.InboxActivityTest.accept;
import static com.zenmelor.app.ui.activities.InboxActivityTest.zeep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ratings still to give (QualifyActivity, QualifyFragment), by either side of a zeep, and the ratings they make. */
public class QualifyActivityTest extends AppTestCase {

    /**
     * Set by deal() and read by the tests and rate(). A test may replace zeep with a second zeep.
     */
    private String bea, ana, zeep;

    /** Ana sent a zeep on Bea's deal and Bea accepted it; Bea's phone is the one at hand. */
    private void deal() throws Exception {
        bea = signedInUser("bea@example.com", "Bea Ruiz", 4.65, -74.05);
        phoneOf(bea);
        ana = otherUser("Ana Gomez", 4.66, -74.06);
        // Each side's deal trades the other's currencies, for example COP to USD against USD to
        // COP, so the two deals match.
        zeep = zeep(ana, deal(ana, "COP", "USD", 4.66, -74.06), bea, deal(bea, "USD", "COP", 4.65, -74.05));
        accept(zeep);
    }

    @Test
    public void thePendingRatingIsAskedForOnOpeningAndAScoreOfZeroIsWarned() throws Exception {
        deal();
        rate(bea, 4, "Muy puntual");

        phoneOf(ana);
        QualifyActivity qualify = pending();
        // The trailing space is part of the text the screen shows.
        assertTrue(texts(qualify).contains("Califica a Bea Ruiz "));
        // Pressing done with no star chosen opens a warning, and nothing is written: dateUserFrom
        // stays absent.
        qualify.findViewById(R.id.done).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(qualify.getString(R.string.qualify_zero_text), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertNull(rating().get("dateUserFrom"));

        qualify.findViewById(R.id.qualify_start_image_five).performClick();
        ((TextView) qualify.findViewById(R.id.qualify_message_text)).setText("Muy amable");
        qualify.findViewById(R.id.done).performClick();
        // After done the screen hands on to TimeLineActivity. The write finishes later, hence the
        // wait for the date.
        next(qualify, TimeLineActivity.class);
        waitFor(() -> rating().get("dateUserFrom") != null);
        assertEquals(Arrays.asList("5", "Muy amable"), Arrays.asList(rating().get("userToScore"), rating().get("userToComment")));

        // Bea, rated by Ana, sees it among her ratings
        phoneOf(bea);
        ProfileActivity profile = start(ProfileActivity.class);
        ((ViewPager) profile.findViewById(R.id.container)).setCurrentItem(2);
        waitFor(() -> texts(profile).contains("Muy amable"));
        assertTrue(texts(profile).contains("Ana Gomez "));
    }

    @Test
    public void theSenderOfTheZeepRatesFirstAndTheReceiverThen() throws Exception {
        deal();
        rate(ana, 2, "Llegó tarde");
        assertEquals(Arrays.asList("2", "Llegó tarde"), Arrays.asList(rating().get("userToScore"), rating().get("userToComment")));
        assertNull(rating().get("dateUserTo"));

        phoneOf(bea);
        QualifyActivity qualify = pending();
        assertTrue(texts(qualify).contains("Califica a Ana Gomez "));
        qualify.findViewById(R.id.qualify_start_image_three).performClick();
        qualify.findViewById(R.id.done).performClick();
        waitFor(() -> rating().get("dateUserTo") != null);
        // The three-star choice is stored as userFromScore "3", and the earlier userToScore "2" is
        // left as it was.
        assertEquals(Arrays.asList("3", "2"), Arrays.asList(rating().get("userFromScore"), rating().get("userToScore")));
    }

    @Test
    public void aSlideSwipedPastWithoutAScoreIsNotRated() throws Exception {
        deal();
        rate(bea, 4, "Muy puntual");
        zeep = zeep(ana, deal(ana, "COP", "EUR", 4.66, -74.06), bea, deal(bea, "EUR", "COP", 4.65, -74.05));
        accept(zeep);
        rate(bea, 3, "Bien");

        phoneOf(ana);
        Activity inbox = start(InboxActivity.class);
        // QualifyActivity builds one slide per rating held in ApplicationDataController, so it
        // waits until both pending ratings are loaded.
        waitFor(() -> ApplicationDataController.getInstance().getRatingsToQualify().size() == 2);
        QualifyActivity qualify = next(inbox, QualifyActivity.class);
        qualify.getPager().setCurrentItem(1);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The star is looked up in slide 1's own view. The pager keeps both slides, so a lookup on
        // the activity could match slide 0's star.
        qualify.getSlides().get(1).getView().findViewById(R.id.qualify_start_image_five).performClick();
        qualify.findViewById(R.id.done).performClick();
        next(qualify, TimeLineActivity.class);

        waitFor(() -> scores().contains("5"));
        // Slide 0 was passed with no score, so its rating has no userToScore, and only slide 1
        // stores "5".
        assertEquals(Arrays.asList(null, "5"), scores());
    }

    @Test
    public void aRatingToGiveThatArrivesLaterOpensFromTheDrawerScreenInFront() throws Exception {
        deal();
        phoneOf(ana);
        ActivityController<InboxActivity> inbox = Robolectric.buildActivity(InboxActivity.class).setup();
        // The drawer is used only after the local user has loaded.
        waitFor(() -> ApplicationDataController.getInstance().getLocalUser() != null);
        ((NavigationView) inbox.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_deals, 0);
        // as Android moves between two screens: the first pauses, the next comes in front, then the first ends
        inbox.pause();
        DealsActivity deals = next(inbox.get(), DealsActivity.class);
        // The inbox is paused before DealsActivity comes in front and destroyed afterwards, so
        // DealsActivity is the screen in front when the rating arrives.
        inbox.stop().destroy();

        rate(bea, 4, "Muy puntual");
        // The new rating reaches DealsActivity asynchronously. That screen then starts
        // QualifyActivity and finishes itself.
        waitFor(() -> shadowOf(deals).peekNextStartedActivity() != null);
        next(deals, QualifyActivity.class);
        assertTrue(deals.isFinishing());
    }

    /** A drawer screen opened on the phone hands on to the ratings still to give. */
    private static QualifyActivity pending() throws Exception {
        Activity inbox = start(InboxActivity.class);
        waitFor(() -> shadowOf(inbox).peekNextStartedActivity() != null);
        return next(inbox, QualifyActivity.class);
    }

    /** The rating given on a user's phone, as the chat's rating dialog sends it. */
    private void rate(String userId, int score, String comment) throws Exception {
        // Only the zeep's id is set on the request; it identifies which zeep is rated.
        Request request = new Request();
        request.setId(zeep);
        answer(APIController.QualifyListener.class,
                l -> new APIController(RuntimeEnvironment.getApplication()).qualify(new User(userId), request, comment, score, l));
    }

    /** The scores Ana gave, one per rating, the missing ones first. */
    private static List<Object> scores() {
        List<Object> scores = new ArrayList<>();
        for (Object rating : ((Map<?, ?>) stored("ratings")).values()) scores.add(((Map<?, ?>) rating).get("userToScore"));
        // Missing scores sort first and the rest sort by text, so the list doesn't depend on the
        // map's order: two ratings with one unset give [null, "5"].
        scores.sort(Comparator.nullsFirst(Comparator.comparing(Object::toString)));
        return scores;
    }

    private static Map<?, ?> rating() {
        // The first stored rating, which is only determinate while a single rating exists; with
        // several, the map's order decides.
        return (Map<?, ?>) ((Map<?, ?>) stored("ratings")).values().iterator().next();
    }
}
