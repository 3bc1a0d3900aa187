/*
 * Feeds a RecyclerView timeline from one mixed list in which Transaction objects become offer
 * cards and marker strings become native ad rows, a video-ad prompt row or a label row.
 * getItemViewType maps each entry to a view-type code, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder hands each holder to a configure method for its type.
 * While the video-ad flag is set, the visible count stops at the video marker. addNextVideoAd then
 * moves that marker 25 entries further and reveals the rows in between, or clears the flag when
 * too few entries remain. refill swaps in a copy of a new list capped at 500 entries and redraws
 * everything.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.helpers.AdHelper;
import com.zenmelor.app.helpers.CircleTransform;
import com.zenmelor.app.helpers.ResourceFinder;
import com.zenmelor.app.helpers.TextHelper;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.ui.activities.OfferProfileActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeLineAdapter extends RecyclerView.Adapter<TimeLineAdapter.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on when creating and binding
     * holders; an entry that is neither a Transaction nor a String gets -1, which both switches
     * treat like ITEM.
     */
    private final int ITEM = 0;
    private final int LABEL = 1;
    private final int INSTALL_AD = 2;
    private final int CONTENT_AD = 3;
    private final int VIDEO_AD = 4;

    /**
     * Marker strings stored in mItems in place of real data; getItemViewType compares entries
     * against these exact values, and any other String becomes a LABEL row.
     */
    public final static String INSTALL_AD_TYPE = "INSTALL_AD";
    public final static String CONTENT_AD_TYPE = "CONTENT_TYPE";
    public final static String VIDEO_AD_TYPE = "VIDEO_TYPE";

    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    /**
     * Holds Transaction and String entries side by side; the position of each entry is also its
     * adapter position.
     */
    private List<Object> mItems;
    private Context mContext;

    /**
     * Indexed by the creator's getVerified() value, so valid values run from 0 to 5, with index 5
     * picking the full badge.
     */
    private int[] mVerificationsImages = {R.drawable.ic_verification_number_0
            ,R.drawable.ic_verification_number_1
            ,R.drawable.ic_verification_number_2
            ,R.drawable.ic_verification_number_3
            ,R.drawable.ic_verification_number_4
            ,R.drawable.ic_verification_number_full};

    /**
     * Handed to every video-ad holder so a tap on its subtitle reaches the host.
     */
    private OnVideoAddCallback onVideoAddCallback = null;

    /**
     * When true, getItemCount reports only the rows up to and including videoAdPosition.
     */
    private boolean needVideoAdPlay = false;
    /**
     * Index in mItems of the VIDEO_AD_TYPE marker; it can read limitVideoAdCount before its
     * declaration because that is a compile-time constant, so it starts at 25.
     */
    private int videoAdPosition = limitVideoAdCount;
    /**
     * Step by which addNextVideoAd moves the video marker, and the marker's starting index.
     */
    public static final int limitVideoAdCount = 25;
    private final int limitVideoAdCountTotal = 500;

    /**
     * Implemented by the host to react when the user asks to watch the video ad from the prompt
     * row.
     */
    public interface OnVideoAddCallback{
        void onShowVideoAdClicked ();
    }

    /**
     * Only flips the flag; the caller must have placed VIDEO_AD_TYPE at videoAdPosition first,
     * because getItemCount and addNextVideoAd both assume the marker sits there.
     */
    public void setNeedVideoAdPlay(boolean needVideoAdPlay) {
        this.needVideoAdPlay = needVideoAdPlay;
    }

    public int getVideoAdPosition() {
        return videoAdPosition;
    }

    /**
     * Does not move the marker in mItems; keep this index and the marker's real position in step.
     */
    public void setVideoAdPosition(int videoAdPosition) {
        this.videoAdPosition = videoAdPosition;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so the removals and inserts done by
     * addNextVideoAd act on that list until refill replaces it.
     */
    public TimeLineAdapter(Context context, List<Object> items, OnVideoAddCallback onShowVideoAdClicked) {

        mBackground = mTypedValue.resourceId;
        mContext = context;
        mItems = items;
        onVideoAddCallback = onShowVideoAdClicked ;
    }

    /**
     * Holder for one offer card, showing the needed and offered currencies, the creator's details
     * and the distance.
     */
    public static class ViewHolderItem extends ViewHolder {
        public final View mView;
        public final TextView NeededCurrencySymbol;
        public final TextView NeededCurrencyIso;
        public final TextView NeededCurrencyName;
        public final ImageView NeededCurrencyImage;
        public final TextView OfferedCurrencySymbol;
        public final TextView OfferedCurrencyIso;
        public final TextView OfferedCurrencyName;
        public final ImageView OfferedCurrencyImage;

        private final float neededSymbolTextSize;
        private final float offeredSymbolTextSize;

        public final TextView OfferLastActivity;
        private final ImageView OfferUserImage;
        private final ImageView OfferUserVerifications;
        public final TextView OfferUserName;
        private final ImageView imgPaidVerifiedUser;
        public final TextView OfferDistance;
        public final TextView OfferDistanceText;
        public final ImageView OfferDistanceImage;
        public final ImageView TypeUser;

        private final View WhiteSpace;

        /**
         * Transaction id as text; the card's click listener reads it at tap time to open the offer
         * profile.
         */
        public String mBoundString;
        private final ImageView OfferUserCountry;
        private final CardView mCard;

        public ViewHolderItem(View view) {
            super(view);
            mView = view;
            mCard = (CardView) view.findViewById(R.id.externalCard);

            NeededCurrencySymbol = (TextView) view.findViewById(R.id.neededCurrencySymbol);
            NeededCurrencyIso = (TextView) view.findViewById(R.id.neededCurrencyIso);
            NeededCurrencyName = (TextView) view.findViewById(R.id.neededCurrencyName);
            NeededCurrencyImage = (ImageView) view.findViewById(R.id.neededCurrencyImage);

            OfferedCurrencySymbol = (TextView) view.findViewById(R.id.offeredCurrencySymbol);
            OfferedCurrencyIso = (TextView) view.findViewById(R.id.offeredCurrencyIso);
            OfferedCurrencyName = (TextView) view.findViewById(R.id.offeredCurrencyName);
            OfferedCurrencyImage = (ImageView) view.findViewById(R.id.offeredCurrencyImage);

            // Sizes are captured in pixels right after inflation so binding can restore them after
            // a long symbol has changed the size on a recycled holder.
            neededSymbolTextSize = NeededCurrencySymbol.getTextSize();
            offeredSymbolTextSize = OfferedCurrencySymbol.getTextSize();

            OfferLastActivity = (TextView)view.findViewById(R.id.offerUserLastActivity);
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
            return super.toString() + " '" + OfferUserName.getText();
        }
    }

    /**
     * Holder for the video-ad prompt row; its texts are set once here because onBindViewHolder
     * binds nothing for this type.
     */
    public static class ViewHolderVideoAd extends ViewHolder {
        public final View mView;
        private final TextView mTitleline;
        private final TextView mSubline;

        private OnVideoAddCallback onVideoAddCallback = null;

        public ViewHolderVideoAd(View view, OnVideoAddCallback onShowVideoAdClicked) {
            super(view);
            mView = view;
            mTitleline = (TextView) view.findViewById(R.id.txt_title);
            mTitleline.setText(view.getContext().getString(R.string.timeline_video_ad_title_text));
            mSubline = (TextView) view.findViewById(R.id.txt_subtitle);
            SpannableString content = new SpannableString(view.getContext().getString(R.string.timeline_video_ad_text));
            // Underlining the whole subtitle, from 0 to its length, makes it look like a link.
            content.setSpan(new UnderlineSpan(), 0,content.length(),0);
            mSubline.setText(content);

            // The listener reads the field when tapped, so assigning the callback after
            // registering the listener still works.
            mSubline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onVideoAddCallback != null){
                        onVideoAddCallback.onShowVideoAdClicked();
                    }
                }
            });

            onVideoAddCallback = onShowVideoAdClicked ;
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
     * Holder for a native app-install ad; the headline and icon views are registered with the ad
     * view once here, and other assets are only filled in when an ad loads.
     */
    public static class ViewHolderNativeAdvancedInstallAd extends ViewHolder {
        public final View mView;
        private final LinearLayout mAdLayout;
        private final NativeAppInstallAdView mInstallAdView;
        private final TextView mAdHeadline;
        private final TextView mAdPrice;
        private final ImageView mAdStore;
        private final RatingBar mAdStars;
        private final Button mAdButton;
        private final ImageView mAdIcon;
        private final ImageView mAdImage;

        public ViewHolderNativeAdvancedInstallAd(View view) {
            super(view);
            mView = view;

            mAdLayout = (LinearLayout) view.findViewById(R.id.adLayout);
            mInstallAdView = (NativeAppInstallAdView) view.findViewById(R.id.adView);

            mAdHeadline = (TextView) view.findViewById(R.id.appinstall_headline);
            mAdPrice = (TextView) view.findViewById(R.id.appinstall_price);
            mAdStore = (ImageView) view.findViewById(R.id.appinstall_store);
            mAdStars = (RatingBar) view.findViewById(R.id.appinstall_stars);
            mAdButton = (Button) view.findViewById(R.id.appinstall_call_to_action);
            mAdIcon = (ImageView) view.findViewById(R.id.appinstall_app_icon);
            mAdImage = (ImageView) view.findViewById(R.id.appinstall_image);

            // Registering the asset views tells NativeAppInstallAdView which child views hold the
            // headline and icon of the ad later set on it.
            mInstallAdView.setHeadlineView(mAdHeadline);
            mInstallAdView.setIconView(mAdIcon);
        }

        @Override
        public String toString() {
            return super.toString() + " Label";
        }
    }

    /**
     * Holder for a native content ad, with its headline and logo views registered on the
     * NativeContentAdView.
     */
    public static class ViewHolderNativeAdvancedContentAd extends ViewHolder {
        public final View mView;
        private final LinearLayout mAdLayout;
        private final NativeContentAdView mContentAdView;
        private final TextView mAdHeadline;
        private final ImageView mAdLogo;

        public ViewHolderNativeAdvancedContentAd(View view) {
            super(view);
            mView = view;

            mAdLayout = (LinearLayout) view.findViewById(R.id.adLayout);
            mContentAdView = (NativeContentAdView) view.findViewById(R.id.adView);

            mAdHeadline = (TextView) view.findViewById(R.id.contentad_headline);
            mAdLogo = (ImageView) view.findViewById(R.id.contentad_logo);

            mContentAdView.setHeadlineView(mAdHeadline);
            mContentAdView.setLogoView(mAdLogo);
        }

        @Override
        public String toString() {
            return super.toString() + " Label";
        }
    }

    /**
     * Common base so one adapter type parameter covers every row kind; each subclass only adds its
     * own views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    // While a video ad is pending, the list is cut off right after the video ad item.
    @Override
    public synchronized int getItemCount() {
        // Example: with videoAdPosition 25 and the flag set, 26 rows show (indices 0 to 25), and
        // the marker is the last one.
        return needVideoAdPlay ? videoAdPosition + 1 : mItems.size();
    }

    @Override
    public synchronized int getItemViewType(int position) {
        // Transaction gives ITEM; a String equal to one of the three marker constants gives its ad
        // type, any other String gives LABEL, and anything else gives -1.
        return mItems.get(position) instanceof Transaction ? ITEM : (mItems.get(position) instanceof String ?
                (mItems.get(position).equals(INSTALL_AD_TYPE) ? INSTALL_AD : (mItems.get(position).equals(CONTENT_AD_TYPE) ? CONTENT_AD :
                        (mItems.get(position).equals(VIDEO_AD_TYPE) ?  VIDEO_AD : LABEL))) : -1);
    }

    /**
     * Example: marker at 25 in a 100-entry list; removing it leaves 99, 25 + 25 = 50 is below 99,
     * so the marker is reinserted at 50 and the visible count grows from 26 to 51.
     */
    public void addNextVideoAd(){

        int positionAdView = getVideoAdPosition();
        // The old marker is removed before the size check, so the check counts only the entries
        // that remain.
        mItems.remove(positionAdView);
        int oldPosition = positionAdView;
        if(positionAdView + limitVideoAdCount < mItems.size()){
            positionAdView = positionAdView + limitVideoAdCount ;
            setVideoAdPosition(positionAdView);
            mItems.add(positionAdView, VIDEO_AD_TYPE);
            // Reports the 25 newly revealed rows starting where the old marker was, which matches
            // the change in getItemCount from videoAdPosition + 1 to the new index + 1.
            notifyItemRangeInserted(oldPosition, limitVideoAdCount);
        }else{

            // Too few entries remain for another marker, so gating stops and the full list shows;
            // the old marker is already gone.
            setNeedVideoAdPlay(false);
            notifyDataSetChanged();
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder return_view = null;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        switch (viewType) {
            case ITEM:
                View view_item = inflater.inflate(R.layout.fragment_timeline_item, parent, false);
                view_item.setBackgroundResource(mBackground);
                return_view = new ViewHolderItem(view_item);
                break;

            case LABEL:
                View view_label = inflater.inflate(R.layout.fragment_timeline_no_offers, parent, false);
                view_label.setBackgroundResource(mBackground);
                return_view = new ViewHolderLabel(view_label);
                break;

            case CONTENT_AD:
                View view_contentAd = inflater.inflate(R.layout.fragment_timeline_ad_content, parent, false);
                view_contentAd.setBackgroundResource(mBackground);
                return_view = new ViewHolderNativeAdvancedContentAd(view_contentAd);
                break;

            case INSTALL_AD:
                View view_installAd = inflater.inflate(R.layout.fragment_timeline_ad_install, parent, false);
                view_installAd.setBackgroundResource(mBackground);
                return_view = new ViewHolderNativeAdvancedInstallAd(view_installAd);
                break;

            case VIDEO_AD:
                // Unlike the other rows, the video prompt keeps its layout's own background.
                View view_videoAd = inflater.inflate(R.layout.fragment_timeline_video_ad, parent, false);
                return_view = new ViewHolderVideoAd(view_videoAd, onVideoAddCallback);
                break;

            default:

                View view_default = inflater.inflate(R.layout.fragment_timeline_item, parent, false);
                view_default.setBackgroundResource(mBackground);
                return_view = new ViewHolderItem(view_default);
                break;
        }

        return return_view;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case ITEM:
                final ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
                configureViewHolderItem(viewHolderItem, position);
                break;

            case LABEL:
                final ViewHolderLabel viewHolderLabel = (ViewHolderLabel) holder;
                configureViewHolderLabel(viewHolderLabel, position);
                break;

            case CONTENT_AD:
                final ViewHolderNativeAdvancedContentAd viewHolderContentAd = (ViewHolderNativeAdvancedContentAd) holder;
                configureViewHolderNativeAdvancedContentAd(viewHolderContentAd, position);
                break;

            case INSTALL_AD:
                final ViewHolderNativeAdvancedInstallAd viewHolderInstallAd = (ViewHolderNativeAdvancedInstallAd) holder;
                configureViewHolderNativeAdvancedInstallAd(viewHolderInstallAd, position);
                break;

            case VIDEO_AD:

                final ViewHolderVideoAd viewHolderVideo = (ViewHolderVideoAd) holder;
                break;

            default:
                final ViewHolderItem defaultViewHolderItem = (ViewHolderItem) holder;
                configureViewHolderItem(defaultViewHolderItem, position);
                break;
        }
    }

    /**
     * Each bind builds a new AdLoader with the unit id from resources and the request from
     * AdHelper, so a fresh ad is requested every time the row is bound; the holder's views are
     * filled only when the loaded listener fires later.
     */
    private void configureViewHolderNativeAdvancedInstallAd(final ViewHolderNativeAdvancedInstallAd holder, int position) {

        AdLoader.Builder builder = new AdLoader.Builder(mContext, mContext.getString(R.string.adMobUnitId));

        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                // Show the ad.
                NativeAppInstallAdView adView = holder.mInstallAdView;

                holder.mAdHeadline.setText(nativeAppInstallAd.getHeadline());
                holder.mAdIcon.setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());
                holder.mAdButton.setText(nativeAppInstallAd.getCallToAction());

                List<NativeAd.Image> images = nativeAppInstallAd.getImages();

                // Only the first image of the ad is shown; with none, the image view keeps what it
                // had.
                if (images.size() > 0) {
                    holder.mAdImage.setImageDrawable(images.get(0).getDrawable());
                }

                // INVISIBLE rather than GONE keeps the price's space in the layout so the row
                // keeps its shape.
                if (nativeAppInstallAd.getPrice() == null) {
                    holder.mAdPrice.setVisibility(View.INVISIBLE);
                } else {
                    holder.mAdPrice.setVisibility(View.VISIBLE);
                    ((TextView) holder.mAdPrice).setText(nativeAppInstallAd.getPrice());
                }

                if (nativeAppInstallAd.getStore() == null) {
                    holder.mAdStore.setVisibility(View.INVISIBLE);
                } else {

                    // The store icon is shown only when the store name is exactly "Google Play";
                    // for any other name its visibility is left as it was.
                    if(nativeAppInstallAd.getStore().equals("Google Play")){
                        holder.mAdStore.setVisibility(View.VISIBLE);
                    }
                }

                if (nativeAppInstallAd.getStarRating() == null) {
                    holder.mAdStars.setVisibility(View.INVISIBLE);
                } else {
                    ((RatingBar) holder.mAdStars)
                            .setRating(nativeAppInstallAd.getStarRating().floatValue());
                    holder.mAdStars.setVisibility(View.VISIBLE);
                }

                // The ad object is attached after its assets are filled, binding it to the views
                // registered in the holder.
                adView.setNativeAd(nativeAppInstallAd);
            }
        });

        AdLoader adLoader = builder.build();
        adLoader.loadAd(AdHelper.getInstance().getAdRequest());

    }

    /**
     * Same load-on-bind flow as the install ad, asking only for content ads and filling headline
     * and logo when one arrives.
     */
    private void configureViewHolderNativeAdvancedContentAd(final ViewHolderNativeAdvancedContentAd holder, int position) {


        AdLoader.Builder builder = new AdLoader.Builder(mContext, mContext.getString(R.string.adMobUnitId));

        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                // Show the ad.
                NativeContentAdView adView = holder.mContentAdView;

                holder.mAdHeadline.setText(nativeContentAd.getHeadline());
                holder.mAdLogo.setImageDrawable(nativeContentAd.getLogo().getDrawable());

                // Assign native ad object to the native view.
                adView.setNativeAd(nativeContentAd);
            }
        });

        // On a failed load the row keeps its unfilled views and a short toast shows the SDK error
        // code.
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Toast.makeText(mContext, "Failed to load native ad: "
                        + errorCode, Toast.LENGTH_SHORT).show();
            }
        });

        AdLoader adLoader = builder.build();
        adLoader.loadAd(AdHelper.getInstance().getAdRequest());
    }

    /**
     * Label rows have fixed content from their layout, so there is nothing to bind.
     */
    private void configureViewHolderLabel(ViewHolderLabel holder, int position) {

    }

    /**
     * Fills an offer card from the Transaction at this position; the position must hold a
     * Transaction, since the entry is cast directly.
     */
    private void configureViewHolderItem(final ViewHolderItem holder, final int position) {

        Transaction offer = (Transaction) mItems.get(position);

        // A null id leaves mBoundString unchanged.
        if (offer.getId() != null) {
            holder.mBoundString = offer.getId() + "";
        }
        try {
            holder.NeededCurrencyIso.setText(offer.getCurrencyNeeded().getIso());
            holder.NeededCurrencyName.setText(offer.getCurrencyNeeded().getName());
            holder.NeededCurrencySymbol.setText(offer.getCurrencyNeeded().getSymbol());

            holder.OfferedCurrencyIso.setText(offer.getCurrencyOffered().getIso());
            holder.OfferedCurrencyName.setText(offer.getCurrencyOffered().getName());
            holder.OfferedCurrencySymbol.setText(offer.getCurrencyOffered().getSymbol());

            // The bold font is loaded from the app's assets on every bind and applied to both
            // currency symbols.
            Typeface mf = Typeface.createFromAsset(mContext.getAssets(),"fonts/arialbd.ttf");
            holder.OfferedCurrencySymbol.setTypeface(mf);
            holder.NeededCurrencySymbol.setTypeface(mf);

            // Long symbols get 18sp on screens denser than 2, and 12sp otherwise. Short symbols
            // get the size the view had when it was inflated.
            if(offer.getCurrencyNeeded().isLongSymbol()){
                if(mContext.getResources().getDisplayMetrics().density >2) {
                    holder.NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }else{
                    holder.NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                }
            }else{
                // COMPLEX_UNIT_PX is needed because getTextSize reported pixels; this puts back
                // the inflated size after a long symbol changed it.
                holder.NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.neededSymbolTextSize);
            }
            if(offer.getCurrencyOffered().isLongSymbol()){
                if(mContext.getResources().getDisplayMetrics().density >2) {
                    holder.OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                }else{
                    holder.OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                }
            }else{
                holder.OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.offeredSymbolTextSize);
            }

            // A missing name is shown as an empty string.
            holder.OfferUserName.setText(TextHelper.capitalizeWord(offer.getCreatedBy().getName() != null ? offer.getCreatedBy().getName() : ""));

            // Any distance of -1 or below hides the value, its label and its icon; GONE also
            // removes their space.
            if (offer.getDistance() > -1) {
                holder.OfferDistance.setText(offer.getDistanceToString());

                holder.OfferDistance.setVisibility(View.VISIBLE);
                holder.OfferDistanceText.setVisibility(View.VISIBLE);
                holder.OfferDistanceImage.setVisibility(View.VISIBLE);
            }else{
                holder.OfferDistance.setVisibility(View.GONE);
                holder.OfferDistanceText.setVisibility(View.GONE);
                holder.OfferDistanceImage.setVisibility(View.GONE);
            }
            int resource_id_type_user;

            Calendar c = Calendar.getInstance();
            // Builds a relative, abbreviated span from the offer's last update to now, then
            // inserts it into the localized last-activity sentence.
            CharSequence cs = DateUtils.getRelativeTimeSpanString(offer.getUpdatedAt().getTime(), c.getTimeInMillis(), 0L, DateUtils.FORMAT_ABBREV_ALL);
            String textLastActivity = holder.itemView.getContext().getString(R.string.timeline_user_last_activity, cs);
            // Lowercases the capitalized "Hace" prefix so the span reads correctly inside the
            // sentence.
            textLastActivity = textLastActivity.replace("Hace","hace");

            holder.OfferLastActivity.setText(textLastActivity);

            // Picks the user-type icon by resource name: one for users flagged as juridic, another
            // for everyone else.
            if (offer.getCreatedBy().isJuridicUser()) {
                resource_id_type_user = ResourceFinder.getResourceId("juridico_timeline");
            } else {
                resource_id_type_user = ResourceFinder.getResourceId("persona_timeline");
            }

            holder.TypeUser.setImageResource(resource_id_type_user);

            int resource_id = 0;

            if (offer.getCreatedBy().getCountry() != null && offer.getCreatedBy().getCountry().getIsoCode3() != null) {
                // The flag resource name comes from the lowercased three-letter country code, for
                // example "ARG" gives "ic_flag_arg".
                resource_id = ResourceFinder.getResourceId("ic_flag_" + offer.getCreatedBy().getCountry().getIsoCode3().toLowerCase());
            }
            // If no flag is found, the flag is cleared.
            if (resource_id > 0) {
                holder.OfferUserCountry.setImageResource(resource_id);
            } else {
                holder.OfferUserCountry.setImageDrawable(null);
            }

            if (offer.getCreatedBy().getImageUrl() != null && !offer.getCreatedBy().getImageUrl().equals("")) {

                // mContext is cast to Activity here, so the adapter must be built with an Activity
                // for avatars to load.
                Picasso.with((Activity) mContext)
                        .load(offer.getCreatedBy().getImageUrl())
                        .transform(new CircleTransform())
                        .into(holder.OfferUserImage);
            }else{
                // Setting the default avatar stops a recycled holder from showing the previous
                // creator's picture.
                holder.OfferUserImage.setImageResource(R.drawable.ic_default_avatar);
            }

            // The paid-verified badge is shown or hidden on every bind so recycled holders don't
            // keep the last state.
            if(offer.getCreatedBy().isPaidVerified()) {
                holder.imgPaidVerifiedUser.setVisibility(View.VISIBLE);
            } else {
                holder.imgPaidVerifiedUser.setVisibility(View.GONE);
            }

            // The verification count picks a badge from mVerificationsImages.
            holder.OfferUserVerifications.setImageResource(mVerificationsImages[offer.getCreatedBy().getVerified()]);

            // Tapping the card opens OfferProfileActivity with the bound transaction id under the
            // "TransactionId" extra.
            holder.mCard.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, OfferProfileActivity.class);
                    intent.putExtra("TransactionId", holder.mBoundString);
                    context.startActivity(intent);
                }
            });

        } catch (Exception e) {

        }

    }

    /**
     * Copies at most the first 500 entries into a new list, so later marker moves don't touch the
     * caller's list; video-ad state is not reset here and must be adjusted with the setters.
     */
    public void refill(List<Object> items) {
        int maxItems = 500;
        if (!items.isEmpty()) {

            // Example: a 620-entry list keeps entries 0 to 499, while a 300-entry list is copied
            // whole.
            mItems = new ArrayList<>(items.subList(0, items.size() <= maxItems ? items.size() : maxItems));
        } else {
            mItems = new ArrayList<>(items);
        }
        notifyDataSetChanged();
    }

}
