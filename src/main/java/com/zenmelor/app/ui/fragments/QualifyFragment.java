/*
 * Shows a screen where the user rates the other party of a pending rating with one to five stars.
 * onCreateView reads a "RatingId" argument and looks the Rating up in ApplicationDataController's
 * ratings-to-qualify map. It picks whichever participant is not the local user, then fills in the
 * avatar, a shortened name in the description and today's date. Each star's click listener
 * repaints all five stars and writes the chosen value into the score array, which callers read
 * through getScore. user is assigned only in onCreateView, so getUser returns null before the view
 * exists.
 */
package com.zenmelor.app.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.helpers.CircleTransform;
import com.zenmelor.app.model.Rating;
import com.zenmelor.app.model.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class QualifyFragment extends Fragment {

    /**
     * Assigned in onCreateView to the participant of the rating who is not the local user.
     */
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }


    public static QualifyFragment newInstance() {

        QualifyFragment fragment = new QualifyFragment();

        return fragment;

    }


    private ImageView  qualify_image;
    private TextView   qualify_description;
    private TextView   qualify_date;
    private EditText   qualify_message_text;
    /**
     * A one-element final array, so the anonymous click listeners can change the score by writing
     * into it. It holds 0 until a star is tapped and then a value from 1 to 5.
     */
    private final int[] score = new int[] {0};

    /**
     * Returns the array itself, so a caller holding it sees later taps through the same reference.
     */
    public int[] getScore() {
        return score;
    }

    public QualifyFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_qualify, container, false);

        qualify_image = (ImageView) rootView.findViewById(R.id.qualify_image);
        qualify_description = (TextView) rootView.findViewById(R.id.qualify_description);
        qualify_date = (TextView) rootView.findViewById(R.id.qualify_date_text);
        qualify_message_text = (EditText) rootView.findViewById(R.id.qualify_message_text);
        // The stars are kept as final locals so that every listener can repaint all five of them.
        final ImageView star_one = (ImageView) rootView.findViewById(R.id.qualify_start_image_one);
        final ImageView star_two = (ImageView) rootView.findViewById(R.id.qualify_start_image_two);
        final ImageView star_three = (ImageView) rootView.findViewById(R.id.qualify_start_image_three);
        final ImageView star_four = (ImageView) rootView.findViewById(R.id.qualify_start_image_four);
        final ImageView star_five = (ImageView) rootView.findViewById(R.id.qualify_start_image_five);

        // Tapping star n turns stars 1 to n on and the rest off, then stores n. For example,
        // tapping the third star after the fifth leaves stars one to three on, four and five off,
        // and a score of 3.
        star_one.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                final String imageStarOff = "@drawable/star_rating_off";
                // Resolves the drawable from a "@drawable/name" reference string in the activity's
                // package with no default type. The ids and drawables are looked up again on every
                // tap.
                int imageResourceStarOff = getResources().getIdentifier(imageStarOff, null, getActivity().getPackageName());
                final String imageStarOn = "@drawable/star_rating_on";
                int imageResourceStarOn = getResources().getIdentifier(imageStarOn, null, getActivity().getPackageName());
                Drawable resOn = getResources().getDrawable(imageResourceStarOn);
                Drawable resOff = getResources().getDrawable(imageResourceStarOff);
                star_one.setImageDrawable(resOn);
                star_two.setImageDrawable(resOff);
                star_three.setImageDrawable(resOff);
                star_four.setImageDrawable(resOff);
                star_five.setImageDrawable(resOff);
                getScore()[0] = 1;

        }
        });

        star_two.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                final String imageStarOff = "@drawable/star_rating_off";
                int imageResourceStarOff = getResources().getIdentifier(imageStarOff, null, getActivity().getPackageName());
                final String imageStarOn = "@drawable/star_rating_on";
                int imageResourceStarOn = getResources().getIdentifier(imageStarOn, null, getActivity().getPackageName());
                Drawable resOn = getResources().getDrawable(imageResourceStarOn);
                Drawable resOff = getResources().getDrawable(imageResourceStarOff);
                star_one.setImageDrawable(resOn);
                star_two.setImageDrawable(resOn);
                star_three.setImageDrawable(resOff);
                star_four.setImageDrawable(resOff);
                star_five.setImageDrawable(resOff);
                getScore()[0] = 2;

        }
        });

        star_three.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                final String imageStarOff = "@drawable/star_rating_off";
                int imageResourceStarOff = getResources().getIdentifier(imageStarOff, null, getActivity().getPackageName());
                final String imageStarOn = "@drawable/star_rating_on";
                int imageResourceStarOn = getResources().getIdentifier(imageStarOn, null, getActivity().getPackageName());
                Drawable resOn = getResources().getDrawable(imageResourceStarOn);
                Drawable resOff = getResources().getDrawable(imageResourceStarOff);
                star_one.setImageDrawable(resOn);
                star_two.setImageDrawable(resOn);
                star_three.setImageDrawable(resOn);
                star_four.setImageDrawable(resOff);
                star_five.setImageDrawable(resOff);
                getScore()[0] = 3;

        }
        });

        star_four.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                final String imageStarOff = "@drawable/star_rating_off";
                int imageResourceStarOff = getResources().getIdentifier(imageStarOff, null, getActivity().getPackageName());
                final String imageStarOn = "@drawable/star_rating_on";
                int imageResourceStarOn = getResources().getIdentifier(imageStarOn, null, getActivity().getPackageName());
                Drawable resOn = getResources().getDrawable(imageResourceStarOn);
                Drawable resOff = getResources().getDrawable(imageResourceStarOff);
                star_one.setImageDrawable(resOn);
                star_two.setImageDrawable(resOn);
                star_three.setImageDrawable(resOn);
                star_four.setImageDrawable(resOn);
                star_five.setImageDrawable(resOff);
                getScore()[0] = 4;

        }
        });

        // This listener resolves no off drawable because it turns every star on.
        star_five.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                final String imageStarOn = "@drawable/star_rating_on";
                int imageResourceStarOn = getResources().getIdentifier(imageStarOn, null, getActivity().getPackageName());
                Drawable resOn = getResources().getDrawable(imageResourceStarOn);
                star_one.setImageDrawable(resOn);
                star_two.setImageDrawable(resOn);
                star_three.setImageDrawable(resOn);
                star_four.setImageDrawable(resOn);
                star_five.setImageDrawable(resOn);
                getScore()[0] = 5;

        }
        });

        // Assumes the arguments exist and that "RatingId" names a rating present in the map.
        // Otherwise, the calls below throw a NullPointerException.
        String idRating = getArguments().getString("RatingId");
        Rating rating = ApplicationDataController.getInstance().getRatingsToQualifyHash().get(idRating);

        // Show the other party of the rating
        if (ApplicationDataController.getInstance().getLocalUser().getId().equalsIgnoreCase(rating.getUserFrom().getId())) {
            // The ids are compared ignoring case. When the local user wrote the rating, its
            // recipient is shown, and otherwise its author is shown.
            setUser(rating.getUserTo());
        } else {
            setUser(rating.getUserFrom());
        }

        // The avatar loads only for a non-null, non-empty URL and is cropped by CircleTransform.
        // Otherwise, the ImageView keeps whatever the layout gives it.
        if ((getUser().getImageUrl() != null) && !getUser().getImageUrl().equals("")) {
            Picasso.with(getActivity()).load(getUser().getImageUrl()).transform(new CircleTransform()).into(qualify_image);
        }

        // Keep at most the first two words of the name
        String[] temp = getUser().getName().split(" ");
        String shortName = "";

        // Each kept word is followed by a space, so "First Middle Last" gives "First Middle " and
        // "First" gives "First ". A double space in the name yields an empty word that still
        // counts toward the two.
        for(int i = 0; i < temp.length;i++)
            if (i < 2) {
            shortName = shortName + temp[i] + " ";
            }

        Date date = Calendar.getInstance().getTime();
        // The pattern gives abbreviated weekday, abbreviated month, day of month, a dash, then the
        // four-digit year. No Locale is passed, so names follow the device's default locale.
        DateFormat formatter = new SimpleDateFormat("EEE, MMM d - yyyy");
        String today = formatter.format(date);
        qualify_date.setText(today);

        // The short name, trailing space included, is the single format argument for the
        // qualify_description string resource.
        String description = String.format(getResources().getString(R.string.qualify_description), shortName);
        qualify_description.setText(description);
        return rootView;
    }







}
