/*
 * Inflates the profile screen, binds its views and, when setUpUserInfo is called, fills them from
 * the local user held by ApplicationDataController. onCreateView does not call setUpUserInfo, so a
 * caller has to call it after the view exists. setUpUserInfo writes to the bound views and uses
 * the date formatter created there. The verifications button opens VerificationsActivity.
 */
package com.zenmelor.app.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.login.widget.ProfilePictureView;
import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.CircleTransform;
import com.zenmelor.app.helpers.TextHelper;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.activities.VerificationsActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ProfileFragment extends Fragment {

    public static final String TAG = ProfileFragment.class.getSimpleName();

    private TextView mMemberSinceText;
    private TextView mNameText;
    private TextView mAboutMeText;
    private TextView mTraveledCountriesText;
    private TextView mCountryText;
    private TextView mGenderText;
    private TextView mBirthDateText;
    private TextView mEmailText;
    private TextView mLanguagesText;
    private TextView mPhoneNumberText;

    private LinearLayout mEmailVerifiedLayout;
    private LinearLayout mFacebookVerifiedLayout;
    private LinearLayout mGoogleVerifiedLayout;
    private LinearLayout mPhoneVerifiedLayout;

    private Button VerificationsButton;

    private User mLocalUser;
    private ImageView mUserImage;

    private SimpleDateFormat dateFormatter;

    private ProfilePictureView profilePictureF;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        VerificationsButton = (Button) v.findViewById(R.id.verificationsButton);
        VerificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), VerificationsActivity.class);
                startActivity(intent);
            }
        });

        // Formats dates as day-month-year, with a two-digit day and month and a four-digit year.
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

        mNameText = (TextView) v.findViewById(R.id.user_name_text);
        mAboutMeText = (TextView) v.findViewById(R.id.user_about_me_text);
        mTraveledCountriesText = (TextView) v.findViewById(R.id.user_traveled_countries_text);
        mMemberSinceText = (TextView) v.findViewById(R.id.memberSinceText);
        mCountryText = (TextView) v.findViewById(R.id.user_country_text);
        mGenderText = (TextView) v.findViewById(R.id.user_gender_text);
        mBirthDateText = (TextView) v.findViewById(R.id.user_date_of_birth_text);
        mEmailText = (TextView) v.findViewById(R.id.user_email_text);
        mLanguagesText = (TextView) v.findViewById(R.id.user_languages_text);
        mPhoneNumberText = (TextView) v.findViewById(R.id.user_phone_number_text);

        mEmailVerifiedLayout = (LinearLayout) v.findViewById(R.id.emailVerifiedLayout);
        mFacebookVerifiedLayout = (LinearLayout) v.findViewById(R.id.facebookVerifiedLayout);
        mGoogleVerifiedLayout = (LinearLayout) v.findViewById(R.id.googleVerifiedLayout);
        mPhoneVerifiedLayout = (LinearLayout) v.findViewById(R.id.phoneVerifiedLayout);

        mUserImage = (ImageView) v.findViewById(R.id.user_image);

        profilePictureF = (ProfilePictureView) v.findViewById(R.id.profilePictureF);

        return v;
    }

    public void setUpUserInfo() {

        // Read from the singleton on each call, so calling again shows the current local user.
        mLocalUser = ApplicationDataController.getInstance().getLocalUser();

        mNameText.setText(TextHelper.capitalizeWord(mLocalUser.getName()));
        // With no about text, the view keeps whatever it already showed.
        if (mLocalUser.getAbout() != null) {
            mAboutMeText.setText(mLocalUser.getAbout());
        }
        // A null or an empty traveled-countries value both fall back to the placeholder string.
        if (mLocalUser.getTraveledCountries() != null) {
            if (!mLocalUser.getTraveledCountries().equals("")) {
                mTraveledCountriesText.setText(mLocalUser.getTraveledCountries());
            }
            else {
                mTraveledCountriesText.setText(R.string.traveled_countries_empty);
            }
        } else {
            mTraveledCountriesText.setText(R.string.traveled_countries_empty);
        }


        // Creation date, birth date and country are required. A null date makes the formatter
        // throw, and a null country fails on getName.
        mMemberSinceText.setText(dateFormatter.format(mLocalUser.getCreatedAt()));
        mCountryText.setText(mLocalUser.getCountry().getName());
        mBirthDateText.setText(dateFormatter.format(mLocalUser.getDateBirth()));
        mEmailText.setText(mLocalUser.getEmail());
        mLanguagesText.setText(mLocalUser.getLanguages());
        mGenderText.setText(mLocalUser.getGender());

        // The verification badges are only ever made visible here, never hidden, so a badge once
        // shown stays for the life of the view.
        if (mLocalUser.isEmailVerified()) {
            mEmailVerifiedLayout.setVisibility(View.VISIBLE);
        }
        if (mLocalUser.isFbVerified()) {
            mFacebookVerifiedLayout.setVisibility(View.VISIBLE);
        }
        if (mLocalUser.isGoogleVerified()) {
            mGoogleVerifiedLayout.setVisibility(View.VISIBLE);
        }
        if (mLocalUser.isPhoneVerified()) {
            mPhoneVerifiedLayout.setVisibility(View.VISIBLE);
            // Joins a plus sign, the country code and the number with nothing between them, so
            // code 34 and number 600000000 give +34600000000. An unverified phone leaves the text
            // unchanged.
            String value = "+" + mLocalUser.getCountryCode() + mLocalUser.getPhoneNumber();
            mPhoneNumberText.setText(value);
        }

        // A null or empty image URL shows the default avatar. Otherwise Picasso loads the URL,
        // applies CircleTransform and puts the result into mUserImage.
        if (mLocalUser.getImageUrl() != null && !mLocalUser.getImageUrl().equals("")) {

            Picasso.with(getActivity()).load(mLocalUser.getImageUrl()).transform(new CircleTransform()).into(mUserImage);

        } else {
            mUserImage.setImageResource(R.drawable.ic_default_avatar);
        }
    }

}
