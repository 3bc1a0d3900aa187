/*
 * Walks the login screen from the app's start. MainActivity with no session routes to
 * LoginInitActivity, whose sign-in button starts a sign-in activity for a result, and the signIn
 * helper answers it with a provider, an email and a name. The tests then check where the app goes
 * next and what lands in the stored session and under users, auths and devices in the database. A
 * new account gets a first-time profile edit, a returning email gets its old user id, an email
 * already tied to another auth gets a message and is signed out, a cancelled sign-in stores
 * nothing, and closing the screen enters guest mode.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.firebase.ui.auth.StandInSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.helpers.FirebaseSession;
import com.zenmelor.app.ui.application.MainApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen: sign-in, new and existing users, the provider clash, a cancelled sign-in, guest mode. */
public class LoginInitActivityTest extends AppTestCase {

    private static String storedUserId() {
        // Returns an empty string when no session is stored, which the waits and the check in
        // refused rely on.
        return FirebaseSession.getUserId(RuntimeEnvironment.getApplication());
    }

    /** From the app's start without a session to the login screen, then its sign-in button. */
    private static LoginInitActivity signInFromTheStart(String provider, String email, String name) throws Exception {
        MainActivity main = start(MainActivity.class);
        LoginInitActivity login = next(main, LoginInitActivity.class);
        // The button must be clicked before signIn, because signIn answers the request this click
        // starts.
        login.findViewById(R.id.signInButton).performClick();
        signIn(login, provider, email, name);
        return login;
    }

