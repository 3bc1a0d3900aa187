/*
 * Shows which identity checks a user has passed (email, Facebook, Google, phone and Twitter) and
 * whether a paid verification badge applies, plus a button that opens VerificationsActivity. The
 * user is the local user, or a transaction's creator when the intent carries a TransactionId found
 * in the controller's search hash. Everything is set once in onCreateView: the views are found,
 * the button is wired and possibly hidden, then setUpUserVerifications paints each channel. Each
 * channel pairs an icon, swapped between an on and an off drawable, with a check mark that is
 * shown or removed.
 */
package com.zenmelor.app.ui.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.activities.VerificationsActivity;

public class ProfileVerificationsFragment extends ProgressFragment {

    View rootView;

    /**
     * Resolved again each time setUpUserVerifications runs, from the intent and the controller.
     */
    private User mLocalUser;
    private Button VerificationsButton;

    /**
     * Pairs of channel icon and check mark. The icon stays visible and only changes drawable,
     * while the check mark switches between VISIBLE and GONE.
     */
    ImageView imageViewTelefono;
    ImageView imageViewTelefonoCheck;
    ImageView imageViewMail;
    ImageView imageViewMailCheck;
    ImageView imageViewGoogle;
    ImageView imageViewGoogleCheck;
    ImageView imageViewFacebook;
    ImageView imageViewFacebookCheck;
    ImageView imageViewTwitter;
    ImageView imageViewTwitterCheck;
    /**
     * Badge that is only shown or hidden; its image comes from the layout.
     */
    ImageView imageViewPaidVerification;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {

        // Inflate the layout into this fragment
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate( R.layout.fragment_profile_verifications, container, false );

        //Obtenemos los elementos de la vista
        imageViewTelefono = (ImageView) v.findViewById(R.id.imageViewTelefono);
        imageViewTelefonoCheck = (ImageView) v.findViewById(R.id.imageViewTelefonoCheck);
        imageViewMail = (ImageView) v.findViewById(R.id.imageViewMail);
        imageViewMailCheck = (ImageView) v.findViewById(R.id.imageViewMailCheck);
        imageViewGoogle = (ImageView) v.findViewById(R.id.imageViewGoogle);
        imageViewGoogleCheck = (ImageView) v.findViewById(R.id.imageViewGoogleCheck);
        imageViewFacebook = (ImageView) v.findViewById(R.id.imageViewFacebook);
        imageViewFacebookCheck = (ImageView) v.findViewById(R.id.imageViewFacebookCheck);
        imageViewTwitter = (ImageView) v.findViewById(R.id.imageViewTwitter);
        imageViewTwitterCheck = (ImageView) v.findViewById(R.id.imageViewTwitterCheck);
        imageViewPaidVerification = (ImageView) v.findViewById(R.id.imageViewPaidVerification);

        VerificationsButton = (Button) v.findViewById(R.id.verificationsButton);

        VerificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts VerificationsActivity with a plain intent carrying no extras.
                Intent intent = new Intent(getContext(), VerificationsActivity.class);
                startActivity(intent);
            }
        });

        // With a TransactionId the button is hidden, even when the transaction isn't found and the
        // local user's data is shown instead.
        if(getActivity().getIntent().hasExtra("TransactionId")){
            VerificationsButton.setVisibility(View.GONE);
        }

        //Verificaciones
        setUpUserVerifications();

        // The content is added to the superclass's inner layout after it is fully set up, and the
        // superclass root view is returned.
        getInnerLinearLayout().addView(v);

        return rootView;
    }

    private void setUpUserVerifications(){

        // Here mLocalUser holds the transaction's creator despite its name, looked up in the
        // controller's search hash. If it is missing there, the local user is shown.
        if(getActivity().getIntent().hasExtra("TransactionId")){
            String transactionId = getActivity().getIntent().getExtras().getString("TransactionId");
            Transaction mTransaction = ApplicationDataController.getInstance().getSearchHash().get(transactionId);
            if (mTransaction != null) {
                mLocalUser = mTransaction.getCreatedBy();
            } else {
                mLocalUser = ApplicationDataController.getInstance().getLocalUser();
            }
        }else{
            mLocalUser = ApplicationDataController.getInstance().getLocalUser();
        }

        // Requires a resolved user: if getLocalUser returns null here, reading the first flag
        // throws. Each drawable is looked up by name; a name with no matching drawable gives id 0,
        // for which getDrawable throws Resources.NotFoundException.
        if(mLocalUser.isEmailVerified()) {

            String email_verification_on = "@drawable/email_verification";

            int imageResourceEmailOn = getResources().getIdentifier(email_verification_on, null, getActivity().getPackageName());

            Drawable resOn = getResources().getDrawable(imageResourceEmailOn);

            imageViewMail.setImageDrawable(resOn);

            imageViewMailCheck.setVisibility(View.VISIBLE);
        }else {

            String email_verification_off = "@drawable/email_verification_off";

            int imageResourceEmailOff = getResources().getIdentifier(email_verification_off, null, getActivity().getPackageName());

            Drawable resOff = getResources().getDrawable(imageResourceEmailOff);

            imageViewMail.setImageDrawable(resOff);
            imageViewMailCheck.setVisibility(View.GONE);
        }

        // Facebook follows the same pattern as email: the coloured icon with the check mark, or
        // the off icon with the check mark removed.
        if(mLocalUser.isFbVerified()) {
            String fb_verification_on = "@drawable/facebook_verification";

            int imageResourceFacebookOn = getResources().getIdentifier(fb_verification_on, null, getActivity().getPackageName());

            Drawable resOn = getResources().getDrawable(imageResourceFacebookOn);

            imageViewFacebook.setImageDrawable(resOn);
            imageViewFacebookCheck.setVisibility(View.VISIBLE);

        }else {

            String fb_verification_off = "@drawable/facebook_verification_off";

            int imageResourcefbOff = getResources().getIdentifier(fb_verification_off, null, getActivity().getPackageName());

            Drawable resOff = getResources().getDrawable(imageResourcefbOff);

            imageViewFacebook.setImageDrawable(resOff);
            imageViewFacebookCheck.setVisibility(View.GONE);
        }

        // Same on/off pattern for Google.
        if(mLocalUser.isGoogleVerified()) {

            String google_verification_on = "@drawable/google_verification";

            int imageResourceGoogleOn = getResources().getIdentifier(google_verification_on, null, getActivity().getPackageName());

            Drawable resOn = getResources().getDrawable(imageResourceGoogleOn);

            imageViewGoogle.setImageDrawable(resOn);
            imageViewGoogleCheck.setVisibility(View.VISIBLE);

        }else {
            String google_verification_off = "@drawable/google_verification_off";

            int imageResourceGoogleOff = getResources().getIdentifier(google_verification_off, null, getActivity().getPackageName());

            Drawable resOff = getResources().getDrawable(imageResourceGoogleOff);

            imageViewGoogle.setImageDrawable(resOff);
            imageViewGoogleCheck.setVisibility(View.GONE);
        }

        // Same on/off pattern for the phone channel, using the telefono drawables.
        if(mLocalUser.isPhoneVerified()) {

            String phone_verification_on = "@drawable/telefono_verification";

            int imageResourcePhoneOn = getResources().getIdentifier(phone_verification_on, null, getActivity().getPackageName());

            Drawable resOn = getResources().getDrawable(imageResourcePhoneOn);

            imageViewTelefono.setImageDrawable(resOn);
            imageViewTelefonoCheck.setVisibility(View.VISIBLE);

        }else {
            String phone_verification_off = "@drawable/telefono_verification_off";

            int imageResourcePhoneOff = getResources().getIdentifier(phone_verification_off, null, getActivity().getPackageName());

            Drawable resOff = getResources().getDrawable(imageResourcePhoneOff);

            imageViewTelefono.setImageDrawable(resOff);
            imageViewTelefonoCheck.setVisibility(View.GONE);
        }

        // Twitter uses the twitter_text_on and twitter_text_off drawables rather than a
        // verification pair.
        if(mLocalUser.isTwitterVerified()) {

            String twitter_verification_on = "@drawable/twitter_text_on";

            int imageResourceGoogleOn = getResources().getIdentifier(twitter_verification_on, null, getActivity().getPackageName());

            Drawable resOn = getResources().getDrawable(imageResourceGoogleOn);

            imageViewTwitter.setImageDrawable(resOn);
            imageViewTwitterCheck.setVisibility(View.VISIBLE);

        }else {
            String twitter_verification_off = "@drawable/twitter_text_off";

            int imageResourceGoogleOff = getResources().getIdentifier(twitter_verification_off, null, getActivity().getPackageName());

            Drawable resOff = getResources().getDrawable(imageResourceGoogleOff);

            imageViewTwitter.setImageDrawable(resOff);
            imageViewTwitterCheck.setVisibility(View.GONE);
        }

        // The paid badge has no off image. It is shown when isPaidVerified is true and removed
        // from the layout otherwise.
        imageViewPaidVerification.setVisibility((mLocalUser.isPaidVerified() )? View.VISIBLE : View.GONE);
    }
}
