/*
 * Robolectric tests of the remittance detail screen opened from the remittance timeline.
 * beasRemittance seeds a signed-in user and another user with mirrored remittances, one offering
 * what the other needs, 0.01 degree apart. It then launches the app and taps the single card. The
 * tests check the detail and profile views and the paid-verification gate on the zeep button.
 * Without verification the button opens PaidVerificationActivity and nothing is written under
 * requestsRemittance; with it, a two-dialog flow stores the request and opens the remittance
 * inbox.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.ui.application.MainApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemittanceProfileActivityTest extends AppTestCase {

    /**
     * User ids and remittance ids returned by the seeding helpers, compared with the fields of the
     * stored request.
     */
    private String ana, bea, anas, beas;

    /** Ana's phone, in remittance mode, with Bea's remittance, which matches Ana's, opened from the timeline. */
    private RemittanceProfileActivity beasRemittance() throws Exception {
        ana = signedInUser("ana@example.com", "Ana", 4.65, -74.05);
        phoneOf(ana);
        MainApp.getInstance().setUsingLikeRemittance(true);
        anas = remittance(ana, "COL", "COP", "ESP", "EUR", 4.65, -74.05);
        bea = otherUser("Bea Ruiz", 4.66, -74.05);
        // Currencies mirror the signed-in user's remittance, and the 0.01 degree latitude offset
        // shows on the detail as 1.11 Km.
        beas = remittance(bea, "ESP", "EUR", "COL", "COP", 4.66, -74.05);

        return opened(launch());
    }

    /** Bea's remittance, tapped on the remittance timeline. */
    private static RemittanceProfileActivity opened(Activity timeline) throws Exception {
        RecyclerView list = timeline.findViewById(R.id.recyclerview);
        // Exactly one card is expected, the other user's remittance, even though two remittances
        // were seeded.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.findViewById(R.id.externalCard).performClick();
        return next(timeline, RemittanceProfileActivity.class);
    }

    @Test
    public void theDetailShowsTheRemittanceAndItsUserWhoseProfileOpens() throws Exception {
        RemittanceProfileActivity detail = beasRemittance();
        // The user's name is matched with a trailing space, as the view renders it.
        assertTrue(texts(detail).containsAll(Arrays.asList("Bea Ruiz ", "Spain", "EUR", "Euro", "Colombia", "COP",
                "Colombian Peso", "1.11 Km")));

        detail.findViewById(R.id.linearLayout_image_user).performClick();
        ProfileActivity profile = next(detail, ProfileActivity.class);
        // The profile is started with the remittance id as an extra; it shows the other user's
        // data, not the signed-in user's email, and no fab.
        assertEquals(beas, profile.getIntent().getStringExtra("RemittanceId"));
        assertTrue(texts(profile).toString(), texts(profile).contains("Femenino"));
        assertFalse(texts(profile).contains("ana@example.com"));
        assertFalse(profile.findViewById(R.id.fab).isShown());
    }

    @Test
    public void theZeepAsksForPaidVerificationThenGoesOutAndTheInboxOpens() throws Exception {
        RemittanceProfileActivity detail = beasRemittance();
        detail.findViewById(R.id.zeepButton2).performClick();
        // Without paid verification the zeep opens the verification screen, and closing it leaves
        // nothing stored.
        next(detail, PaidVerificationActivity.class).finish();
        assertEquals(null, stored("requestsRemittance"));

        // Once paidVerification has run, the same button shows the start-message dialog instead of
        // the gate.
        paidVerification();
        detail.findViewById(R.id.zeepButton2).performClick();
        idle();
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) message.findViewById(R.id.start_zeep_message_text)).setText("Hola Bea");
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second dialog replaces the first, and its positive button sends the request.
        waitFor(() -> ShadowDialog.getLatestDialog() != message);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Map<?, ?> zeep = (Map<?, ?>) ((Map<?, ?>) stored("requestsRemittance")).values().iterator().next();
        // The stored request links both users and both remittances, with status SE and the typed
        // message.
        assertEquals(Arrays.asList(ana, anas, bea, beas, "SE", "Hola Bea"), Arrays.asList(zeep.get("userFrom"),
                zeep.get("remittanceFrom"), zeep.get("userTo"), zeep.get("remittanceTo"), zeep.get("status"), zeep.get("startMessage")));
        InboxRemittancesActivity inbox = next(detail, InboxRemittancesActivity.class);
        waitFor(() -> texts(inbox).contains("Bea Ruiz "));
    }

    @Test
    public void theGateHoldsWhenAPushStartedTheApp() throws Exception {
        beasRemittance().finish();
        // a push opens the app in a new process: its first screen is MainActivity, not the launcher
        restartApp();
        // MainActivity routes on by itself; the wait ends when it has started its next screen.
        MainActivity main = start(MainActivity.class);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        RemittanceProfileActivity detail = opened(next(main, TimeLineRemittanceActivity.class));
        detail.findViewById(R.id.zeepButton2).performClick();
        PaidVerificationActivity paid = next(detail, PaidVerificationActivity.class);
        assertEquals(null, stored("requestsRemittance"));
        // The test waits for the verify button's click listener, because a tap before it is set
        // would do nothing.
        waitFor(() -> paid.findViewById(R.id.verifyButton).hasOnClickListeners());
        paid.findViewById(R.id.verifyButton).performClick();
        // The card verification screen shows the monthly price in COP.
        assertTrue(texts(next(paid, CreditCardVerificationActivity.class)).contains("Precio: 15000 COP al mes"));
    }

    @Test
    public void aCancelledSubscriptionPutsTheGateBack() throws Exception {
        RemittanceProfileActivity detail = beasRemittance();
        paidVerification();
        PaidVerificationActivity paid = start(PaidVerificationActivity.class);
        paid.findViewById(R.id.cancelSubscriptionButton).performClick();
        // Cancelling asks for confirmation, and the stored paidVerified flag turning false shows
        // the cancel went through.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Boolean.FALSE.equals(stored("users/" + ana + "/paidVerified")));
        paid.finish();

        // Back on the detail, the zeep leads to the gate again and still no request is stored.
        detail.findViewById(R.id.zeepButton2).performClick();
        next(detail, PaidVerificationActivity.class);
        assertEquals(null, stored("requestsRemittance"));
    }
}
