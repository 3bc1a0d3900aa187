/*
 * Shows a list of Rating objects that involve the current user. For each rating it checks whether
 * the current user is the giver. If so, it shows the recipient's date, avatar and name together
 * with the giver-side comment and score. Otherwise it shows the giver's avatar and name together
 * with the recipient-side date, comment and score. Avatars load through Picasso with a circle
 * transform, names are cut to their first two words, and five star views show the score.
 */
package com.zenmelor.app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.helpers.CircleTransform;
import com.zenmelor.app.model.Rating;
import com.zenmelor.app.model.User;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RatingsAdapter extends RecyclerView.Adapter<RatingsAdapter.ViewHolder> {

    private Context mContext;
    private List<Object> mItems;
    /**
     * Each rating's giver id is compared with this user's id to choose which side to display.
     */
    private User mcurrentUser;

    public RatingsAdapter(Context context, List<Object> items, User currentUser){
        super();
        mContext = context;
        mItems = items;
        mcurrentUser = currentUser;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v1 = inflater.inflate(R.layout.fragment_rating_users, parent, false);
        return new ViewHolder(v1);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every element is cast to Rating, although the list is typed as Object.
        Rating rating = (Rating)mItems.get(position);

        if (mcurrentUser.getId().equals(rating.getUserFrom().getId()) ){
            SimpleDateFormat localDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            String localDate = localDateFormat.format(rating.getDateUserTo());
            holder.dateUserQualify.setText(localDate);

            // A null or empty image URL shows the default avatar; otherwise Picasso loads the
            // image into the view with CircleTransform.
            if (rating.getUserTo().getImageUrl() == null || rating.getUserTo().getImageUrl().equals("")){
                 holder.imageUserQualify.setImageResource(R.drawable.ic_default_avatar);
            }
            else {
                Picasso.with(mContext).load(rating.getUserTo().getImageUrl()).transform(new CircleTransform()).into(holder.imageUserQualify);
            }

            // Splits on single spaces and keeps at most the first two pieces, each followed by a
            // space, so "first second third" becomes "first second ". Two spaces in a row produce
            // an empty piece.
            String [] temp = rating.getUserTo().getName().split(" ");
            String shortName = "";

            for (int i = 0; i < temp.length; i++ ){
                if (i < 2){
                    shortName += temp[i] + " ";
                }
            }
            holder.nameUserQualify.setText(shortName);
            holder.commentUserQualify.setText(rating.getUserFromComment());

            // The giver-side score fills the stars in this branch.
            setStartUser(holder, rating.getUserFromScore());
        }
        else {
            SimpleDateFormat localDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            String localDate = localDateFormat.format(rating.getDateUserFrom());
            holder.dateUserQualify.setText(localDate);

            if (rating.getUserFrom().getImageUrl() == null || rating.getUserFrom().getImageUrl().equals("")){
                holder.imageUserQualify.setImageResource(R.drawable.ic_default_avatar);
            }
            else {
                Picasso.with(mContext).load(rating.getUserFrom().getImageUrl()).transform(new CircleTransform()).into(holder.imageUserQualify);
            }

            String [] temp = rating.getUserFrom().getName().split(" ");
            String shortName = "";

            for (int i = 0; i < temp.length; i++ ){
                if (i < 2){
                    shortName += temp[i] + " ";
                }
            }
            holder.nameUserQualify.setText(shortName);
            holder.commentUserQualify.setText(rating.getUserToComment());

            // The recipient-side score fills the stars in this branch.
            setStartUser(holder, rating.getUserToScore());
        }

    }

    /**
     * Fills the five stars in order: each index below the score gets the star_on drawable, looked
     * up by name on every call, and the rest get the holder's off drawable. Example: a score of 3
     * lights stars one to three and leaves four and five off; a score of 0 or less lights none,
     * and 5 or more lights all.
     */
    private void setStartUser(ViewHolder holder, int userFromScore) {
        String imageStarOn= "@drawable/star_on";
        int imageResourceStarOn = mContext.getResources().getIdentifier(imageStarOn, null, mContext.getPackageName());
        Drawable resOn = mContext.getResources().getDrawable(imageResourceStarOn);

        for (int i = 0; i < 5; i++){
            Drawable star = i < userFromScore ? resOn : holder.starOff;
            if (i == 0) holder.starOne.setImageDrawable(star);
            if (i == 1) holder.starTwo.setImageDrawable(star);
            if (i == 2) holder.starThree.setImageDrawable(star);
            if (i == 3) holder.starFour.setImageDrawable(star);
            if (i == 4) holder.starFive.setImageDrawable(star);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView imageUserQualify;
        public final TextView nameUserQualify;
        public final TextView dateUserQualify;
        public final TextView commentUserQualify;
        public final ImageView starOne;
        public final ImageView starTwo;
        public final ImageView starThree;
        public final ImageView starFour;
        public final ImageView starFive;
        public final Drawable starOff;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            imageUserQualify = (ImageView) mView.findViewById(R.id.user_image);
            nameUserQualify = (TextView) mView.findViewById(R.id.short_name_user_rating);
            dateUserQualify = (TextView) mView.findViewById(R.id.date_user_rating);
            commentUserQualify = (TextView) mView.findViewById(R.id.comment_user_rating);
            starOne = (ImageView) mView.findViewById(R.id.qualify_start_image_one);
            starTwo = (ImageView) mView.findViewById(R.id.qualify_start_image_two);
            starThree = (ImageView) mView.findViewById(R.id.qualify_start_image_three);
            starFour = (ImageView) mView.findViewById(R.id.qualify_start_image_four);
            starFive = (ImageView) mView.findViewById(R.id.qualify_start_image_five);
            // The off image is whatever the first star shows in the freshly inflated layout,
            // captured before any bind, so recycled rows can be reset to it.
            starOff = starOne.getDrawable();
        }
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void refill(List<Object> items){
        mItems = items;
        this.notifyDataSetChanged();
    }
}
