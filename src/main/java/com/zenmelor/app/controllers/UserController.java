/*
 * Reads and writes user profiles in the Firebase Realtime Database under the users node, and
 * uploads profile images to Firebase Storage. Every public operation is asynchronous and reports
 * through a listener rather than a return value. Writes (create, both update overloads,
 * clearInfoUser, deleteUser) build a flat map of fields from a User, send it, then immediately
 * re-read the record through getUser, so the caller gets back a freshly built User. Reads go from
 * a DataSnapshot into UserDTO and then through getUserFromDTO into a User. The two static
 * references are shared by all methods and point at the database root and the storage root.
 */
package com.zenmelor.app.controllers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zenmelor.app.helpers.BitmapHelper;
import com.zenmelor.app.model.Country;
import com.zenmelor.app.model.User;
import com.zenmelor.app.model.UserAuth;
import com.zenmelor.app.ui.application.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Only static members: callers never create an instance, and all state lives in the two shared
 * Firebase references.
 */
public class UserController {

    /**
     * Passed to onGetUserError when a lookup finds no record, so callers can compare against it to
     * tell "not found" apart from a database error message.
     */
    public final static String NO_EXIST = "No existing user";

    /**
     * Root of the Realtime Database; every path used here, such as users/<id>, is resolved from
     * it.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
    /**
     * Built when the class is first loaded, so MainApp.getInstance() must already return the
     * running application by then.
     */
    private static final StorageReference storageRef = MainApp.getInstance().getFirebaseStorageRef().getReference();

    /**
     * Callback for every user read and write: a completed operation delivers a User, and
     * validation failures, missing records and cancelled reads come as a message string.
     */
    public interface onGetUserListener {
        void onGetUserEvent(User user);

        void onGetUserError(String error);
    }

    /**
     * Callback for raw image uploads; the storage snapshot is passed through so the caller can get
     * the download URL from it.
     */
    public interface onUploadUserImageListener {
        void onSuccess(UploadTask.TaskSnapshot taskSnapshot);

        void onError(String error);
    }

    /**
     * Pushes a new record with a generated key, then reads it back through getUser so the listener
     * receives the stored User, including its new id.
     */
    public static void create(final User user, final onGetUserListener listener)
    {
        DatabaseReference _ref = UserController.ref.child("users");


        Map<String, Object> userValues = new HashMap<>();

        // A missing or empty name stops the method before anything is written; no other field is
        // checked here, and country, gender and date of birth are never written by create.
        if (user.getName() == null || user.getName().isEmpty())
        {
            listener.onGetUserError("Your name is required");
            return;
        }

        userValues.put("name", user.getName());
        userValues.put("about", user.getAbout());
        userValues.put("traveledCountries", user.getTraveledCountries());
        userValues.put("languages", user.getLanguages());
        userValues.put("phoneNumber", user.getPhoneNumber());
        userValues.put("countryCode", user.getCountryCode());
        userValues.put("email", user.getEmail());
        userValues.put("isJuridicUser", user.isJuridicUser());
        userValues.put("userName", user.getUserName());
        userValues.put("geopoint", user.getGeopoint());
        userValues.put("idFb", user.getIdFb());
        userValues.put("imageUrl", user.getDefaultImageUrl());
        userValues.put("customImageUrl", user.getCustomImageUrl());
        userValues.put("phoneVerified", user.isPhoneVerified());
        userValues.put("emailVerified", user.isEmailVerified());
        userValues.put("fbVerified", user.isFbVerified());
        userValues.put("twitterVerified", user.isTwitterVerified());
        userValues.put("googleVerified", user.isGoogleVerified());
        userValues.put("paidVerified", user.isPaidVerified());
        userValues.put("payuClientId", user.getPayuClientId());
        userValues.put("payuSubscriptionId", user.getPayuSubscriptionId());

        // Both timestamps are epoch milliseconds from two separate Date objects, so they can
        // differ by a millisecond.
        userValues.put("updatedAt", new Date().getTime());
        userValues.put("createdAt", new Date().getTime());
        userValues.put("isDelete", user.isDelete());

        userValues.put("address", user.getAddress());
        userValues.put("city", user.getCity());
        userValues.put("countryName", user.getCountryName());
        userValues.put("fullAddress", user.getFullAddress());
        userValues.put("streetAddress", user.getStreetAddress());
        userValues.put("nit", user.getNit());

        // push() makes a new child key on the client, so refPush.getKey() is known at once, before
        // the write reaches the server.
        DatabaseReference refPush = _ref.push();
        refPush.setValue(userValues);


        // The read is started right after setValue is issued, without waiting for the write's
        // completion callback.
        getUser(refPush.getKey(), listener);
    }

