/*
 * Shows the local user's profile as an editable form and saves it back through UserController.
 * Setup starts from onActivityCreated via setUpData, which works on a copy of the user held by
 * ApplicationDataController. The countries list may arrive later through an init-data listener.
 * The picture and the address are chosen in other activities via startActivityForResult; the
 * address coordinates come back through MainApp's stored user location and are reverse-geocoded
 * off the main thread before they fill the form. The user-type spinner position (0 prompt, 1 or 2)
 * decides which sections are visible and which checks run, and it is kept in MainApp together with
 * the NIT text so both survive recreation. A host calls updateUser with a saveUserActionListener,
 * which validates the form, copies it into the user and sends it.
 */
package com.zenmelor.app.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.UserController;
import com.zenmelor.app.helpers.CircleTransform;
import com.zenmelor.app.helpers.TextHelper;
import com.zenmelor.app.model.Country;
import com.zenmelor.app.model.Location;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.activities.ProfileEditActivity;
import com.zenmelor.app.ui.activities.UserAddressActivity;
import com.zenmelor.app.ui.application.MainApp;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Fields mirror the layout sections; the layout* containers are shown or hidden as a group by the
 * user-type spinner, while the single views are read and written on save.
 */
public class ProfileEditFragment extends Fragment {

    public static final String TAG = ProfileEditFragment.class.getSimpleName();
    /**
     * Request code for the image pick started by openGallery; onActivityResult matches on it to
     * start the upload.
     */
    public final int GALLERY_INTENT = 2;
    /**
     * Request code for UserAddressActivity; onActivityResult treats a result code of 1 for this
     * request as a chosen address.
     */
    public final int USER_LOCATION_ADDRESS = 120;
    /**
     * Passed to listener.onError when validation fails, so a caller can tell a rejected form from
     * an error text returned by UserController.
     */
    public static final String NO_VALID_USER = "No valid user";

    /**
     * Root view, inflated only while null, so a fragment whose view is created again keeps and
     * rebinds the same hierarchy.
     */
    private View v;
    /**
     * Working copy made with newInstance from the controller's local user; form edits go into it
     * and reach the controller only after a successful save or upload.
     */
    private User mLocalUser;
    /**
     * Gender labels with the prompt at index 0, so a spinner position is also an index into this
     * list.
     */
    private ArrayList<String> mGenderList;
    /**
     * Countries without the prompt; the country spinner has one extra leading entry, so spinner
     * position minus one indexes this list.
     */
    private ArrayList<Country> mCountryList;
    private ArrayList<String> mLanguagesList;
    /**
     * Names of mCountryList in the same order, backing the traveled-countries checkboxes index for
     * index.
     */
    private ArrayList<String> mCountriesNamesList;
    private AlertDialog.Builder mLanguagesDialog;
    private AlertDialog.Builder mTraveledCountriesDialog;
    private SimpleDateFormat dateFormatter;
    private DatePickerDialog mDatePickerDialog;
    /**
     * Location taken from MainApp after the address activity returns; showLocationSelected fills
     * in its address parts from the geocoder, and updateLocalUserInfo copies it into the user.
     */
    private Location locationSelected;

    private RelativeLayout mLoadingScreen;

    private LinearLayout layoutMemberSince, layoutBirth, layoutCountry, layoutGender, layoutTraveled, layoutLanguages;
    private TextInputLayout layoutAddressText, layoutNITText;

    private EditText mMemberSinceText;
    private ImageButton mMembeSincePickerButton;
    private EditText mBirthdayText;
    private ImageButton mBirthdayPickerButton;
    private TextView mTypeUserText;
    private EditText editNIT;
    protected Spinner mTypeUserSpinner;
    protected Spinner mCountrySpinner;
    protected Spinner mGenderSpinner;
    protected TextView mLanguagesText;
    private ImageButton mTraveledCountriesButton;
    private TextView mTraveledCountriesText;
    private ImageButton mLanguagesButton;
    private EditText mNameText;
    private EditText mAboutMeText;
    private EditText mEmailText;
    private ImageView mUserImage;
    private ImageButton mUserImageButton;
    private TextView mCountryText;
    private TextView mGenerText;
    private EditText editAddress;

    // Kept so that it can be taken off the singleton when the view goes.
    private ApplicationDataController.onLoadInitDataListener mInitDataListener;

    /**
     * mFirstTime decides whether the user-type spinner starts on the prompt and stays editable; it
     * must be set before setUpData runs to take effect.
     */
    public boolean isFirstTime() {
        return mFirstTime;
    }

    public void setFirstTime(boolean mFirstTime) {
        this.mFirstTime = mFirstTime;
    }

