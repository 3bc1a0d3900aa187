/*
 * Builds ListView rows for Request objects. For each request it shows the transaction belonging to
 * the other party, judged against the local user from ApplicationDataController. Row views are
 * recycled through convertView, and each row's holder is stored in the view tag so child lookups
 * happen once per view. Currency texts, the bold symbol font and symbol sizing follow the same
 * rules as deal cards.
 */
package com.zenmelor.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.model.Request;
import com.zenmelor.app.model.Transaction;

import java.util.List;

/**
 * Custom {@link ArrayAdapter} that can handle a list of {@link Request}
 */

public class OffersAdapter extends ArrayAdapter<Request> {
    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground = mTypedValue.resourceId;
    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    private Context mContext;

    /**
     * The same list reference that is handed to the ArrayAdapter superclass.
     */
    private List<Request> mItems;

    public OffersAdapter(Context context, int textViewResourceId, List<Request> objects){
        super(context, textViewResourceId, objects);

        mContext = context;
        mItems = objects;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolderItem holder = null;

        // A new row is inflated and tagged with a fresh holder; a recycled row gets its holder
        // back from the tag, so findViewById runs only once per row view.
        if (row == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                row = inflater.inflate(R.layout.offer_item, parent, false);
                holder = new ViewHolderItem(row);
                row.setTag(holder);
            }
        else {
                holder = (ViewHolderItem)row.getTag();
            }

            Request request = mItems.get(position);
            Transaction offer = null;

            // If the local user sent the request, the receiving side's transaction is shown; if
            // the local user received it, the sender's transaction is shown. Example: with local
            // user A and a request from A to B, getTransactionTo is displayed.
            if (request.getUserFrom().getId().equals(ApplicationDataController.getInstance().getLocalUser().getId())) offer = (Transaction)request.getTransactionTo();
            else if (request.getUserTo().getId().equals(ApplicationDataController.getInstance().getLocalUser().getId())) offer = (Transaction)request.getTransactionFrom();

            // With a null id the recycled holder keeps its earlier value.
            if (offer.getId() != null) {
                holder.mBoundString = offer.getId() + "";
            }

            holder.NeededCurrencyIso.setText(offer.getCurrencyNeeded().getIso());
            holder.NeededCurrencyName.setText(offer.getCurrencyNeeded().getName());
            holder.NeededCurrencySymbol.setText(offer.getCurrencyNeeded().getSymbol());

            holder.OfferedCurrencyIso.setText(offer.getCurrencyOffered().getIso());
            holder.OfferedCurrencyName.setText(offer.getCurrencyOffered().getName());
            holder.OfferedCurrencySymbol.setText(offer.getCurrencyOffered().getSymbol());

            // The font is loaded from assets again on every getView call.
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/arialbd.ttf");
            holder.OfferedCurrencySymbol.setTypeface(tf);
            holder.NeededCurrencySymbol.setTypeface(tf);
            // Long symbols get a fixed 26sp; others go back to the pixel size captured in the
            // holder, so a reused row does not keep 26sp.
            if (offer.getCurrencyNeeded().isLongSymbol()) holder.NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            else holder.NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.mNeededSymbolSize);
            if (offer.getCurrencyOffered().isLongSymbol()) holder.OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            else holder.OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.mOfferedSymbolSize);

        return row;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public String mBoundString;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    /**
     * A plain holder object kept in the row's tag, not a RecyclerView holder.
     */
    public static class ViewHolderItem {

        public final View mView;
        public String mBoundString;

        public final TextView NeededCurrencyIso;
        public final TextView NeededCurrencyName;
        public final TextView NeededCurrencySymbol;
        public final ImageView NeededCurrencyImage;

        public final TextView OfferedCurrencyIso;
        public final TextView OfferedCurrencyName;
        public final TextView OfferedCurrencySymbol;
        public final ImageView OfferedCurrencyImage;

        private final CardView mCard;
        private final View WhiteSpace;
        private final float mNeededSymbolSize;
        private final float mOfferedSymbolSize;

        public ViewHolderItem(View view) {
            mView = view;

            mCard = (CardView) view.findViewById(R.id.externalCard);

            NeededCurrencySymbol = (TextView) view.findViewById(R.id.neededCurrencySymbol);
            // Read right after lookup, before any bind can change it, so it holds the layout's own
            // size in pixels.
            mNeededSymbolSize = NeededCurrencySymbol.getTextSize();
            NeededCurrencyIso = (TextView) view.findViewById(R.id.neededCurrencyIso);
            NeededCurrencyName = (TextView) view.findViewById(R.id.neededCurrencyName);
            NeededCurrencyImage = (ImageView) view.findViewById(R.id.neededCurrencyImage);

            OfferedCurrencySymbol = (TextView) view.findViewById(R.id.offeredCurrencySymbol);
            mOfferedSymbolSize = OfferedCurrencySymbol.getTextSize();
            OfferedCurrencyIso = (TextView) view.findViewById(R.id.offeredCurrencyIso);
            OfferedCurrencyName = (TextView) view.findViewById(R.id.offeredCurrencyName);
            OfferedCurrencyImage = (ImageView) view.findViewById(R.id.offeredCurrencyImage);

            WhiteSpace = view.findViewById(R.id.whiteSpaceView);
        }

        @Override
        public String toString() {
            // super.toString() here is Object's default description, followed by the needed
            // currency name.
            return super.toString() + " '" + NeededCurrencyName.getText();
        }
    }
}