    /**
     * Runs User.clearInfo and then the validating update, so the cleared user must still pass the
     * name, country and date-of-birth checks to be saved.
     */
    public static void clearInfoUser(User user, final onGetUserListener onGetUserListener) {
        user.clearInfo();
        update(user, onGetUserListener);
    }

    /**
     * The validating update: the name, country and date of birth checks run in that order, and
     * only the first failure is reported. Nothing is written when any check fails.
     */
    public static void update(final User user, final onGetUserListener listener)
    {

        Map<String, Object> userValues = new HashMap<>();

        if (user.getName() == null || user.getName().isEmpty()) {
            listener.onGetUserError("Your name is required");
            return;
        }
        // A null country or a country whose id equals the empty string counts as missing; the
        // else-if chain means no write happens on either error.
        if (user.getCountry() == null || "".equals(user.getCountry().getId())) {
            listener.onGetUserError("Your country is required");
        } else if (user.getDateBirth() == null) {
            listener.onGetUserError("Your date of birth is required");
        } else {
            userValues.put("country", user.getCountry().getId());
            userValues.put("name", user.getName());
            userValues.put("about", user.getAbout());
            userValues.put("traveledCountries", user.getTraveledCountries());
            userValues.put("gender", user.getGender());
            userValues.put("isJuridicUser", user.isJuridicUser());
            userValues.put("languages", user.getLanguages());
            userValues.put("phoneNumber", user.getPhoneNumber());
            userValues.put("countryCode", user.getCountryCode());
            userValues.put("email", user.getEmail());
            userValues.put("userName", user.getUserName());
            userValues.put("geopoint", user.getGeopoint());
            userValues.put("idFb", user.getIdFb());
            userValues.put("imageUrl", user.getDefaultImageUrl());
            userValues.put("customImageUrl", user.getCustomImageUrl());
            userValues.put("phoneVerified", user.isPhoneVerified());
            userValues.put("emailVerified", user.isEmailVerified());
            userValues.put("fbVerified", user.isFbVerified());
            userValues.put("googleVerified", user.isGoogleVerified());
            userValues.put("twitterVerified", user.isTwitterVerified());
            userValues.put("paidVerified", user.isPaidVerified());
            userValues.put("payuClientId", user.getPayuClientId());
            userValues.put("payuSubscriptionId", user.getPayuSubscriptionId());
            // Dates are stored as epoch milliseconds; UserDTO later reads them back as either a
            // number or a numeric string.
            userValues.put("dateBirth", user.getDateBirth().getTime());
            userValues.put("updatedAt", new Date().getTime());
            // getCreatedAt() must be non-null here, because getTime() is called on it; users read
            // through getUserFromDTO keep whatever default User has when the stored createdAt is
            // absent.
            userValues.put("createdAt", user.getCreatedAt().getTime());
            userValues.put("isDelete", user.isDelete());

            // Replaces the raw geopoint map written a few lines above with a new map that holds
            // only latitude and longitude, so other keys in the user's map are not stored.
            if (user.getGeopoint() != null) {
                Map<String, Object> geopoint = new HashMap<>();

                geopoint.put("latitude", user.getGeopoint().get("latitude"));
                geopoint.put("longitude", user.getGeopoint().get("longitude"));

                userValues.put("geopoint", geopoint);
            }

            userValues.put("address", user.getAddress());
            userValues.put("city", user.getCity());
            userValues.put("countryName", user.getCountryName());
            userValues.put("fullAddress", user.getFullAddress());
            userValues.put("streetAddress", user.getStreetAddress());
            userValues.put("nit", user.getNit());

            // Using "/users/<id>" as the path key makes updateChildren replace the whole node at
            // that path with userValues, so any key left out of the map, or mapped to null,
            // disappears from the stored record.
            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("/users/" + user.getId(), userValues);
            ref.updateChildren(childUpdates);


            // Re-reads the record right after the update is issued, so the listener gets a User
            // rebuilt from the database rather than the object that was passed in.
            getUser(user.getId(), listener);
        }
    }