    @Test
    public void theLoginScreenKeepsTheLinksOfItsTerms() throws Exception {
        LoginInitActivity login = next(start(MainActivity.class), LoginInitActivity.class);
        TextView terms = login.findViewById(R.id.lbl_terms);
        // The terms text must keep at least one URLSpan and a movement method; without a movement
        // method the spans do not react to taps.
        assertTrue(((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class).length > 0);
        assertNotNull(terms.getMovementMethod());
    }

    @Test
    public void aNewUserIsCreatedAndEditsTheProfileForTheFirstTime() throws Exception {
        LoginInitActivity login = signInFromTheStart("google.com", "ana@example.com", "Ana Gomez");
        TimeLineActivity timeLine = next(login, TimeLineActivity.class);
        // The user id is stored asynchronously after the timeline opens, and only then does the
        // timeline start the first profile edit.
        waitFor(() -> !storedUserId().isEmpty());
        ProfileEditActivity edit = next(timeLine, ProfileEditActivity.class);
        assertTrue(edit.getIntent().hasExtra(ProfileEditActivity.IS_FIRST_TIME));
        assertEquals("ana@example.com", ((TextView) edit.findViewById(R.id.user_email_text)).getText().toString());

        String userId = storedUserId();
        assertEquals("Ana Gomez", stored("users/" + userId + "/name"));
        // The auth record is keyed by the signed-in uid and links it to the user id and provider;
        // the device record is keyed by the instance id token.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(userId, stored("auths/" + uid + "/userId"));
        assertEquals("google.com", stored("auths/" + uid + "/provider"));
        assertEquals(userId, stored("devices/" + FirebaseInstanceId.getInstance().getToken() + "/userId"));
    }

    @Test
    public void aCancelledSignInStaysOnTheLoginScreen() throws Exception {
        LoginInitActivity login = next(start(MainActivity.class), LoginInitActivity.class);
        login.findViewById(R.id.signInButton).performClick();
        // The sign-in request is replayed by hand: its screen is built from the intent, backed out
        // of, and its cancel result is handed to the login.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        StandInSignInActivity signIn = Robolectric.buildActivity(StandInSignInActivity.class, request.intent).setup().get();
        signIn.onBackPressed();
        shadowOf(login).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.signInButton).isShown());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(stored("users"));
    }

    @Test
    public void anExistingUserSigningInAgainGetsTheSameAccount() throws Exception {
        // Two users are stored beforehand, so the count check below shows that the sign-in adds
        // none.
        String userId = signedInUser("ana@example.com", "Ana Gomez", 4.6, -74.08);
        otherUser("Luis Perez", 4.61, -74.07);
        // the app's data is cleared: the same Google account signs in anew
        FirebaseSession.logOut(RuntimeEnvironment.getApplication());
        FirebaseAuth.getInstance().signOut();

        // The same email signs in again with an empty name; the stored user is found by it, so the
        // stored user id matches the earlier one and users still holds 2 records.
        LoginInitActivity login = signInFromTheStart("password", "ana@example.com", "");
        TimeLineActivity timeLine = next(login, TimeLineActivity.class);
        waitFor(() -> !storedUserId().isEmpty());
        assertEquals(userId, storedUserId());
        assertEquals(2, ((Map<?, ?>) stored("users")).size());
        // the profile is complete, so the timeline stays
        assertFalse(timeLine.isFinishing());
    }

    @Test
    public void anEmailOfAnotherProviderIsRefusedWithItsMessage() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.6, -74.08);
        // Luis made his account with Google on another phone
        String luis = otherUser("Luis Perez", 4.61, -74.07);
        Map<String, Object> auth = new HashMap<>();
        auth.put("provider", "google.com");
        auth.put("userId", luis);
        // This auth record ties the second user to google.com under a uid that no sign-in in this
        // test uses.
        FirebaseDatabase.getInstance().getReference().child("auths").child("luis-google-uid").setValue(auth);
        FirebaseSession.logOut(RuntimeEnvironment.getApplication());
        FirebaseAuth.getInstance().signOut();

        // Each sign-in gives an email already held by a stored user under a different auth, and
        // each case expects its own message resource.
        refused("google.com", "ana@example.com", R.string.session_user_existing_message);
        refused("password", "luis.perez@example.com", R.string.session_user_existing_password_message);
        // Neither refused sign-in adds a user record.
        assertEquals(new HashSet<>(Arrays.asList(ana, luis)), ((Map<?, ?>) stored("users")).keySet());
    }

    /** The sign-in ends in the clash message; its OK undoes the sign-in and shows the login again. */
    private static void refused(String provider, String email, int message) throws Exception {
        // The dialog showing before is kept so the wait can tell a new one apart; otherwise a
        // dialog from the first call would satisfy the second call's wait at once.
        Dialog before = ShadowDialog.getLatestDialog();
        TimeLineActivity timeLine = next(signInFromTheStart(provider, email, ""), TimeLineActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message resource takes the email as its only format argument.
        assertEquals(String.format(timeLine.getString(message), email),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // OK signs the account out and clears the stored user id to an empty string, and the app
        // then routes through MainActivity back to the login screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", storedUserId());
        next(next(timeLine, MainActivity.class), LoginInitActivity.class);
    }

    @Test
    public void aGuestBrowsesTheTimelineAndIsLedBackToTheLogin() throws Exception {
        LoginInitActivity login = next(start(MainActivity.class), LoginInitActivity.class);
        // The close button enters guest mode without finishing the login screen, which stays below
        // the timeline.
        login.findViewById(R.id.img_btn_close).performClick();
        assertTrue(MainApp.getInstance().isWithoutLogin());
        TimeLineActivity timeLine = next(login, TimeLineActivity.class);
        assertFalse(login.isFinishing());

        // the drawer offers the login
        NavigationView nav = timeLine.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_login).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_sign_out).isVisible());
        // The drawer's login item starts LoginInitActivity and finishes the guest timeline.
        nav.getMenu().performIdentifierAction(R.id.nav_login, 0);
        next(timeLine, LoginInitActivity.class);
        assertTrue(timeLine.isFinishing());

        // the FAB drops back to the login screen below
        login.findViewById(R.id.img_btn_close).performClick();
        TimeLineActivity again = next(login, TimeLineActivity.class);
        // In guest mode the FAB finishes the timeline, which leaves the login screen beneath it.
        again.findViewById(R.id.fab).performClick();
        assertTrue(again.isFinishing());
    }
}
