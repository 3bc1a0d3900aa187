package com.zenmelor.app.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.DevicesController;
import com.zenmelor.app.helpers.ConnectionUpdate;
import com.zenmelor.app.helpers.FirebaseSession;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

/**
 * Base of the app's screens. It checks the session once the subclass has built its views, keeps
 * the current location, and tells MainApp and the connection receiver while a screen is visible.
 * Subclasses hook in through afterSession, sessionValidated, onPermissionGranted,
 * onLocationUpdated and onNoLocationReceived, which always run on the UI thread.
 */
public class AppCoreActivity extends AppCompatActivity {

    private static final String TAG = AppCoreActivity.class.getSimpleName();
    /**
     * Request code of the sign-in flow, the same one TestActivity and ProfileEditActivity use.
     */
    protected static final int RC_SIGN_IN = 9001;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 602;

    /**
     * Set by the first checkUserSession, initSession or loadUser, so a session already started in
     * the subclass's onCreate (TimeLineActivity with an "email" extra) is not started twice.
     */
    private boolean sessionStarted = false;
    private boolean firstStart = true;
    /**
     * The location permission is asked once per screen, so a denial does not bring the request
     * back on every resume.
     */
    private boolean locationPermissionRequested = false;
    private ConnectionUpdate mConnectionUpdate;