    /**
     * Writes without any checks; hasValidations is not read. Because getUserData leaves out
     * country and dateBirth when they are null, those keys are removed from the stored node by the
     * whole-node replacement.
     */
    public static void update(final User user, final boolean hasValidations, final onGetUserListener listener)
    {
        Map<String, Object> userValues = getUserData(user);
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/users/" + user.getId(), userValues);
        ref.updateChildren(childUpdates);


        getUser(user.getId(), listener);
    }

    /**
     * Builds the same field map as the validating update, but country and dateBirth are added only
     * when present instead of being required. createdAt must still be non-null.
     */
    private static Map<String, Object> getUserData(User user) {
        Map<String, Object> userValues = new HashMap<>();

        // Only the country id is stored; getUser turns it back into a Country through
        // ApplicationDataController.
        if (user.getCountry() != null) {
            userValues.put("country", user.getCountry().getId());
        }
        userValues.put("name", user.getName());
        userValues.put("about", user.getAbout());
        userValues.put("traveledCountries", user.getTraveledCountries());
        userValues.put("gender", user.getGender());
        userValues.put("isJuridicUser", user.isJuridicUser());
        userValues.put("languages", user.getLanguages());
        userValues.put("phoneNumber", user.getPhoneNumber());
        userValues.put("countryCode", user.getCountryCode());
        userValues.put("email", user.getEmail());
        userValues.put("userName", user.getUserName());
        userValues.put("geopoint", user.getGeopoint());
        userValues.put("idFb", user.getIdFb());
        userValues.put("imageUrl", user.getDefaultImageUrl());
        userValues.put("customImageUrl", user.getCustomImageUrl());
        userValues.put("phoneVerified", user.isPhoneVerified());
        userValues.put("emailVerified", user.isEmailVerified());
        userValues.put("fbVerified", user.isFbVerified());
        userValues.put("googleVerified", user.isGoogleVerified());
        userValues.put("twitterVerified", user.isTwitterVerified());
        userValues.put("paidVerified", user.isPaidVerified());
        userValues.put("payuClientId", user.getPayuClientId());
        userValues.put("payuSubscriptionId", user.getPayuSubscriptionId());

        // Leaving the key out rather than storing null has the same outcome under updateChildren:
        // the stored dateBirth is dropped.
        if (user.getDateBirth() != null) {
            userValues.put("dateBirth", user.getDateBirth().getTime());
        }
        userValues.put("updatedAt", new Date().getTime());
        // Throws NullPointerException when the user has no createdAt, so callers must pass a User
        // that was read back from the database or had the date set.
        userValues.put("createdAt", user.getCreatedAt().getTime());
        userValues.put("isDelete", user.isDelete());

        if (user.getGeopoint() != null) {
            Map<String, Object> geopoint = new HashMap<>();

            geopoint.put("latitude", user.getGeopoint().get("latitude"));
            geopoint.put("longitude", user.getGeopoint().get("longitude"));

            userValues.put("geopoint", geopoint);
        }

        userValues.put("address", user.getAddress());
        userValues.put("city", user.getCity());
        userValues.put("countryName", user.getCountryName());
        userValues.put("fullAddress", user.getFullAddress());
        userValues.put("streetAddress", user.getStreetAddress());
        userValues.put("nit", user.getNit());
        return userValues;
    }


