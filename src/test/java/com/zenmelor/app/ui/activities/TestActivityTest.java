/*
 * Robolectric tests of the older sign-in screen, TestActivity, checking where it sends a user
 * after sign-in and that it records the device under devices with the signed-in user's id.
 */
package com.zenmelor.app.ui.activities;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.controllers.ApplicationDataController;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The older sign-in screen. */
public class TestActivityTest extends AppTestCase {

    /**
     * Reads the user id stored for this device's instance id token under devices.
     */
    private static Object deviceUser() {
        return FirebaseDatabase.getInstance().getReference().child("devices")
                .child(FirebaseInstanceId.getInstance().getToken()).child("userId").get().getResult().getValue();
    }

    @Test
    public void signedOutItSignsInAndANewUserEditsTheProfile() throws Exception {
        TestActivity test = start(TestActivity.class);
        signIn(test, "facebook.com", "luis@example.com", "Luis Perez");
        waitFor(() -> test.isFinishing());

        next(test, ProfileEditActivity.class);
        // A new user lands on profile editing, and the device entry points at that user.
        assertEquals(ApplicationDataController.getInstance().getLocalUser().getId(), deviceUser());
    }

    @Test
    public void signedInWithACompleteProfileItGoesToTheTimeline() throws Exception {
        String userId = signedInUser("ana@example.com", "Ana Gomez", 4.6, -74.08);
        // The devices node is cleared first, so the final assertion proves TestActivity itself
        // wrote the entry.
        FirebaseDatabase.getInstance().getReference().child("devices").removeValue();

        TestActivity test = start(TestActivity.class);
        waitFor(() -> test.isFinishing());
        next(test, TimeLineActivity.class);
        assertEquals(userId, deviceUser());
    }
}
