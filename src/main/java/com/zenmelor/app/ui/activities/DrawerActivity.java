/*
 * A base screen for activities with a navigation drawer. Subclasses call postCreate with their
 * layout and options-menu resource. postCreate wires the toolbar, a drawer toggle that opens and
 * closes the drawer on its own click handler, the navigation header, and listeners on the
 * ApplicationDataController singleton. Which drawer rows show depends on three things: the login
 * and offers/remittances modes kept in MainApp, the local user's paid verification, and PayU
 * visibility. checkMenu re-applies this on every resume and when the user loads. The inbox badge
 * is recounted from the singleton's received lists, and the listeners are removed when the screen
 * finishes or is destroyed. Most drawer items start another screen and finish this one.
 */
package com.zenmelor.app.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.adapters.filter.FilterEntityCurrencyAdapter;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.DevicesController;
import com.zenmelor.app.controllers.PayUController;
import com.zenmelor.app.helpers.CircleTransform;
import com.zenmelor.app.helpers.FirebaseSession;
import com.zenmelor.app.model.Rating;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;
import com.zenmelor.app.ui.fragments.LogoutDialog;
import com.zenmelor.app.ui.fragments.filter.FilterDialog;

import java.util.ArrayList;

/**
 * onCreate only calls super, so nothing here is set up until a subclass calls postCreate after
 * setting itself up. onResume and checkMenu assume the layout from postCreate is already in place.
 */