    /**
     * Reads users/<userId> once and converts it to a User. A node with no children, including one
     * that does not exist, is reported as NO_EXIST.
     */
    public static void getUser(String userId, final onGetUserListener listener)
    {
        DatabaseReference _ref = ref.child("users").child(userId);
        // orderByKey on a single node leaves its content unchanged; addListenerForSingleValueEvent
        // fires only once, so the listener is called once and then dropped.
        Query ref_u = _ref.orderByKey();

        ref_u.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotUser)
            {
                // Checks the child count rather than exists(): a record holding only a bare value
                // and no fields is treated as missing too.
                if (dataSnapshotUser.getChildrenCount() > 0) {
                    if (dataSnapshotUser.child("country").getValue() != null) {
                        // The stored country id is looked up in the application's country table;
                        // the resulting Country, or null, is passed into the DTO.
                        Country country = ApplicationDataController.getInstance().getCountryHash().get(dataSnapshotUser.child("country").getValue(String.class));
                        User user = getUserFromDTO(new UserDTO(dataSnapshotUser, country));
                        listener.onGetUserEvent(user);
                    } else {
                        User user = getUserFromDTO(new UserDTO(dataSnapshotUser, null));
                        listener.onGetUserEvent(user);
                    }
                } else {
                    // Both the missing record case and the cancelled read case go to
                    // onGetUserError, and only the NO_EXIST text tells them apart.
                    listener.onGetUserError(NO_EXIST);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Cancellation, for example when read access is denied, passes the database
                // error's message through.
                listener.onGetUserError(error.getMessage());
            }
        });
    }

    /**
     * Finds users whose email field equals the given value. When several records match, only the
     * first child returned by the query is used and the rest are ignored.
     */
    public static void getByEmail(String email, final onGetUserListener listener)
    {
        Query ref_u = ref.child("users").orderByChild("email").equalTo(email);

        ref_u.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshotUser) {
                if (dataSnapshotUser.getChildrenCount() > 0) {

                    // The query returns the users node filtered to matching children, so the user
                    // record is one level down, unlike getUser where the snapshot is the record
                    // itself.
                    Iterator<DataSnapshot> users = dataSnapshotUser.getChildren().iterator();
                    DataSnapshot dataUser = users.next();

                    if (dataUser.child("country").getValue() != null) {
                        Country country = ApplicationDataController.getInstance().getCountryHash().get(dataUser.child("country").getValue(String.class));
                        User user = getUserFromDTO(new UserDTO(dataUser, country));

                        listener.onGetUserEvent(user);

                    } else {
                        User user = getUserFromDTO(new UserDTO(dataUser, null));

                        listener.onGetUserEvent(user);
                    }
                } else {
                    listener.onGetUserError(NO_EXIST);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onGetUserError(error.getMessage());
            }
        });
    }


    /**
     * Two chained reads: UserAuthController maps the auth uid to a UserAuth, and its user id is
     * then loaded through getUser. An error from either step reaches the same listener.
     */
    public static void getByUID(String uid, final onGetUserListener listener)
    {
        UserAuthController.getUserAuth(uid, new UserAuthController.onGetUserAuthListener()
        {
            @Override
            public void onGetUserAuthEvent(UserAuth userAuth)
            {
                // The inner listener only forwards both outcomes, so callers see the same success
                // and error paths as a direct getUser call.
                UserController.getUser(userAuth.getUserId(), new UserController.onGetUserListener()
                {
                    @Override
                    public void onGetUserEvent(User user) {
                        listener.onGetUserEvent(user);
                    }

                    @Override
                    public void onGetUserError(String error) {
                        listener.onGetUserError(error);
                    }
                });
            }

            @Override
            public void onGetUserAuthError(String error) {
                // Errors from the auth lookup are reported as user errors, and getUser is never
                // called.
                listener.onGetUserError(error);
            }
        });
    }


    /**
     * Uploads the image at uri for the user, recompressed when it can be decoded and as the raw
     * file otherwise. The result goes to the listener from the Storage task callbacks.
     */
    public static void uploadImage(Uri uri, User user, final onUploadUserImageListener listener) {

        // The object name depends only on the user id, so each upload overwrites the user's
        // previous image at userImages/<id>.jpg.
        StorageReference userRef = storageRef.child("userImages").child(user.getId() + ".jpg");

        try {

            Bitmap bitmap = MediaStore.Images.Media.getBitmap(MainApp.getInstance().getContentResolver(),
                    uri);
            // The decoded bitmap is passed to BitmapHelper.scaleDown with 560 and true before
            // compression.
            Bitmap bitmap2 = BitmapHelper.scaleDown(bitmap, 560, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality 50 on Android's 0 to 100 scale; the whole encoded image is held in
            // memory as a byte array for putBytes.
            bitmap2.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] data = baos.toByteArray();
            // putBytes returns an UploadTask, and the two listeners attached to it report the
            // upload's success or failure message.
            userRef.putBytes(data)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            listener.onSuccess(taskSnapshot);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            listener.onError(e.getMessage());
                        }
                    });


        } catch (IOException e) {
            // Only IOException from decoding or reading the image leads here; in that case the
            // original file at uri is uploaded unchanged, without scaling or recompression.
            e.printStackTrace();
            userRef.putFile(uri)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            listener.onSuccess(taskSnapshot);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            listener.onError(e.getMessage());
                        }
                    });
        }
    }

    /**
     * Uploads the image, stores its download URL on the user, and saves through the validating
     * update. If that update rejects the user, the image remains in storage but the record is not
     * changed.
     */
    public static void updateCustomImageUrl(Uri uri, final User user, final onGetUserListener listener)
    {
        uploadImage(uri, user, new UserController.onUploadUserImageListener() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                // The URL is set on the passed User object itself, so the caller's instance holds
                // the new URL even if the following update fails.
                user.setCustomImageUrl(taskSnapshot.getDownloadUrl().toString());
                // The listener receives either the re-read User or the first validation message.
                UserController.update(user, listener);
            }
            @Override
            public void onError(String error) {
                listener.onGetUserError(error);
            }
        });
    }

    /**
     * Soft delete: the record is kept, and isDelete is set to true and written through the
     * unvalidated update, so a user missing a country or date of birth can still be marked.
     */
    public static void deleteUser(User user, final onGetUserListener onGetUserListener) {
        user.setIsDelete(true);
        update(user, false, onGetUserListener);
    }

    /**
     * Holds the fields read from one user snapshot before they are copied into a User by
     * getUserFromDTO; the outer class reads its private fields directly.
     */
    public static class UserDTO {
        private String id;
        private String name;
        private String about;
        private String traveledCountries;
        private String gender;
        /**
         * Boolean flags start at false and keep that value when the stored key is absent or not a
         * boolean.
         */
        private boolean isJuridicUser = false;
        private Date dateBirth;
        private String languages;
        private String phoneNumber;
        private String countryCode;
        private Country country;
        private String email;
        private String password;
        private String userName;
        private Map<String, Double> geopoint;
        private String idFb;
        private boolean phoneVerified = false;
        private boolean emailVerified = false;
        private boolean fbVerified = false;
        private boolean googleVerified = false;
        private boolean twitterVerified = false;
        private boolean paidVerified = false;
        private String payuClientId;
        private String payuSubscriptionId;
        private Date createdAt;
        private Date updatedAt;

        private String imageUrl;
        private String customImageUrl;

        private String address;
        private String city;
        private String countryAddress;
        private String fullAddress;
        private String streetAddress;
        private String nit;

        private boolean isDelete = false;

        /**
         * The country is resolved by the caller and passed in, because the snapshot holds only its
         * id.
         */
        public UserDTO(DataSnapshot dataUser, Country country) {
            initUser(dataUser, country);
        }

        private void initUser(DataSnapshot dataUser, Country country) {

            this.id = dataUser.getKey();
            this.name = dataUser.child("name").getValue(String.class);
            this.about = dataUser.child("about").getValue(String.class);
            this.traveledCountries = dataUser.child("traveledCountries").getValue(String.class);
            this.gender = dataUser.child("gender").getValue(String.class);
            this.email = dataUser.child("email").getValue(String.class);
            // Each flag reads the boolean value and falls back to false when it is null, so an
            // absent key becomes false rather than throwing on unboxing.
            this.isJuridicUser = dataUser.child("isJuridicUser").getValue(Boolean.class) != null ? dataUser.child("isJuridicUser").getValue(Boolean.class) : false;
            this.languages = dataUser.child("languages").getValue(String.class);
            this.phoneNumber = dataUser.child("phoneNumber").getValue(String.class);
            this.countryCode = dataUser.child("countryCode").getValue(String.class);
            this.country = country;
            this.userName = dataUser.child("userName").getValue(String.class);
            // Unchecked cast of whatever the geopoint child holds; an absent child gives null.
            this.geopoint = (Map<String, Double>) dataUser.child("geopoint").getValue();

            // When the key is absent, the field keeps its default null, the same result as reading
            // it directly.
            if (dataUser.child("imageUrl").getValue(Object.class) != null) {
                this.imageUrl = dataUser.child("imageUrl").getValue(String.class);
            }
            if (dataUser.child("customImageUrl").getValue(Object.class) != null) {
                this.customImageUrl = dataUser.child("customImageUrl").getValue(String.class);
            }

            this.idFb = dataUser.child("idFb").getValue(String.class);
            this.phoneVerified = dataUser.child("phoneVerified").getValue(Boolean.class) != null ? dataUser.child("phoneVerified").getValue(Boolean.class) : false;
            this.emailVerified = dataUser.child("emailVerified").getValue(Boolean.class) != null ? dataUser.child("emailVerified").getValue(Boolean.class) : false;
            this.fbVerified = dataUser.child("fbVerified").getValue(Boolean.class) != null ? dataUser.child("fbVerified").getValue(Boolean.class) : false;
            this.googleVerified = dataUser.child("googleVerified").getValue(Boolean.class) != null ? dataUser.child("googleVerified").getValue(Boolean.class) : false;
            this.twitterVerified = dataUser.child("twitterVerified").getValue(Boolean.class) != null ? dataUser.child("twitterVerified").getValue(Boolean.class) : false;
            this.paidVerified = dataUser.child("paidVerified").getValue(Boolean.class) != null ? dataUser.child("paidVerified").getValue(Boolean.class) : false;
            this.payuClientId = dataUser.child("payuClientId").getValue(String.class);
            this.payuSubscriptionId = dataUser.child("payuSubscriptionId").getValue(String.class);

            // Dates may be stored as numbers or as numeric strings, and both are read as epoch
            // milliseconds; an absent key leaves the field null.
            if (dataUser.child("dateBirth").getValue(Object.class) != null) {
                if (dataUser.child("dateBirth").getValue() instanceof String) {
                    // For example, the string "86400000" parses to 86400000 ms, which is one day
                    // after the epoch.
                    this.dateBirth = new Date(Long.parseLong(dataUser.child("dateBirth").getValue(String.class)));
                } else {
                    this.dateBirth = new Date(dataUser.child("dateBirth").getValue(long.class));
                }
            }
            if (dataUser.child("createdAt").getValue(Object.class) != null) {
                if (dataUser.child("createdAt").getValue() instanceof String) {
                    this.createdAt = new Date(Long.parseLong(dataUser.child("createdAt").getValue(String.class)));
                } else {
                    this.createdAt = new Date(dataUser.child("createdAt").getValue(long.class));
                }
            }
            if (dataUser.child("updatedAt").getValue(Object.class) != null) {
                if (dataUser.child("updatedAt").getValue() instanceof String) {
                    this.updatedAt = new Date(Long.parseLong(dataUser.child("updatedAt").getValue(String.class)));
                } else {
                    this.updatedAt = new Date(dataUser.child("updatedAt").getValue(long.class));
                }
            }

            if (dataUser.child("address").getValue(Object.class) != null) {
                this.address = dataUser.child("address").getValue(String.class);
            }

            if (dataUser.child("city").getValue(Object.class) != null) {
                this.city = dataUser.child("city").getValue(String.class);
            }
            if (dataUser.child("countryName").getValue(Object.class) != null) {
                // The stored countryName key goes into countryAddress, which getUserFromDTO writes
                // back through setCountryName.
                this.countryAddress = dataUser.child("countryName").getValue(String.class);
            }
            if (dataUser.child("fullAddress").getValue(Object.class) != null) {
                this.fullAddress = dataUser.child("fullAddress").getValue(String.class);
            }
            if (dataUser.child("streetAddress").getValue(Object.class) != null) {
                this.streetAddress = dataUser.child("streetAddress").getValue(String.class);
            }
            if (dataUser.child("nit").getValue(Object.class) != null) {
                this.nit = dataUser.child("nit").getValue(String.class);
            }

            // An absent isDelete key, or a non-boolean value, leaves the record marked as not
            // deleted.
            if (dataUser.hasChild("isDelete")) {
                this.isDelete = dataUser.child("isDelete").getValue(Boolean.class) != null ? dataUser.child("isDelete").getValue(Boolean.class) : false;
            }
        }

        public void setId(String id) {
            this.id = id;
        }
    }


    /**
     * Copies every DTO field into a new User; the only source of Users returned to listeners in
     * this code.
     */
    private static User getUserFromDTO(UserDTO userDTO) {
        User user = new User();

        user.setId(userDTO.id);
        user.setName(userDTO.name);
        user.setAbout(userDTO.about);
        user.setTraveledCountries(userDTO.traveledCountries);
        user.setGender(userDTO.gender);
        user.setJuridicUser(userDTO.isJuridicUser);
        // Null dates are skipped, so User keeps its own default for dateBirth, createdAt and
        // updatedAt instead of receiving null.
        if (userDTO.dateBirth != null) {
            user.setDateBirth(userDTO.dateBirth);
        }
        user.setLanguages(userDTO.languages);
        user.setPhoneNumber(userDTO.phoneNumber);
        user.setCountryCode(userDTO.countryCode);
        user.setCountry(userDTO.country);
        user.setEmail(userDTO.email);
        user.setUserName(userDTO.userName);
        user.setGeopoint(userDTO.geopoint);
        user.setIdFb(userDTO.idFb);
        user.setPhoneVerified(userDTO.phoneVerified);
        user.setEmailVerified(userDTO.emailVerified);
        user.setFbVerified(userDTO.fbVerified);
        user.setGoogleVerified(userDTO.googleVerified);
        user.setTwitterVerified(userDTO.twitterVerified);
        user.setPaidVerified(userDTO.paidVerified);
        user.setPayuClientId(userDTO.payuClientId);
        user.setPayuSubscriptionId(userDTO.payuSubscriptionId);
        // Whatever default User gives createdAt is what the update methods later read through
        // getCreatedAt().getTime().
        if (userDTO.createdAt != null) {
            user.setCreatedAt(userDTO.createdAt);
        }
        if (userDTO.updatedAt != null) {
            user.setUpdatedAt(userDTO.updatedAt);
        }
        user.setDefaultImageUrl(userDTO.imageUrl);
        user.setCustomImageUrl(userDTO.customImageUrl);

        user.setAddress(userDTO.address);
        user.setCity(userDTO.city);
        // Completes the countryName to countryAddress mapping made in initUser.
        user.setCountryName(userDTO.countryAddress);
        user.setFullAddress(userDTO.fullAddress);
        user.setStreetAddress(userDTO.streetAddress);
        user.setNit(userDTO.nit);

        // Carries the soft delete flag through, so callers can see and filter deleted users.
        user.setIsDelete(userDTO.isDelete);

        return user;
    }
}
