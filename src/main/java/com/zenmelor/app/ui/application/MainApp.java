/*
 * Sets up, once per process, crash reporting, the Facebook SDK with app-event logging, Firebase
 * analytics and storage, mobile ads, a fused location client and the Parse client. It publishes
 * itself and its application context through static getters, so callers depend on onCreate having
 * run first. Beyond setup it holds process-wide state that screens share: static visibility and
 * background flags, the selected profile image, device and user locations, a currency filter
 * adapter, and profile-edit fields. It also keeps a profile-mode choice stored in default shared
 * preferences.
 */
package com.zenmelor.app.ui.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FirebaseStorage;
import com.parse.Parse;
import com.zenmelor.app.R;
import com.zenmelor.app.adapters.filter.FilterEntityCurrencyAdapter;
import com.zenmelor.app.model.ImageUser;
import com.zenmelor.app.ui.activities.DrawerActivity;

import io.fabric.sdk.android.Fabric;

public class MainApp extends MultiDexApplication {

	public static final String TAG = MainApp.class.getSimpleName();

	/**
	 * These are two independent flags. Visibility follows the resumed/paused calls and background
	 * follows the started/stopped calls. Nothing in this class sets them, so callers must.
	 */
	private static boolean activityVisible;
	private static boolean appBackgroud;

	static {
		// Runs once at class load, before any activity inflates layouts, and turns on vector
		// drawable support from resources for the whole process.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Holds the application context rather than an activity, so keeping it in a static does not
	 * retain any screen.
	 */
	private static Context mContext;
	private static MainApp mInstance;

	public static Context getContext() {
		return mContext;
	}

	private FirebaseAnalytics mFirebaseAnalytics;
	private FirebaseStorage mFirebaseStorage;
	private Uri currentImageUserUri;
	private ImageUser currentImageUserSelected;
	private boolean withoutLogin = false;
	private FusedLocationProviderClient mFusedLocationClient;
	private Location mCurrentLocation;
	private FilterEntityCurrencyAdapter filterCurrency = null;
	private static SharedPreferences preferences;


	public com.zenmelor.app.model.Location userLocation = null;
	public int typeUserSelection = -1;
	public String NIT = null;

	@Override
	public void onCreate() {
		super.onCreate();

		Fabric.with(this, new Crashlytics());
		FacebookSdk.setApplicationId(getString(R.string.facebook_application_id));
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseStorage = FirebaseStorage.getInstance();

		if("com.zenmelor.app".equalsIgnoreCase("com.zenmelor.app")){
			Log.i(TAG, "Initialize ADMOB with PRODUCTION ID");
			MobileAds.initialize(this, getResources().getString(R.string.ADMOB_APP_ID));
		}else{
			Log.i(TAG, "Initialize ADMOB with TEST ID");
			MobileAds.initialize(this, getResources().getString(R.string.ADMOB_APP_ID_test));
		}

		// mInstance, mContext and preferences are assigned only here. getInstance, getContext and
		// the profile-mode methods must not be used before this point.
		mInstance = this;

		mContext = getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Client GPS Specifies
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		// The old Parse tables, read by the loaders that copy them into the database.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.server(getString(R.string.parse_server_url))
				.build());
	}

	public static synchronized MainApp getInstance() {
		return mInstance;
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	public static boolean isAppBackgroud() {
		return appBackgroud;
	}

	public static void activityStarted() {
		appBackgroud = false;
	}

	public static void activityStoped() {
		appBackgroud = true;
	}

	public FirebaseAnalytics getFirebaseAnalytics() {
		return mFirebaseAnalytics;
	}

	/**
	 * Builds one bundle with item ID, name and content type, then logs it under eventType, or
	 * under SELECT_CONTENT when eventType is empty. A null eventType throws from equals. Example:
	 * ("twitter", "Twitter", "verificaciones", "") logs a SELECT_CONTENT event.
	 */
	public void logFirebaseAnalyticsEvent(String itemId, String itemName, String contentType,
										  String eventType){
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);

		if (!eventType.equals("")){
			mFirebaseAnalytics.logEvent(eventType, bundle);
		}else{
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		}
	}

