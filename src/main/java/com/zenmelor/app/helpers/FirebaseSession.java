/*
 * Keeps the signed-in user's session: the user id, a profile-complete flag and a first-photo flag
 * each live in their own private SharedPreferences file, named by and keyed with the same string
 * resource. getCurrentUser and getCurrentUserAuth turn the FirebaseAuth current user and its first
 * provider into app User and UserAuth objects. initSession builds both and waits for
 * ApplicationDataController's initial data if it is still loading. loadLocalUser then either links
 * to the existing local user or looks the account up by email. The outcome reaches
 * OnSessionListener as success, an error message or an existing-user code.
 */
package com.zenmelor.app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.Profile;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.UserAuthController;
import com.zenmelor.app.controllers.UserController;
import com.zenmelor.app.model.User;
import com.zenmelor.app.model.UserAuth;

import java.util.ArrayList;

public class FirebaseSession {
    public static final String USER_EXISTING = "userExisting";
    public static final String USER_EXISTING_PASSWORD = "userExistingPassword";

    /**
     * Only the three local preference files are emptied; the FirebaseAuth sign-in is left as is.
     * The user id file uses commit, so it is written to disk before this returns, while the other
     * two use apply and are written in the background.
     */
    public static void logOut(Context context) {
        //Remove userID
        String userIdKey = context.getString(R.string.firebaseUserId);
        SharedPreferences userIdPref = context.getSharedPreferences(userIdKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor userIdEditor = userIdPref.edit();
        userIdEditor.clear();
        userIdEditor.commit();

        //Remove the profile flag
        String isCompleteKey = context.getString(R.string.firebaseUserProfileComplete);
        SharedPreferences completePref = context.getSharedPreferences(isCompleteKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor userProfileEditor = completePref.edit();
        userProfileEditor.clear();
        userProfileEditor.apply();

        //Remove the first profile photo flag
        String isFirstPhoto = context.getString(R.string.isFirstProfilePhoto);
        SharedPreferences firstPhotoPref = context.getSharedPreferences(isFirstPhoto, Context.MODE_PRIVATE);
        SharedPreferences.Editor fistPhotoEditor = firstPhotoPref.edit();
        fistPhotoEditor.clear();
        fistPhotoEditor.apply();
    }

    /**
     * Returns "" when no id is stored, for example right after logOut.
     */
    public static String getUserId(Context context) {
        String userIdKey = context.getString(R.string.firebaseUserId);
        SharedPreferences sharedPref = context.getSharedPreferences(userIdKey, Context.MODE_PRIVATE);
        return sharedPref.getString(userIdKey, "");
    }

    /**
     * Each setter writes under the same resource string that names the file, which is exactly
     * where the matching getter reads it back.
     */
    public static void setUserId(Context context, String userId) {
        String userIdKey = context.getString(R.string.firebaseUserId);
        SharedPreferences sharedPref = context.getSharedPreferences(userIdKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(userIdKey, userId);
        editor.apply();
    }

    /**
     * Defaults to false when the flag was never set or was cleared by logOut.
     */
    public static boolean getUserProfileComplete(Context context) {
        String isCompleteKey = context.getString(R.string.firebaseUserProfileComplete);
        SharedPreferences sharedPref = context.getSharedPreferences(isCompleteKey, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(isCompleteKey, false);
    }

    public static void setUserProfileComplete(Context context, boolean isProfleComplete) {
        String isCompleteKey = context.getString(R.string.firebaseUserProfileComplete);
        SharedPreferences sharedPref = context.getSharedPreferences(isCompleteKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(isCompleteKey, isProfleComplete);
        editor.apply();
    }

    /**
     * Returns null when no one is signed in. Only the first provider in the list is used, and null is
     * returned when there are none.
     */
    public static UserAuth getCurrentUserAuth() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        UserAuth userAuth = null;
        if (firebaseUser != null && firebaseUser.getProviders().size() > 0) {
            // This provider id, such as "password" or "google.com", picks the photo rule in
            // getCurrentUser and is matched against stored auths in loadLocalUser.
            String provider = firebaseUser.getProviders().get(0);
            userAuth = new UserAuth();
            userAuth.setUID(firebaseUser.getUid());
            userAuth.setProvider(provider);
        }
        return userAuth;
    }

    /**
     * Returns null when nobody is signed in or the user has no providers; otherwise a User whose
     * email and user name hold the same value. A non-empty email argument is only a fallback for
     * when Firebase has no email, and with an empty argument and no Firebase email both stay
     * unset.
     */
    public static User getCurrentUser(String email) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        User user = new User();
        if (firebaseUser != null && firebaseUser.getProviders().size() > 0) {
            String provider = firebaseUser.getProviders().get(0);
            if (!email.equals("")){
                if (firebaseUser.getEmail() != null) {
                    user.setEmail(firebaseUser.getEmail());
                    user.setUserName(firebaseUser.getEmail());
                } else {
                    user.setEmail(email);
                    user.setUserName(email);
                }
            } else if (firebaseUser.getEmail() != null){
                user.setEmail(firebaseUser.getEmail());
                user.setUserName(firebaseUser.getEmail());
            }
            if (firebaseUser.getDisplayName() != null) {
                user.setName(firebaseUser.getDisplayName());
            }
            switch (provider) {
                // The Facebook picture is built from the Facebook SDK's current profile id, not
                // from the Firebase photo URL, which only has to be present; any failure, such as
                // no current profile, leaves the default image unset.
                case "facebook.com":
                    if (firebaseUser.getPhotoUrl() != null) {
                        try {
                            Profile prof = Profile.getCurrentProfile();
                            String id = prof.getId();
                            // The Graph API URL requests a 560 by 560 picture for that profile id.
                            user.setDefaultImageUrl("https://graph.facebook.com/v2.10/" + id + "/picture?height=560&width=560");
                        } catch (Exception e) {
                            //Error getting the facebook default image
                        }
                    }
                    break;
                case "google.com":
                    if (firebaseUser.getPhotoUrl() != null) {
                        try {
                            // Path segment 4 has every "96" replaced by "200" and is swapped back
                            // into the URL, so a segment "abc96" becomes "abc200"; with fewer than
                            // five segments get(4) throws and the unmodified photo URL is used.
                            user.setDefaultImageUrl(firebaseUser.getPhotoUrl().toString().replace("/" + firebaseUser.getPhotoUrl().getPathSegments().get(4) + "/", "/" + firebaseUser.getPhotoUrl().getPathSegments().get(4).replace("96", "200") + "/"));
                        } catch (Exception e) {
                            user.setDefaultImageUrl(firebaseUser.getPhotoUrl().toString());
                        }
                    }
                    break;
                case "twitter.com":
                    if (firebaseUser.getPhotoUrl() != null) {
                        try {
                            // Same resizing as the google.com case, with the same fallback to the
                            // plain photo URL.
                            user.setDefaultImageUrl(firebaseUser.getPhotoUrl().toString().replace("/" + firebaseUser.getPhotoUrl().getPathSegments().get(4) + "/", "/" + firebaseUser.getPhotoUrl().getPathSegments().get(4).replace("96", "200") + "/"));
                        } catch (Exception e) {
                            user.setDefaultImageUrl(firebaseUser.getPhotoUrl().toString());
                        }
                    }
                    break;
                // Password sign-ins carry no provider photo, so no default image is set; providers
                // not listed here also get none.
                case "password":
                    break;
            }
        } else {
            user = null;
        }
        return user;
    }

    /**
     * Passes "" so only the Firebase email is used. When no user is signed in nothing runs and the
     * listener is never called; while initial data is still loading, the work is deferred to its
     * loaded event, and a load error also leaves the listener uncalled.
     */
    public static void initSession(final OnSessionListener listener) {

        final User localUser = getCurrentUser("");
        final UserAuth auth = getCurrentUserAuth();

        // getCurrentUser and getCurrentUserAuth return null in the same cases, no signed-in user
        // or no provider, so either check failing means there is no session to load.
        if (localUser != null && auth != null) {
            if (ApplicationDataController.getInstance().LOADING_INITIAL_DATA) {
                ApplicationDataController.getInstance().addOnLoadInitDataListener(new ApplicationDataController.onLoadInitDataListener() {
                    @Override
                    public void onInitDataLoadedEvent() {
                        FirebaseSession.loadLocalUser(localUser, auth, listener);
                    }

                    @Override
                    public void onInitDataLoadError(String message) {

                    }
                });
            } else {
                loadLocalUser(localUser, auth, listener);
            }
        }
    }

    /**
     * Same flow as the single-argument initSession, but the given email fills in when the Firebase
     * account has none.
     */
    public static void initSession(String email, final OnSessionListener listener) {

        final User localUser = getCurrentUser(email);
        final UserAuth auth = getCurrentUserAuth();

        if (localUser != null && auth != null) {
            if (ApplicationDataController.getInstance().LOADING_INITIAL_DATA) {
                ApplicationDataController.getInstance().addOnLoadInitDataListener(new ApplicationDataController.onLoadInitDataListener() {
                    @Override
                    public void onInitDataLoadedEvent() {
                        FirebaseSession.loadLocalUser(localUser, auth, listener);
                    }

                    @Override
                    public void onInitDataLoadError(String message) {

                    }
                });
            } else {
                loadLocalUser(localUser, auth, listener);
            }
        }
    }

    /**
     * Two paths: if ApplicationDataController already holds a local user, the Firebase user and
     * auth are linked to it; otherwise the email is checked for an existing account first.
     * localUser must be non-null, which both initSession overloads ensure before calling.
     */
    private static void loadLocalUser(final User localUser, final UserAuth auth, final OnSessionListener listener) {
        if (ApplicationDataController.getInstance().getLocalUser() != null) {
            //There is already a local User, just link it
            ApplicationDataController.getInstance().linkLocalUser(localUser, auth, new ApplicationDataController.onUserDataListener() {
                @Override
                public void onUserLoadedEvent(User user) {
                    if (listener != null) {
                        listener.onSuccess(user);
                    }
                }

                @Override
                public void onUserLoadError(String message) {
                    Log.d("User error:", message);
                    // Only this exact message leads to updateUserAuth. Any other link error is
                    // logged and passed to the listener.
                    if (message.equals("Already existing auth")) {
                        //There is already a local User with that auth, so we check the DB for updating it
                        ApplicationDataController.getInstance().updateUserAuth(localUser, auth, new ApplicationDataController.onUserDataListener() {
                            @Override
                            public void onUserLoadedEvent(User user) {
                                if (listener != null) {
                                    listener.onSuccess(user);
                                }
                            }

                            @Override
                            public void onUserLoadError(String message) {
                                if (listener != null) {
                                    listener.onError(message);
                                }
                            }
                        });
                    } else if (listener != null) {
                        listener.onError(message);
                    }
                }
            });
        } else {
            //Firstly, we check if there is already a User with this email
            ApplicationDataController.getInstance().existUser(localUser.getEmail(), new ApplicationDataController.onExistUserListener() {
                @Override
                public void onExistUserEvent(final User user) {
                    // One shared listener forwards the final load result for all three loading
                    // paths below.
                    final ApplicationDataController.onUserDataListener onUserDataListener = new ApplicationDataController.onUserDataListener() {
                        @Override
                        public void onUserLoadedEvent(User user) {
                            if (listener != null) {
                                listener.onSuccess(user);
                            }
                        }

                        @Override
                        public void onUserLoadError(String message) {
                            Log.d("User error:", message);
                            if (listener != null) {
                                listener.onError(message);
                            }
                        }
                    };

                    // A null user from existUser means no account has this email, so a brand-new
                    // local user is created with this auth.
                    if (user == null) {
                        //The user does not exist with that email --> This is a completely new user
                        ApplicationDataController.getInstance().loadLocalUser(localUser, auth, onUserDataListener);
                    } else {
                        //So, the user already exists, just link it to the new Auth

                        //Check there is no existing Auth for this User
                        UserAuthController.getUserAuths(user.getId(), new UserAuthController.onGetUserAuthListListener() {
                            @Override
                            public void onGetUserAuthListEvent(ArrayList<UserAuth> userAuths) {
                                //There is an existing auth, check if there is auth for this provider
                                int index = -1;
                                // index ends as the last auth whose provider equals the signed-in
                                // provider; only whether any matched, index > -1, is used.
                                for (int i = 0; i < userAuths.size(); i++) {
                                    if (auth.getProvider().equals(userAuths.get(i).getProvider())) {
                                        index = i;
                                    }
                                }
                                if (index > -1) {
                                    //There is already an auth for this provider, just go to the localUser
                                    ApplicationDataController.getInstance().loadLocalUser(localUser, auth, onUserDataListener);
                                } else {
                                    //There is already a user, show this message
                                    if (!auth.getProvider().equals("password")) {
                                        if (listener != null) {
                                            listener.onUserError(USER_EXISTING, user);
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onUserError(USER_EXISTING_PASSWORD, user);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onGetUserAuthListError(String message) {
                                // Only "No existing auth" is handled: the user info is cleared,
                                // the auth is attached to that user's id and created, then the
                                // local user loads; errors in these steps go to the listener.
                                // Other messages never reach the listener.
                                switch (message) {
                                    case "No existing auth":
                                        //Reset UserInfo
                                        UserController.clearInfoUser(user, new UserController.onGetUserListener() {
                                            @Override
                                            public void onGetUserEvent(User user) {
                                                //There is an existing user --> Create an auth for this user
                                                auth.setUserId(user.getId());
                                                UserAuthController.create(auth, new UserAuthController.onGetUserAuthListener() {
                                                    @Override
                                                    public void onGetUserAuthEvent(UserAuth userAuth) {
                                                        ApplicationDataController.getInstance().loadLocalUser(localUser, auth, onUserDataListener);
                                                    }

                                                    @Override
                                                    public void onGetUserAuthError(String message) {
                                                        if (listener != null) {
                                                            listener.onError(message);
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onGetUserError(String message) {
                                                if (listener != null) {
                                                    listener.onError(message);
                                                }
                                            }
                                        });
                                        break;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * onSuccess gets the loaded user, onError a message from any failing step, and onUserError one
     * of the USER_EXISTING codes with the account already registered under that email.
     */
    public interface OnSessionListener {
        void onSuccess(User user);
        void onError(String message);
        void onUserError(String errorCode, User user);
    }
}
