/*
 * Copies Parse users into the Firebase Realtime Database in two stages. loadUserFromParse queries
 * users with their country pointer included and maps each one to a User through getUser. For users
 * with a country, it looks up relationId to replace the Parse country id with its Firebase key.
 * Resolved users join a shared list and unresolved ones are counted by skipUser, and the list is
 * delivered once the two together match the number of fetched rows. loadUserToFirebase then
 * replaces the users node and records a relationId entry for every user, which the transaction
 * loader later uses to find each creator.
 */
package com.zenmelor.app.loaders;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.zenmelor.app.model.Country;
import com.zenmelor.app.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoadDataUserController {

    /**
     * Root of the default Firebase database; the users and relationId paths are children of it.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    public static void loadUsersFromParseToFirebase() {
        loadUserFromParse(new onGetUserListListener() {

            @Override
            public void onGetUserListEvent(ArrayList<User> users) {
                // An empty list leaves the existing users node as it is.
                if (!users.isEmpty()) {
                    Log.d("UserParse", "onGetUserListEvent: size list users" + users.size());
                    loadUserToFirebase(users);
                }
            }

            @Override
            public void onGetUserListError(String error) {
                Log.d("UserParse", "onGetUserListEvent: error" + error);

            }
        });
    }

    /**
     * Each user becomes a push child of users, and relationId/<Parse id>/idFirebase maps it to
     * that push key.
     */
    private static void loadUserToFirebase(ArrayList<User> users) {

        DatabaseReference userRef = ref.child("users");
        DatabaseReference relationRef = ref.child("relationId");
        // Clears the old users before pushing; writes from one client apply in order, so the
        // removal lands first. relationId entries are overwritten per Parse id rather than
        // cleared.
        userRef.removeValue();
        for (User user : users) {

            //Creo el user
            Map<String, Object> userData = new HashMap<String, Object>();
            userData.put("id", user.getId());
            userData.put("name", user.getName());
            userData.put("about", user.getAbout());
            userData.put("gender", user.getGender());
            // Optional fields are left out instead of being written as null; dateBirth is stored
            // as epoch milliseconds.
            if (user.getDateBirth() != null) {
                userData.put("dateBirth", user.getDateBirth().getTime());
            }
            userData.put("languages", user.getLanguages());
            userData.put("phoneNumber", user.getPhoneNumber());
            userData.put("countryCode", user.getCountryCode());
            // Stores the country's getId(), which is set from the Firebase key built in
            // loadUserFromParse.
            if (user.getCountry() != null) {
                userData.put("country", user.getCountry().getId());
            }
            userData.put("email", user.getEmail());
            userData.put("userName", user.getUserName());
            userData.put("password", user.getPassword());
            userData.put("geopoint", user.getGeopoint());
            userData.put("idFb", user.getIdFb());
            userData.put("imageUrl", user.getDefaultImageUrl());
            userData.put("customImageUrl", user.getCustomImageUrl());
            userData.put("phoneVerified", user.isPhoneVerified());
            userData.put("emailVerified", user.isEmailVerified());
            userData.put("fbVerified", user.isFbVerified());
            userData.put("createdAt", user.getCreatedAt().getTime());
            userData.put("updatedAt", user.getUpdatedAt().getTime());

            //Creo nuevo user
            DatabaseReference newUser = userRef.push();
            newUser.setValue(userData);

            //Creo relacion entre id y id firebase
            Map<String, String> firebase = new HashMap<String, String>();
            // push() creates the key on the client, so it can be recorded right away.
            firebase.put("idFirebase", newUser.getKey());
            DatabaseReference newRelation = relationRef.child(user.getId());
            newRelation.setValue(firebase);

        }

    }

    /**
     * Asynchronous: the list is delivered once every fetched user has been added or skipped, in
     * the order their lookups finish.
     */
    private static void loadUserFromParse(final onGetUserListListener listener) {
        final ArrayList<User> users = new ArrayList<User>();
        // Users whose country could not be resolved.
        final int[] skipped = {0};

        final ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.include("country");
        // As in the other loaders, up to 500 rows, above the server's default row cap.
        query.setLimit(500);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(final List<ParseUser> matchList, ParseException e) {
                if (e == null) {
                    if (matchList.size() > 0) {
                        // Users without a country are added at once inside the loop, while those
                        // with one wait for their relationId lookup.
                        for (final ParseObject userParse : matchList) {

                            //buscar por ref el country firebase correspondiente al parse
                            if ((ParseObject) userParse.get("country") != null) {

                                DatabaseReference countryRef = ref.child("relationId").child(((ParseObject)userParse.get("country")).getObjectId());
                                countryRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // No mapping for the country: the user is skipped without
                                        // any error message.
                                        if (dataSnapshot.getChildrenCount() > 0) {
                                            final Iterator<DataSnapshot> itemsCountry = dataSnapshot.getChildren().iterator();
                                            // The relation node holds only an idFirebase child, so
                                            // the first child's value is the country's Firebase
                                            // key.
                                            DataSnapshot dataCountry = itemsCountry.next();
                                            String keyFirebaseCountry = dataCountry.getValue().toString();

                                            //seteo el user
                                            User user = getUser(userParse);

                                            //seteo el pais en el user
                                            if (userParse.get("country") != null) {
                                                // The Country is built from the Firebase key, not
                                                // from the Parse id.
                                                user.setCountry(new Country(keyFirebaseCountry));
                                            }

                                            //Encontre tada la info que necesitaba
                                            users.add(user);
                                            // Same completion test as skipUser. For three users
                                            // where one has no country: that one is added in the
                                            // loop (1+0), and the list is delivered when the last
                                            // lookup brings the sum to 3.
                                            if (users.size() + skipped[0] == matchList.size()) {
                                                listener.onGetUserListEvent(users);
                                            }
                                        } else {
                                            skipUser(users, skipped, matchList.size(), listener);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError firebaseError) {
                                        // A failed read is counted as skipped but not reported, so
                                        // only the list event follows.
                                        skipUser(users, skipped, matchList.size(), listener);
                                    }
                                });

                            } else {

                                //seteo el user
                                User user = getUser(userParse);

                                //Encontre tada la info que necesitaba
                                users.add(user);
                                // If no user has a country, the list is delivered here, inside the
                                // loop, on the last iteration: for example, two such users give
                                // 2+0=2.
                                if (users.size() + skipped[0] == matchList.size()) {
                                    listener.onGetUserListEvent(users);
                                }
                            }

                        }

                    } else {
                        //Fallo al cargar usuarios
                        listener.onGetUserListError("Error cargando datos de country de parse");
                    }
                } else {
                    // A query failure means no users are counted, so only this error reaches the
                    // listener.
                    listener.onGetUserListError(e.getMessage());
                }
            }
        });

    }

    /**
     * Counts a user that can't be copied. The list is handed on once every fetched user is either
     * in it or counted here, so one such user does not hold back the others.
     */
    private static void skipUser(ArrayList<User> users, int[] skipped, int rows, onGetUserListListener listener) {
        skipped[0]++;
        // Delivers the list once added and skipped users together equal the fetched count, even
        // when the last lookup fails.
        if (users.size() + skipped[0] == rows) {
            listener.onGetUserListEvent(users);
        }
    }

    /**
     * Copies only the columns that are present. The country is left unset here, and the boolean
     * flags default to false.
     */
    private static User getUser(ParseObject userParse) {
        User user = new User();
        user.setId(userParse.getObjectId());
        // Reads the column "Name" with a capital N, while the other columns are read in lower
        // camel case.
        if (userParse.get("Name") != null) {
            user.setName(userParse.get("Name").toString());
        }
        if (userParse.get("about") != null) {
            user.setAbout(userParse.get("about").toString());
        }
        if (userParse.get("gender") != null) {
            user.setGender(userParse.get("gender").toString());
        }
        if (userParse.get("dateBirth") != null) {
            user.setDateBirth((Date) userParse.get("dateBirth"));
        }
        if (userParse.get("languages") != null) {
            user.setLanguages(userParse.get("languages").toString());
        }
        if (userParse.get("phoneNumber") != null) {
            user.setPhoneNumber(userParse.get("phoneNumber").toString());
        }
        if (userParse.get("countryCode") != null) {
            user.setCountryCode(userParse.get("countryCode").toString());
        }
        if (userParse.get("email") != null) {
            user.setEmail(userParse.get("email").toString());
        }
        if (userParse.get("userName") != null) {
            user.setUserName(userParse.get("userName").toString());
        }
        if (userParse.get("password") != null) {
            user.setPassword(userParse.get("password").toString());
        }
        if (userParse.get("idFb") != null) {
            user.setIdFb(userParse.get("idFb").toString());
        }
        if (userParse.get("imageUrl") != null) {
            user.setDefaultImageUrl(userParse.get("imageUrl").toString());
        }
        // Missing verification flags are stored as false rather than left unset.
        if (userParse.get("phoneVerified") != null) {
            user.setPhoneVerified(userParse.getBoolean("phoneVerified"));
        } else {
            user.setPhoneVerified(false);
        }
        if (userParse.get("emailVerified") != null) {
            user.setEmailVerified(userParse.getBoolean("emailVerified"));
        } else {
            user.setEmailVerified(false);
        }
        // fbVerified only tracks whether the user has authData, whatever its content.
        if (userParse.get("authData") != null) {
            user.setFbVerified(true);
        } else {
            user.setFbVerified(false);
        }

        user.setCreatedAt(userParse.getCreatedAt());
        user.setUpdatedAt(userParse.getUpdatedAt());

        return user;
    }


    /**
     * Callback pair for one user load; errors are reported only for query-level failures.
     */
    public interface onGetUserListListener {
        void onGetUserListEvent(ArrayList<User> users);

        void onGetUserListError(String error);

    }


}
