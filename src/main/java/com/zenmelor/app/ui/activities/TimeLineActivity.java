/*
 * Hosts the deal feed. onCreate attaches a TimeLineFragment, adds a banner ad and wires a floating
 * button that opens OfferActivity unless the deal limit is reached. It then starts a session when
 * an email extra is present and handles the change-profile and dynamic-link extras. The fragment's
 * data is loaded from the base-class hooks: after a permission grant, after the session when the
 * profile is complete, and on a location update when no load is running or finished. The
 * application object supplies the without-login flag and the currency filter behind the menu's
 * filter icon, while the banner follows pause, resume and destroy.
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
import com.zenmelor.app.ui.fragments.TimeLineFragment;

/**
 * Represents the TimeLine view Users can post or filter there publications
 */
public class TimeLineActivity extends DrawerActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created once in onCreate and reused by the permission, session, location and filter hooks to
     * load, refresh or filter the feed.
     */
    private TimeLineFragment mTimeLineFragment;
    /**
     * Kept as a field so the lifecycle methods pause, resume and destroy the same banner instance
     * that onCreate built.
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
        // Hands the timeline layout and menu resources to the base class before any view lookup
        // below.
        super.postCreate(R.layout.activity_time_line, R.menu.timeline);
        Bundle params = new Bundle();
        // Passes the progress text as a string resource id under the key progressLabel, not as the
        // text itself.
        params.putInt("progressLabel", R.string.timeline_progress_label);
        mTimeLineFragment = new TimeLineFragment();
        // Gives the fragment a back-reference to this activity in addition to its arguments
        // bundle.
        mTimeLineFragment.setMyActivity(this);
        mTimeLineFragment.setArguments(params);
        // replace removes any fragment already in timeLineView, so the container never holds two
        // feeds at once.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.timeLineView, mTimeLineFragment)
                .commit();

        // create ad object
        FrameLayout frameAdView = (FrameLayout) findViewById(R.id.layoutAdView);
        // The banner is built in code; its unit id and size must both be set before loadAd, or the
        // ads library rejects the load.
        mAdView = new AdView(this);

        // pick the production or the test ad unit
        String appId = "com.zenmelor.app";
        if (appId.equalsIgnoreCase("com.zenmelor.app")) {
            Log.i("TimeLineActivity", "Admob BANNER: Loading PRODUCTION banner");
            mAdView.setAdUnitId(getString(R.string.timeline_admob_unitid));
        } else {
            Log.i("TimeLineActivity", "Admob BANNER: Loading TEST banner");
            mAdView.setAdUnitId(getString(R.string.banner_admob_unitid_test));
        }

        mAdView.setAdSize(AdSize.BANNER);

        // start ad loading request
        mAdView.loadAd(AdHelper.getInstance().getAdRequest());

        // add ad to layout
        frameAdView.addView(mAdView);
        // The ad is requested either way; showAds only decides between VISIBLE and GONE, and GONE
        // also gives back the container's layout space.
        frameAdView.setVisibility(AdHelper.getInstance().showAds() ? View.VISIBLE : View.GONE);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        assert fab != null;
        final Activity activity = this;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // In without-login mode a tap closes this screen instead of opening the offer
                // form.
                if (((MainApp) getApplication()).isWithoutLogin()) {
                    finish();
                } else {
                    // With no local user loaded, the tap does nothing.
                    if (mLocalUser != null) {
                        // At the deal limit held by the shared controller, a long snackbar with
                        // the max-deals message is shown instead of navigating.
                        if (!ApplicationDataController.getInstance().hasMaxDeals()) {
                            Intent intent
                                    = new Intent(activity, OfferActivity.class);
                            startActivity(intent);
                        } else {
                            Snackbar snackbar = Snackbar
                                    .make(view, R.string.max_number_of_deals_label, Snackbar.LENGTH_LONG);
                            snackbar.setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {}
                            });
                            snackbar.show();

                        }
                    }
                }

            }
        });

        // A non-empty email extra goes to initSession(email), a null or empty one to
        // initSession(), and no email extra starts no session here.
        if (getIntent().hasExtra("email")) {
            String email = getIntent().getExtras().getString("email");
            if (email != null && !email.isEmpty()){
                initSession(email);
            }else{
                initSession();
            }
        }

        // change_profile defaults to false, so the switch prompt shows only when the launching
        // intent asks for it.
        if (getIntent().getBooleanExtra("change_profile", false)) {
            showChangeToOffers();
        }

        if(getIntent().getBooleanExtra("pending_dynamic_link", false)){

            // When the app is marked loaded, the offer profile opens at once with pendingOfferID
            // as TransactionId; otherwise only the shared static pendingLoadOffer flag is set and
            // nothing opens here.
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
        // Runs the base-class handling first, then asks the fragment for data if it exists.
        if (mTimeLineFragment != null) {
            mTimeLineFragment.loadData();
        }
    }

    @Override
    protected void afterSession() {
        // Refreshes the user data before choosing between the profile editor and the feed.
        updateUserData();

        // An incomplete profile clears the without-login flag, opens ProfileEditActivity with
        // isFirstTime true and finishes, so the feed is not loaded; a complete profile loads the
        // feed.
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
            // Finishing removes the timeline from the back stack, so pressing back in the profile
            // editor does not return here.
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
        // A location update starts a load only when none is running or done; if loading has
        // finished, setLoadedData is called instead, and a load still in progress is left alone.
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
        // Applies AppTheme before the dialog is built with the AlertDialogCustom style.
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
                        // OK launches a fresh TimeLineActivity and finishes this one, so all of
                        // the setup in onCreate runs again.
                        Intent intent
                                = new Intent(activity, TimeLineActivity.class);
                        startActivity(intent);
                        finish();
                    }

                });
        // Cancel only dismisses the dialog and starts nothing.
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
            // invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, so the
            // filter icon matches the new filter; with no fragment yet, nothing happens.
            invalidateOptionsMenu();
            mTimeLineFragment.applyFilter();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        FilterEntityCurrencyAdapter filter = ((MainApp) getApplication()).getFilterCurrency();
        // The filter counts as active when it is set and either its offer or its need list is
        // non-empty; for example, no offer currencies and one need currency give the enabled icon.
        if (filter != null &&
                (!filter.getOffer().isEmpty() || !filter.getNeed().isEmpty())) {
            // Relies on the filter action sitting at index 1 of the timeline menu.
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
        // Pauses the banner first, then the base class.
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
        // Resumes the base class first, then the banner, the reverse of the order in onPause.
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
        // Destroys the banner before the base-class teardown; it is not reused, since each
        // onCreate builds a new one.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
