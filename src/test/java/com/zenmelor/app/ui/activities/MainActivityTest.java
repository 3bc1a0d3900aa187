/*
 * Checks where MainActivity sends the app at start, based on the session state. A stored session
 * with a complete profile leads to TimeLineActivity, remittance mode to
 * TimeLineRemittanceActivity, and an incomplete profile to ProfileEditActivity marked as first
 * time. A signed-in account with no stored session gets a session and a user record made, then the
 * first profile edit.
 */
package com.zenmelor.app.ui.activities;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.FirebaseSession;
import com.zenmelor.app.ui.application.MainApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The entry screen's routing, through the session checks of AppCoreActivity. */
public class MainActivityTest extends AppTestCase {

    @Test
    public void aReturningUserGoesStraightToTheTimeline() throws Exception {
        String userId = signedInUser("ana@example.com", "Ana Gomez", 4.6, -74.08);

        TimeLineActivity timeLine = next(start(MainActivity.class), TimeLineActivity.class);
        // The local user is loaded asynchronously after the timeline starts, so it is polled
        // before its id is compared.
        waitFor(() -> ApplicationDataController.getInstance().getLocalUser() != null);
        assertEquals(userId, ApplicationDataController.getInstance().getLocalUser().getId());
        // the profile is complete: the timeline stays
        assertFalse(timeLine.isFinishing());
    }

    @Test
    public void inRemittanceModeTheRemittanceTimelineOpens() throws Exception {
        signedInUser("ana@example.com", "Ana Gomez", 4.6, -74.08);
        MainApp.getInstance().setUsingLikeRemittance(true);

        // Only the started activity is checked; next fails if another screen was started.
        next(start(MainActivity.class), TimeLineRemittanceActivity.class);
    }

    @Test
    public void aStoredSessionWithAnIncompleteProfileLeadsToTheFirstProfileEdit() throws Exception {
        String userId = signedInUser("ana@example.com", "Ana Gomez", 4.6, -74.08);
        // The stored profile is marked incomplete while the stored user id is kept.
        FirebaseSession.setUserProfileComplete(RuntimeEnvironment.getApplication(), false);

        ProfileEditActivity edit = next(start(MainActivity.class), ProfileEditActivity.class);
        assertTrue(edit.getIntent().hasExtra(ProfileEditActivity.IS_FIRST_TIME));
        assertEquals(userId, FirebaseSession.getUserId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aSignedInAccountWithoutAStoredSessionStartsOne() throws Exception {
        // as when the app's data was cleared while the account stayed signed in
        FirebaseAuth.getInstance().signIn("facebook.com", "luis@example.com", "Luis Perez");

        MainActivity main = start(MainActivity.class);
        // The session is made asynchronously; the wait for a non-empty user id comes before the
        // started screen is checked.
        waitFor(() -> !FirebaseSession.getUserId(RuntimeEnvironment.getApplication()).isEmpty());
        next(main, ProfileEditActivity.class);
        String userId = FirebaseSession.getUserId(RuntimeEnvironment.getApplication());
        // The new user record takes its email from the signed-in account.
        assertEquals("luis@example.com",
                FirebaseDatabase.getInstance().getReference().child("users/" + userId + "/email").get().getResult().getValue());
    }
}
