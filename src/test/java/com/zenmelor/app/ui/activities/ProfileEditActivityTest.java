/*
 * Robolectric tests that drive ProfileEditActivity through its form and read back what it writes
 * under "users/<id>" with stored(). Two helpers open the screen: firstEdit signs in a new account
 * and follows MainActivity's redirect to a blank form, and laterEdit starts the screen for a
 * seeded user with a complete profile, then waits for the form to fill. The other helpers read a
 * view's text, error or visibility, operate spinners and multi-choice dialogs, and simulate the
 * storage permission and a gallery pick. The AppTestCase helpers start, next, waitFor and idle
 * carry the activity hand-offs and the waits for background work.
 */
package com.zenmelor.app.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.ShadowDeviceGeocoder;
import com.zenmelor.app.R;
import com.zenmelor.app.helpers.FirebaseSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the profile: the form, its pickers, photo and address, its checks and where a save leads. */
public class ProfileEditActivityTest extends AppTestCase {

    /**
     * The id FirebaseSession keeps for the app. It is an empty string while no session is
     * recorded, as the sign-out test asserts.
     */
    private static String userId() {
        return FirebaseSession.getUserId(RuntimeEnvironment.getApplication());
    }

    /** A new account, signed in: the app's start leads to the first profile edit. */
    private static ProfileEditActivity firstEdit(String email, String name) throws Exception {
        FirebaseAuth.getInstance().signIn("password", email, name);
        MainActivity main = start(MainActivity.class);
        // MainActivity's redirect is only followed once the session has recorded the id, so next()
        // sees the screen that the signed-in start leads to.
        waitFor(() -> !userId().isEmpty());
        return next(main, ProfileEditActivity.class);
    }

    /** The profile screen's edit button, for a user with a complete profile. */
    private static ProfileEditActivity laterEdit() throws Exception {
        signedInUser("ana@example.com", "Ana Gomez", 4.6, -74.08);
        ProfileEditActivity edit = start(ProfileEditActivity.class);
        // The form is filled in the background, so its fields are empty until the name appears;
        // reading them earlier would see blanks.
        waitFor(() -> text(edit, R.id.user_name_text).length() > 0);
        return edit;
    }

    private static String text(ProfileEditActivity edit, int id) {
        return ((TextView) edit.findViewById(id)).getText().toString();
    }

    private static CharSequence error(ProfileEditActivity edit, int id) {
        return ((TextView) edit.findViewById(id)).getError();
    }

    private static void select(ProfileEditActivity edit, int spinner, int position) {
        ((Spinner) edit.findViewById(spinner)).setSelection(position);
        // Spinner delivers its selection callback through the main looper, so the screen reacts to
        // the new choice only after idle().
        idle();
    }