    @Override
    protected void onStart() {
        super.onStart();
        MainApp.activityStarted();

        // onStart runs after the subclass's onCreate, so the hooks below find its views and
        // fragments. A screen that finished itself in onCreate checks nothing.
        if (firstStart && !isFinishing()) {
            firstStart = false;
            if (!sessionStarted) {
                checkUserSession();
            }
            if (hasLocationPermission()) {
                updateCurrentLocation();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApp.activityResumed();

        // A manifest entry for CONNECTIVITY_CHANGE is ignored on current Android, so the receiver
        // is registered here while the screen is visible. The sticky broadcast delivered on
        // registration is only the current state, not a change, and is skipped.
        mConnectionUpdate = new ConnectionUpdate() {
            @Override
            public void onReceive(Context context, Intent receivedIntent) {
                if (!isInitialStickyBroadcast()) {
                    super.onReceive(context, receivedIntent);
                }
            }
        };
        registerReceiver(mConnectionUpdate, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        if (mConnectionUpdate != null) {
            unregisterReceiver(mConnectionUpdate);
            mConnectionUpdate = null;
        }
        MainApp.activityPaused();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // When another screen of the app has already resumed, the app is still in the foreground.
        if (!MainApp.isActivityVisible()) {
            MainApp.activityStoped();
        }
        super.onStop();
    }

    /**
     * A stored user id loads that user; a signed-in account without one starts a new session.
     * With neither, a guest stays as is and anyone else gets sessionValidated(false).
     */
    protected void checkUserSession() {
        sessionStarted = true;
        String userId = FirebaseSession.getUserId(getApplicationContext());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (!userId.equals("")) {
            loadUser(userId);
        } else if (user != null) {
            initSession();
        } else if (!((MainApp) getApplication()).isWithoutLogin()) {
            sessionValidated(false);
        }
    }

    protected void initSession() {
        sessionStarted = true;
        FirebaseSession.initSession(mSessionListener);
    }

    /**
     * The email is used only when the signed-in account has none of its own.
     */
    protected void initSession(String email) {
        sessionStarted = true;
        FirebaseSession.initSession(email, mSessionListener);
    }

    /**
     * An already loaded local user goes straight to afterSession. Otherwise the user is loaded by
     * id, together with its deals, zeeps, chats and ratings.
     */
    protected void loadUser(String userId) {
        sessionStarted = true;
        if (ApplicationDataController.getInstance().getLocalUser() != null) {
            afterSession();
        } else {
            ApplicationDataController.getInstance().loadLocalUser(userId, new ApplicationDataController.onUserDataListener() {
                @Override
                public void onUserLoadedEvent(User user) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                afterSession();
                            }
                        }
                    });
                }

                @Override
                public void onUserLoadError(String message) {
                    Log.d(TAG, message);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sessionValidated(false);
                        }
                    });
                }
            });
        }
    }

    /**
     * Session ready: the local user is loaded. Screens that need the user override it.
     */
    protected void afterSession() {
    }

    /**
     * An invalid session leads to the login screen and closes this one. A valid session needs
     * nothing here; afterSession follows it.
     */
    protected void sessionValidated(boolean valid) {
        if (!valid) {
            Intent intent = new Intent(this, LoginInitActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * A new session stores the user id and the profile flag, leaves guest mode and saves this
     * device's push token for the user, then reports through sessionValidated and afterSession.
     */
    private final FirebaseSession.OnSessionListener mSessionListener = new FirebaseSession.OnSessionListener() {
        @Override
        public void onSuccess(final User user) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FirebaseSession.setUserId(getApplicationContext(), user.getId());
                    FirebaseSession.setUserProfileComplete(getApplicationContext(), user.isProfileComplete());
                    ((MainApp) getApplication()).setWithoutLogin(false);

                    // getToken returns null until an instance id token exists, so it is saved only
                    // when present.
                    String token = FirebaseInstanceId.getInstance().getToken();
                    if (token != null) {
                        ApplicationDataController.getInstance().saveTokenForUser(token);
                    }

                    if (!isFinishing()) {
                        sessionValidated(true);
                        afterSession();
                    }
                }
            });
        }

        @Override
        public void onError(String message) {
            Log.d(TAG, message);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sessionValidated(false);
                }
            });
        }

        @Override
        public void onUserError(final String errorCode, final User user) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUserExistingDialog(errorCode, user);
                }
            });
        }
    };

    /**
     * The email already belongs to an account of another provider. USER_EXISTING_PASSWORD comes
     * from an email and password sign-in, USER_EXISTING from a Google, Facebook or Twitter one. The
     * user is told so and this sign-in is undone, so the account can be entered with the provider
     * it was created with.
     */
    private void showUserExistingDialog(String errorCode, User user) {
        int message = FirebaseSession.USER_EXISTING_PASSWORD.equals(errorCode)
                ? R.string.session_user_existing_password_message
                : R.string.session_user_existing_message;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.session_user_existing_title)
                .setMessage(String.format(getString(message), user.getEmail()))
                .setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                logOut();
            }
        });
        builder.create().show();
    }

    /**
     * Same steps as the drawer's sign-out: the stored session, the device token and the cached
     * data are cleared, both sign-ins are ended and MainActivity shows the login again.
     */
    protected void logOut() {
        ((MainApp) getApplication()).setUsingLikeRemittance(false);
        FirebaseSession.logOut(getApplicationContext());
        DevicesController.deleteToken();
        ApplicationDataController.getInstance().updateLocalUser(null);
        AuthUI.getInstance().signOut(this).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                FirebaseAuth.getInstance().signOut();
                ApplicationDataController.getInstance().resetData();

                startActivity(new Intent(AppCoreActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Result of the sign-in a subclass starts with request code 9001: OK starts the session, anything
     * else counts as no session.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                initSession();
            } else {
                sessionValidated(false);
            }
        }
    }

    /**
     * Returns true when fine or coarse location is already allowed. Otherwise the permission is
     * requested (once per screen) and false is returned; a grant ends in onPermissionGranted.
     */
    public boolean requestPermissions() {
        if (hasLocationPermission()) {
            return true;
        }
        if (!locationPermissionRequested) {
            locationPermissionRequested = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }
        return false;
    }

    /**
     * The last location fix, or null when none has been received yet.
     */
    public Location getCurrentLocation() {
        return ((MainApp) getApplication()).getCurrentLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            boolean granted = false;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
            }
            if (granted) {
                onPermissionGranted();
                updateCurrentLocation();
            } else {
                // Without the permission no location can come.
                onNoLocationReceived();
            }
        }
    }

    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the last known location. A fix is kept in MainApp and, with a local user, saved as
     * the user's position (which also moves the user's deals and remittances) before
     * onLocationUpdated runs. No fix or a failure gives onNoLocationReceived.
     */
    private void updateCurrentLocation() {
        ((MainApp) getApplication()).getLastLocation(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    ((MainApp) getApplication()).setCurrentLocation(location);
                    saveUserLocation(location);
                } else {
                    noLocationReceived();
                }
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "Location error: " + e.getMessage());
                noLocationReceived();
            }
        });
    }

    private void saveUserLocation(Location location) {
        if (ApplicationDataController.getInstance().getLocalUser() != null) {
            ApplicationDataController.getInstance().updateLocation(location, new ApplicationDataController.onLocationUpdateListener() {
                @Override
                public void onLocationUpdatedEvent() {
                    locationUpdated();
                }

                @Override
                public void onLocationUpdateError(String error) {
                    // The fix itself is kept in MainApp, so the screen can still use it.
                    Log.d(TAG, "Location not saved: " + error);
                    locationUpdated();
                }
            });
        } else {
            locationUpdated();
        }
    }

    private void locationUpdated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onLocationUpdated();
                }
            }
        });
    }

    private void noLocationReceived() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onNoLocationReceived();
                }
            }
        });
    }

    /**
     * The location permission was just granted.
     */
    protected void onPermissionGranted() {
    }

    /**
     * A new location fix is available through getCurrentLocation.
     */
    protected void onLocationUpdated() {
    }

    /**
     * No location could be obtained.
     */
    protected void onNoLocationReceived() {
    }
}
