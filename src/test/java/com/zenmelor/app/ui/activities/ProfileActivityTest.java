/*
 * Tests the profile screen for both the signed-in user and another user. This covers its four
 * pager tabs, the nine-slot photo grid, the rating summary, and adding, editing and deleting
 * photos through ImageUserCommentActivity. The fixture writers photo and rating put records
 * straight into the Firebase database and storage in the shape the screen reads. ownProfile and
 * othersProfile then open the screen the way a user would. Opened pairs an activity started for a
 * result with the built activity, so that giveResult can hand the result back to the screen that
 * asked for it. Where other users are created before the fixtures, settle runs between them, as
 * its own note explains.
 */
package com.zenmelor.app.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.zenmelor.app.AppTestCase;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.model.ImageUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends AppTestCase {

    /**
     * Positions passed to the pager's setCurrentItem by tab().
     */
    static final int INFO = 0, PHOTOS = 1, RATINGS = 2, VERIFICATIONS = 3;
    /**
     * The grid in row-major order. slots() reports them in this order, so index 7 is imageView32
     * and index 8 is imageView33.
     */
    private static final int[] SLOTS = {R.id.imageView11, R.id.imageView12, R.id.imageView13, R.id.imageView21,
            R.id.imageView22, R.id.imageView23, R.id.imageView31, R.id.imageView32, R.id.imageView33};

    @Test
    public void ownProfileFromTheDrawerShowsInfoPhotosRatingsAndVerifications() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        String bea = otherUser("Bea Ruiz", 4.61, -74.07);
        // Runs after both users exist and before any photo or rating is written.
        settle();
        photo(ana, "At the beach");
        photo(ana, "Hiking");
        // In rating, userFrom's stored comment is what userTo gave. So Ana receives "Quick and
        // kind" here and "Late" from the next call, and those two are the texts her ratings tab
        // must show.
        rating(ana, bea, 4, "Quick and kind", 5, "Great");
        rating(bea, ana, 3, "On time", 2, "Late");

        ProfileActivity profile = ownProfile();
        assertTrue(texts(profile).containsAll(Arrays.asList("ana@example.com", "Colombia", "Español")));
        assertEquals(R.drawable.ic_flag_col, shownResource(profile.findViewById(R.id.user_image_country)));

        tab(profile, PHOTOS);
        // Two photos fill the first slots in creation order, the upload tile follows the last one,
        // and the rest stay empty.
        assertEquals(Arrays.asList("At the beach", "Hiking", "upload", "", "", "", "", "", ""), slots(profile));

        tab(profile, RATINGS);
        List<String> ratings = texts(profile);
        assertTrue(ratings.toString(), ratings.containsAll(Arrays.asList(
                profile.getString(R.string.count_reviews, "2"), "Bea Ruiz ", "Quick and kind", "Late")));

        tab(profile, VERIFICATIONS);
        profile.findViewById(R.id.verificationsButton).performClick();
        next(profile, VerificationsActivity.class);

        profile.findViewById(R.id.fab).performClick();
        next(profile, ProfileEditActivity.class);
    }

    @Test
    public void anotherUsersProfileFromADealShowsTheirDataReadOnly() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        // Bea gets a country and a deal, so her deal appears on the timeline and her profile shows
        // a country name.
        String bea = completeUser("Bea Ruiz", "ARG");
        settle();
        photo(bea, "Bea at home");
        rating(ana, bea, 4, "Quick and kind", 5, "Great");

        ProfileActivity profile = othersProfile();
        List<String> info = texts(profile);
        assertTrue(info.toString(), info.contains("Argentina"));
        // Another user's email is not shown, and the edit button is hidden.
        assertFalse(info.toString(), info.contains("bea.ruiz@example.com"));
        assertFalse(profile.findViewById(R.id.fab).isShown());

        tab(profile, PHOTOS);
        assertEquals(Arrays.asList("Bea at home", "", "", "", "", "", "", "", ""), slots(profile));
        profile.findViewById(R.id.imageView11).performClick();
        ImageUserCommentActivity photo = opened(profile, ImageUserCommentActivity.class).activity;
        assertEquals("Bea at home", ((TextView) photo.findViewById(R.id.image_user_comment)).getText().toString());
        // Opened from someone else's grid, the comment screen is read-only: the comment is
        // disabled, and save and delete are hidden.
        assertFalse(photo.findViewById(R.id.image_user_comment).isEnabled());
        assertFalse(photo.findViewById(R.id.btn_save_photo).isShown());
        assertFalse(photo.findViewById(R.id.btn_delete_photo).isShown());

        tab(profile, RATINGS);
        // Bea is userTo of the rating, so she received the comment "Great". The author's name is
        // shown with a trailing space.
        assertTrue(texts(profile).containsAll(Arrays.asList(profile.getString(R.string.one_reviews), "Ana Gomez ", "Great")));

        tab(profile, VERIFICATIONS);
        assertFalse(profile.findViewById(R.id.verificationsButton).isShown());
    }

    @Test
    public void aDealsProfileWhoseDealIsNoLongerAtHandShowsTheUsersOwnRatingsAndVerifications() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        String bea = otherUser("Bea Ruiz", 4.61, -74.07);
        settle();
        rating(ana, bea, 4, "Quick and kind", 5, "Great");
        next(start(MainActivity.class), TimeLineActivity.class);

        // The id "gone" matches no deal, yet the ratings still load, and the verifications button
        // stays hidden.
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("TransactionId", "gone");
        ProfileActivity profile = start(ProfileActivity.class, gone);
        tab(profile, RATINGS);
        waitFor(() -> texts(profile).contains(profile.getString(R.string.one_reviews)));
        tab(profile, VERIFICATIONS);
        assertFalse(profile.findViewById(R.id.verificationsButton).isShown());
    }

    @Test
    public void addingAPhotoShowsTheTutorialAsksPermissionAndUploadsIt() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        ProfileActivity profile = ownProfile();
        tab(profile, PHOTOS);

        profile.findViewById(R.id.imageView11).performClick();
        idle();
        DialogFragment tutorial = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("PopupProfilePhotos");
        // Accepting the tutorial dialog is what triggers the storage permission request.
        tutorial.getDialog().findViewById(R.id.btn_accept).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission is granted first and the result is then delivered to the activity by
        // hand.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        Opened<ImageUserCommentActivity> comment = pickFromGallery(profile);
        ((TextView) comment.activity.findViewById(R.id.image_user_comment)).setText("Sunset in Cartagena");
        comment.activity.findViewById(R.id.btn_save_photo).performClick();
        idle();
        // The comment screen's result is handed back so the profile can refresh its grid.
        comment.giveResult(profile);

        // The upload must create exactly one imagesUser record, and its file must exist in the
        // local storage folder.
        Map<String, Object> record = only(stored("imagesUser"));
        assertEquals("Sunset in Cartagena", record.get("copy"));
        assertEquals(ana, record.get("userId"));
        assertTrue(stored(ana, (String) record.get("imageName")).exists());
        assertEquals(Arrays.asList("Sunset in Cartagena", "upload", "", "", "", "", "", "", ""), slots(profile));
    }

    @Test
    public void ownPhotoOpensToEditItsCommentOrDeleteIt() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        photo(ana, "At the beach");
        String hiking = photo(ana, "Hiking");
        ProfileActivity profile = ownProfile();
        tab(profile, PHOTOS);

        // The second slot holds "Hiking", the second photo written.
        profile.findViewById(R.id.imageView12).performClick();
        Opened<ImageUserCommentActivity> edit = opened(profile, ImageUserCommentActivity.class);
        ((TextView) edit.activity.findViewById(R.id.image_user_comment)).setText("Hiking in the Andes");
        edit.activity.findViewById(R.id.btn_save_photo).performClick();
        idle();
        // Saving an edited comment comes back with result code 3.
        assertEquals(3, edit.giveResult(profile));
        assertEquals("Hiking in the Andes", stored("imagesUser/" + hiking + "/copy"));

        profile.findViewById(R.id.imageView12).performClick();
        Opened<ImageUserCommentActivity> delete = opened(profile, ImageUserCommentActivity.class);
        assertEquals("Hiking in the Andes", ((TextView) delete.activity.findViewById(R.id.image_user_comment)).getText().toString());
        String file = (String) stored("imagesUser/" + hiking + "/imageName");
        delete.activity.findViewById(R.id.btn_delete_photo).performClick();
        idle();
        // Deleting comes back with code 4. The record and its file are removed, and the remaining
        // photo shifts to the first slot.
        assertEquals(4, delete.giveResult(profile));

        assertNull(stored("imagesUser/" + hiking));
        assertFalse(stored(ana, file).exists());
        assertEquals(Arrays.asList("At the beach", "upload", "", "", "", "", "", "", ""), slots(profile));
    }

    @Test
    public void ownProfileOpenedBeforeTheUserIsLoadedShowsOnceTheSessionIsBack() throws Exception {
        signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        // as from a rating's notification, while the app starts
        ProfileActivity profile = start(ProfileActivity.class);
        waitFor(() -> texts(profile).contains("ana@example.com"));
        assertTrue(profile.findViewById(R.id.fab).isShown());
    }

    @Test
    public void theUploadTileFollowsTheLastPhotoUntilTheNineSlotsAreFull() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        for (int i = 1; i <= 7; i++) photo(ana, "Photo " + i);
        // With the tutorial marked as seen and the permission granted, a tap on the upload tile
        // goes straight to the gallery.
        sawTheTutorial();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileActivity profile = ownProfile();
        tab(profile, PHOTOS);
        // Seven photos fill indices 0–6, so the tile sits at index 7, which is imageView32.
        assertEquals("upload", slots(profile).get(7));

        profile.findViewById(R.id.imageView32).performClick();
        upload(profile, "Photo 8");
        assertEquals(Arrays.asList("Photo 8", "upload"), slots(profile).subList(7, 9));

        profile.findViewById(R.id.imageView33).performClick();
        upload(profile, "Photo 9");
        // After the ninth photo every slot holds a photo, and no upload tile is left.
        assertFalse(slots(profile).contains("upload"));
    }

    @Test
    public void theAverageCountsTheScoresTheUserReceived() throws Exception {
        String ana = signedInUser("ana@example.com", "Ana Gomez", 4.60, -74.08);
        String bea = otherUser("Bea Ruiz", 4.61, -74.07);
        settle();
        // Ana received 4 and 3 (she gave 1 and 1): 3.5 stars
        rating(ana, bea, 4, "Quick and kind", 1, "Slow");
        rating(bea, ana, 1, "Rude", 3, "On time");
        ProfileActivity profile = ownProfile();
        tab(profile, RATINGS);

        List<Integer> stars = new ArrayList<>();
        for (int id : new int[]{R.id.start_one, R.id.start_two, R.id.start_three, R.id.start_four, R.id.start_five}) {
            stars.add(shownResource(profile.findViewById(id)));
        }
        // An average of 3.5 is drawn as three full stars, one half star and one empty star.
        assertEquals(Arrays.asList(R.drawable.star_on, R.drawable.star_on, R.drawable.star_on, R.drawable.star_half,
                R.drawable.star_rating_off), stars);
    }

    /* ---------------------------------------------------------------------------------------- */

    /** The signed-in user's profile, opened from the drawer of the timeline. */
    static ProfileActivity ownProfile() throws Exception {
        // Goes through MainActivity so the session and timeline are set up as on a normal start.
        TimeLineActivity timeLine = next(start(MainActivity.class), TimeLineActivity.class);
        ((NavigationView) timeLine.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        idle();
        return next(timeLine, ProfileActivity.class);
    }

    /** The profile of the creator of the first deal on the timeline, opened from that deal's detail. */
    private static ProfileActivity othersProfile() throws Exception {
        // Location is granted so the timeline can show nearby deals. The first card is then waited
        // for, because it appears asynchronously.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TimeLineActivity timeLine = next(start(MainActivity.class), TimeLineActivity.class);
        waitFor(() -> timeLine.findViewById(R.id.externalCard) != null);
        timeLine.findViewById(R.id.externalCard).performClick();
        OfferProfileActivity deal = next(timeLine, OfferProfileActivity.class);
        deal.findViewById(R.id.linearLayout_image_user).performClick();
        return next(deal, ProfileActivity.class);
    }

    static void tab(ProfileActivity profile, int tab) {
        ((ViewPager) profile.findViewById(R.id.container)).setCurrentItem(tab);
        idle();
    }

    /** What each slot of the grid shows: a photo (by its comment), the upload tile or nothing. */
    private static List<String> slots(Activity profile) {
        List<String> slots = new ArrayList<>();
        for (int id : SLOTS) {
            ImageView slot = profile.findViewById(id);
            // A slot without a drawable is empty. The upload tile is recognized by its resource. A
            // photo is identified by the comment of the ImageUser kept in the slot's tag under the
            // key R.string.profile_photo_image_user.
            if (slot.getDrawable() == null) slots.add("");
            else if (shownResource(slot) == R.drawable.upload_image) slots.add("upload");
            else slots.add(((ImageUser) slot.getTag(R.string.profile_photo_image_user)).getCopy());
        }
        return slots;
    }

    static int shownResource(ImageView view) {
        // Reads the resource id Robolectric recorded when the drawable was created, so images are
        // compared by resource instead of by pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The gallery the photos tab opened answers with a picture; the comment screen it leads to opens. */
    private static Opened<ImageUserCommentActivity> pickFromGallery(ProfileActivity profile) throws Exception {
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // A small real PNG in the cache dir, with a unique name, gives the comment screen a
        // readable picture.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picture's file Uri goes back to the profile as the gallery's result.
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        return opened(profile, ImageUserCommentActivity.class);
    }

    /** After a tap on the upload tile (tutorial seen, permission given): pick a picture and save it. */
    private static void upload(ProfileActivity profile, String comment) throws Exception {
        Opened<ImageUserCommentActivity> screen = pickFromGallery(profile);
        ((TextView) screen.activity.findViewById(R.id.image_user_comment)).setText(comment);
        screen.activity.findViewById(R.id.btn_save_photo).performClick();
        idle();
        // A new photo saved comes back with result code 1.
        assertEquals(1, screen.giveResult(profile));
    }

    /** An activity that `from` started for a result, shown; its result goes back to `from`. */
    static <T extends Activity> Opened<T> opened(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views are ready for
        // the test.
        return new Opened<>(request, Robolectric.buildActivity(type, request.intent).setup().get());
    }

    static class Opened<T extends Activity> {
        final T activity;
        private final ShadowActivity.IntentForResult request;

        Opened(ShadowActivity.IntentForResult request, T activity) {
            this.request = request;
            this.activity = activity;
            // idle lets the freshly shown activity finish loading before it is used.
            idle();
        }

        int giveResult(Activity to) {
            // The activity must have finished; only then is its result code and intent final.
            assertTrue(activity.isFinishing());
            int code = shadowOf(activity).getResultCode();
            // The original request intent is passed back, so the receiving screen sees its own
            // request code.
            shadowOf(to).receiveResult(request.intent, code, shadowOf(activity).getResultIntent());
            idle();
            return code;
        }
    }

    /**
     * The app of the first run (signedInUser) left its listeners on the database; the catalogs of the app that runs
     * next are loaded first, as its process would, so that they can take the writes of the fixtures.
     */
    static void settle() {
        ApplicationDataController.getInstance();
        idle();
    }

    private static void sawTheTutorial() {
        Context app = RuntimeEnvironment.getApplication();
        String name = app.getString(R.string.isFirstProfilePhoto);
        // Stores false under the key named by that string, in a preferences file with the same
        // name, so the grid test skips the tutorial dialog.
        app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(name, false).commit();
    }

    /** Another user who has completed the profile, with a deal near the signed-in user. */
    private static String completeUser(String name, String country) {
        String user = otherUser(name, 4.61, -74.07);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("users").child(user);
        ref.child("country").setValue(country);
        // A birth date in epoch milliseconds, so the profile counts as complete.
        ref.child("dateBirth").setValue(631152000000L);
        deal(user, "USD", "COP", 4.61, -74.07);
        return user;
    }

    /** A photo of a user as the app stores it: the file in storage, its record under imagesUser. */
    static String photo(String userId, String comment) {
        // nanoTime keeps file names unique when one user gets several photos.
        String name = userId + System.nanoTime() + ".jpg";
        FirebaseStorage.getInstance().getReference().child(userId).child(name).putBytes(new byte[]{1, 2, 3});
        DatabaseReference record = FirebaseDatabase.getInstance().getReference().child("imagesUser").push();
        Map<String, Object> values = new HashMap<>();
        values.put("copy", comment);
        values.put("imageName", name);
        // The URL points at the local file stored(userId, name) returns, which is also where the
        // upload and delete tests look for files.
        values.put("imageUrl", Uri.fromFile(stored(userId, name)).toString());
        values.put("userId", userId);
        values.put("createdAt", System.currentTimeMillis());
        values.put("updatedAt", System.currentTimeMillis());
        record.setValue(values);
        return record.getKey();
    }

    private static File stored(String userId, String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase-storage/" + userId + "/" + name);
    }

    /**
     * A finished deal of two users who both have rated, as the backend leaves it: the request and its rating, where
     * userFrom's score and comment are the ones userTo gave, and the other way round.
     */
    static void rating(String from, String to, int fromScore, String fromComment, int toScore, String toComment) {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        DatabaseReference request = root.child("requests").push();
        Map<String, Object> values = new HashMap<>();
        values.put("userFrom", from);
        values.put("userTo", to);
        // Two deals with reversed currencies back the request. Its status AC matches the chat used
        // in the offer tests.
        values.put("transactionFrom", deal(from, "USD", "COP", 4.60, -74.08));
        values.put("transactionTo", deal(to, "COP", "USD", 4.61, -74.07));
        values.put("status", "AC");
        values.put("createdAt", System.currentTimeMillis());
        values.put("updatedAt", System.currentTimeMillis());
        request.setValue(values);
        Map<String, Object> rating = new HashMap<>();
        rating.put("requestId", request.getKey());
        rating.put("userFrom", from);
        rating.put("userTo", to);
        // Scores are stored as strings.
        rating.put("userFromScore", String.valueOf(fromScore));
        rating.put("userFromComment", fromComment);
        rating.put("userToScore", String.valueOf(toScore));
        rating.put("userToComment", toComment);
        rating.put("dateUserFrom", System.currentTimeMillis());
        rating.put("dateUserTo", System.currentTimeMillis());
        root.child("ratings").push().setValue(rating);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> only(Object node) {
        Map<String, Object> children = (Map<String, Object>) node;
        // Fails unless the node has exactly one child, then returns that child.
        assertEquals(1, children.size());
        return (Map<String, Object>) children.values().iterator().next();
    }
}
