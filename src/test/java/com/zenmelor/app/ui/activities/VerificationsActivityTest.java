/*
 * Tests the verification slides reached from the verifications tab of the user's own profile,
 * reusing ProfileActivityTest's helpers for the tab and the shown images. Each test opens the
 * slides with open, then moves to one slide with show, which returns that fragment's view. It acts
 * on that slide's buttons and reads the result on screen and in the user's record through stored.
 * The phone tests follow a fixed order: sendSms picks the country and sends, smsCode reads the
 * code from the log of the last send, and confirm enters a code.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.ui.fragments.VerificationEmailFragment;
import com.zenmelor.app.ui.fragments.VerificationFacebookFragment;
import com.zenmelor.app.ui.fragments.VerificationGoogleFragment;
import com.zenmelor.app.ui.fragments.VerificationInitialFragment;
import com.zenmelor.app.ui.fragments.VerificationPhoneFragment;
import com.zenmelor.app.ui.fragments.VerificationTwitterFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static com.zenmelor.app.ui.activities.ProfileActivityTest.VERIFICATIONS;
import static com.zenmelor.app.ui.activities.ProfileActivityTest.ownProfile;
import static com.zenmelor.app.ui.activities.ProfileActivityTest.shownResource;
import static com.zenmelor.app.ui.activities.ProfileActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VerificationsActivityTest extends AppTestCase {

    /**
     * These are pager positions of the slides. Position 0 is the initial slide, and PHONE, 5, is
     * the last of the six.
     */
    private static final int EMAIL = 1, FACEBOOK = 2, TWITTER = 3, GOOGLE = 4, PHONE = 5;

    @Test
    public void theSlidesOpenFromTheProfileAndSkipOrDoneGoBackToIt() throws Exception {
        signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        ProfileActivity profile = ownProfile();
        VerificationsActivity verifications = open(profile);
        assertEquals(6, pager(verifications).getAdapter().getCount());
        assertTrue(slide(verifications, VerificationInitialFragment.class).getView().isShown());

        verifications.findViewById(R.id.skip).performClick();
        idle();
        // Skip returns to the profile with the verifications tab already selected.
        assertEquals(VERIFICATIONS, pager(next(verifications, ProfileActivity.class)).getCurrentItem());

        verifications = open(profile);
        pager(verifications).setCurrentItem(PHONE);
        idle();
        verifications.findViewById(R.id.done).performClick();
        idle();
        ProfileActivity back = next(verifications, ProfileActivity.class);
        // Done from the last slide marks the profile's intent with an extra whose value is its own
        // key.
        assertEquals(VerificationsActivity.VERIFICATION_DONE, back.getIntent().getStringExtra(VerificationsActivity.VERIFICATION_DONE));
    }

    @Test
    public void theEmailButtonSendsTheConfirmationMail() throws Exception {
        signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        VerificationsActivity verifications = open(ownProfile());
        View email = show(verifications, EMAIL, VerificationEmailFragment.class);

        email.findViewById(R.id.confirmEmailButton).performClick();
        // Once the sent message appears, the button has switched to its resend text.
        waitFor(() -> texts(verifications).contains(verifications.getString(R.string.verifications_email_send_text)));
        assertEquals(verifications.getString(R.string.verifications_email_button_resend),
                ((TextView) email.findViewById(R.id.confirmEmailButton)).getText().toString());
    }

    @Test
    public void aFailedEmailRequestShowsTheServersReason() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        VerificationsActivity verifications = open(ownProfile());
        View email = show(verifications, EMAIL, VerificationEmailFragment.class);
        // With the user's email removed from the record, the request fails and the server's
        // message is appended to the generic error text.
        FirebaseDatabase.getInstance().getReference().child("users").child(ana).child("email").removeValue();

        email.findViewById(R.id.confirmEmailButton).performClick();
        waitFor(() -> texts(verifications).contains(verifications.getString(R.string.error_occurred) + "No existing email"));
    }

    @Test
    public void facebookGoogleAndTwitterAccountsAreLinkedToTheUser() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        String bea = otherUser("Bea Ruiz", 4.61, -74.07);
        VerificationsActivity verifications = open(ownProfile());

        link(verifications, FACEBOOK, VerificationFacebookFragment.class, "facebook.com");
        link(verifications, GOOGLE, VerificationGoogleFragment.class, "google.com");
        link(verifications, TWITTER, VerificationTwitterFragment.class, "twitter.com");
        // Each provider sets its own flag on Ana's record. Bea's flag stays missing, so only the
        // signed-in user is written.
        assertEquals(true, stored("users/" + ana + "/fbVerified"));
        assertEquals(true, stored("users/" + ana + "/googleVerified"));
        assertEquals(true, stored("users/" + ana + "/twitterVerified"));
        assertEquals(null, stored("users/" + bea + "/fbVerified"));

        verifications.findViewById(R.id.done).performClick();
        idle();
        ProfileActivity profile = next(verifications, ProfileActivity.class);
        // Back on the profile, the check mark of each linked provider is shown.
        for (int check : new int[]{R.id.imageViewFacebookCheck, R.id.imageViewGoogleCheck, R.id.imageViewTwitterCheck}) {
            assertTrue(profile.findViewById(check).isShown());
        }
    }

    @Test
    public void theRightSmsCodeVerifiesThePhone() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        String bea = otherUser("Bea Ruiz", 4.61, -74.07);
        VerificationsActivity verifications = open(ownProfile());
        // The number goes with the second entry of the country code list, which is stored below as
        // country code 54.
        View phone = sendSms(verifications, "1155551234");

        confirm(phone, smsCode());
        // Once verified, the slide shows the verified layout in place of the code entry.
        waitFor(() -> phone.findViewById(R.id.phoneVerifiedLayout).isShown());
        assertEquals(verifications.getString(R.string.verification_phone_number_verified),
                ((TextView) phone.findViewById(R.id.phone_verified_text)).getText().toString());
        assertEquals(true, stored("users/" + ana + "/phoneVerified"));
        assertEquals("54", stored("users/" + ana + "/countryCode"));
        assertEquals("1155551234", stored("users/" + ana + "/phoneNumber"));
        assertEquals(null, stored("users/" + bea + "/phoneVerified"));
    }

    @Test
    public void aWrongSmsCodeLeavesThePhoneUnverified() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        VerificationsActivity verifications = open(ownProfile());
        View phone = sendSms(verifications, "1155551234");

        // The code entered is one above the right code, kept to four digits, so it never matches:
        // 0419 gives 0420, and 9999 wraps to 0000.
        confirm(phone, String.format(Locale.US, "%04d", (Integer.parseInt(smsCode()) + 1) % 10000));
        // the confirm step comes back to try again
        waitFor(() -> phone.findViewById(R.id.confirmCodeLayout).getVisibility() == View.VISIBLE);
        // The progress layout is hidden again, so the spinner does not stay up after a rejected
        // code.
        assertEquals(View.GONE, phone.findViewById(R.id.phoneProgressLayout).getVisibility());
        assertFalse(phone.findViewById(R.id.phoneVerifiedLayout).isShown());
        assertFalse(ApplicationDataController.getInstance().getLocalUser().isPhoneVerified());
        // The record holds false rather than nothing, and the local user agrees.
        assertEquals(false, stored("users/" + ana + "/phoneVerified"));
    }

    @Test
    public void eachVerificationShowsOnOrOffByWhatTheUserHas() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        DatabaseReference user = FirebaseDatabase.getInstance().getReference().child("users").child(ana);
        // Email, phone and paid verification are set on the record before the profile opens.
        user.child("emailVerified").setValue(true);
        user.child("phoneVerified").setValue(true);
        user.child("paidVerified").setValue(true);
        ProfileActivity profile = ownProfile();
        tab(profile, VERIFICATIONS);

        // Email and phone show their "on" images; Facebook, Google and Twitter show their "off"
        // ones.
        assertEquals(Arrays.asList(R.drawable.email_verification, R.drawable.telefono_verification,
                R.drawable.facebook_verification_off, R.drawable.google_verification_off, R.drawable.twitter_text_off),
                Arrays.asList(shown(profile, R.id.imageViewMail), shown(profile, R.id.imageViewTelefono),
                        shown(profile, R.id.imageViewFacebook), shown(profile, R.id.imageViewGoogle),
                        shown(profile, R.id.imageViewTwitter)));
        // Of the six marks, the email and phone checks and the paid mark are shown; the Facebook,
        // Google and Twitter checks are not.
        assertEquals(Arrays.asList(true, true, false, false, false, true), Arrays.asList(
                profile.findViewById(R.id.imageViewMailCheck).isShown(), profile.findViewById(R.id.imageViewTelefonoCheck).isShown(),
                profile.findViewById(R.id.imageViewFacebookCheck).isShown(), profile.findViewById(R.id.imageViewGoogleCheck).isShown(),
                profile.findViewById(R.id.imageViewTwitterCheck).isShown(),
                profile.findViewById(R.id.imageViewPaidVerification).isShown()));

        // the slides offer only what is missing
        VerificationsActivity verifications = open(profile);
        // The verified email and phone show their verified layouts, while Facebook, not linked,
        // still offers its confirm button.
        assertTrue(show(verifications, EMAIL, VerificationEmailFragment.class).findViewById(R.id.emailVerifiedLayout).isShown());
        assertTrue(show(verifications, FACEBOOK, VerificationFacebookFragment.class).findViewById(R.id.confirmButton).isShown());
        assertTrue(show(verifications, PHONE, VerificationPhoneFragment.class).findViewById(R.id.phoneVerifiedLayout).isShown());
    }

    /* ---------------------------------------------------------------------------------------- */

    /** The verifications tab's button opens the slides. */
    private static VerificationsActivity open(ProfileActivity profile) throws Exception {
        tab(profile, VERIFICATIONS);
        profile.findViewById(R.id.verificationsButton).performClick();
        return next(profile, VerificationsActivity.class);
    }

    /**
     * The profile keeps its tabs in the container pager and the slides in view_pager, so the id
     * depends on which activity is passed.
     */
    private static ViewPager pager(Activity activity) {
        return activity.findViewById(activity instanceof ProfileActivity ? R.id.container : R.id.view_pager);
    }

    /**
     * Returns the first attached fragment of the given type. If no fragment of that type is
     * attached yet, the test fails with an AssertionError naming the type.
     */
    private static <T extends Fragment> T slide(VerificationsActivity verifications, Class<T> type) {
        for (Fragment fragment : verifications.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Swipes to a slide and gives its view. */
    private static View show(VerificationsActivity verifications, int position, Class<? extends Fragment> type) {
        // Idling lets the pager attach the page's fragment before it is looked up.
        pager(verifications).setCurrentItem(position);
        idle();
        return slide(verifications, type).getView();
    }

    /** Signs in on the stand-in with the slide's provider, as the same person. */
    private static void link(VerificationsActivity verifications, int position, Class<? extends Fragment> type,
                             String provider) throws Exception {
        View slide = show(verifications, position, type);
        // The confirm click starts the sign-in, which signIn then completes with Ana's own e-mail
        // and name, so the provider account matches the user.
        slide.findViewById(R.id.confirmButton).performClick();
        signIn(verifications, provider, "ana@example.com", "Ana Gomez");
        waitFor(() -> slide.findViewById(R.id.verifiedLayout).isShown());
    }

    /** On the phone slide: Argentina from the country code picker, the number, "Send SMS". */
    private static View sendSms(VerificationsActivity verifications, String number) throws Exception {
        View phone = show(verifications, PHONE, VerificationPhoneFragment.class);
        phone.findViewById(R.id.country_code_text).performClick();
        // Clicking the country code opens a list dialog, and item 1 is the second country in it.
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(countries).clickOnItem(1);
        ((TextView) phone.findViewById(R.id.phone_number_text)).setText(number);
        phone.findViewById(R.id.sendSMSButton).performClick();
        // The test goes on only once the SMS-sent message shows, so smsCode finds the log of this
        // send.
        waitFor(() -> texts(verifications).contains(verifications.getString(R.string.verification_phone_sms_message_send)));
        return phone;
    }

    /**
     * Enters the code and confirms without idling, so callers must wait for the outcome they
     * expect.
     */
    private static void confirm(View phone, String code) {
        ((TextView) phone.findViewById(R.id.phone_token_text)).setText(code);
        phone.findViewById(R.id.confirmCodeButton).performClick();
    }

    /** The code the Authy stand-in made for the last SMS (it logs it in place of sending). */
    private static String smsCode() {
        // Only the last entry under that tag counts, so a resend replaces the code. If no send was
        // logged, the list is empty and get(-1) throws.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AuthyServer");
        String message = logs.get(logs.size() - 1).msg;
        // The code is the message's last four characters.
        return message.substring(message.length() - 4);
    }

    /**
     * Gives the drawable resource id shown by the image with that id, for comparison with
     * R.drawable values.
     */
    private static int shown(ProfileActivity profile, int id) {
        return shownResource((ImageView) profile.findViewById(id));
    }
}