    /**
     * The default false treats the user as existing, which locks the user type to the stored
     * value.
     */
    private boolean mFirstTime = false;
    /**
     * True after recreation from saved state: the next focus on the address field reuses the
     * stored location instead of opening the address activity, and setUpUserInfo keeps the NIT
     * held in MainApp.
     */
    private boolean restart = false;
    /**
     * Remembered so that enableAll, run after an upload, does not unlock a spinner that
     * setUpTypeUsers locked.
     */
    private boolean mTypeUserLocked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        }

        // The flag comes from onSaveInstanceState; a fresh start leaves it false.
        if (savedInstanceState != null && savedInstanceState.containsKey("restart")) {
            restart = savedInstanceState.getBoolean("restart", false);
        }
        // init runs on every view creation, so all view fields and listeners are bound again even
        // when the view object is reused.
        init();
        return v;
    }

    public void init() {
        // Falls back to getView for a caller that runs init after the view already exists.
        if (v == null) v = getView();
        // One pattern serves display, date pickers, validation and saving; for example 5 March
        // 1990 is shown as "05-03-1990" and that text parses back to the same day.
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

        mLoadingScreen = (RelativeLayout) v.findViewById(R.id.loadingScreen);

        layoutMemberSince = (LinearLayout) v.findViewById(R.id.layout_member_since);
        mMemberSinceText = (EditText) v.findViewById(R.id.memberSinceText);
        mMembeSincePickerButton = (ImageButton) v.findViewById(R.id.memberSincePickerButton);

        layoutBirth = (LinearLayout) v.findViewById(R.id.layout_birth);
        mBirthdayText = (EditText) v.findViewById(R.id.birthdayText);
        mBirthdayPickerButton = (ImageButton) v.findViewById(R.id.birhdayPickerButton);

        layoutCountry = (LinearLayout) v.findViewById(R.id.layout_country);
        mCountrySpinner = (Spinner) v.findViewById(R.id.countriesSpinner);

        layoutGender = (LinearLayout) v.findViewById(R.id.layout_gender);
        mGenderSpinner = (Spinner) v.findViewById(R.id.genderSpinner);

        mTypeUserText = (TextView) v.findViewById(R.id.typeUserText);
        mTypeUserSpinner = (Spinner) v.findViewById(R.id.typeUserSpinner);

        layoutTraveled = (LinearLayout) v.findViewById(R.id.layout_traveled_countries);
        mTraveledCountriesText = (TextView) v.findViewById(R.id.traveledCountriesText);
        mTraveledCountriesButton = (ImageButton) v.findViewById(R.id.selectTraveledCountriesButton);

        layoutLanguages = (LinearLayout) v.findViewById(R.id.layout_languages);
        mLanguagesText = (TextView) v.findViewById(R.id.languagesText);
        mLanguagesButton = (ImageButton) v.findViewById(R.id.selectLanguagesButton);

        mNameText = (EditText) v.findViewById(R.id.user_name_text);
        mAboutMeText = (EditText) v.findViewById(R.id.user_about_me_text);
        mEmailText = (EditText) v.findViewById(R.id.user_email_text);
        mEmailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strip spaces from the email as it is typed
                String result = s.toString().replaceAll(" ", "");
                // Calling setText fires afterTextChanged again; on that second pass the text has
                // no spaces, the strings match and the loop stops. For example "a b@c" becomes
                // "ab@c" with the cursor moved to the end.
                if (!s.toString().equals(result)) {
                    mEmailText.setText(result);
                    mEmailText.setSelection(result.length());
                }
            }
        });
        mUserImage = (ImageView) v.findViewById(R.id.user_image);
        mCountryText = (TextView) v.findViewById(R.id.countryText);
        mGenerText = (TextView) v.findViewById(R.id.generText);

        mUserImageButton = (ImageButton) v.findViewById(R.id.upload_user_image);

        // Member-since is shown only; both its text and its picker button are disabled.
        mMemberSinceText.setEnabled(false);
        mMembeSincePickerButton.setEnabled(false);

        layoutAddressText = (TextInputLayout) v.findViewById(R.id.layout_user_address_text);
        editAddress = (EditText) v.findViewById(R.id.user_address_text);
        editAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus opens the address activity except right after a restart. After a restart,
                // the first focus instead shows the location already stored in MainApp and clears
                // the flag, so later focuses open the activity again.
                if (hasFocus && !restart) {
                    Intent intent = new Intent(getContext(), UserAddressActivity.class);
                    startActivityForResult(intent, USER_LOCATION_ADDRESS);
                }
                if (restart) {
                    locationSelected = MainApp.getInstance().getUserLocation();
                    if (locationSelected != null) {
                        // A platform Location is built only to carry the coordinates into
                        // showLocationSelected; the "manual" provider string is just a label.
                        android.location.Location currentLocation = new android.location.Location("manual");
                        currentLocation.setLatitude(locationSelected.getLatitude());
                        currentLocation.setLongitude(locationSelected.getLongitude());
                        currentLocation.setTime(new Date().getTime());
                        showLocationSelected(currentLocation);
                    }
                    restart = false;
                }
            }
        });
        // A click also opens the activity, because tapping a field that already has focus fires no
        // new focus change.
        editAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UserAddressActivity.class);
                startActivityForResult(intent, USER_LOCATION_ADDRESS);

            }
        });
        layoutNITText = (TextInputLayout) v.findViewById(R.id.layout_user_NIT_text);
        editNIT = (EditText) v.findViewById(R.id.user_NIT_text);

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These two values go to the MainApp singleton rather than the bundle; setUpUserInfo and
        // setUpTypeUsers read them back when the form is rebuilt.
        MainApp.getInstance().typeUserSelection = mTypeUserSpinner.getSelectedItemPosition();
        MainApp.getInstance().NIT = editNIT.getText().toString();
        // Read back by onCreateView to mark that the fragment is being recreated.
        outState.putBoolean("restart", true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Data is filled only when a local user exists and only on a fresh start; after recreation
        // savedInstanceState is non-null and setUpData is not called from here.
        if (ApplicationDataController.getInstance().getLocalUser() != null) {
            if (savedInstanceState == null) {
                setUpData();
            }
        }
    }

    public void setUpData() {
        // Guards the calls below, which read resources, strings and the host activity.
        if (isAdded() && getActivity() != null) {
            // Must run first: every later step reads mLocalUser, which is created here.
            setUpUserInfo();

            // Both date fields get the button-driven picker, though member-since stays disabled;
            // the birthday text also opens a picker on click.
            setUpDatePickerDialog(mMembeSincePickerButton, mMemberSinceText);
            setUpDatePickerDialog(mBirthdayPickerButton, mBirthdayText);
            setUpBirthday();

            // Countries come before traveled countries, because setUpTraveledCountries builds its
            // list from mCountryList set here.
            setUpCountries();
            setUpLanguages();
            setUpGenders();
            setUpTypeUsers();
            setUpTraveledCountries();
        }
    }

    private void setUpUserInfo() {
        // A copy is edited so that leaving without saving does not change the controller's user.
        mLocalUser = ApplicationDataController.getInstance().getLocalUser().newInstance();
        // A missing name shows as an empty field instead of passing null to capitalizeWord.
        mNameText.setText(TextHelper.capitalizeWord((mLocalUser.getName() == null) ? "" : mLocalUser.getName()));
        // The email field is enabled only for a user without an email; otherwise it keeps the
        // state from the layout.
        if (mLocalUser.getEmail() == null) mEmailText.setEnabled(true);
        mEmailText.setText(mLocalUser.getEmail());
        if (mLocalUser.getAbout() != null) {
            mAboutMeText.setText(mLocalUser.getAbout());
        }
        if (mLocalUser.getCreatedAt() != null) {
            mMemberSinceText.setText(dateFormatter.format(mLocalUser.getCreatedAt()));
        }
        if (mLocalUser.getDateBirth() != null) {
            mBirthdayText.setText(dateFormatter.format(mLocalUser.getDateBirth()));
        }
        // The picture is loaded only for a non-empty URL and is drawn cropped to a circle.
        if (mLocalUser.getImageUrl() != null && !mLocalUser.getImageUrl().equals("")) {
            Picasso.with(MainApp.getInstance().getApplicationContext())
                    .load(mLocalUser.getImageUrl())
                    .transform(new CircleTransform())
                    .into(mUserImage);
        }
        // The cast requires the host to be a ProfileEditActivity; any other host makes the cast
        // throw a ClassCastException.
        final ProfileEditActivity activity = ((ProfileEditActivity) getActivity());
        if (activity != null) {
            mUserImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gallery opens only when the activity's permission check returns true;
                    // otherwise this click does nothing else.
                    if (activity.requestExternalStoragePermissions()) {
                        openGallery();
                    }
                }
            });
        }
        // The stored NIT is shown only on a fresh start, but any non-null NIT held in MainApp
        // replaces it in either case.
        if (!restart) editNIT.setText(mLocalUser.getNit());
        if (MainApp.getInstance().NIT != null) editNIT.setText(MainApp.getInstance().NIT);
    }

    public void openGallery() {
        // ACTION_PICK with an image MIME type lets the user choose one image; the result arrives
        // in onActivityResult under GALLERY_INTENT.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, GALLERY_INTENT);
    }

    /**
     * Copies the form into mLocalUser. It expects validateLocalUserInfo to have passed, since the
     * country lookup below subtracts one from the spinner position and position 0 would give index
     * -1.
     */
    private void updateLocalUserInfo() {
        mLocalUser.setName(TextHelper.capitalizeWord(mNameText.getText().toString()));
        // The email is lowercased and trimmed, while the user name takes the field's raw text.
        mLocalUser.setEmail(mEmailText.getText().toString().toLowerCase().trim());
        mLocalUser.setUserName(mEmailText.getText().toString());
        mLocalUser.setAbout(mAboutMeText.getText().toString());

        // The placeholder text means nothing was chosen, and then the user's languages are left as
        // they were.
        if (!mLanguagesText.getText().toString().equals(getString(R.string.profile_edit_select_languages))) {
            mLocalUser.setLanguages(mLanguagesText.getText().toString());
            // Each listed language is logged twice, once with "Language" and once with an empty
            // last argument; "English, Spanish" gives four events, with the names trimmed.
            for (String language : mLanguagesText.getText().toString().split(",")
                    ) {
                MainApp.getInstance().logFirebaseAnalyticsEvent(
                        language.trim(),
                        "Language User",
                        "Language",
                        "Language"
                );
                MainApp.getInstance().logFirebaseAnalyticsEvent(
                        language.trim(),
                        "Language User",
                        "Language",
                        ""
                );
            }
        }

        // Unlike languages, the placeholder here clears the traveled countries to an empty string.
        if (!mTraveledCountriesText.getText().toString().equals(getString(R.string.profile_edit_select_countries))) {
            mLocalUser.setTraveledCountries(mTraveledCountriesText.getText().toString());
            for (String country : mTraveledCountriesText.getText().toString().split(",")
                    ) {
                MainApp.getInstance().logFirebaseAnalyticsEvent(
                        country.trim(),
                        "Traveled Country User",
                        "Traveled Country",
                        "Traveled Country");
                MainApp.getInstance().logFirebaseAnalyticsEvent(
                        country.trim(),
                        "Traveled Country User",
                        "Traveled Country",
                        "");
            }
        } else {
            mLocalUser.setTraveledCountries("");
        }


        // Position minus one skips the prompt entry; for example spinner position 3 selects
        // mCountryList index 2.
        mLocalUser.setCountry(mCountryList.get(mCountrySpinner.getSelectedItemPosition() - 1));
        MainApp.getInstance().logFirebaseAnalyticsEvent(
                mCountryList.get(mCountrySpinner.getSelectedItemPosition() - 1).getName(),
                "Country User",
                "Country",
                "Country");
        MainApp.getInstance().logFirebaseAnalyticsEvent(
                mCountryList.get(mCountrySpinner.getSelectedItemPosition() - 1).getName(),
                "Country User",
                "Country",
                "");

        // Gender is stored only for a real choice above the prompt. The two log calls below run
        // for every position, so at position 0 they log the prompt label.
        if (mGenderSpinner.getSelectedItemPosition() > 0) mLocalUser.setGender(mGenderList.get(mGenderSpinner.getSelectedItemPosition()));
        MainApp.getInstance().logFirebaseAnalyticsEvent(
                mGenderList.get(mGenderSpinner.getSelectedItemPosition()),
                "Gender User",
                "Gender",
                "Gender");
        MainApp.getInstance().logFirebaseAnalyticsEvent(
                mGenderList.get(mGenderSpinner.getSelectedItemPosition()),
                "Gender User",
                "Gender",
                ""
        );
        // Position 2 sets the flag and position 1 clears it; validation has already ruled out
        // position 0.
        mLocalUser.setJuridicUser(mTypeUserSpinner.getSelectedItemPosition() == 2);
        Date dateBirth = null;
        try {
            // Empty or unparsable birthday text, such as the hidden field of a position-2 user,
            // leaves dateBirth null, and the branch below then stores the current date.
            dateBirth = dateFormatter.parse(mBirthdayText.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dateBirth != null) mLocalUser.setDateBirth(dateBirth);
        else {
            mLocalUser.setDateBirth(new Date());
        }
        // Address fields change only when a location was chosen in this session or taken from
        // MainApp; otherwise the user's stored address is kept.
        if (locationSelected != null) {
            mLocalUser.setAddress(locationSelected.getAddress());
            mLocalUser.setStreetAddress(locationSelected.getAddress());
            mLocalUser.setCity(locationSelected.getCity());
            mLocalUser.setCountryName(locationSelected.getCountry());

            // Empty or null parts are skipped; for example address "A", city null and country "B"
            // give "A, B".
            String address = joinNonNull(", ", locationSelected.getAddress(), locationSelected.getCity(), locationSelected.getCountry());
            mLocalUser.setFullAddress(address);

            // The chosen address's coordinates become the user's geopoint.
            Map<String, Double> geopoint = new HashMap<>();
            geopoint.put("latitude", locationSelected.getLatitude());
            geopoint.put("longitude", locationSelected.getLongitude());
            mLocalUser.setGeopoint(geopoint);
        }
        mLocalUser.setNit(editNIT.getText().toString());
        mLocalUser.setIsDelete(false);
    }

    /**
     * Clears every error and then checks in order, stopping at the first failure, so at most one
     * field shows an error; the birthday is checked only once all the other checks pass.
     */
    private boolean validateLocalUserInfo() {
        boolean valid = false;
        mTypeUserText.setError(null);
        mNameText.setError(null);
        mEmailText.setError(null);
        mLanguagesText.setError(null);
        mCountryText.setError(null);
        mGenerText.setError(null);
        mBirthdayText.setError(null);
        // Position 0 is the prompt, so no user type has been chosen.
        if (mTypeUserSpinner.getSelectedItemPosition() == 0) {
            mTypeUserText.setError(getString(R.string.profile_edit_type_user_error));
        } else if (mNameText.getText().toString().trim().equals("")) {
            mNameText.setError(getString(R.string.profile_edit_name_error));
        } else if (mEmailText.getText().toString().trim().equals("")) {
            mEmailText.setError(getString(R.string.profile_edit_email_error));
        } else if (mLanguagesText.getText().toString().trim().equals("")) {
            mLanguagesText.setError(getString(R.string.profile_edit_language_error));
        } else if (mCountrySpinner.getSelectedItemPosition() == 0) {
            mCountryText.setError(getString(R.string.profile_edit_country_error));
        } else if (mTypeUserSpinner.getSelectedItemPosition() == 1 &&
                mGenderSpinner.getSelectedItemPosition() == 0) {
            mGenerText.setError(getString(R.string.profile_edit_gener_error));
        } else {
            valid = true;
            // Only type 1 needs a parseable birthday. SimpleDateFormat is lenient by default, so
            // "31-02-2000" still parses, rolling over to 2 March, and passes.
            if (mTypeUserSpinner.getSelectedItemPosition() == 1) {
                try {
                    dateFormatter.parse(mBirthdayText.getText().toString());
                } catch (ParseException e) {
                    mBirthdayText.setError(getString(R.string.profile_edit_birthdate_error));
                    valid = false;
                }
            }
        }
        return valid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GALLERY_INTENT) {
            if (resultCode == Activity.RESULT_OK) {
                // A picked image starts an upload: the FAB is hidden, the form is disabled and the
                // loading overlay is shown until a callback arrives.
                Uri uri = data.getData();
                final ProfileEditActivity activity = (ProfileEditActivity) getActivity();
                activity.hideFab();
                disableAll();
                mLoadingScreen.setVisibility(View.VISIBLE);

                UserController.updateCustomImageUrl(uri, mLocalUser, new UserController.onGetUserListener() {
                    @Override
                    public void onGetUserEvent(User user) {
                        // The controller's user is replaced first and then copied again, so
                        // mLocalUser carries the new image URL.
                        ApplicationDataController.getInstance().updateLocalUser(user);
                        //Update Local User
                        mLocalUser = ApplicationDataController.getInstance().getLocalUser().newInstance();
                        // The overlay is removed and the form re-enabled only when the returned
                        // user has a non-empty image URL.
                        if (mLocalUser.getImageUrl() != null && !mLocalUser.getImageUrl().equals("")) {
                            mLoadingScreen.setVisibility(View.GONE);
                            activity.showFab();
                            enableAll();
                            Picasso.with(MainApp.getInstance().getApplicationContext())
                                    .load(mLocalUser.getImageUrl())
                                    .transform(new CircleTransform())
                                    .into(mUserImage);
                        }
                    }

                    @Override
                    public void onGetUserError(String error) {
                        // The user could not be saved with the picture (a first edit has no
                        // country yet): the form comes back and says why.
                        mLoadingScreen.setVisibility(View.GONE);
                        activity.showFab();
                        enableAll();
                        Snackbar.make(mLoadingScreen, error, Snackbar.LENGTH_LONG).show();
                    }
                });
                // Returning here keeps the address branch below from also handling this result.
                return;
            }
        }
        if (requestCode == USER_LOCATION_ADDRESS) {
            if (resultCode == 1) {
                // The address activity leaves its choice in MainApp rather than in the result
                // intent, so the location is read from there.
                locationSelected = MainApp.getInstance().getUserLocation();
                if (locationSelected != null) {
                    android.location.Location currentLocation = new android.location.Location("manual");
                    currentLocation.setLatitude(locationSelected.getLatitude());
                    currentLocation.setLongitude(locationSelected.getLongitude());
                    currentLocation.setTime(new Date().getTime());
                    showLocationSelected(currentLocation);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reverse-geocodes the coordinates on the io scheduler and handles the result on the main
     * thread. Only the first address is used; an empty list or an error leaves both the field and
     * locationSelected unchanged.
     */
    public void showLocationSelected(android.location.Location lastKnownLocation) {
        Observable<List<Address>> observable = getAddressInfo(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Address>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<Address> addressList) {
                        if (addressList != null && addressList.size() > 0) {
                            String street = addressList.get(0).getThoroughfare();
                            String number = addressList.get(0).getFeatureName();
                            String city = addressList.get(0).getLocality();
                            String province = addressList.get(0).getAdminArea();
                            String country = addressList.get(0).getCountryName();
                            // Street and number are joined by a space, for example "Main" and "12"
                            // give "Main 12", and a missing number leaves just "Main".
                            locationSelected.setAddress(joinNonNull(" ", street, number));
                            locationSelected.setCity(city);
                            locationSelected.setProvince(province);
                            locationSelected.setCountry(country);
                            // The field shows street and number, city and country joined by
                            // commas, with missing parts skipped.
                            editAddress.setText(joinNonNull(", ", joinNonNull(" ", street, number), city, country));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void setUpBirthday() {
        // Tapping the birthday text opens the same picker as the button, so the date can be set
        // from either.
        mBirthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date;
                Calendar newCalendar = Calendar.getInstance();
                // The picker opens on the date in the field, or on today when the text does not
                // parse.
                try {
                    date = dateFormatter.parse(mBirthdayText.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                    newCalendar = Calendar.getInstance();
                    date = new Date(newCalendar.getTimeInMillis());
                }
                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        // The picker's month is zero-based, as Calendar expects, so it is passed
                        // through unchanged; the time of day comes from now and is dropped by the
                        // date-only format.
                        newDate.set(year, monthOfYear, dayOfMonth);
                        mBirthdayText.setText(dateFormatter.format(newDate.getTime()));
                    }
                };
                if (date == null) {
                    mDatePickerDialog = new DatePickerDialog(getActivity(), dateSetListener,
                            newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH),
                            newCalendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    Calendar newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(date.getTime());
                    mDatePickerDialog = new DatePickerDialog(getActivity(), dateSetListener,
                            newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH),
                            newDate.get(Calendar.DAY_OF_MONTH));
                }
                mDatePickerDialog.show();

            }
        });

    }

    /**
     * Wires a button to open a picker seeded from and writing back to the given field; it is used
     * for the member-since and birthday pairs.
     */
    private void setUpDatePickerDialog(ImageButton datePickerButton, final EditText editor) {
        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date;
                Calendar newCalendar = Calendar.getInstance();
                try {
                    date = dateFormatter.parse(editor.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                    newCalendar = Calendar.getInstance();
                    date = new Date(newCalendar.getTimeInMillis());
                }
                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(year, monthOfYear, dayOfMonth);
                        editor.setText(dateFormatter.format(newDate.getTime()));
                    }
                };
                if (date == null) {
                    mDatePickerDialog = new DatePickerDialog(getActivity(), dateSetListener,
                            newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH),
                            newCalendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    Calendar newDate = Calendar.getInstance();
                    newDate.setTimeInMillis(date.getTime());
                    mDatePickerDialog = new DatePickerDialog(getActivity(), dateSetListener,
                            newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH),
                            newDate.get(Calendar.DAY_OF_MONTH));
                }
                mDatePickerDialog.show();
            }
        });
    }

    /**
     * Items are shown with the dark spinner item layout through an adapter built on the
     * application context.
     */
    private void setUpSpinner(FragmentActivity activity, Spinner spinner, List<String> items,
                              AdapterView.OnItemSelectedListener itemSelectedListener) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(MainApp.getInstance().getApplicationContext(),
                R.layout.spinner_item_dark, items);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(itemSelectedListener);
    }

    /**
     * If the controller is still loading initial data, a listener fills the spinner once loading
     * ends; otherwise it is filled now. Both paths put the prompt first, then the country names,
     * and select the user's country by id.
     */
    private void setUpCountries() {
        final FragmentActivity activity = getActivity();
        if (ApplicationDataController.getInstance().LOADING_INITIAL_DATA) {
            mInitDataListener = new ApplicationDataController.onLoadInitDataListener() {
                @Override
                public void onInitDataLoadedEvent() {
                    ArrayList<Country> aux;
                    aux = ApplicationDataController.getInstance().getCountries();
                    ArrayList<String> countries = new ArrayList<>();
                    mCountryList = aux;
                    countries.add(getString(R.string.profile_edit_select_country));
                    for (Country country : aux
                            ) {
                        countries.add(country.getName());
                    }
                    setUpSpinner(activity, mCountrySpinner, countries, new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    if (mLocalUser.getCountry() != null) {
                        int spinnerSelection = -1;
                        for (int i = 0; i < mCountryList.size(); i++) {
                            if (mLocalUser.getCountry().getId().equals(mCountryList.get(i).getId())) {
                                spinnerSelection = i;
                                break;
                            }
                        }
                        // When no id matches, spinnerSelection stays -1 and position 0, the
                        // prompt, is selected; a match at index 4 selects position 5.
                        mCountrySpinner.setSelection(spinnerSelection + 1);
                    }
                }

                @Override
                public void onInitDataLoadError(String error) {

                }
            };
            // The listener is kept in a field so onDestroyView can remove it from the controller.
            ApplicationDataController.getInstance().addOnLoadInitDataListener(mInitDataListener);

        } else {
            ArrayList<Country> aux;
            aux = ApplicationDataController.getInstance().getCountries();
            ArrayList<String> countries = new ArrayList<>();
            mCountryList = aux;
            countries.add(MainApp.getInstance().getContext().getString(R.string.profile_edit_select_country));
            for (Country country : aux
                    ) {
                countries.add(country.getName());
            }
            setUpSpinner(activity, mCountrySpinner, countries, new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            if (mLocalUser.getCountry() != null) {
                int spinnerSelection = -1;
                for (int i = 0; i < mCountryList.size(); i++) {
                    if (mLocalUser.getCountry().getId().equals(mCountryList.get(i).getId())) {
                        spinnerSelection = i;
                        break;
                    }
                }
                mCountrySpinner.setSelection(spinnerSelection + 1);
            }
        }

    }

    /**
     * The list holds the prompt plus the first two entries of the genders array; when the fragment
     * is not attached it holds only the prompt.
     */
    private void setUpGenders() {
        FragmentActivity activity = getActivity();
        ArrayList<String> genders = new ArrayList<>();
        genders.add(getString(R.string.profile_edit_select_gender));
        if (isAdded() && activity != null) {
            String[] arr = activity.getResources().getStringArray(R.array.array_genders);
            genders.add(arr[0]);
            genders.add(arr[1]);
        }
        mGenderList = genders;
        setUpSpinner(activity, mGenderSpinner, genders, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A stored gender equal to the first label selects position 1; any other non-null gender
        // selects position 2 when that position exists.
        if (mLocalUser.getGender() != null) {
            if (genders.size() > 1 && genders.get(1).equals(mLocalUser.getGender())) {
                mGenderSpinner.setSelection(1);
            } else if (genders.size() > 2) {
                mGenderSpinner.setSelection(2);
            }
        }
    }

    /**
     * Three labels from the resource array, in order: prompt, type 1, type 2. When the fragment is
     * not attached the list stays empty.
     */
    private void setUpTypeUsers() {
        FragmentActivity activity = getActivity();
        ArrayList<String> typeUsers = new ArrayList<>();
        if (isAdded() && activity != null) {
            String[] arr = activity.getResources().getStringArray(R.array.array_type_user);
            typeUsers.add(arr[0]);
            typeUsers.add(arr[1]);
            typeUsers.add(arr[2]);
        }
        setUpSpinner(activity, mTypeUserSpinner, typeUsers, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection is recorded in MainApp, so onSaveInstanceState and the next
                // setup can restore it.
                MainApp.getInstance().typeUserSelection = position;
                // The prompt hides every optional section until a type is chosen.
                if (position == 0) {
                    layoutAddressText.setVisibility(View.GONE);
                    layoutBirth.setVisibility(View.GONE);
                    layoutCountry.setVisibility(View.GONE);
                    layoutGender.setVisibility(View.GONE);
                    layoutLanguages.setVisibility(View.GONE);
                    layoutMemberSince.setVisibility(View.GONE);
                    layoutNITText.setVisibility(View.GONE);
                    layoutTraveled.setVisibility(View.GONE);
                } else if (position == 1) {
                    layoutAddressText.setVisibility(View.GONE);
                    layoutBirth.setVisibility(View.VISIBLE);
                    layoutCountry.setVisibility(View.VISIBLE);
                    layoutGender.setVisibility(View.VISIBLE);
                    layoutLanguages.setVisibility(View.VISIBLE);
                    layoutMemberSince.setVisibility(View.VISIBLE);
                    layoutNITText.setVisibility(View.GONE);
                    layoutTraveled.setVisibility(View.VISIBLE);
                } else if (position == 2) {
                    layoutAddressText.setVisibility(View.VISIBLE);
                    layoutBirth.setVisibility(View.GONE);
                    layoutCountry.setVisibility(View.VISIBLE);
                    layoutGender.setVisibility(View.GONE);
                    layoutLanguages.setVisibility(View.VISIBLE);
                    layoutMemberSince.setVisibility(View.VISIBLE);
                    layoutNITText.setVisibility(View.VISIBLE);
                    layoutTraveled.setVisibility(View.GONE);
                    // The address comes from the location stored in MainApp when there is one,
                    // reverse-geocoded; otherwise the user's saved full address is shown.
                    locationSelected = MainApp.getInstance().getUserLocation();
                    if (locationSelected == null) {
                        editAddress.setText(mLocalUser.getFullAddress());
                    } else {
                        android.location.Location currentLocation = new android.location.Location("manual");
                        currentLocation.setLatitude(locationSelected.getLatitude());
                        currentLocation.setLongitude(locationSelected.getLongitude());
                        currentLocation.setTime(new Date().getTime());
                        showLocationSelected(currentLocation);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selection is only set when all three labels were loaded.
        if (typeUsers.size() > 2) {
            // A recorded selection other than -1 takes priority and leaves the spinner editable.
            if (MainApp.getInstance().typeUserSelection != -1) {
                mTypeUserSpinner.setSelection(MainApp.getInstance().typeUserSelection);
            } else if (!isFirstTime()) {
                if (!mLocalUser.isJuridicUser()) {
                    mTypeUserSpinner.setSelection(1);
                    MainApp.getInstance().typeUserSelection = 1;
                } else {
                    mTypeUserSpinner.setSelection(2);
                    MainApp.getInstance().typeUserSelection = 2;
                }
                mTypeUserSpinner.setEnabled(false);
                mTypeUserLocked = true;
                mTypeUserSpinner.setBackground(null);
            } else {
                mTypeUserSpinner.setSelection(0);
                MainApp.getInstance().typeUserSelection = 0;

            }
        }
    }

    private void setUpLanguages() {
        if (isAdded()) {
            ArrayList<String> languages = new ArrayList<>();
            for (String string : getResources().getStringArray(R.array.array_languages)) {
                languages.add(string);
            }
            mLanguagesList = languages;
            // One checked-state array lives as long as this setup; the multi-choice dialog writes
            // ticks straight into it, and the text is rebuilt from it only when OK is pressed.
            final boolean[] is_checked = new boolean[languages.size()];
            if (mLocalUser.getLanguages() != null) {
                // The stored list splits on commas with any surrounding spaces and matches names
                // ignoring case, so "english , Spanish" ticks both when they are in the array;
                // unknown names are ignored.
                String[] userLanguages = mLocalUser.getLanguages().split("\\s*\\,\\s*");
                for (String language : userLanguages) {
                    for (int i = 0; i < languages.size(); i++) {
                        if (languages.get(i).equalsIgnoreCase(language)) {
                            is_checked[i] = true;
                            break;
                        }
                    }
                }
                // The text is set only when the user has languages; otherwise the field keeps its
                // layout text.
                setLanguagesText(is_checked);
            }

            // The button and the text each open the same dialog over the shared names and checked
            // array.
            mLanguagesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLanguagesDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
                    mLanguagesDialog.setMultiChoiceItems(languages.toArray(new CharSequence[languages.size()]),
                            is_checked,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                }
                            });

                    mLanguagesDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setLanguagesText(is_checked);
                        }
                    });

                    mLanguagesDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    mLanguagesDialog.create();
                    mLanguagesDialog.show();
                }
            });
            // Same dialog as the button above, so tapping the text also opens the choice.
            mLanguagesText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLanguagesDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
                    mLanguagesDialog.setMultiChoiceItems(languages.toArray(new CharSequence[languages.size()]),
                            is_checked,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                }
                            });

                    mLanguagesDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setLanguagesText(is_checked);
                        }
                    });

                    mLanguagesDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    mLanguagesDialog.create();
                    mLanguagesDialog.show();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Appends ", name" for each checked entry and then drops the leading two characters; checked
     * indices 0 and 2 of [A, B, C] give ", A, C" and then "A, C". With none checked, the
     * placeholder text is shown, which updateLocalUserInfo reads as no choice.
     */
    private void setLanguagesText(boolean[] is_checked) {
        String languagesSelected = "";
        for (int i = 0; i < mLanguagesList.size(); i++) {
            if (is_checked[i]) {
                languagesSelected = languagesSelected + ", " + mLanguagesList.get(i);
            }
        }
        if (languagesSelected.length() > 0) {
            languagesSelected = languagesSelected.substring(2);
        } else {
            languagesSelected = getString(R.string.profile_edit_select_languages);
        }

        mLanguagesText.setText(languagesSelected);
    }

    /**
     * Builds from mCountryList, so setUpCountries must have set it first.
     */
    private void setUpTraveledCountries() {
        final FragmentActivity activity = getActivity();
        ArrayList<String> countries = new ArrayList<>();
        for (Country country : mCountryList
                ) {
            countries.add(country.getName());
        }
        mCountriesNamesList = countries;
        final boolean[] is_checked = new boolean[countries.size()];
        if (mLocalUser.getTraveledCountries() != null) {
            // Same matching as languages: comma-split with spaces trimmed, case-insensitive, with
            // unknown names ignored.
            String[] countriesName = mLocalUser.getTraveledCountries().split("\\s*\\,\\s*");
            for (String countryName : countriesName) {
                for (int i = 0; i < countries.size(); i++) {
                    if (countries.get(i).equalsIgnoreCase(countryName)) {
                        is_checked[i] = true;
                        break;
                    }
                }
            }
            setTraveledCountriesText(is_checked);
        }

        // The dialogs here use the activity captured at setup rather than getContext.
        mTraveledCountriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTraveledCountriesDialog = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                mTraveledCountriesDialog.setMultiChoiceItems(countries.toArray(new CharSequence[countries.size()]),
                        is_checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                            }
                        });

                mTraveledCountriesDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setTraveledCountriesText(is_checked);
                    }
                });

                mTraveledCountriesDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                mTraveledCountriesDialog.create();
                mTraveledCountriesDialog.show();
            }
        });
        mTraveledCountriesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTraveledCountriesDialog = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
                mTraveledCountriesDialog.setMultiChoiceItems(countries.toArray(new CharSequence[countries.size()]),
                        is_checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                            }
                        });

                mTraveledCountriesDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setTraveledCountriesText(is_checked);
                    }
                });

                mTraveledCountriesDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                mTraveledCountriesDialog.create();
                mTraveledCountriesDialog.show();
            }
        });
    }

    /**
     * Same scheme as setLanguagesText; its placeholder makes updateLocalUserInfo store an empty
     * list.
     */
    private void setTraveledCountriesText(boolean[] is_checked) {
        String countrySelected = "";
        for (int i = 0; i < mCountriesNamesList.size(); i++) {
            if (is_checked[i]) {
                countrySelected = countrySelected + ", " + mCountriesNamesList.get(i);
            }
        }
        if (countrySelected.length() > 0) {
            countrySelected = countrySelected.substring(2);
        } else {
            countrySelected = getString(R.string.profile_edit_select_countries);
        }

        mTraveledCountriesText.setText(countrySelected);
    }

    /**
     * Validates, copies the form into mLocalUser and sends it. On success the controller's local
     * user is replaced before the listener is called; an invalid form reports NO_VALID_USER
     * without calling UserController.
     */
    public void updateUser(final saveUserActionListener listener) {
        if (validateLocalUserInfo()) {
            updateLocalUserInfo();
            UserController.update(mLocalUser, new UserController.onGetUserListener() {
                @Override
                public void onGetUserEvent(User user) {
                    ApplicationDataController.getInstance().updateLocalUser(user);
                    listener.onSuccess(user);
                }

                @Override
                public void onGetUserError(String error) {
                    listener.onError(error);
                }
            });
        } else {
            listener.onError(NO_VALID_USER);
        }
    }

    /**
     * Callback for updateUser, receiving either the saved user or an error text.
     */
    public interface saveUserActionListener {
        void onSuccess(User user);

        void onError(String error);
    }

    /**
     * Nothing runs until subscription; then the geocoder asks for at most one result, and any
     * exception becomes an empty list, so onNext is always reached with a list.
     */
    private Observable<List<Address>> getAddressInfo(LatLng latLng) {
        return Observable.fromCallable(new Callable<List<Address>>() {
            @Override
            public List<Address> call() throws Exception {
                Geocoder geocoder = new Geocoder(getContext());
                List<Address> address;
                try {
                    address = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                } catch (Exception e) {
                    address = new ArrayList<>();
                }
                return address;
            }
        });
    }

    /**
     * Null and empty parts are skipped and the separator goes only between kept parts; ("-", "a",
     * null, "", "b") gives "a-b", and all parts skipped gives "".
     */
    private static String joinNonNull(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Blocks input during the picture upload.
     */
    private void disableAll() {
        mMembeSincePickerButton.setEnabled(false);
        mBirthdayPickerButton.setEnabled(false);
        mCountrySpinner.setEnabled(false);
        mGenderSpinner.setEnabled(false);
        mTypeUserSpinner.setEnabled(false);
        mLanguagesButton.setEnabled(false);
        mNameText.setEnabled(false);
        mAboutMeText.setEnabled(false);
        mEmailText.setEnabled(false);
        mUserImageButton.setEnabled(false);
    }

    /**
     * Restores input after the upload; the type spinner stays locked if setUpTypeUsers locked it,
     * and email is re-enabled only for a user without one.
     */
    private void enableAll() {
        mMembeSincePickerButton.setEnabled(true);
        mBirthdayPickerButton.setEnabled(true);
        mCountrySpinner.setEnabled(true);
        mGenderSpinner.setEnabled(true);
        mTypeUserSpinner.setEnabled(!mTypeUserLocked);
        mLanguagesButton.setEnabled(true);
        mNameText.setEnabled(true);
        mAboutMeText.setEnabled(true);
        if (mLocalUser.getEmail() == null) mEmailText.setEnabled(true);
        mUserImageButton.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is taken off the singleton here so that loading ending after the view is
        // gone does not reach a fragment without views.
        ApplicationDataController.getInstance().removeOnLoadInitDataListener(mInitDataListener);
    }
}
