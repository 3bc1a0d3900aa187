/*
 * Shows a mixed list of label rows (String entries) and remittance cards in a RecyclerView.
 * getItemViewType picks a row type from each element's runtime class, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder sends each holder to its configure method. Card
 * binding fills the currency, country and time fields and sets up three click actions: edit opens
 * RemittanceActivity with the remittance id, delete removes the entry from the controller, the
 * shared application data and this list, and a card tap opens TimeLineRemittanceActivity. refill
 * swaps in a new list and redraws every row.
 */
package com.zenmelor.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import com.zenmelor.app.controllers.RemittanceController;
import com.zenmelor.app.model.Remittance;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.ui.activities.RemittanceActivity;
import com.zenmelor.app.ui.activities.TimeLineRemittanceActivity;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RemittancesAdapter extends RecyclerView.Adapter<RemittancesAdapter.ViewHolder> {
    /**
     * Nothing resolves an attribute into this TypedValue here, so the constructor only reads its
     * resourceId, and every inflated row then gets that value as its background resource.
     */
    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    /**
     * Positions index this list directly, and delete removes from it in place, so the list passed
     * in (not a copy) is shared with the caller.
     */
    private List<Object> mItems;
    private Context mContext;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public String mBoundString;
        public final View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    /**
     * mBackground is read from mTypedValue before any row is created, so every row view gets the
     * same background resource.
     */
    public RemittancesAdapter(Context ctx, List<Object> items) {
        mBackground = mTypedValue.resourceId;
        mContext = ctx;
        mItems = items;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Row type codes returned by getItemViewType; any other element gives -1.
     */
    private final int LABEL = 0;
    private final int ITEM = 1;

    @Override
    public int getItemViewType(int position) {
        // A Transaction element maps to ITEM and a String such as a heading maps to LABEL; any
        // other class gives -1, which the default branches below treat like ITEM.
        if (mItems.get(position) instanceof Transaction) return ITEM;
        if (mItems.get(position) instanceof String) return LABEL;
        return -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Acá identificar si es una transacción o una hora
        View view;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        switch (viewType) {
            case ITEM:
                view = inflater.inflate(R.layout.fragment_remittance_item, parent, false);
                view.setBackgroundResource(mBackground);
                return new ViewHolderItem(view);
            case LABEL:
                view = inflater.inflate(R.layout.fragmen_deal_label, parent, false);
                view.setBackgroundResource(mBackground);
                return new ViewHolderLabel(view);
            // The -1 type gets the same card layout and holder as ITEM, so the cast in
            // onBindViewHolder still matches.
            default:
                view = inflater.inflate(R.layout.fragment_remittance_item, parent, false);
                view.setBackgroundResource(mBackground);
                return new ViewHolderItem(view);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The holder's type is the one onCreateViewHolder built it for, so each cast matches the
        // holder class created there.
        switch (holder.getItemViewType()) {
            case LABEL:
                final ViewHolderLabel vhl = (ViewHolderLabel) holder;
                configureViewHolderLabel(vhl, position);
                break;
            case ITEM:
                final ViewHolderItem vhi = (ViewHolderItem) holder;
                configureViewHolderItem(vhi, position);
                break;
            default:
                final ViewHolderItem vhii = (ViewHolderItem) holder;
                configureViewHolderItem(vhii, position);
                break;
        }
    }

    /**
     * Label rows bind no data; they show the layout as inflated.
     */
    private void configureViewHolderLabel(final ViewHolderLabel holder, final int position) {
        //do nothing
    }

    /**
     * mBoundString and mView here hide the base class fields; code holding a plain ViewHolder
     * reference sees the base fields instead.
     */
    public static class ViewHolderLabel extends ViewHolder {

        public String mBoundString2;
        public String mBoundString;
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
     * Looks up every subview once, so binding a recycled card needs no further searches.
     */
    public static class ViewHolderItem extends ViewHolder {
        public final ImageView NeededCurrencyImage, OfferedCurrencyImage;
        public final TextView
                NeededCurrencySymbol,
                NeededCurrencyIso,
                NeededCurrencyName,
                NeededCountryName,
                OfferedCurrencySymbol,
                OfferedCurrencyIso,
                OfferedCurrencyName,
                OfferedCountryName,
                RemittanceDate,
                RemittanceTime;

        public final ImageButton EditRemittanceButton, DeleteRemittanceButton;

        public String mBoundString2;
        public String mBoundString;
        public final View mView;
        public final CardView DealCard;
        private final View WhiteSpace;
        /**
         * Pixel text sizes taken from the layout at construction, before any binding changes them,
         * so recycled cards can go back to them.
         */
        private final float NeededSymbolSize, OfferedSymbolSize;

        public ViewHolderItem(View view) {
            super(view);
            mView = view;

            NeededCurrencySymbol = (TextView) view.findViewById(R.id.neededCurrencySymbol);
            NeededCurrencyIso = (TextView) view.findViewById(R.id.neededCurrencyIso);
            NeededCurrencyName = (TextView) view.findViewById(R.id.neededCurrencyName);
            NeededCountryName = (TextView) view.findViewById(R.id.neededCountryName);
            NeededCurrencyImage = (ImageView) view.findViewById(R.id.neededCurrencyImage);

            OfferedCurrencySymbol = (TextView) view.findViewById(R.id.offeredCurrencySymbol);
            OfferedCurrencyIso = (TextView) view.findViewById(R.id.offeredCurrencyIso);
            OfferedCurrencyName = (TextView) view.findViewById(R.id.offeredCurrencyName);
            OfferedCountryName = (TextView) view.findViewById(R.id.offeredCountryName);
            OfferedCurrencyImage = (ImageView) view.findViewById(R.id.offeredCurrencyImage);

            RemittanceDate = (TextView) view.findViewById(R.id.remittanceDate);
            RemittanceTime = (TextView) view.findViewById(R.id.remittanceTime);

            DeleteRemittanceButton = (ImageButton) view.findViewById(R.id.deleteRemittanceButton);
            EditRemittanceButton = (ImageButton) view.findViewById(R.id.editRemittanceButton);

            DealCard = (CardView) view.findViewById(R.id.internalCard);
            WhiteSpace = view.findViewById(R.id.whiteSpaceView);
            NeededSymbolSize = NeededCurrencySymbol.getTextSize();
            OfferedSymbolSize = OfferedCurrencySymbol.getTextSize();
        }

        @Override
        public String toString() {
            return super.toString() + " '" + RemittanceDate.getText();
        }
    }

    private void configureViewHolderItem(final ViewHolderItem holder, final int position) {
        final Remittance RemittanceItem = (Remittance) mItems.get(position);
        // When the id is null, mBoundString keeps whatever value an earlier binding of this
        // recycled holder left.
        if (RemittanceItem.getId() != null)
            holder.mBoundString = "" + RemittanceItem.getId();
        // Gives 12-hour time with a day-period marker; for example 14:05 becomes "02:05 PM" in an
        // English locale.
        SimpleDateFormat dt = new SimpleDateFormat("hh':'mm a", Locale.getDefault());
        String time = dt.format(RemittanceItem.getUpdatedAt());
        holder.RemittanceTime.setText(time);
        // Full weekday and month names with the day number, for example "Monday, March 3"; some
        // locales give lowercase names, which the next lines capitalize.
        SimpleDateFormat dt2 = new SimpleDateFormat("EEEE',' MMMM d", Locale.getDefault());
        time = dt2.format(RemittanceItem.getUpdatedAt());
        time = time.substring(0, 1).toUpperCase() + time.substring(1);
        holder.RemittanceDate.setText(time);

        holder.NeededCurrencyIso.setText(RemittanceItem.getCurrencyNeeded().getIso());
        holder.NeededCurrencyName.setText(RemittanceItem.getCurrencyNeeded().getName());
        holder.NeededCurrencySymbol.setText(RemittanceItem.getCurrencyNeeded().getSymbol());
        holder.NeededCountryName.setText(RemittanceItem.getCountryNeeded().getName());

        holder.OfferedCurrencyIso.setText(RemittanceItem.getCurrencyOffered().getIso());
        holder.OfferedCurrencyName.setText(RemittanceItem.getCurrencyOffered().getName());
        holder.OfferedCurrencySymbol.setText(RemittanceItem.getCurrencyOffered().getSymbol());
        holder.OfferedCountryName.setText(RemittanceItem.getCountryOffered().getName());

        // The Typeface is loaded from the asset file again on every bind.
        Typeface mTypeface = Typeface.createFromAsset(mContext.getAssets(),"fonts/arialbd.ttf");
        holder.OfferedCurrencySymbol.setTypeface(mTypeface);
        holder.NeededCurrencySymbol.setTypeface(mTypeface);

        // Only long symbols get an explicit 26sp size. Other symbols use the size the view had
        // when it was created.
        if(RemittanceItem.getCurrencyNeeded().isLongSymbol()){
            // Both branches must set a size: holders are recycled, so without the else branch a
            // 26sp size from an earlier long symbol would stay on the view.
            holder.NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        } else {
            // COMPLEX_UNIT_PX is used because getTextSize returned the stored size in pixels.
            holder.NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.NeededSymbolSize);
        }
        if(RemittanceItem.getCurrencyOffered().isLongSymbol()){
            holder.OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        } else {
            holder.OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.OfferedSymbolSize);
        }

        // Reads holder.mBoundString at click time, so the id comes from the latest binding of this
        // holder.
        holder.EditRemittanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, RemittanceActivity.class);
                intent.putExtra("RemittanceId", holder.mBoundString);
                context.startActivity(intent);
            }
        });
        holder.DeleteRemittanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the row's current place, which moves after earlier
                // removals; NO_POSITION during pending layout changes makes the click do nothing.
                final int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                final Remittance rem = (Remittance) mItems.get(pos);
                // The same click removes the entry from several places: the controller's delete,
                // the shared remittance list at pos - 1 (for example index 2 when pos is 3), the
                // hash by id, and then mItems at pos.
                RemittanceController.delete(rem);
                ApplicationDataController.getInstance().getRemittances().remove(pos- 1);
                ApplicationDataController.getInstance().getRemittancesHash().remove(rem.getId());
                mItems.remove(pos);
                // Only this row is redrawn; the rows after it each shift down one position.
                notifyItemRemoved(pos);
            }
        });
        // The card tap starts the timeline screen without any extras.
        holder.DealCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, TimeLineRemittanceActivity.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Replaces the list reference, not its contents, then rebinds every row because no item-level
     * changes are given.
     */
    public void refill(List<Object> list) {
        mItems = list;
        notifyDataSetChanged();
    }
}