public class DrawerActivity extends AppCoreActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Null until postCreate runs. onResume uses this null check to skip the badge refresh before
     * the drawer exists.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Copied from the singleton. It stays null until the user-loaded event fires if the user was
     * not loaded when the screen was built.
     */
    protected User mLocalUser;
    private TextView mLocalUserName;
    private TextView mLocalUserEmail;
    private ImageView mLocalUserImage;
    public static final Integer PROFILE_OFFERS=1;
    public static final Integer PROFILE_REMITTANCES=2;
    public static final String PROFILE="profile";
    public static final String CHANGE_PROFILE="change_profile";

    /**
     * Menu resource id passed to postCreate and inflated later in onCreateOptionsMenu, not a Menu
     * object.
     */
    private int menu;
    /**
     * Header inflated at runtime in postCreate. fillUserData looks up the name, email and avatar
     * views inside it.
     */
    private View headerView;
    /**
     * Action view attached to the nav_inbox row. initializeCountDrawer writes the unread count
     * into it.
     */
    private TextView inboxNumberText;

    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;

    // Kept so that the screen can take them off the singleton once it ends.
    private ApplicationDataController.onUserDataListener mUserDataListener;
    /**
     * Assigned only by updateUserData, separately from mUserDataListener, so each can be removed
     * on its own.
     */
    private ApplicationDataController.onUserDataListener mUpdatedUserDataListener;
    private ApplicationDataController.onZeepReceivedDataListener mZeepReceivedListener;
    /**
     * Stays null when another drawer screen had already registered a ratings listener at
     * postCreate time.
     */
    private ApplicationDataController.onRatingsToQualifyDataListener mRatingsToQualifyListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * setContentView must run first, because every findViewById below depends on the inflated
     * layout. The menu id is stored before checkMenu so onCreateOptionsMenu can use it later.
     */
    @SuppressLint("RestrictedApi")
    protected void postCreate( int layout, int menu) {
        setContentView(layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Shows the navigation button on the toolbar. The toggle's own drawer indicator is turned
        // off further down, so this button carries the icon that changeDrawerIcon sets.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // deshabilito el default icon para que no aparezca el drawer del syncstate
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

        this.menu = menu;

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is built even if the layout has no drawer_layout. It is only attached as the
        // drawer listener when the drawer exists.
        mDrawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if(drawer !=null)
            drawer.setDrawerListener(mDrawerToggle);
        // With the indicator disabled, the toggle no longer opens the drawer itself. The click
        // listener set next does it instead, and the icon comes from setHomeAsUpIndicator.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        // agrego el onclick para el icon
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            // Looks the drawer up on each click and flips it between open and closed on the START
            // edge.
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if(drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
                }
            }

        });

        mDrawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Must come before fillUserData, which reads its views from this header.
        headerView = navigationView.inflateHeaderView(R.layout.nav_header_main);

        // Run before the user is known. At this point paid verification counts as false, so the
        // menu is refreshed again once the user loads.
        checkMenu();


        // A cached user fills the header at once. Otherwise a listener waits for the load and then
        // also reruns checkMenu, because the verification rows depend on the user.
        mLocalUser = ApplicationDataController.getInstance().getLocalUser();
        if (mLocalUser != null) {
            fillUserData();
        } else {
            mUserDataListener = new ApplicationDataController.onUserDataListener() {

                @Override
                public void onUserLoadedEvent(User user) {
                    //actualizo el user del parent
                    mLocalUser = ApplicationDataController.getInstance().getLocalUser();
                    fillUserData();
                    checkMenu();

                }

                @Override
                public void onUserLoadError(String message) {


                }
            };
            ApplicationDataController.getInstance().addOnUserDataListener(mUserDataListener);
        }

        // Must follow the navigation view setup, since it reads the drawer menu.
        inboxNumberText=(TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_inbox));

        // Only the added event does work, recounting the badge. Every drawer screen registers one
        // of these, and each is released in releaseListeners.
        mZeepReceivedListener = new ApplicationDataController.onZeepReceivedDataListener() {
            @Override
            public void onZeepReceivedLoadedEvent(ArrayList<Request> zeepList) {

            }

            @Override
            public void onZeepReceivedLoadError(String message) {

            }

            @Override
            public void onZeepReceivedAdded(Request zeep) {

                initializeCountDrawer();
            }

            @Override
            public void onZeepReceivedDeleted(String removedKey) {

            }
        };
        ApplicationDataController.getInstance().addOnZeepReceivedDataListener(mZeepReceivedListener);

        //solo si todavia no hay un listener registrado para las calificaciones
        if(ApplicationDataController.getInstance().getOnRatingsToQualifyDataListenerList().size()==0){
            mRatingsToQualifyListener = new ApplicationDataController.onRatingsToQualifyDataListener() {
                @Override
                public void onRatingsLoadedEvent(ArrayList<Rating> ratingsList) {

                }

                @Override
                public void onRatingsAdded(Rating rating) {

                    initializeQualify();
                }

                @Override
                public void onRatingsDeleted(String removedKey) {

                }

                @Override
                public void onRatingsLoadError(String message) {

                }
            };
            ApplicationDataController.getInstance().addOnRatingsToQualifyDataListener(mRatingsToQualifyListener);
        }




    }

    /**
     * Without login, only the no-login and logout groups are switched and the other groups are
     * left as they were. With login, the two branches differ only in which of deals/remittances
     * shows and which switch row gets the checked icon. Example: offers mode with PayU visible and
     * an unverified user shows nav_get_verified, hides nav_user_verified, shows nav_deals and
     * checks nav_use_offer.
     */
    protected void checkMenu(){
        boolean usingRemittances;
        //refresh the menu
        if(((MainApp)getApplication()).isWithoutLogin()){
            getNavigationView().getMenu().setGroupVisible(R.id.group_no_login,true);
            getNavigationView().getMenu().setGroupVisible(R.id.group_logout,false);

        }
        else{
            getNavigationView().getMenu().setGroupVisible(R.id.group_no_login,false);
            getNavigationView().getMenu().setGroupVisible(R.id.group_logout,true);

            //obtengo la info de la aplicacion
            usingRemittances = ((MainApp) getApplication()).isUsingLikeRemittance();
            // A missing local user counts as not verified.
            boolean paidVerification = (ApplicationDataController.getInstance().getLocalUser()!=null)?ApplicationDataController.getInstance().getLocalUser().isPaidVerified():false;
            // When PayU is hidden, both verification rows are hidden whatever the user's status.
            boolean paidVisible = getPayUVisible();

            //displays the options
            getNavigationView().getMenu().setGroupVisible(R.id.group_login,true);
            getNavigationView().getMenu().setGroupVisible(R.id.group_switch,true);

            if(!usingRemittances){

                //controles de usuario sobre el pago de comision
                if(paidVisible) {
                    getNavigationView().getMenu().findItem(R.id.nav_get_verified).setVisible(!paidVerification);
                    getNavigationView().getMenu().findItem(R.id.nav_user_verified).setVisible(paidVerification);
                }
                else{
                    getNavigationView().getMenu().findItem(R.id.nav_get_verified).setVisible(false);
                    getNavigationView().getMenu().findItem(R.id.nav_user_verified).setVisible(false);
                }

                //personales
                getNavigationView().getMenu().findItem(R.id.nav_deals).setVisible(true);
                getNavigationView().getMenu().findItem(R.id.nav_remittances).setVisible(false);

                //switch
                getNavigationView().getMenu().findItem(R.id.nav_use_remittance).setIcon(R.drawable.ic_mode_non_checked);
                getNavigationView().getMenu().findItem(R.id.nav_use_offer).setIcon(R.drawable.ic_mode_checked);
            }
            else{
                if(paidVisible) {
                    //controles de usuario sobre el pago de comision
                    getNavigationView().getMenu().findItem(R.id.nav_get_verified).setVisible(!paidVerification);
                    getNavigationView().getMenu().findItem(R.id.nav_user_verified).setVisible(paidVerification);
                }
                else{
                    getNavigationView().getMenu().findItem(R.id.nav_get_verified).setVisible(false);
                    getNavigationView().getMenu().findItem(R.id.nav_user_verified).setVisible(false);
                }

                //personales
                getNavigationView().getMenu().findItem(R.id.nav_deals).setVisible(false);
                getNavigationView().getMenu().findItem(R.id.nav_remittances).setVisible(true);

                //switch
                getNavigationView().getMenu().findItem(R.id.nav_use_remittance).setIcon(R.drawable.ic_mode_checked);
                getNavigationView().getMenu().findItem(R.id.nav_use_offer).setIcon(R.drawable.ic_mode_non_checked);
            }
        }
    }


    /**
     * Looks the view up on each call rather than keeping a reference, so callers always get the
     * current layout's view.
     */
    public NavigationView getNavigationView(){
        return (NavigationView) findViewById(R.id.nav_view);

    }

    /**
     * Back first closes an open drawer and only falls through to the normal back action when the
     * drawer is already closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(this.menu, menu);
        return true;


    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The switch methods call invalidateOptionsMenu, so this runs again after a mode change
        // and hides the currency filter in remittance mode.
        boolean usingRemittances = ((MainApp)getApplication()).isUsingLikeRemittance();

        // The null check lets subclass menus that have no filter item pass through untouched.
        if(menu.findItem(R.id.action_filter)!=null){

            if(!usingRemittances){
                menu.findItem(R.id.action_filter).setVisible(true);

            }
            else{
                //ocultar entonces el filtro de monedas
                menu.findItem(R.id.action_filter).setVisible(false);

            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Calculator and filter are consumed here. Any other id goes to the superclass, which
        // handles Home/Up.
        boolean handled;
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_calc) {
            Intent intent = new Intent(this.getBaseContext(), CalcActivity.class);
            startActivity(intent);
            handled=true;
        }else if(id==R.id.action_filter){
            //abro el filtro popup
            openFilterDialog();
            handled=true;
        }
        else
            handled= super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * The chosen filter is stored on MainApp, where it outlives this screen. applyFilter then
     * gives the subclass a chance to redraw.
     */
    public void openFilterDialog() {
        // Create an instance of the dialog fragment and show it
        FragmentManager fm = getSupportFragmentManager();
        FilterDialog dialogFragment = new FilterDialog ();
        dialogFragment.show(fm, "PopupFilter");
        dialogFragment.setCallback(new FilterDialog.FilterDialogAction(){
            @Override
            public void onOkFilter(FilterEntityCurrencyAdapter filterEntityCurrencyAdapter) {
                //seteo el filter en la aplicacion
                ((MainApp)getApplication()).setFilterCurrency(filterEntityCurrencyAdapter);
                applyFilter();
            }
        });
    }

    /**
     * Empty hook, called after a filter is confirmed. Subclasses that list filtered data override
     * it.
     */
    protected void applyFilter() {
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.nav_get_verified || id == R.id.nav_user_verified) {
            intent = new Intent(this.getBaseContext(), PaidVerificationActivity.class);
            startActivity(intent);
        }else if (id == R.id.nav_search) {

            // Search and inbox each pick the offers or remittances screen from the current mode in
            // MainApp.
            if(!((MainApp)getApplication()).isUsingLikeRemittance()) {
                intent = new Intent(this.getBaseContext(), TimeLineActivity.class);
                startActivity(intent);
                finish();
            }
            else{
                intent = new Intent(this.getBaseContext(), TimeLineRemittanceActivity.class);
                startActivity(intent);
                finish();
            }

        } else if (id == R.id.nav_profile) {
            intent = new Intent(this.getBaseContext(), ProfileActivity.class);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_deals) {
            intent = new Intent(this.getBaseContext(), DealsActivity.class);
            startActivity(intent);
            finish();

        } else if(id == R.id.nav_remittances) {
            intent = new Intent(this.getBaseContext(), RemittancesActivity.class);
            startActivity(intent);
            finish();

        }else if(id == R.id.nav_inbox){

            if(!((MainApp)getApplication()).isUsingLikeRemittance()) {
                intent = new Intent(this.getBaseContext(), InboxActivity.class);
                startActivity(intent);
                finish();
            }
            else{
                intent = new Intent(this.getBaseContext(), InboxRemittancesActivity.class);
                startActivity(intent);
                finish();
            }
        } else if (id == R.id.nav_use_remittance) {
            //cambiar el estado de l menu, al switch correspondiente
           item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mode_checked));
            switchToRemittances();

        } else if (id == R.id.nav_use_offer) {
            item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mode_checked));
            switchToOffers();

        } else if (id == R.id.nav_sign_out) {
            FragmentManager fm = getSupportFragmentManager();
            LogoutDialog.newInstance(new LogoutDialog.LogoutActionCallback() {
                @Override
                public void onLogout() {
                    //llamada para el logout al firebase
                    //limpio las variables static
                    ((MainApp)getApplication()).setUsingLikeRemittance(false);
                    FirebaseSession.logOut(getApplicationContext());
                    DevicesController.deleteToken();
                    ApplicationDataController.getInstance().updateLocalUser(null);
                    AuthUI.getInstance().signOut(DrawerActivity.this).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            //end firebase object
                            FirebaseAuth.getInstance().signOut();
                            ApplicationDataController.getInstance().resetData();

                            startActivity(new Intent(DrawerActivity.this, MainActivity.class));
                            finish();
                        }
                    });
                }

                @Override
                public void onCancel() {
                }
            }).show(fm, "fragment_dialog_logout");
        } else if(id == R.id.nav_search_no_login) {
            intent = new Intent(this.getBaseContext(), TimeLineActivity.class);
            startActivity(intent);
            finish();

        }else if(id== R.id.nav_login) {
            intent = new  Intent(this, LoginInitActivity.class);
            startActivity(intent);
            finish();
        }

        // Runs even after finish() has been requested above, so the drawer is still closed on the
        // leaving screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Clears both loading flags on the singleton so the new list loads fresh. It stores the mode
     * and opens the remittance timeline with CHANGE_PROFILE set to true. switchToOffers mirrors it
     * with the offers timeline.
     */
    public void switchToRemittances(){
        //cambiamos el set de objetos que se muestra

        ApplicationDataController.getInstance().LOADINGOFFERS =Boolean.FALSE;
        ApplicationDataController.getInstance().LOADINGREMITTANCES =Boolean.FALSE;

        ((MainApp)getApplication()).setUsingLikeRemittance(true);
        invalidateOptionsMenu();

        Intent intent = new Intent(this.getBaseContext(), TimeLineRemittanceActivity.class);
        intent.putExtra(CHANGE_PROFILE,true);
        startActivity(intent);
        finish();
    }

    /**
     * Same steps as switchToRemittances, but it sets offers mode and starts TimeLineActivity.
     */
    public void switchToOffers(){
        //cambiamos el set de objetos que se muestra
        ApplicationDataController.getInstance().LOADINGOFFERS =Boolean.FALSE;
        ApplicationDataController.getInstance().LOADINGREMITTANCES =Boolean.FALSE;


        ((MainApp)getApplication()).setUsingLikeRemittance(false);
        invalidateOptionsMenu();

        Intent intent = new Intent(this.getBaseContext(), TimeLineActivity.class);
        intent.putExtra(CHANGE_PROFILE,true);
        startActivity(intent);
        finish();

    }

    /**
     * Requires a non-null mLocalUser and a header from postCreate. A null or empty image URL falls
     * back to the default avatar; otherwise Picasso loads it cropped to a circle. Each call
     * replaces the avatar click listener, which opens the profile and finishes this screen.
     */
    private void fillUserData() {
        mLocalUserName = (TextView)headerView.findViewById(R.id.local_user_name);
        mLocalUserEmail = (TextView) headerView.findViewById(R.id.local_user_email);
        mLocalUserImage = (ImageView) headerView.findViewById(R.id.imageView);

        mLocalUserName.setText(mLocalUser.getName());
        mLocalUserEmail.setText(mLocalUser.getEmail());
        if (mLocalUser.getImageUrl() != null && !mLocalUser.getImageUrl().equals("")) {
            Picasso.with(this)
                    .load(mLocalUser.getImageUrl())
                    .transform(new CircleTransform())
                    .into(mLocalUserImage);
        } else {
            mLocalUserImage.setImageResource(R.drawable.ic_default_avatar);
        }

        final Activity activity = this;

        mLocalUserImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProfileActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Counts remittances or zeeps received, depending on the mode. For example, 150 shows "99+"
     * with the alert icon, 5 shows "5" with the alert icon, and 0 clears the text and restores the
     * plain menu icon.
     */
    private void initializeCountDrawer(){
        inboxNumberText.setGravity(Gravity.CENTER_VERTICAL);
        inboxNumberText.setTypeface(null, Typeface.BOLD);

        inboxNumberText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        int number;

        if(((MainApp)getApplication()).isUsingLikeRemittance())
            number=ApplicationDataController.getInstance().getRemittancesReceived().size();
        else
            number=ApplicationDataController.getInstance().getZeepReceived().size();

        // Caps the label at three characters so the badge keeps its width.
        if(number>99) {
            inboxNumberText.setText("99+");
            changeDrawerIcon(R.drawable.ic_menu_alert);
        }
        else {
            if (number > 0) {
                inboxNumberText.setText("" + number);
                changeDrawerIcon(R.drawable.ic_menu_alert);

            }
            else {
                inboxNumberText.setText("");
                changeDrawerIcon(R.drawable.ic_menu_white_24dp);
            }
        }
    }

    /**
     * Takes effect because the drawer indicator was disabled in postCreate, so the home-as-up
     * indicator is what the toolbar shows.
     */
    private void changeDrawerIcon(int icon) {
        mDrawerToggle.setHomeAsUpIndicator(icon);
    }


    @Override
    protected void afterSession() {

    }

    @Override
    protected void onResume() {
        // Refreshes the badge and menu after returning from another screen, since the counts or
        // mode may have changed meanwhile.
        super.onResume();

        if(mDrawerToggle!=null){
            initializeCountDrawer();
        }

        checkMenu();
    }

    /**
     * A finishing screen lets go of the singleton here, before the next drawer screen is created,
     * so that the next one registers the ratings listener in its place.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            releaseListeners();
        }
    }

    @Override
    protected void onDestroy() {
        releaseListeners();
        super.onDestroy();
    }

    /**
     * Any of these fields may still be null when its listener was never created.
     */
    private void releaseListeners() {
        ApplicationDataController.getInstance().removeOnUserDataListener(mUserDataListener);
        ApplicationDataController.getInstance().removeOnUserDataListener(mUpdatedUserDataListener);
        ApplicationDataController.getInstance().removeOnZeepReceivedDataListener(mZeepReceivedListener);
        ApplicationDataController.getInstance().removeOnRatingsToQualifyDataListener(mRatingsToQualifyListener);
    }

    /**
     * Acts only when ratings are pending, then replaces this screen with QualifyActivity.
     */
    private void initializeQualify(){
        if(ApplicationDataController.getInstance().getRatingsToQualify().size()>0)
        {
            //seteamos un pendiente de la calificacion
            Intent intent = new Intent(this.getBaseContext(), QualifyActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Lets subclasses and fragments reach the toggle, for example to change its indicator.
     */
    public ActionBarDrawerToggle getMDrawerToggle() {
        return mDrawerToggle;
    }

    /**
     * Works like the user branch of postCreate but does not rerun checkMenu. Its listener goes
     * into a separate field so releaseListeners can remove it; if the user is still null on
     * repeated calls, each call replaces the stored listener.
     */
    public void updateUserData() {
        mLocalUser = ApplicationDataController.getInstance().getLocalUser();
        if (mLocalUser != null) {
            fillUserData();
        } else {
            mUpdatedUserDataListener = new ApplicationDataController.onUserDataListener() {
                @Override
                public void onUserLoadedEvent(User user) {
                    //actualizo el user del parent
                    mLocalUser = ApplicationDataController.getInstance().getLocalUser();
                    fillUserData();
                }

                @Override
                public void onUserLoadError(String message) {

                }
            };
            ApplicationDataController.getInstance().addOnUserDataListener(mUpdatedUserDataListener);
        }
    }


    /**
     * Shows the snackbar on the activity's content root, so it needs no particular view in the
     * subclass layout.
     */
    protected void showChangeToRemittances() {


        showChangeProfileSnackbar(DrawerActivity.this, findViewById(android.R.id.content),getString(R.string.notification_switch_remittances));

    }

    protected void showChangeToOffers() {


        showChangeProfileSnackbar(DrawerActivity.this, findViewById(android.R.id.content),getString(R.string.notification_switch_offers));

    }



    /**
     * Static, so other screens can use it with their own context and view. It colours the bar with
     * the accent colour and the text white; snackbar_text is the design library's id for the
     * message view.
     */
    public static void showChangeProfileSnackbar(Context context, View view, String msg){

        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);

        // Changing message text color
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));

        snackbar.show();

    }

    /**
     * Delegates to the PayUController singleton. checkMenu reads it on each refresh, not once.
     */
    private boolean getPayUVisible(){
        return PayUController.getInstance().GetVisible();
    }

}
