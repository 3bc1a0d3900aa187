/*
 * Tests the logout dialog opened from the timeline drawer. OK clears the stored session id, the
 * FirebaseAuth user, this device's entry under devices, the local user and the remittance mode,
 * then returns through MainActivity to the login; Cancel only closes the dialog.
 * timeLineWithTheDialog must run first in each test, since it signs the user in, sets userId and
 * shows the dialog that dialog looks up.
 */
package com.zenmelor.app.ui.fragments;

import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.FirebaseSession;
import com.zenmelor.app.ui.activities.LoginInitActivity;
import com.zenmelor.app.ui.activities.MainActivity;
import com.zenmelor.app.ui.activities.TimeLineActivity;
import com.zenmelor.app.ui.application.MainApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Signing out from the drawer, through the logout dialog. */
public class LogoutDialogTest extends AppTestCase {

    /**
     * Set by timeLineWithTheDialog, so cancelChangesNothing can compare it against the stored
     * session.
     */
    private String userId;

    private TimeLineActivity timeLineWithTheDialog() throws Exception {
        userId = signedInUser("ana@example.com", "Ana Gomez", 4.6, -74.08);
        TimeLineActivity timeLine = next(start(MainActivity.class), TimeLineActivity.class);
        // Waits for the local user to load, so the sign-out has a user to clear and the null check
        // after OK is meaningful.
        waitFor(() -> ApplicationDataController.getInstance().getLocalUser() != null);
        ((NavigationView) timeLine.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sign_out, 0);
        // Idling lets the dialog fragment be added before dialog looks it up by tag.
        idle();
        return timeLine;
    }

    private static AlertDialog dialog(TimeLineActivity timeLine) {
        LogoutDialog logout = (LogoutDialog) timeLine.getSupportFragmentManager().findFragmentByTag("fragment_dialog_logout");
        return (AlertDialog) logout.getDialog();
    }

    /**
     * Gives the value stored under devices for this install's instance token, or null once that
     * entry is removed.
     */
    private static Object device() {
        return FirebaseDatabase.getInstance().getReference().child("devices")
                .child(FirebaseInstanceId.getInstance().getToken()).get().getResult().getValue();
    }

    @Test
    public void okSignsOutAndShowsTheLoginAgain() throws Exception {
        TimeLineActivity timeLine = timeLineWithTheDialog();
        // Remittance mode is turned on so the test can show that signing out turns it off.
        MainApp.getInstance().setUsingLikeRemittance(true);
        assertNotNull(device());

        dialog(timeLine).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // A signed-out session reads as an empty id, not null.
        assertEquals("", FirebaseSession.getUserId(RuntimeEnvironment.getApplication()));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(device());
        assertNull(ApplicationDataController.getInstance().getLocalUser());
        assertFalse(MainApp.getInstance().isUsingLikeRemittance());
        next(next(timeLine, MainActivity.class), LoginInitActivity.class);
    }

    @Test
    public void cancelChangesNothing() throws Exception {
        TimeLineActivity timeLine = timeLineWithTheDialog();
        AlertDialog dialog = dialog(timeLine);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertFalse(timeLine.isFinishing());
        assertEquals(userId, FirebaseSession.getUserId(RuntimeEnvironment.getApplication()));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(device());
    }
}
