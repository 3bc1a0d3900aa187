/*
 * Shows one offer's needed and offered currencies (ISO code, name and symbol) in a title-less
 * dialog and lets the user share it. On the share button it asks DynamicLinkHelper for a link
 * built from the offer id, and the answer comes back through a DynamicLinkSubscriber. On success,
 * the card view is drawn into a bitmap and passed with the link to DynamicLinkHelper.shareOffer,
 * and the dialog is then closed. On failure, an accent-coloured snackbar is shown over the card
 * and the dialog stays open.
 */
package com.zenmelor.app.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelor.app.R;
import com.zenmelor.app.helpers.DynamicLinkHelper;
import com.zenmelor.app.helpers.DynamicLinkSubscriber;
import com.zenmelor.app.model.Transaction;

public class ShareOfferDialog extends Dialog {
    private TextView NeededCurrencySymbol;
    private TextView NeededCurrencyIso;
    private TextView NeededCurrencyName;
    private ImageView NeededCurrencyImage;
    private TextView OfferedCurrencySymbol;
    private TextView OfferedCurrencyIso;
    private TextView OfferedCurrencyName;
    private ImageView OfferedCurrencyImage;
    /**
     * Must be non-null with both currencies set, because loadOffer and the share click dereference
     * it without checks.
     */
    private Transaction offer;
    /**
     * Used both as the picture that gets shared and as the anchor view for the error snackbar.
     */
    private View internalCard;
    private Button shareButton;

    public ShareOfferDialog(Context context, Transaction offer) {
        super(context);
        this.offer = offer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window features before content is added, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_offer_dialog);

        NeededCurrencySymbol = (TextView) findViewById(R.id.neededCurrencySymbol);
        NeededCurrencyIso = (TextView) findViewById(R.id.neededCurrencyIso);
        NeededCurrencyName = (TextView) findViewById(R.id.neededCurrencyName);
        NeededCurrencyImage = (ImageView) findViewById(R.id.neededCurrencyImage);
        OfferedCurrencySymbol = (TextView) findViewById(R.id.offeredCurrencySymbol);
        OfferedCurrencyIso = (TextView) findViewById(R.id.offeredCurrencyIso);
        OfferedCurrencyName = (TextView) findViewById(R.id.offeredCurrencyName);
        OfferedCurrencyImage = (ImageView) findViewById(R.id.offeredCurrencyImage);
        internalCard = findViewById(R.id.internalCard);
        shareButton = (Button) findViewById(R.id.shareButton);

        // Runs after every findViewById above, because it writes straight into those fields.
        loadOffer();

        shareButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The link is created asynchronously, and the result arrives later in one of the
               // two subscriber callbacks.
               DynamicLinkHelper.createOfferDynamicLink(new DynamicLinkSubscriber() {
                   @Override
                   public void onDynamicLinkSuccess(String url) {
                       // The card is captured only now, when it has been laid out and shows the
                       // loaded currencies, so the bitmap matches what the user sees.
                       DynamicLinkHelper.shareOffer(getContext(), getBitmapFromView(internalCard), url);
                       // Dialog.onBackPressed cancels the dialog when it is cancelable, which
                       // closes it once sharing has been handed off.
                       onBackPressed();
                   }

                   @Override
                   public void onDynamicLinkError() {
                       // R.id.snackbar_text is the design library's message view, so the colours
                       // are set on the snackbar's own views before it is shown.
                       Snackbar snackbar = Snackbar.make(internalCard, R.string.error_dynamic_link, Snackbar.LENGTH_LONG);

                       View sbView = snackbar.getView();
                       sbView.setBackgroundColor(ContextCompat.getColor(internalCard.getContext(), R.color.colorAccent));
                       TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                       textView.setTextColor(ContextCompat.getColor(internalCard.getContext(), R.color.white));
                       snackbar.show();
                   }
               }, offer.getId(), getContext());
           }
       });
    }



    private void loadOffer() {
        NeededCurrencyIso.setText(offer.getCurrencyNeeded().getIso());
        NeededCurrencyName.setText(offer.getCurrencyNeeded().getName());
        NeededCurrencySymbol.setText(offer.getCurrencyNeeded().getSymbol());
        OfferedCurrencyIso.setText(offer.getCurrencyOffered().getIso());
        OfferedCurrencyName.setText(offer.getCurrencyOffered().getName());
        OfferedCurrencySymbol.setText(offer.getCurrencyOffered().getSymbol());

        // The bold font is loaded from assets on every call and is applied only to the two symbol
        // views.
        Typeface face = Typeface.createFromAsset(getContext().getAssets(), "fonts/arialbd.ttf");
        OfferedCurrencySymbol.setTypeface(face);
        NeededCurrencySymbol.setTypeface(face);
        // Symbols flagged as long are shrunk to 26sp. Otherwise the size set in the layout stays.
        if(offer.getCurrencyNeeded().isLongSymbol()){
            NeededCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        }
        if(offer.getCurrencyOffered().isLongSymbol()){
            OfferedCurrencySymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        }
    }

    /**
     * Needs a view that has already been laid out, because Bitmap.createBitmap throws when the
     * width or height is zero.
     */
    private Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        }   else{
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }
}
