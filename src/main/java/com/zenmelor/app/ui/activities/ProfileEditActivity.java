/*
 * Lets the signed-in user edit their profile in a ProfileEditFragment and save it with the
 * floating action button. After a save it moves on to the offer screen on a first run, or to the
 * profile screen otherwise. The session check either loads the stored user, starts a session from
 * the current Firebase user, or launches the FirebaseUI sign-in flow, and it logs out a loaded
 * user who has no email. Sign-out clears local session data and the device token before signing
 * out of FirebaseUI. Storage permission is asked for here, and a grant is handed back to the
 * fragment to open the gallery.
 */
package com.zenmelor.app.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.DevicesController;
import com.zenmelor.app.helpers.FirebaseSession;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;
import com.zenmelor.app.ui.fragments.ProfileEditFragment;

import java.util.Arrays;
import java.util.List;

public class ProfileEditActivity extends AppCoreActivity {

    /**
     * Intent extra key. Only its presence is checked, never its value, and it is passed on to
     * OfferActivity so the next screen also sees a first run.
     */
    public static final String IS_FIRST_TIME = "isFirstTime";
    /**
     * Request code that ties the storage permission request to its case in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 600;
    /**
     * Holds the form; after recreation this refers to the fragment the fragment manager restored.
     */
    private ProfileEditFragment mProfileEditFragment;
    private FloatingActionButton mFab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A new edit session starts without the choices a former one left in MainApp.
        if (savedInstanceState == null) MainApp.getInstance().clearEditProfile();

        // After a configuration change the fragment manager has already restored the fragment, so
        // it is looked up first and only created and added when absent; adding it again would put
        // a second copy in the container.
        mProfileEditFragment = (ProfileEditFragment) getSupportFragmentManager().findFragmentById(R.id.profileEditView);
        boolean isNewFragment = mProfileEditFragment == null;
        if (isNewFragment) mProfileEditFragment = new ProfileEditFragment();
        // Set on both new and restored fragments, so the first-run flag always follows the current
        // intent.
        mProfileEditFragment.setFirstTime(getIntent().hasExtra(IS_FIRST_TIME));

