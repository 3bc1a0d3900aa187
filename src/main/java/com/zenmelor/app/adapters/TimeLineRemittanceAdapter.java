/*
 * Turns a mixed list of Remittance objects and String markers into a RecyclerView timeline with
 * three kinds of row: remittance cards, label rows and a video-ad row. getItemViewType picks the
 * kind from each element's class and value, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills remittance cards through configureViewHolderItem. While needVideoAdPlay
 * is set, the visible count ends just after the VIDEO_AD_TYPE marker at videoAdPosition.
 * addNextVideoAd then moves that marker 25 elements further, or turns this limit off near the end
 * of the list. Tapping a card opens RemittanceProfileActivity with the card's id, and tapping the
 * ad subtitle calls OnVideoAddCallback.
 */
package com.zenmelor.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.helpers.CircleTransform;
import com.zenmelor.app.helpers.ResourceFinder;
import com.zenmelor.app.helpers.TextHelper;
import com.zenmelor.app.model.Remittance;
import com.zenmelor.app.ui.activities.RemittanceProfileActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeLineRemittanceAdapter extends RecyclerView.Adapter<TimeLineRemittanceAdapter.ViewHolder> {

    //View types
    private final int ITEM = 0;
    /**
     * Any String element other than VIDEO_AD_TYPE is shown as a label row.
     */
    private final int LABEL = 1;
    /**
     * Video-ad rows are String elements equal to VIDEO_AD_TYPE.
     */
    private final int VIDEO_AD = 4;

    /**
     * Number of elements between one video-ad marker and the next, and the starting value of
     * videoAdPosition.
     */
    public final static int limitVideoAdCount = 25;
    /**
     * Marker value stored in mItems. Only a String equal to this exact text becomes a video-ad
     * row.
     */
    public final static String VIDEO_AD_TYPE = "VIDEO_TYPE";

    private Context mContext;
    private final TypedValue mTypedValue = new TypedValue();
    /**
     * Holds Remittance and String elements. refill replaces it with a new ArrayList, so later
     * changes to the caller's list do not reach the adapter after that call.
     */
    private List<Object> mItems;
    private int mBackground;

    private int[] mVerificationsImages = new int[]{
            R.drawable.ic_verification_number_0,
            R.drawable.ic_verification_number_1,
            R.drawable.ic_verification_number_2,
            R.drawable.ic_verification_number_3,
            R.drawable.ic_verification_number_4,
            R.drawable.ic_verification_number_full
    };

    // Callback en activity con el que interactua el usuario
    private OnVideoAddCallback onVideoAddCallback = null;

    /**
     * When true, getItemCount hides every element after the video-ad marker.
     */
    private boolean needVideoAdPlay = false;
    /**
     * Index in mItems of the current VIDEO_AD_TYPE marker. addNextVideoAd relies on it to find the
     * element it removes.
     */
    private int videoAdPosition = limitVideoAdCount;
    /**
     * Upper bound on how many elements refill keeps from its input.
     */
    private final int limitVideoAdCountTotal = 500;

    /**
     * Binds nothing; a label row shows only what its layout inflates.
     */
    private void configureViewHolderLabel(ViewHolderLabel viewHolderLabel, final int position) {
    }

    /**
     * The whole binding runs inside one try that swallows every exception. A failure at any step,
     * such as a null currency, creator or update date, stops binding there. Views not yet set then
     * keep what they held before, which for a recycled holder is the previous row's data.
     */
    private void configureViewHolderItem(final ViewHolderItem holder, int position) {

        Remittance remittance = (Remittance)mItems.get(position);

        // With a null id, mBoundString keeps its earlier value, which on a recycled holder belongs
        // to another row.
        if (remittance.getId() != null){
            holder.mBoundString = remittance.getId() + "";
        }

        try {

            holder.NeededCurrencyIso.setText(remittance.getCurrencyNeeded().getIso());
            holder.NeededCurrencyName.setText(remittance.getCurrencyNeeded().getName());
            holder.NeededCurrencySymbol.setText(remittance.getCurrencyNeeded().getSymbol());

            holder.OfferedCurrencyIso.setText(remittance.getCurrencyOffered().getIso());
            holder.OfferedCurrencyName.setText(remittance.getCurrencyOffered().getName());
            holder.OfferedCurrencySymbol.setText(remittance.getCurrencyOffered().getSymbol());

            Typeface riffic = Typeface.createFromAsset(mContext.getAssets(), "fonts/arialbd.ttf");
            holder.OfferedCurrencySymbol.setTypeface(riffic);
            holder.NeededCurrencySymbol.setTypeface(riffic);

            // Only long symbols get a size here: 18sp above density 2, 12sp at or below it. Other
            // symbols get the size the view had when it was inflated.
            if (remittance.getCurrencyNeeded().isLongSymbol()){

                if (mContext.getResources().getDisplayMetrics().density > 2) {
                    holder.NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }else{
                    holder.NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                }
            }else{
                // Resets to the size measured at inflation, in pixels. Without this, a recycled
                // holder that last showed a long symbol would keep the 12 or 18 sp size.
                holder.NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.neededSymbolTextSize);
            }

            if (remittance.getCurrencyOffered().isLongSymbol()){

                if (mContext.getResources().getDisplayMetrics().density > 2) {
                    holder.OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }else{
                    holder.OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                }
            }else{
                holder.OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.offeredSymbolTextSize);
            }

            holder.OfferUserName.setText(TextHelper.capitalizeWord(remittance.getCreatedBy().getName() != null ? remittance.getCreatedBy().getName() : ""));

            // A distance of -1 or below hides the value, its label and its icon together.
            if (remittance.getDistance() > -1){
                holder.OfferDistance.setText(remittance.getDistanceToString());
                holder.OfferDistance.setVisibility(View.VISIBLE);
                holder.OfferDistanceText.setVisibility(View.VISIBLE);
                holder.OfferDistanceImage.setVisibility(View.VISIBLE);
            }else {
                holder.OfferDistance.setVisibility(View.GONE);
                holder.OfferDistanceText.setVisibility(View.GONE);
                holder.OfferDistanceImage.setVisibility(View.GONE);
            }

            Calendar calendar=Calendar.getInstance();
            // A minimum resolution of 0 lets the text use the finest unit that fits, for example
            // minutes rather than hours for a recent update.
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(remittance.getUpdatedAt().getTime(), calendar.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_ALL);

            String textLastActivity = holder.itemView.getContext().getString(R.string.timeline_user_last_activity,relativeTime);
            // Lowercases every "Hace" in the formatted text so it reads as a mid-sentence word.
            textLastActivity=textLastActivity.replace("Hace","hace");
            holder.OfferLastActivity.setText(textLastActivity);

            int resource_id_type_user;
            if (remittance.getCreatedBy().isJuridicUser()) {
                resource_id_type_user = ResourceFinder.getResourceId("juridico_timeline");
            } else {
                resource_id_type_user = ResourceFinder.getResourceId("persona_timeline");
            }
            holder.TypeUser.setImageResource(resource_id_type_user);

            int resource_id = 0;
            // The flag name is built from the creator's three-letter code in lower case, for
            // example "ESP" becomes "ic_flag_esp".
            if (remittance.getCreatedBy().getCountry() != null && remittance.getCreatedBy().getCountry().getIsoCode3() != null)
                resource_id = ResourceFinder.getResourceId("ic_flag_" + remittance.getCreatedBy().getCountry().getIsoCode3().toLowerCase());
            // ResourceFinder result is applied only when positive; otherwise the flag is cleared.
            if (resource_id > 0)
                holder.OfferUserCountry.setImageResource(resource_id);
            else
                holder.OfferUserCountry.setImageDrawable(null);

            if (remittance.getCreatedBy().getImageUrl() != null && !remittance.getCreatedBy().getImageUrl().equals("")){
                // The context is cast to Activity here, so an adapter built with any other context
                // fails at this step and the catch skips the rest of the binding.
                Picasso.with((Activity)mContext).load(remittance.getCreatedBy().getImageUrl()).transform(new CircleTransform()).into(holder.OfferUserImage);
            }else{
                // Needed for recycled holders, which would otherwise keep the previous row's
                // photo.
                holder.OfferUserImage.setImageResource(R.drawable.ic_default_avatar);
            }

            if (remittance.getCreatedBy().isPaidVerified()) {
                holder.imgPaidVerifiedUser.setVisibility(View.VISIBLE);
            } else {
                holder.imgPaidVerifiedUser.setVisibility(View.GONE);
            }
            // getVerified() indexes the six-entry array: 0 to 4 pick the numbered icons and 5 the
            // full one. Any other value throws, and the catch ends binding here.
            holder.OfferUserVerifications.setImageResource(mVerificationsImages[remittance.getCreatedBy().getVerified()]);

            holder.OfferedCountry.setText(remittance.getCountryOffered().getName());
            holder.NeededCountry.setText(remittance.getCountryNeeded().getName());

            holder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, RemittanceProfileActivity.class);
                    // Reads mBoundString when the tap happens, not at bind time, so the extra
                    // carries the id of whatever remittance the holder shows at that moment.
                    intent.putExtra("RemittanceId", holder.mBoundString);
                    context.startActivity(intent);
                }
            });

        } catch (Exception e) {
        }

    }

    /**
     * Changes the item count, but no notify call is made here; the caller must refresh the adapter
     * for the new count to show.
     */
    public void setNeedVideoAdPlay(boolean needVideoAdPlay) {
        this.needVideoAdPlay = needVideoAdPlay;
    }

    public int getVideoAdPosition() {
        return videoAdPosition;
    }

    public void setVideoAdPosition(int value) {
        videoAdPosition = value;
    }

    public TimeLineRemittanceAdapter(Context context, List<Object> items, OnVideoAddCallback _onVideoAddCallback) {
        mBackground = mTypedValue.resourceId;
        mContext = context;
        mItems = items;
        onVideoAddCallback = _onVideoAddCallback;
    }

    @Override
    public synchronized int getItemCount() {
        // Example: with gating on and videoAdPosition 25, the count is 26 (elements 0 to 24 plus
        // the marker), however long mItems is.
        return needVideoAdPlay ? videoAdPosition + 1 : mItems.size();
    }

    @Override
    public synchronized int getItemViewType(int position) {
        // Classifies by element type. An element that is neither a Remittance nor a String returns
        // -1, which onCreateViewHolder treats as a remittance card.
        if (mItems.get(position) instanceof Remittance) {
            return ITEM;
        }
        if (mItems.get(position) instanceof String) {
            if (mItems.get(position).equals(VIDEO_AD_TYPE))
                return VIDEO_AD;
            else
                return LABEL;
        }
        return -1;
    }

    /**
     * Expects a VIDEO_AD_TYPE marker at videoAdPosition, because that element is removed without
     * being checked.
     */
    public void addNextVideoAd() {

        int new_position = getVideoAdPosition();

        mItems.remove(new_position);

        // The size is taken after the removal. Example: size 100 with the marker at 25 gives 99
        // after removal. Since 25 + 25 < 99, the marker is reinserted at 50, and 25 rows are
        // reported inserted from 25, which takes the visible count from 26 to 51.
        if (new_position+ limitVideoAdCount < mItems.size()) {
            new_position += TimeLineRemittanceAdapter.limitVideoAdCount;
            setVideoAdPosition(new_position);
            mItems.add(new_position, VIDEO_AD_TYPE);
            notifyItemRangeInserted(new_position - TimeLineRemittanceAdapter.limitVideoAdCount, TimeLineRemittanceAdapter.limitVideoAdCount);
        }else{
            setNeedVideoAdPlay(false);
            notifyDataSetChanged();
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(mContext);
        switch (viewType) {
            case ITEM:
                View view = inflater.inflate(R.layout.fragment_timeline_remittance_item, parent, false);
                // Card and label rows get mBackground; the video-ad row keeps its layout's own
                // background.
                view.setBackgroundResource(mBackground);
                holder = new ViewHolderItem(view);
                break;
            case LABEL:
                View viewLabel = inflater.inflate(R.layout.fragment_timeline_no_remittances, parent, false);
                viewLabel.setBackgroundResource(mBackground);
                holder = new ViewHolderLabel(viewLabel);
                break;
            case VIDEO_AD:
                View viewVideoAd = inflater.inflate(R.layout.fragment_timeline_video_ad, parent, false);
                holder = new ViewHolderVideoAd(viewVideoAd, onVideoAddCallback);
                break;
            default:
                View viewDefault = inflater.inflate(R.layout.fragment_timeline_remittance_item, parent, false);
                viewDefault.setBackgroundResource(mBackground);
                holder = new ViewHolderItem(viewDefault);
                break;
        }
        // Every holder built above extends ViewHolder, so this cast holds for every branch.
        return (ViewHolder) holder;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Switches on the holder's view type, not on the element, so this matches what
        // onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case ITEM:
                ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
                configureViewHolderItem(viewHolderItem, position);
                break;
            case LABEL:
                ViewHolderLabel viewHolderLabel = (ViewHolderLabel) holder;
                configureViewHolderLabel(viewHolderLabel, position);
                break;
            // Nothing to bind; the video-ad holder sets its text and click listener once, in its
            // constructor.
            case VIDEO_AD:
                ViewHolderVideoAd viewHolderVideoAd = (ViewHolderVideoAd) holder;
                break;
            default:
                // Type -1 comes here and is bound as a remittance card, which casts the element to
                // Remittance.
                ViewHolderItem viewHolderItemDefault = (ViewHolderItem) holder;
                configureViewHolderItem(viewHolderItemDefault, position);
                break;
        }
    }

    /**
     * Leaves needVideoAdPlay and videoAdPosition as they were.
     */
    public void refill(List<Object> elements) {
        if (!elements.isEmpty()){
            // Keeps the first 500 elements at most. For example, a 620-element input is cut to
            // elements 0 to 499.
            mItems = new ArrayList<>(elements.subList(0, elements.size() > limitVideoAdCountTotal ? limitVideoAdCountTotal : elements.size()));
        }else{
            mItems = new ArrayList<>(elements);
        }
        notifyDataSetChanged();
    }

    /**
     * Row holder for the video-ad marker. Its content is fixed at construction, so binding adds
     * nothing.
     */
    public static class ViewHolderVideoAd extends ViewHolder {

        public final View mView;

        private final TextView mTitleline;
        private final TextView mSubline;
        /**
         * May be null; the click listener then does nothing.
         */
        private OnVideoAddCallback onVideoAddCallback = null;

        public ViewHolderVideoAd(final View view, final OnVideoAddCallback _onVideoAddCallback) {
            super(view);

            mView = view;
            onVideoAddCallback = _onVideoAddCallback;

            mTitleline = (TextView) view.findViewById(R.id.txt_title);
            mTitleline.setText(view.getContext().getString(R.string.timeline_video_ad_title_text));

            mSubline = (TextView) view.findViewById(R.id.txt_subtitle);

            SpannableString content = new SpannableString(view.getContext().getString(R.string.timeline_video_ad_text));
            // Underlines the whole subtitle, from index 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            mSubline.setText(content);

            // The subtitle is the only part of this row that responds to taps.
            mSubline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onVideoAddCallback != null)
                        onVideoAddCallback.onShowVideoAdClicked();
                }
            });

        }

        @Override
        public String toString() {
            return super.toString() + " VideoAd";
        }
    }

    public static class ViewHolderLabel extends ViewHolder {

        public final View mView;

        public ViewHolderLabel(View view) {
            super(view);
            mView = view;
        }

        @Override
        public String toString() {
            return super.toString() + " Label";
        }
    }

    /**
     * Caches every view of a remittance card, together with the symbol text sizes the layout gave
     * at inflation.
     */
    public static class ViewHolderItem extends ViewHolder {

        //Content
        public String mBoundString;
        public final View mView;

        //Countries
        public final TextView NeededCountry;
        public final TextView OfferedCountry;

        //Currencies
        public final TextView NeededCurrencySymbol;
        public final TextView NeededCurrencyIso;
        public final TextView NeededCurrencyName;
        public final ImageView NeededCurrencyImage;

        public final TextView OfferedCurrencySymbol;
        public final TextView OfferedCurrencyIso;
        public final TextView OfferedCurrencyName;
        public final ImageView OfferedCurrencyImage;

        /**
         * Pixel size from getTextSize, taken in the constructor before any binding changes it.
         * configureViewHolderItem restores it for symbols that are not long.
         */
        private final float neededSymbolTextSize;
        private final float offeredSymbolTextSize;

        //User
        public final TextView OfferLastActivity;
        private final ImageView OfferUserImage;
        public final ImageView TypeUser;

        private final ImageView OfferUserVerifications;
        private final ImageView imgPaidVerifiedUser;

        public final TextView OfferUserName;

        private final CardView mCard;

        public final TextView OfferDistance;
        public final TextView OfferDistanceText;
        public final ImageView OfferDistanceImage;

        private final ImageView OfferUserCountry;

        private final View WhiteSpace;

        public ViewHolderItem(View view) {
            super(view);

            mView = view;

            mCard = (CardView) view.findViewById(R.id.externalCard);

            NeededCountry = (TextView) view.findViewById(R.id.txtShippingCountry);
            OfferedCountry = (TextView) view.findViewById(R.id.txtOriginCountry);

            NeededCurrencySymbol = (TextView) view.findViewById(R.id.neededCurrencySymbol);
            NeededCurrencyIso = (TextView) view.findViewById(R.id.neededCurrencyIso);
            NeededCurrencyName = (TextView) view.findViewById(R.id.neededCurrencyName);
            NeededCurrencyImage = (ImageView) view.findViewById(R.id.neededCurrencyImage);

            OfferedCurrencySymbol = (TextView) view.findViewById(R.id.offeredCurrencySymbol);
            OfferedCurrencyIso = (TextView) view.findViewById(R.id.offeredCurrencyIso);
            OfferedCurrencyName = (TextView) view.findViewById(R.id.offeredCurrencyName);
            OfferedCurrencyImage = (ImageView) view.findViewById(R.id.offeredCurrencyImage);

            // Must run before any setTextSize call so it records the layout's own size.
            neededSymbolTextSize = NeededCurrencySymbol.getTextSize();
            offeredSymbolTextSize = OfferedCurrencySymbol.getTextSize();

            OfferLastActivity = (TextView) view.findViewById(R.id.offerUserLastActivity);
            OfferUserImage = (ImageView) view.findViewById(R.id.offerUserImage);
            TypeUser = (ImageView) view.findViewById(R.id.imgTypeUser);

            OfferUserVerifications = (ImageView) view.findViewById(R.id.offerUserVerifications);
            OfferUserName = (TextView) view.findViewById(R.id.offerUserName);
            imgPaidVerifiedUser = (ImageView) view.findViewById(R.id.imgPaidVerifiedUser);

            OfferDistance = (TextView) view.findViewById(R.id.offerDistance);
            OfferDistanceText = (TextView) view.findViewById(R.id.offerDistanceText);
            OfferDistanceImage = (ImageView) view.findViewById(R.id.offerDistanceImage);

            OfferUserCountry = (ImageView) view.findViewById(R.id.offerUserCounty);

            WhiteSpace = view.findViewById(R.id.whiteSpaceView);
        }

        @Override
        public String toString() {
            // Appends the user name shown on the card, for logging and debugging output.
            return super.toString() + " '" + OfferUserName.getText();
        }
    }

    /**
     * Common base for the three row holders and the adapter's generic holder type, so
     * onCreateViewHolder can return any of them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    /**
     * Implemented by the screen that hosts the adapter and passed to every video-ad holder.
     * onShowVideoAdClicked runs when the ad subtitle is tapped.
     */
    public interface OnVideoAddCallback {

        void onShowVideoAdClicked();

    }
}
