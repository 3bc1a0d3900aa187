/*
 * Shows a mixed list in which each Transaction becomes a deal card and each String becomes a label
 * row. getItemViewType picks the row kind for each position, and onCreateViewHolder and
 * onBindViewHolder reuse that kind. The list is held by reference, so a delete tap removes the
 * element from the same list the caller passed in, and refill swaps in a whole new list and
 * redraws. Deal cards get currency texts, time and date, plus edit, delete, share and card-tap
 * handlers; label rows get no per-row binding. Deleting also updates the deals list and map that
 * ApplicationDataController keeps.
 */
package com.zenmelor.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.TransactionController;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.ui.activities.OfferActivity;
import com.zenmelor.app.ui.activities.TimeLineActivity;
import com.zenmelor.app.ui.dialogs.ShareOfferDialog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a fragment for deals that a user has posted.
 * Deals are passed through a list as {@link Transaction}, labels as {@link String}.
 */

public class DealsAdapter extends RecyclerView.Adapter<DealsAdapter.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and matched by the switches in onCreateViewHolder
     * and onBindViewHolder, so the two values must stay distinct.
     */
    private final int ITEM = 1;
    private final int LABEL = 0;

    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground = mTypedValue.resourceId;
    /**
     * Used to inflate every row and to load the font asset on each deal bind.
     */
    private Context mContext;

    /**
     * The caller's list itself, not a copy; elements are expected to be Transaction or String, and
     * any other type maps to view type -1.
     */
    private List<Object> mItems;

    public DealsAdapter(Context context, List<Object> items){
        super();
        mContext = context;
        mItems = items;
    }

    @Override
    public int getItemCount() {
        // The count includes label rows as well as deals.
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: for the list [String, Transaction, Transaction], positions 0, 1 and 2 give
        // LABEL, ITEM and ITEM.
        if (mItems.get(position) instanceof Transaction) return  ITEM;
        else if (mItems.get(position) instanceof String) return LABEL;

        return -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        View itemView;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        switch (viewType) {
            case ITEM:
                itemView = inflater.inflate(R.layout.fragment_deal_item, parent, false);
                itemView.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderItem(itemView);
                break;
            case LABEL:
                itemView = inflater.inflate(R.layout.fragmen_deal_label, parent, false);
                itemView.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderLabel(itemView);
                break;
            default:
                itemView = inflater.inflate(R.layout.fragment_deal_item, parent, false);
                itemView.setBackgroundResource(mBackground);
                viewHolder = new ViewHolderItem(itemView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Switches on the type stored in the holder when it was created, so the cast matches the
        // holder class that onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case ITEM:
                ViewHolderItem itemHolder = (ViewHolderItem) holder;
                configureViewHolderItem(itemHolder, position);
                break;
            case LABEL:
                ViewHolderLabel labelHolder = (ViewHolderLabel) holder;
                configureViewHolderLabel(labelHolder, position);
                break;
            default:
                ViewHolderLabel holderDefault = (ViewHolderLabel) holder;
                configureViewHolderLabel(holderDefault, position);
                break;
        }
    }

    /**
     * Label rows show their layout as inflated; nothing is bound per position.
     */
    private void configureViewHolderLabel(final ViewHolderLabel holder, int position) {
    }

    /**
     * Binds one deal. Delete and share read the row's position when tapped, not at bind time.
     */
    private void configureViewHolderItem(final ViewHolderItem holder, final int position){
        // The cast relies on getItemViewType returning ITEM only for Transaction elements.
        final Transaction deal = (Transaction) mItems.get(position);

        // The edit button reads this text id; with a null id the field keeps whatever it held
        // before.
        if (deal.getId() != null) {
            holder.mBoundString = deal.getId() + "";
        }

        // Twelve-hour time with an AM/PM marker in the device locale, for example 03:07 PM.
        SimpleDateFormat localDateFormat = new SimpleDateFormat("hh':'mm a", Locale.getDefault());
        String localTime = localDateFormat.format(deal.getUpdatedAt());
        holder.DealTime.setText(localTime);

        // Full weekday name, a comma, the full month name and the day without a leading zero, all
        // in the device locale.
        localDateFormat = new SimpleDateFormat("EEEE',' MMMM d", Locale.getDefault());
        String localDate = localDateFormat.format(deal.getUpdatedAt());
        // Upper-cases only the first character, because some locales give weekday names in lower
        // case, so lunes becomes Lunes.
        localDate = localDate.substring(0, 1).toUpperCase() + localDate.substring(1);
        holder.DealDate.setText(localDate);

        holder.NeededCurrencyIso.setText(deal.getCurrencyNeeded().getIso());
        holder.NeededCurrencyName.setText(deal.getCurrencyNeeded().getName());
        holder.NeededCurrencySymbol.setText(deal.getCurrencyNeeded().getSymbol());

        holder.OfferedCurrencyIso.setText(deal.getCurrencyOffered().getIso());
        holder.OfferedCurrencyName.setText(deal.getCurrencyOffered().getName());
        holder.OfferedCurrencySymbol.setText(deal.getCurrencyOffered().getSymbol());

        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/arialbd.ttf");
        holder.OfferedCurrencySymbol.setTypeface(tf);
        holder.NeededCurrencySymbol.setTypeface(tf);
        // Long symbols get a fixed 26sp; other symbols are reset to the pixel size read from the
        // layout, so a recycled holder does not keep 26sp from an earlier deal.
        if (deal.getCurrencyNeeded().isLongSymbol()) holder.NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        else holder.NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.NeededSymbolTextSize);
        if (deal.getCurrencyOffered().isLongSymbol()) holder.OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        else holder.OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.OfferedSymbolTextSize);

        // Opens OfferActivity with the id text under the key "TransactionId"; the value is
        // whatever mBoundString held when the click happens.
        holder.EditDealButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Context context = v.getContext();

                Intent intent = new Intent(context, OfferActivity.class);
                intent.putExtra("TransactionId", holder.mBoundString);
                context.startActivity(intent);
            }
        });

        holder.DeleteDealButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Reads the element at the row's current position, which moves up as rows above it
                // are removed.
                int position = holder.getAdapterPosition();
                // NO_POSITION appears when the row has already been removed or the data was reset
                // before the layout caught up; such a tap does nothing.
                if (position == RecyclerView.NO_POSITION) return;
                Transaction localTransaction = (Transaction) mItems.get(position);

                // Order is: delete through the controller, drop the deal from the shared list and
                // from the map by id, then remove it from this adapter.
                TransactionController.delete(localTransaction);
                ApplicationDataController.getInstance().getDeals().remove(position - 1);
                ApplicationDataController.getInstance().getDealsHash().remove(localTransaction.getId());

                // This also changes the caller's list because it is held by reference;
                // notifyItemRemoved must come after the removal so the item count RecyclerView
                // sees matches.
                mItems.remove(position);
                notifyItemRemoved(position);
            }
        });

        // A tap on the card opens TimeLineActivity with no extras.
        holder.DealCard.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Context context = v.getContext();
                Intent intent = new Intent(context, TimeLineActivity.class);
                context.startActivity(intent);
            }
        });

        holder.ShareDealButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Sharing depends on the storage-write flag on ApplicationDataController; without
                // it, a long Snackbar with an accent background and white text shows the
                // permission error.
                if (ApplicationDataController.getInstance().WRITE_EXTERNAL_STORAGE_ALLOWED) {
                    // Like delete, this uses the row's position at tap time to pick the deal.
                    ShareOfferDialog d = new ShareOfferDialog(v.getContext(), (Transaction) mItems.get(holder.getAdapterPosition()));
                    d.show();
                }
                else {
                    Snackbar snackbar = Snackbar.make(v, R.string.error_permissions, Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.colorAccent));
                    // snackbar_text is the support design library's own text view inside the
                    // Snackbar layout.
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(ContextCompat.getColor(v.getContext(), R.color.white));
                    snackbar.show();
                }
            }
        });

    }

    /**
     * Common base for both row kinds, so the adapter can be typed on a single holder class; it
     * keeps the row's root view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public final View mView;
        public String mBoundString;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    /**
     * Redeclares mView and mBoundString, hiding the base fields; configureViewHolderItem writes
     * through a ViewHolderItem reference, so binds set this class's copies.
     */
    public static class ViewHolderItem extends ViewHolder{

        public final View mView;
        public String mBoundString;
        public String mBoundString2;

        public final TextView NeededCurrencyIso;
        public final TextView NeededCurrencyName;
        public final TextView NeededCurrencySymbol;
        public final ImageView NeededCurrencyImage;

        public final TextView OfferedCurrencyIso;
        public final TextView OfferedCurrencyName;
        public final TextView OfferedCurrencySymbol;
        public final ImageView OfferedCurrencyImage;

        public final TextView DealDate;
        public final TextView DealTime;

        public final CardView DealCard;

        public final ImageButton ShareDealButton;
        public final ImageButton DeleteDealButton;
        public final ImageButton EditDealButton;

        private final View WhiteSpace;

        /**
         * Pixel sizes captured in the constructor, before any bind changes them, and used to undo
         * the 26sp size for short symbols.
         */
        private final float NeededSymbolTextSize;
        private final float OfferedSymbolTextSize;

        public ViewHolderItem(View view) {
            super(view);

            mView = view;
            NeededCurrencySymbol = (TextView) view.findViewById(R.id.neededCurrencySymbol);
            NeededCurrencyIso = (TextView) view.findViewById(R.id.neededCurrencyIso);
            NeededCurrencyName = (TextView) view.findViewById(R.id.neededCurrencyName);
            NeededCurrencyImage = (ImageView) view.findViewById(R.id.neededCurrencyImage);

            OfferedCurrencySymbol = (TextView) view.findViewById(R.id.offeredCurrencySymbol);
            OfferedCurrencyIso = (TextView) view.findViewById(R.id.offeredCurrencyIso);
            OfferedCurrencyName = (TextView) view.findViewById(R.id.offeredCurrencyName);
            OfferedCurrencyImage = (ImageView) view.findViewById(R.id.offeredCurrencyImage);

            DealDate = (TextView) view.findViewById(R.id.dealDate);
            DealTime = (TextView) view.findViewById(R.id.dealTime);

            ShareDealButton = (ImageButton) view.findViewById(R.id.shareDealButton);
            DeleteDealButton = (ImageButton) view.findViewById(R.id.deleteDealButton);
            EditDealButton = (ImageButton) view.findViewById(R.id.editDealButton);

            DealCard = (CardView) view.findViewById(R.id.internalCard);

            WhiteSpace = view.findViewById(R.id.whiteSpaceView);

            NeededSymbolTextSize = NeededCurrencySymbol.getTextSize();
            OfferedSymbolTextSize = OfferedCurrencySymbol.getTextSize();
        }

        @Override
        public String toString() {
            // Adds the shown date text to the default holder description.
            return super.toString() + " '" + DealDate.getText();
        }
    }

    /**
     * Holds no child views, because label rows are not bound.
     */
    public static class ViewHolderLabel extends ViewHolder{

        public final View mView;
        public String mBoundString;
        public String mBoundString2;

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
     * Replaces the list reference and redraws every row; delete taps after this change the new
     * list.
     */
    public void refill(List<Object> items){
        mItems = items;
        this.notifyDataSetChanged();
    }
}