        if (isNewFragment) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.profileEditView, mProfileEditFragment)
                    .commit();
        }

        mFab = (FloatingActionButton) findViewById(R.id.fab);
        assert mFab != null;
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disabling and hiding the button first keeps a second tap from starting another
                // save while updateUser is running.
                hideFab();
                mProfileEditFragment.updateUser(new ProfileEditFragment.saveUserActionListener() {
                    @Override
                    public void onSuccess(User mUser) {
                        // The completeness flag is stored before leaving, so later session checks
                        // can read it through getUserProfileComplete.
                        FirebaseSession.setUserProfileComplete(getApplicationContext(),mUser.isProfileComplete());
                        Intent intent;
                        // For example, a launch with the isFirstTime extra ends on OfferActivity
                        // carrying the same extra, while a plain launch ends on ProfileActivity.
                        if (getIntent().hasExtra(IS_FIRST_TIME)) {
                            intent = new Intent(getBaseContext(), OfferActivity.class);
                            intent.putExtra(IS_FIRST_TIME, true);
                        } else {
                            intent = new Intent(getBaseContext(), ProfileActivity.class);
                        }

                        startActivity(intent);
                        // Finishing removes the edit screen from the back stack, so Back from the
                        // next screen does not return to the form.
                        finish();
                    }

                    @Override
                    public void onError(String error) {
                        // The button comes back for any error so the user can retry. Only the
                        // exact message "No valid user" shows a snackbar asking to fill the
                        // required fields; other errors show nothing.
                        showFab();
                        if (error.equals("No valid user")) {
                            Snackbar.make(view, R.string.fill_all_required, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    }
                });
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Sign-out is confirmed in a dialog first; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_sign_out) {
            openSignOutDialog();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void afterSession() {
        // Fills the form once a session is ready and makes saving possible again.
        mProfileEditFragment.setUpData();
        mFab.setEnabled(true);
    }

    @Override
    protected void checkUserSession() {
        // userId must not be null here, since equals is called on it below.
        String userId = FirebaseSession.getUserId(getApplicationContext());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        /*
         * If the user is not logged in. It doesn't exist a session in application, so show the login view.
         */
        boolean isCompleteProfile = FirebaseSession.getUserProfileComplete(this);

        // A non-empty stored user id or a stored complete-profile flag counts as a local session.
        // The user is loaded, and if the load reports a user without an email, the session is
        // ended.
        if (!userId.equals("") || isCompleteProfile) {
            loadUser(userId);
            ApplicationDataController.getInstance().addOnUserDataListener(new ApplicationDataController.onUserDataListener() {
                @Override
                public void onUserLoadedEvent(User user) {
                    if (user.getEmail() == null)
                        logOut();
                }

                @Override
                public void onUserLoadError(String message) {
                }
            });
        } else if (user != null) {
            // With no local session but a Firebase user, an email lets a session start. Without an
            // email, an already loaded local user that lacks one logs out at once; otherwise the
            // check waits for the load to finish through a listener.
            if (user.getEmail() != null) {
                initSession();
            } else {
                if (!ApplicationDataController.getInstance().LOADINGUSER && ApplicationDataController.getInstance().getLocalUser()!= null) {
                    if (ApplicationDataController.getInstance().getLocalUser() != null && ApplicationDataController.getInstance().getLocalUser().getEmail() == null) {
                        logOut();
                    }
                } else {
                    ApplicationDataController.getInstance().addOnUserDataListener(new ApplicationDataController.onUserDataListener() {
                        @Override
                        public void onUserLoadedEvent(User user) {
                            if (user.getEmail() == null)
                                logOut();
                        }

                        @Override
                        public void onUserLoadError(String message) {
                        }
                    });
                }
            }
        } else { //START LOGIN ACTIVITY
            // With no session and no Firebase user, sign-in is offered with email/password, Google
            // and Facebook providers, and the result comes back under the inherited RC_SIGN_IN
            // request code.
            List<AuthUI.IdpConfig> providers = Arrays.asList(
                    new AuthUI.IdpConfig.Builder("password").build(),
                    new AuthUI.IdpConfig.Builder("google.com").build(),
                    new AuthUI.IdpConfig.Builder("facebook.com").build());

            // Create and launch sign-in intent
            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setTheme(R.style.SessionTheme)
                            .setLogo(R.drawable.logo_zenmelor)
                            .setTosUrl("http://www.app-terms.example/terminos")
                            .setProviders(providers)
                            .build(),
                    RC_SIGN_IN);
        }
    }

    /**
     * Asks for confirmation before signing out; the cancel button only closes the dialog.
     */
    private void openSignOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEditActivity.this,R.style.AlertDialogCustom);
        builder.setMessage(R.string.sign_out_dialog_message).setTitle(R.string.sign_out_dialog_title);

        final AppCompatActivity activity = ProfileEditActivity.this;

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button

                FirebaseSession.logOut(getApplicationContext());
                DevicesController.deleteToken();
                ApplicationDataController.getInstance().updateLocalUser(null);
                //Clean data
                AuthUI.getInstance().signOut(activity).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // App data is reset and MainActivity opened only after FirebaseUI reports
                        // the sign-out task complete, whether or not it succeeded.
                        ApplicationDataController.getInstance().resetData();
                        startActivity(new Intent(activity, MainActivity.class));
                        finish();
                    }
                });
                // The dialog closes right away, without waiting for the sign-out task.
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Visibility and the enabled state always change together in this pair of methods.
     */
    public void showFab() {
        mFab.setEnabled(true);
        mFab.show();
    }

    public void hideFab() {
        mFab.setEnabled(false);
        mFab.hide();
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it returns false at once
     * and the request runs asynchronously, so callers must not wait for the gallery here.
     */
    public boolean requestExternalStoragePermissions() {
        boolean result = false;

        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                final Activity activity = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AlertDialogCustom);
                        builder.setTitle(R.string.should_show_permission_dialog_title);
                        builder.setMessage(R.string.should_show_permission_storage_message);
                        // The explanation dialog cannot be cancelled, so the user must press OK,
                        // and OK is what makes the permission request.
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();

                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

            }
        } else {
            //Already have permission
            result = true;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code is handled; any other code, and a denial, leaves the
        // screen unchanged.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, open the gallery.
                    mProfileEditFragment.openGallery();

                }
                return;
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds a "restart" flag to the state the superclass saves.
        outState.putBoolean("restart", true);
    }
}
