/*
 * Hosts the remittance feed, following the same flow as the deal timeline. onCreate attaches a
 * TimeLineRemittanceFragment, adds a banner ad and wires a floating button that opens
 * RemittanceActivity unless the remittance limit is reached. It then starts a session from an
 * email extra and handles the change-profile and dynamic-link extras. The feed is loaded from the
 * base-class hooks for permission, session and location, and filtered through the application's
 * shared currency filter, which also sets the menu icon. The banner is paused, resumed and
 * destroyed with the activity.
 */
package com.zenmelor.app.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenmelor.app.R;
import com.zenmelor.app.adapters.filter.FilterEntityCurrencyAdapter;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.AdHelper;
import com.zenmelor.app.helpers.DynamicLinkHelper;
import com.zenmelor.app.helpers.FirebaseSession;
import com.zenmelor.app.ui.application.MainApp;
import com.zenmelor.app.ui.fragments.TimeLineRemittanceFragment;

/**
 * Represents the TimeLineRemittance view Users can post or filter there publications
 */
public class TimeLineRemittanceActivity extends DrawerActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Built once in onCreate and used by every later hook to load, refresh or filter the
     * remittance feed.
     */
    private TimeLineRemittanceFragment mTimeLineFragment;
    /**
     * Held so onPause, onResume and onDestroy act on the same banner that onCreate created.
     */
    private AdView mAdView;

    /**
     * Initializes the fragmen that shows the feed like the layout width the help of the FAB the user
     * can post new publications.
     *
     * @param savedInstanceState saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the remittance layout and the shared timeline menu to the base class before the
        // view lookups below.
        super.postCreate(R.layout.activity_time_line_remittance, R.menu.timeline);
        Bundle params = new Bundle();
        // The progress label travels as a string resource id under the key progressLabel.
        params.putInt("progressLabel", R.string.timeline_remittances_progress_label);
        mTimeLineFragment = new TimeLineRemittanceFragment();
        // The fragment receives a back-reference to this activity as well as its arguments.
        mTimeLineFragment.setMyActivity(this);
        mTimeLineFragment.setArguments(params);
        // replace clears any fragment already in timeLineView before adding this one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.timeLineView, mTimeLineFragment)
                .commit();

        // create ad object
        FrameLayout frameAdView = (FrameLayout) findViewById(R.id.layoutAdView);
        // Unit id and size are both set before loadAd, which the ads library requires of a banner
        // built in code.
        mAdView = new AdView(this);

        // pick the production or the test ad unit
        String appId = "com.zenmelor.app";
        if (appId.equalsIgnoreCase("com.zenmelor.app")) {
            Log.i("TimeLineRemittanceActiv", "Admob BANNER: Loading PRODUCTION banner");
            mAdView.setAdUnitId(getString(R.string.timeline_admob_unitid));
        } else {
            Log.i("TimeLineRemittanceActiv", "Admob BANNER: Loading TEST banner");
            mAdView.setAdUnitId(getString(R.string.banner_admob_unitid_test));
        }

        mAdView.setAdSize(AdSize.BANNER);

        // start ad loading request
        mAdView.loadAd(AdHelper.getInstance().getAdRequest());

        // add ad to layout
        frameAdView.addView(mAdView);
        // showAds only toggles the container between VISIBLE and GONE; the ad request is made
        // regardless.
        frameAdView.setVisibility(AdHelper.getInstance().showAds() ? View.VISIBLE : View.GONE);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        assert fab != null;
        final Activity activity = this;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without login, a tap closes this screen rather than opening the remittance form.
                if (((MainApp) getApplication()).isWithoutLogin()) {
                    finish();
                } else {
                    // Unlike the deal timeline, no local-user check is made; at the shared
                    // remittance limit a long snackbar with the max-remittance message is shown
                    // instead of navigating.
                    if (!ApplicationDataController.getInstance().hasMaxRemittances()) {
                        Intent intent
                                = new Intent(activity, RemittanceActivity.class);
                        startActivity(intent);
                    } else {
                        Snackbar snackbar = Snackbar
                                .make(view, R.string.max_number_of_remittance_label, Snackbar.LENGTH_LONG);
                        snackbar.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {}
                        });
                        snackbar.show();

                    }
                }

            }
        });
        // Session start follows the launching intent: a non-empty email goes to
        // initSession(email), a null or empty one to initSession(), and a missing email extra
        // skips both.
        if (getIntent().hasExtra("email")) {
            String email = getIntent().getExtras().getString("email");
            if (email != null && !email.isEmpty()){
                initSession(email);
            }else{
                initSession();
            }
        }

        // The prompt to switch to remittances appears only when change_profile is true; it
        // defaults to false.
        if (getIntent().getBooleanExtra("change_profile", false)) {
            showChangeToRemittances();
        }

        if(getIntent().getBooleanExtra("pending_dynamic_link", false)){

            // With the app marked loaded, the pending offer opens right away under the extra
            // TransactionId; otherwise only the static pendingLoadOffer flag is set.
            if(DynamicLinkHelper.loadedApp){
                Intent intent = new Intent(getBaseContext(), OfferProfileActivity.class);
                intent.putExtra("TransactionId", DynamicLinkHelper.pendingOfferID);
                intent.putExtra("pending_dynamic_link", true);
                startActivity(intent);
            }else{
                DynamicLinkHelper.pendingLoadOffer = true;
            }
        }


    }

    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();
        // After the base class handles the grant, the feed is loaded if the fragment exists.
        if (mTimeLineFragment != null) {
            mTimeLineFragment.loadData();
        }
    }

    @Override
    protected void afterSession() {
        // User data is refreshed before the profile check.
        updateUserData();

        // An incomplete profile clears the without-login flag, opens ProfileEditActivity with
        // isFirstTime true and finishes, so no feed load happens; otherwise the feed loads.
        if (!FirebaseSession.getUserProfileComplete(MainApp.getInstance().getApplicationContext())) {
            ((MainApp) getApplication()).setWithoutLogin(false);
            String isFirstEdition = MainApp.getInstance().getApplicationContext().getString(R.string.isFirstProfileEditionId);
            SharedPreferences sharedPref = MainApp.getInstance().getApplicationContext().getSharedPreferences(isFirstEdition,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            sharedPref.getBoolean(isFirstEdition, true);
            editor.apply();

            Intent intent
                    = new Intent(getBaseContext(), ProfileEditActivity.class);
            intent.putExtra("isFirstTime", true);
            startActivity(intent);
            // Finishing keeps this screen off the back stack behind the profile editor.
            finish();
        } else {
            if (mTimeLineFragment != null) {
                mTimeLineFragment.loadData();
            }
        }
    }

    /**
     * Override to load timeline feed after user location is detected
     */
    @Override
    protected void onLocationUpdated() {
        super.onLocationUpdated();

        // A location update starts a load only when none is running or done; finished data is
        // reapplied through setLoadedData, and a load in progress is left alone.
        if (!mTimeLineFragment.isDataLoadingOrLoaded()) {
            mTimeLineFragment.loadData();
        } else {
            if (mTimeLineFragment.isDataLoaded()) {
                mTimeLineFragment.setLoadedData();
            }
        }
    }

    /**
     * Show error if no location is detected. User should update location settings
     */
    @Override
    protected void onNoLocationReceived() {
        super.onNoLocationReceived();
        // The theme is set to AppTheme before the AlertDialogCustom dialog is built.
        setTheme(R.style.AppTheme);
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this,
                R.style.AlertDialogCustom);
        builder.setMessage("Please be sure that you have the location activated.")
                .setTitle("No location detected");
        final Activity activity = this;
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK relaunches TimeLineRemittanceActivity and finishes this instance, so
                        // onCreate's setup repeats from the start.
                        Intent intent
                                = new Intent(activity, TimeLineRemittanceActivity.class);
                        startActivity(intent);
                        finish();
                    }

                });
        // Cancel just closes the dialog without starting anything.
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                }
        );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Applies the current filter to the timeline and refreshes the menu icons
     */
    @Override
    protected void applyFilter() {
        if (mTimeLineFragment != null) {
            // Invalidating the menu triggers onPrepareOptionsMenu, which refreshes the filter icon
            // before the fragment refilters; nothing runs if the fragment is missing.
            invalidateOptionsMenu();
            mTimeLineFragment.applyFilter();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        FilterEntityCurrencyAdapter filter = ((MainApp) getApplication()).getFilterCurrency();
        // Active means a filter exists and either its offer or its need list is non-empty; for
        // example, one offer currency and no need currencies show the enabled icon.
        if (filter != null &&
                (!filter.getOffer().isEmpty() || !filter.getNeed().isEmpty())) {
            // Assumes the filter action is the item at index 1 of the timeline menu.
            menu.getItem(1).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_filter_enable));
        } else {
            menu.getItem(1).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_filter_disable));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the activity is paused. Pauses the banner ad.
     */
    @Override
    public void onPause() {
        // The banner is paused before the base class.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Called after stop or when the activity is first created (after onCreate()).
     * Used to resume the banner ad.
     */
    @Override
    public void onResume() {
        // The base class resumes first, then the banner, mirroring onPause.
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Called when the activity is being destroyed.
     */
    @Override
    public void onDestroy() {
        // The banner is destroyed before the base-class teardown; a new one is built in every
        // onCreate.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