    private static boolean shown(ProfileEditActivity edit, int id) {
        return edit.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Checks the given rows of the multi-choice dialog that the view opens, then OK. */
    private static void choose(ProfileEditActivity edit, int button, int... rows) {
        // The dialog used is whichever alert was opened last, so the click must open one.
        // clickOnItem toggles a row, so a row that is already checked becomes unchecked. For
        // example, after rows 0 and 1, choosing row 0 again leaves only English.
        edit.findViewById(button).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int row : rows) shadowOf(dialog).clickOnItem(row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void fillPerson(ProfileEditActivity edit) {
        // Position 1 is the person type, which shows birth and gender fields. Gender position 2 is
        // saved as "Femenino". The birthday is typed in the same dd-MM-yyyy form that the date
        // picker writes.
        select(edit, R.id.typeUserSpinner, 1);
        choose(edit, R.id.selectLanguagesButton, 0);
        select(edit, R.id.countriesSpinner, 1);
        select(edit, R.id.genderSpinner, 2);
        ((EditText) edit.findViewById(R.id.birthdayText)).setText("05-03-1990");
    }

    @Test
    public void aLaterEditOpensFilledFromTheUser() throws Exception {
        ProfileEditActivity edit = laterEdit();
        assertEquals("ana@example.com", text(edit, R.id.user_email_text));
        assertEquals("Español", text(edit, R.id.languagesText));
        assertEquals("Colombia", ((Spinner) edit.findViewById(R.id.countriesSpinner)).getSelectedItem());
        // The expected birthday is formatted from the stored millisecond value with the default
        // locale, so it follows the test machine's locale and time zone instead of a fixed string.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(315532800000L)),
                text(edit, R.id.birthdayText));
        // the account type is the user's and can't be changed any more
        Spinner type = edit.findViewById(R.id.typeUserSpinner);
        // The saved account type is position 1, the person type, and a later edit locks it.
        assertEquals(1, type.getSelectedItemPosition());
        assertFalse(type.isEnabled());
    }

    @Test
    public void theAccountTypeShowsItsFields() throws Exception {
        ProfileEditActivity edit = firstEdit("ana@example.com", "Ana Gomez");
        // A first edit has no account type selected yet, so even the country row is hidden.
        assertFalse(shown(edit, R.id.layout_country));

        select(edit, R.id.typeUserSpinner, 1);
        assertTrue(shown(edit, R.id.layout_birth) && shown(edit, R.id.layout_gender) && shown(edit, R.id.layout_traveled_countries));
        // Position 1 (person) shows birth, gender and traveled countries. Position 2 (company)
        // swaps birth and gender for NIT and address and keeps languages.
        assertFalse(shown(edit, R.id.layout_user_NIT_text) || shown(edit, R.id.layout_user_address_text));

        select(edit, R.id.typeUserSpinner, 2);
        assertTrue(shown(edit, R.id.layout_user_NIT_text) && shown(edit, R.id.layout_user_address_text) && shown(edit, R.id.layout_languages));
        assertFalse(shown(edit, R.id.layout_birth) || shown(edit, R.id.layout_gender));
    }

    @Test
    public void thePickersWriteTheChoices() throws Exception {
        ProfileEditActivity edit = firstEdit("ana@example.com", "Ana Gomez");
        select(edit, R.id.typeUserSpinner, 1);

        edit.findViewById(R.id.birthdayText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March: 1990, 2, 5 is written as
        // "05-03-1990".
        picker.updateDate(1990, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05-03-1990", text(edit, R.id.birthdayText));

        choose(edit, R.id.selectLanguagesButton, 0, 1);
        assertEquals("Español, English", text(edit, R.id.languagesText));
        // The languages text opens the same dialog. Row 0 is already checked, so clicking it
        // unchecks Español and leaves "English".
        choose(edit, R.id.languagesText, 0);
        assertEquals("English", text(edit, R.id.languagesText));

        choose(edit, R.id.selectTraveledCountriesButton, 0, 1);
        Spinner countries = edit.findViewById(R.id.countriesSpinner);
        // Dialog rows 0 and 1 give the spinner's items 1 and 2, so the traveled-countries list is
        // one entry offset from the country spinner.
        assertEquals(countries.getItemAtPosition(1) + ", " + countries.getItemAtPosition(2), text(edit, R.id.traveledCountriesText));
    }

    @Test
    public void aPickedPhotoIsUploadedAndShown() throws Exception {
        ProfileEditActivity edit = laterEdit();
        pickPhoto(edit);
        // While the upload runs, a loading screen covers the form and the save button is disabled,
        // so a save can't start mid-upload.
        assertTrue(shown(edit, R.id.loadingScreen));
        assertFalse(edit.findViewById(R.id.fab).isEnabled());

        waitFor(() -> !shown(edit, R.id.loadingScreen));
        assertTrue(edit.findViewById(R.id.fab).isEnabled());
        assertNotNull(stored("users/" + userId() + "/customImageUrl"));
        // the avatar loads as images do, in the background
        ImageView avatar = edit.findViewById(R.id.user_image);
        waitFor(() -> {
            // Each poll advances the main looper by 250 ms, so the callbacks that the background
            // image load posts can run and set the drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return avatar.getDrawable() != null;
        });
    }

    @Test
    public void aPhotoThatCannotBeSavedYetGivesTheFormBack() throws Exception {
        ProfileEditActivity edit = firstEdit("ana@example.com", "Ana Gomez");
        pickPhoto(edit);
        // a first edit has no country yet, so the user can't be saved with the picture
        waitFor(() -> !shown(edit, R.id.loadingScreen));
        assertTrue(edit.findViewById(R.id.fab).isEnabled());
        assertTrue(texts(edit).contains("Your country is required"));
        assertNull(stored("users/" + userId() + "/customImageUrl"));
    }

    /** Storage permission granted, then a picture picked in the gallery. */
    private static void pickPhoto(ProfileEditActivity edit) throws Exception {
        edit.findViewById(R.id.upload_user_image).performClick();
        // The click asks for storage permission. Robolectric doesn't answer the request itself, so
        // the test grants it on the app and then calls onRequestPermissionsResult by hand.
        ShadowActivity.PermissionsRequest request = shadowOf(edit).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // A real 40x40 PNG is written to the cache directory, so the screen gets a readable file
        // Uri as the gallery result.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(gallery.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void aCompanyPicksItsAddressAndSavesTheProfile() throws Exception {
        // the device's geocoder knows the street of the chosen place
        Address street = new Address(Locale.getDefault());
        street.setThoroughfare("Avenida 9 de Julio");
        street.setFeatureName("1000");
        street.setLocality("Buenos Aires");
        street.setCountryName("Argentina");
        // Every reverse lookup by the shadow geocoder returns this one street. Its parts are
        // joined as thoroughfare and number, locality, then country.
        ShadowDeviceGeocoder.setAddresses(Collections.singletonList(street));
        ProfileEditActivity edit = firstEdit("tienda@example.com", "Cambios SAS");
        select(edit, R.id.typeUserSpinner, 2);
        edit.findViewById(R.id.user_address_text).performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(UserAddressActivity.class.getName(), request.intent.getComponent().getClassName());

        // The address screen is started with the very intent that the edit screen requested, so
        // its result goes back to the same request.
        UserAddressActivity address = start(UserAddressActivity.class, request.intent);
        ((EditText) address.findViewById(R.id.edit_location)).setText("obelisco");
        RecyclerView results = address.findViewById(R.id.recent_addrs_rv);
        waitFor(() -> results.getChildCount() > 0);
        assertEquals("Obelisco", ((TextView) results.getChildAt(0).findViewById(R.id.txt_location_name)).getText().toString());

        results.getChildAt(0).performClick();
        assertTrue(address.isFinishing());
        // The address screen finishes with result code 1, not RESULT_OK. The edit screen is then
        // given that code with no data, and it still fills the address.
        assertEquals(1, shadowOf(address).getResultCode());
        shadowOf(edit).receiveResult(request.intent, 1, null);
        waitFor(() -> text(edit, R.id.user_address_text).length() > 0);
        assertEquals("Avenida 9 de Julio 1000, Buenos Aires, Argentina", text(edit, R.id.user_address_text));
        // The coordinates the geocoder was asked for are those of the picked place. They are the
        // same values later saved as the geopoint.
        assertEquals("-34.6037,-58.3816", ShadowDeviceGeocoder.asked);

        ((EditText) edit.findViewById(R.id.user_NIT_text)).setText("900123456");
        choose(edit, R.id.selectLanguagesButton, 0);
        select(edit, R.id.countriesSpinner, 2);
        edit.findViewById(R.id.fab).performClick();
        // The save ends in finish(), so waiting for isFinishing waits for the write. The stored
        // map then holds the company flag, the NIT, the joined address and the coordinates.
        waitFor(() -> edit.isFinishing());
        Map<?, ?> user = (Map<?, ?>) stored("users/" + userId());
        assertEquals(true, user.get("isJuridicUser"));
        assertEquals("900123456", user.get("nit"));
        assertEquals("Avenida 9 de Julio 1000, Buenos Aires, Argentina", user.get("fullAddress"));
        Map<?, ?> geopoint = (Map<?, ?>) user.get("geopoint");
        assertEquals(-34.6037, (Double) geopoint.get("latitude"), 1e-6);
        assertEquals(-58.3816, (Double) geopoint.get("longitude"), 1e-6);
    }

    @Test
    public void eachCheckShowsItsMessageAndNothingIsSaved() throws Exception {
        ProfileEditActivity edit = firstEdit("ana@example.com", "Ana Gomez");
        View fab = edit.findViewById(R.id.fab);
        // Each press of the button checks the fields in a fixed order and reports the first
        // failure: type, name, email, language, country, gender, then birthdate. Each step fixes
        // one field so that the next check is reached.
        String message = edit.getString(R.string.fill_all_required);

        fab.performClick();
        idle();
        assertEquals(edit.getString(R.string.profile_edit_type_user_error), error(edit, R.id.typeUserText));
        // Besides the field error, a general message naming the missing fields is shown on screen.
        assertTrue(texts(edit).contains(message));

        select(edit, R.id.typeUserSpinner, 1);
        ((EditText) edit.findViewById(R.id.user_name_text)).setText(" ");
        fab.performClick();
        assertEquals(edit.getString(R.string.profile_edit_name_error), error(edit, R.id.user_name_text));

        ((EditText) edit.findViewById(R.id.user_name_text)).setText("Ana Gomez");
        ((EditText) edit.findViewById(R.id.user_email_text)).setText("");
        fab.performClick();
        assertEquals(edit.getString(R.string.profile_edit_email_error), error(edit, R.id.user_email_text));

        ((EditText) edit.findViewById(R.id.user_email_text)).setText("ana@example.com");
        fab.performClick();
        assertEquals(edit.getString(R.string.profile_edit_language_error), error(edit, R.id.languagesText));

        choose(edit, R.id.selectLanguagesButton, 0);
        fab.performClick();
        assertEquals(edit.getString(R.string.profile_edit_country_error), error(edit, R.id.countryText));

        select(edit, R.id.countriesSpinner, 1);
        fab.performClick();
        assertEquals(edit.getString(R.string.profile_edit_gener_error), error(edit, R.id.generText));

        select(edit, R.id.genderSpinner, 2);
        ((EditText) edit.findViewById(R.id.birthdayText)).setText("1990/03/05");
        fab.performClick();
        assertEquals(edit.getString(R.string.profile_edit_birthdate_error), error(edit, R.id.birthdayText));
        // nothing was saved
        assertNull(stored("users/" + userId() + "/country"));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aFirstSaveLeadsToTheFirstDealAndALaterOneBackToTheProfile() throws Exception {
        ProfileEditActivity first = firstEdit("ana@example.com", "Ana Gomez");
        fillPerson(first);
        first.findViewById(R.id.fab).performClick();
        waitFor(first::isFinishing);
        // The first save stores the gender as the spinner's text and marks the profile complete.
        // It then opens OfferActivity with the IS_FIRST_TIME extra.
        assertEquals("Femenino", stored("users/" + userId() + "/gender"));
        assertTrue(FirebaseSession.getUserProfileComplete(RuntimeEnvironment.getApplication()));
        assertTrue(next(first, OfferActivity.class).getIntent().hasExtra(ProfileEditActivity.IS_FIRST_TIME));

        // later, from the profile screen: the account type is kept and locked
        ProfileEditActivity later = start(ProfileEditActivity.class);
        assertFalse(later.findViewById(R.id.typeUserSpinner).isEnabled());
        ((EditText) later.findViewById(R.id.user_about_me_text)).setText("Viajo mucho");
        later.findViewById(R.id.fab).performClick();
        waitFor(later::isFinishing);
        assertEquals("Viajo mucho", stored("users/" + userId() + "/about"));
        next(later, ProfileActivity.class);
    }

    @Test
    public void signingOutFromTheEditScreenShowsTheLogin() throws Exception {
        ProfileEditActivity edit = firstEdit("ana@example.com", "Ana Gomez");
        shadowOf(edit).clickMenuItem(R.id.action_sign_out);
        // Sign-out asks for confirmation in a support-library dialog, so the test casts to that
        // class.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", userId());
        assertTrue(edit.isFinishing());
        // Signing out clears both the Firebase user and the session id, then goes back through
        // MainActivity to the login screen.
        next(next(edit, MainActivity.class), LoginInitActivity.class);
    }
}