	public FirebaseStorage getFirebaseStorageRef() {
		return mFirebaseStorage;
	}

	public void setCurrentImageUserUri(Uri currentImageUserUri) {
		this.currentImageUserUri = currentImageUserUri;
	}

	public Uri getCurrentImageUserUri() {
		return currentImageUserUri;
	}

	public void setCurrentImageUserSelected(ImageUser currentImageUserSelected) {
		this.currentImageUserSelected = currentImageUserSelected;
	}

	public ImageUser getCurrentImageUserSelected() {
		return currentImageUserSelected;
	}


	public boolean isWithoutLogin() {
		return withoutLogin;
	}

	public void setWithoutLogin(boolean withoutLogin) {
		this.withoutLogin = withoutLogin;
	}

	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	/**
	 * A null location is ignored, so the last non-null value is kept rather than cleared.
	 */
	public void setCurrentLocation(Location mCurrentLocation) {
		if (mCurrentLocation != null)
			this.mCurrentLocation = mCurrentLocation;
	}

	public void setFilterCurrency(FilterEntityCurrencyAdapter filterCurrency){
		this.filterCurrency = filterCurrency;
	}

	public FilterEntityCurrencyAdapter getFilterCurrency(){
		return filterCurrency;
	}

	/**
	 * Asks the fused client only when fine or coarse location permission is granted. Otherwise, or
	 * when the client is null, it calls onSuccess with null synchronously and never calls
	 * onFailureListener, so callers must treat null as no fix. With permission, the listeners run
	 * later from the task.
	 */
	public void getLastLocation(OnSuccessListener<Location> onSuccessListener, OnFailureListener onFailureListener){
		if (mFusedLocationClient != null) {
			if ((ActivityCompat.checkSelfPermission(this,
					android.Manifest.permission.ACCESS_FINE_LOCATION)
					 == PackageManager.PERMISSION_GRANTED) ||
					(ActivityCompat.checkSelfPermission(this,
							android.Manifest.permission.ACCESS_COARSE_LOCATION)
					 == PackageManager.PERMISSION_GRANTED)) {
				Task<Location> lastLocation = mFusedLocationClient.getLastLocation();
				lastLocation.addOnSuccessListener(onSuccessListener);
				lastLocation.addOnFailureListener(onFailureListener);
			}else{
				onSuccessListener.onSuccess(null);
			}
		}else{
			onSuccessListener.onSuccess(null);
		}
	}

    public com.zenmelor.app.model.Location getUserLocation() {
        return userLocation;
    }

    public void setUserLocation(com.zenmelor.app.model.Location userLocation) {
        this.userLocation = userLocation;
    }

	/**
	 * Reads the int under key "profile" with PROFILE_OFFERS as the default, so this is true only
	 * after PROFILE_REMITTANCES has been stored.
	 */
	public boolean isUsingLikeRemittance(){
		return preferences.getInt("profile", DrawerActivity.PROFILE_OFFERS)
				== DrawerActivity.PROFILE_REMITTANCES;
	}

	/**
	 * apply() writes to disk in the background but updates the in-memory preferences at once, so
	 * isUsingLikeRemittance sees the new value immediately.
	 */
	public void setUsingLikeRemittance(boolean isUsingLikeRemittance){
		int profileType = isUsingLikeRemittance ? DrawerActivity.PROFILE_REMITTANCES :
				DrawerActivity.PROFILE_OFFERS;
		preferences.edit().putInt("profile", profileType).apply();
	}

    /**
     * Restores the three profile-edit fields to their initializer values: null location, -1
     * selection and null NIT.
     */
    public void clearEditProfile() {
        setUserLocation(null);
        typeUserSelection = -1;
        NIT = null;
    }
}
