/*
 * Shows a profile's read-only details inside the inner layout provided by ProgressFragment. When
 * the activity intent has a "TransactionId" extra, setUpUserInfo shows the creator of that
 * transaction from the search hash, falling back to the local user, and hides the birth date,
 * phone and email rows. Otherwise it shows the local user. Juridic users get address and NIT rows
 * in place of birth date, gender and traveled countries.
 */
package com.zenmelor.app.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.ResourceFinder;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ProfileInfoFragment extends ProgressFragment {


    public static final String TAG = ProfileFragment.class.getSimpleName();

    private TextView mMemberSinceText;
    private TextView mTraveledCountriesText;
    private TextView mCountryText;
    private TextView mGenderText;
    private TextView mBirthDateText;
    private TextView mEmailText;
    private TextView mLanguagesText;
    private TextView mPhoneNumberText;

    private LinearLayout mLinearLayouthBirthDate;
    private LinearLayout mLinearLayouthEmail;
    private LinearLayout mLinearLayouthPhoneNumber;
    private LinearLayout layoutTraveled;
    private LinearLayout layoutGender;

    private TextView mAddressText;
    private TextView mNitText;
    private LinearLayout mLinearLayouthAddress;
    private LinearLayout mLinearLayouthNIT;


    private User mLocalUser;
    private SimpleDateFormat dateFormatter;

    /**
     * The view built by ProgressFragment. onCreateView returns it, and the profile layout is added
     * into its inner layout.
     */
    View rootView;

    private ImageView mUserContryImage ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater,container,savedInstanceState);
        // Inflated without attaching, because it is added by hand to the inner layout below.
        View v = inflater.inflate(R.layout.fragment_profile_info, container, false);

        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

        layoutTraveled = (LinearLayout) v.findViewById(R.id.TraveledCountriesLayout);

        mTraveledCountriesText = (TextView) v.findViewById(R.id.user_traveled_countries_text);
        mMemberSinceText = (TextView) v.findViewById(R.id.memberSinceText);
        mCountryText = (TextView) v.findViewById(R.id.user_country_text);

        layoutGender = (LinearLayout) v.findViewById(R.id.genderLayout);
        mGenderText = (TextView) v.findViewById(R.id.user_gender_text);

        mLinearLayouthBirthDate = (LinearLayout) v.findViewById(R.id.dateBirthLayout);
        mBirthDateText = (TextView) v.findViewById(R.id.user_date_of_birth_text);
        mEmailText = (TextView) v.findViewById(R.id.user_email_text);
        mLanguagesText = (TextView) v.findViewById(R.id.user_languages_text);
        mPhoneNumberText = (TextView) v.findViewById(R.id.user_phone_number_text);
        mUserContryImage = (ImageView) v.findViewById(R.id.user_image_country);

        mLinearLayouthAddress = (LinearLayout) v.findViewById(R.id.layout_address_text);
        mAddressText = (TextView)  v.findViewById(R.id.user_address_text);

        mLinearLayouthNIT = (LinearLayout) v.findViewById(R.id.layout_nit_text);
        mNitText = (TextView)  v.findViewById(R.id.user_nit_text);

        mLinearLayouthPhoneNumber = (LinearLayout) v.findViewById(R.id.phoneNumberLayout);
        mLinearLayouthEmail = (LinearLayout) v.findViewById(R.id.EmailLayout);

        // Runs after every view field is bound and before the content is attached. It also needs
        // the host activity, because it reads the activity's intent.
        setUpUserInfo();

        //add the inflated view to the progress fragment's inner layout
        getInnerLinearLayout().addView(v);
        return rootView;
    }

    public void setUpUserInfo() {

        if(getActivity().getIntent().hasExtra("TransactionId")){
            String transactionId = getActivity().getIntent().getExtras().getString("TransactionId");
            // If the id is missing from the search hash, the local user is shown instead, but the
            // three private rows are still hidden below.
            Transaction mTransaction = ApplicationDataController.getInstance().getSearchHash().get(transactionId);
            if(mTransaction != null){
                mLocalUser = mTransaction.getCreatedBy();
            }else{
                mLocalUser = ApplicationDataController.getInstance().getLocalUser();
            }


            mLinearLayouthBirthDate.setVisibility(View.GONE);
            mLinearLayouthPhoneNumber.setVisibility(View.GONE);
            mLinearLayouthEmail.setVisibility(View.GONE);

        }else{
            mLocalUser = ApplicationDataController.getInstance().getLocalUser();
        }
        // A null or an empty traveled-countries value both fall back to the placeholder string.
        if (mLocalUser.getTraveledCountries() != null) {
            if (!mLocalUser.getTraveledCountries().equals("")) {
                mTraveledCountriesText.setText(mLocalUser.getTraveledCountries());
            }else {
                mTraveledCountriesText.setText(R.string.traveled_countries_empty);
            }
        }
        else {
                mTraveledCountriesText.setText(R.string.traveled_countries_empty);
        }

        // Creation date, birth date and country must be non-null. A null date makes the formatter
        // throw, and a null country fails on getName.
        mMemberSinceText.setText(dateFormatter.format(mLocalUser.getCreatedAt()));
        mCountryText.setText(mLocalUser.getCountry().getName());
        mBirthDateText.setText(dateFormatter.format(mLocalUser.getDateBirth()));
        mEmailText.setText(mLocalUser.getEmail());
        mLanguagesText.setText(mLocalUser.getLanguages());
        mGenderText.setText(mLocalUser.getGender());


        // Without phone verification, the number text is left as laid out.
        if (mLocalUser.isPhoneVerified()) {
            String value = "+" + mLocalUser.getCountryCode() + mLocalUser.getPhoneNumber();
            mPhoneNumberText.setText(value);
        }

        // The flag drawable name is "ic_flag_" plus the lowercased three-letter country code, so
        // "COL" gives ic_flag_col. An id of zero or less leaves the image unchanged.
        int resourceId = ResourceFinder.getResourceId("ic_flag_"+
                mLocalUser.getCountry().getIsoCode3().toLowerCase());
        if(resourceId > 0){
            mUserContryImage.setImageResource(resourceId);

        }

        // Juridic users swap the personal rows for address and NIT rows. The birth-date row may
        // already be hidden by the transaction branch.
        if(mLocalUser.isJuridicUser()){

            mLinearLayouthBirthDate.setVisibility(View.GONE);
            layoutGender.setVisibility(View.GONE);
            layoutTraveled.setVisibility(View.GONE);

            mLinearLayouthAddress.setVisibility(View.VISIBLE);
            mAddressText.setText(mLocalUser.getFullAddress());

            mLinearLayouthNIT.setVisibility(View.VISIBLE);
            mNitText.setText(mLocalUser.getNit());


        }else{
            // This branch only hides the address and NIT rows. It never makes the birth date,
            // gender or traveled rows visible, so they keep their layout visibility.
            mLinearLayouthAddress.setVisibility(View.GONE);
            mLinearLayouthNIT.setVisibility(View.GONE);
        }




    }

}
