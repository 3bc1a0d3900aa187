/*
 * Lets the user pick a needed and an offered currency from two searchable spinners. It then shows
 * the exchange rate for that pair, and converts the typed offer amount into the read-only need
 * amount. Each spinner list starts with a prompt entry, so spinner position p maps to
 * mCurrencies[p - 1]. A visible check image marks a chosen currency, and saveDeal reads those
 * images as the form state. Currencies and rates come from the ApplicationDataController
 * singleton. While it is still loading, setup and rate lookup are held back in listeners that
 * onDestroyView removes. Saving creates a new Transaction, or updates the one opened through the
 * "TransactionId" intent extra, through TransactionController.
 */
package com.zenmelor.app.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.TransactionController;
import com.zenmelor.app.model.Currency;
import com.zenmelor.app.model.ExchangeRate;
import com.zenmelor.app.model.Status;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.ui.activities.DealsActivity;
import com.zenmelor.app.ui.activities.LoginInitActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CalcFragment extends ProgressFragment {

    public static final String TAG = CalcFragment.class.getSimpleName();

    protected ImageView mNeedCheck;
    protected ImageView mOfferCheck;
    /**
     * Index 0 holds the prompt text, and entry i + 1 describes mCurrencies[i].
     */
    protected ArrayList<Spanned> mCurrencyNames = new ArrayList<Spanned>();
    /**
     * Holds the same currencies in the same order as mCurrencies. The list is used for indexOf
     * lookups, the array for reading by spinner position.
     */
    protected ArrayList<Currency> mCurrenciesList;
    protected Currency[] mCurrencies;
    protected EditText mEditOfferAmount;
    protected EditText mEditNeedAmount;
    protected SearchableSpinner mNeedSpinner;
    protected SearchableSpinner mOfferSpinner;
    protected CardView mRateCard;
    private TextView mExchangeRateText;
    private TextView mExchangeRateDate;
    /**
     * Null means saveDeal creates a new deal. Non-null means it updates this one.
     */
    private Transaction mDeal;

    // Kept so that they can be taken off the singleton when the view goes.
    private ApplicationDataController.onLoadInitDataListener mInitDataListener;
    private ApplicationDataController.onLoadInitDataListener mRateInitDataListener;

    public CalcFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calc, container, false);

        final FragmentActivity activity = getActivity();

        mRateCard = (CardView) v.findViewById(R.id.rateCard);
        mNeedSpinner = (SearchableSpinner) v.findViewById(R.id.needSpinner);
        mOfferSpinner = (SearchableSpinner) v.findViewById(R.id.offerSpinner);
        mNeedCheck = (ImageView) v.findViewById(R.id.needCardCheck);
        mOfferCheck = (ImageView) v.findViewById(R.id.offerCardCheck);
        mExchangeRateText = (TextView) v.findViewById(R.id.exchangeRateText);
        mExchangeRateDate = (TextView) v.findViewById(R.id.exchangeRateDate);
        mEditOfferAmount = (EditText) v.findViewById(R.id.edit_offer_amount);
        // Recalculates the need amount on every edit, but only when both spinners are past the
        // prompt entry. Without that check, findExchangeRate would read index -1 of mCurrencies.
        mEditOfferAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if ((mOfferSpinner.getSelectedItemPosition() > 0) && (mNeedSpinner.getSelectedItemPosition() > 0)) {
                    findExchangeRate();
                }
            }
        });
        mEditNeedAmount = (EditText) v.findViewById(R.id.edit_need_amount);
        // With no key listener the field takes no typing, so its value only ever comes from
        // findExchangeRate.
        mEditNeedAmount.setKeyListener(null);

        Button btnCreateOffer = (Button) v.findViewById(R.id.btn_create_offer);
        btnCreateOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               saveDeal(getView(), new OfferFragment.onSaveDealListener() {
                    @Override
                    public void onSuccess() {
                        // Finishing the activity after opening the deals list means Back does not
                        // return to this form.
                        Intent intent = new Intent(activity, DealsActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    }

                    @Override
                    public void onError(String error) {
                        Snackbar.make(getView(), error, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                });
            }
        });

        // While initial data is loading, the whole setup waits for the loaded event. Otherwise the
        // same steps run at once.
        if (ApplicationDataController.getInstance().LOADING_INITIAL_DATA) {
            mInitDataListener = new ApplicationDataController.onLoadInitDataListener() {
                @Override
                public void onInitDataLoadedEvent() {
                    ArrayList<Currency> currencies = ApplicationDataController.getInstance().getCurrencies();
                    mCurrenciesList = currencies;
                    mCurrencies = currencies.toArray(new Currency[currencies.size()]);
                    activity.setProgressBarIndeterminateVisibility(false);
                    setForcedLoadingVisibility(false);
                    // The names must be built before the adapters, which wrap mCurrencyNames.
                    // setupDeal runs last because it selects entries in those adapters.
                    setupCurrencyNames();
                    setupCurrencies(activity, mNeedSpinner, mNeedCheck);
                    setupCurrencies(activity, mOfferSpinner, mOfferCheck);
                    setupDeal();
                }

                @Override
                public void onInitDataLoadError(String message) {

                }
            };
            ApplicationDataController.getInstance().addOnLoadInitDataListener(mInitDataListener);
        }
        else {
            ArrayList<Currency> currencies = ApplicationDataController.getInstance().getCurrencies();
            mCurrenciesList = currencies;
            mCurrencies = currencies.toArray(new Currency[currencies.size()]);
            activity.setProgressBarIndeterminateVisibility(false);
            setForcedLoadingVisibility(false);
            setupCurrencyNames();
            setupCurrencies(activity, mNeedSpinner, mNeedCheck);
            setupCurrencies(activity, mOfferSpinner, mOfferCheck);
            setupDeal();
        }
        return v;
    }

    private void setupDeal() {
        // Edit mode: the deal is looked up by id, and each spinner is set to the currency's list
        // index plus one to skip the prompt. For example, list index 2 becomes spinner position 3.
        // If a currency is not in the list, indexOf gives -1 and the prompt at 0 gets selected.
        if(getActivity().getIntent().hasExtra("TransactionId")) {
            String transactionId = getActivity().getIntent().getExtras().getString("TransactionId");
            mDeal = ApplicationDataController.getInstance().getDealsHash().get(transactionId);
            mNeedSpinner.setSelection(mCurrenciesList.indexOf(mDeal.getCurrencyNeeded()) + 1);
            mOfferSpinner.setSelection(mCurrenciesList.indexOf(mDeal.getCurrencyOffered()) + 1);
            mNeedCheck.setVisibility(View.VISIBLE);
            mOfferCheck.setVisibility(View.VISIBLE);
            mRateCard.setVisibility(View.VISIBLE);
            findExchangeRate();
        }
    }

    private void setupCurrencyNames() {
        // Builds labels such as "ISO - Name" with the prompt first. Html.fromHtml renders any
        // markup or entities in the strings.
        ArrayList<Spanned> currencies = new ArrayList<Spanned>();
        currencies.add(Html.fromHtml(getString(R.string.select_currency)));
        for (int i = 0; i < mCurrencies.length; i++) {
            currencies.add(Html.fromHtml(mCurrencies[i].getIso() + " - " + mCurrencies[i].getName()));
        }
        mCurrencyNames = currencies;
    }

    /**
     * Both spinners get their own adapter over the same label list. v is the check image belonging
     * to this spinner.
     */
    private void setupCurrencies(final FragmentActivity activity, Spinner spinner, final ImageView v) {
        spinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, mCurrencyNames));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a real currency shows its check, and the rate card appears and is
                // recalculated only once both checks are visible.
                if (i > 0) {
                    v.setVisibility(View.VISIBLE);
                    if (mNeedCheck.isShown() && mOfferCheck.isShown()) {
                        mRateCard.setVisibility(View.VISIBLE);
                        findExchangeRate();
                    } else {
                        mRateCard.setVisibility(View.GONE);
                    }
                } else {
                    // Going back to the prompt hides this spinner's check. Since that check is
                    // then no longer shown, the rate card is hidden too.
                    v.setVisibility(View.GONE);
                    if (mNeedCheck.isShown() && mOfferCheck.isShown()) {
                        mRateCard.setVisibility(View.VISIBLE);
                    } else {
                        mRateCard.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void findExchangeRate() {
        // Only one deferred rate listener is kept. The previous one is removed before a new one is
        // added, so repeated edits during loading do not pile up listeners.
        if (ApplicationDataController.getInstance().LOADING_INITIAL_DATA) {
            ApplicationDataController.getInstance().removeOnLoadInitDataListener(mRateInitDataListener);
            mRateInitDataListener = new ApplicationDataController.onLoadInitDataListener() {
                @Override
                public void onInitDataLoadedEvent() {
                    // Both spinners must be past the prompt here. Otherwise position - 1 gives -1
                    // and the array read throws.
                    Currency needed = mCurrencies[mNeedSpinner.getSelectedItemPosition() - 1];
                    Currency offered = mCurrencies[mOfferSpinner.getSelectedItemPosition() - 1];
                    ExchangeRate er;
                    // Rates are looked up by the offered currency's reference id when it has one,
                    // and by its ISO code otherwise.
                    if (offered.getIdCurrencyReference() != null) {
                        er = ApplicationDataController.getInstance().getExchangeRateHash().get(offered.getIdCurrencyReference());
                    } else {
                        er = ApplicationDataController.getInstance().getExchangeRateHash().get(offered.getIso());
                    }

                    // When no rate is found, the rate text, date and need amount keep whatever
                    // they showed before.
                    if (er != null) {
                        mExchangeRateText.setText(er.getRate(offered, needed, true));
                        // The pattern gives the weekday, a comma, the month name and the day. The
                        // first letter is then uppercased, because some locales return these names
                        // in lowercase.
                        SimpleDateFormat format = new SimpleDateFormat("EEEE',' MMMM d", Locale.getDefault());
                        String dateFormatted = format.format(er.getCreatedAt());
                        dateFormatted = dateFormatted.substring(0, 1).toUpperCase() + dateFormatted.substring(1);
                        mExchangeRateDate.setText(dateFormatted);
                        // An empty field counts as an offer of zero.
                        double uvOfferAmount = 0;
                        if (!mEditOfferAmount.getText().toString().isEmpty()) {
                            try {
                                uvOfferAmount = Double.parseDouble(mEditOfferAmount.getText().toString());
                            } catch (NumberFormatException e) {
                                // incomplete input such as "." counts as zero
                                uvOfferAmount = 0;
                            }
                        }

                        double uvNeedAmount = er.getRateAmount(offered, needed, uvOfferAmount);
                        // Rounded to two decimals using the default locale, so 12.345 becomes
                        // "12.35", or "12,35" where a comma is the decimal separator.
                        mEditNeedAmount.setText(String.format("%.2f", uvNeedAmount));
                    }
                }

                @Override
                public void onInitDataLoadError(String message) {

                }
            };
            ApplicationDataController.getInstance().addOnLoadInitDataListener(mRateInitDataListener);
        }
        else {
            // Same steps as the deferred listener above, run at once because the data is already
            // loaded.
            Currency needed = mCurrencies[mNeedSpinner.getSelectedItemPosition() - 1];
            Currency offered = mCurrencies[mOfferSpinner.getSelectedItemPosition() - 1];
            ExchangeRate er;
            if (offered.getIdCurrencyReference() != null) {
                er = ApplicationDataController.getInstance().getExchangeRateHash().get(offered.getIdCurrencyReference());
            } else {
                er = ApplicationDataController.getInstance().getExchangeRateHash().get(offered.getIso());
            }

            if (er != null) {
                mExchangeRateText.setText(er.getRate(offered, needed, true));
                SimpleDateFormat format = new SimpleDateFormat("EEEE',' MMMM d", Locale.getDefault());
                String dateFormatted = format.format(er.getCreatedAt());
                dateFormatted = dateFormatted.substring(0, 1).toUpperCase() + dateFormatted.substring(1);
                mExchangeRateDate.setText(dateFormatted);
                double uvOfferAmount = 0;
                if (!mEditOfferAmount.getText().toString().isEmpty()) {
                    try {
                        uvOfferAmount = Double.parseDouble(mEditOfferAmount.getText().toString());
                    } catch (NumberFormatException e) {
                        // incomplete input such as "." counts as zero
                        uvOfferAmount = 0;
                    }
                }

                double uvNeedAmount = er.getRateAmount(offered, needed, uvOfferAmount);
                mEditNeedAmount.setText(String.format("%.2f", uvNeedAmount));
            }
        }
    }

    public void saveDeal(final View view, final OfferFragment.onSaveDealListener listener) {
        // A save goes ahead only when both check images are shown, which means both currencies are
        // chosen.
        if (mNeedCheck.isShown() && mOfferCheck.isShown()) {
            MainApp application = (MainApp) getActivity().getApplication();
            // Users who are not logged in are sent to the login screen and nothing is saved.
            if (application.isWithoutLogin()) {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, LoginInitActivity.class);
                startActivity(intent);
                activity.finish();
            }
            else {
                final Currency needed = mCurrencies[mNeedSpinner.getSelectedItemPosition() - 1];
                final Currency offered = mCurrencies[mOfferSpinner.getSelectedItemPosition() - 1];
                if (mDeal == null) {
                    // A new deal is checked against existing ones with an empty id. An edit passes
                    // its own id instead.
                    if(ApplicationDataController.getInstance().existDeal(needed, offered, "")) {
                        listener.onError("Already exist a deal with the provide information.");
                    }
                    else {
                        // The new deal gets the local user as creator, the status stored under
                        // "PE", and the user's current geopoint as both its current and initial
                        // geopoint.
                        mDeal = new Transaction();
                        mDeal.setCreatedBy(ApplicationDataController.getInstance().getLocalUser());
                        mDeal.setCurrencyNeeded(needed);
                        mDeal.setCurrencyOffered(offered);
                        mDeal.setStatus(ApplicationDataController.getInstance().getStatusHash().get("PE"));
                        mDeal.setGeopoint(ApplicationDataController.getInstance().getLocalUser().getGeopoint());
                        mDeal.setInitialGeopoint(ApplicationDataController.getInstance().getLocalUser().getGeopoint());
                        TransactionController.create(mDeal, new TransactionController.onGetTransactionListener() {
                            @Override
                            public void onGetTransactionEvent(Transaction transaction) {

                                // Four analytics events are logged, two per currency: one with the
                                // category "Exchange" and one with an empty category.
                                MainApp.getInstance().logFirebaseAnalyticsEvent(offered.getIso(), offered.getName(), "monedas ofertadas", "Exchange");
                                MainApp.getInstance().logFirebaseAnalyticsEvent(needed.getIso(), needed.getName(), "monedas buscadas", "Exchange");
                                MainApp.getInstance().logFirebaseAnalyticsEvent(offered.getIso(), offered.getName(), "monedas ofertadas", "");
                                MainApp.getInstance().logFirebaseAnalyticsEvent(needed.getIso(), needed.getName(), "monedas buscadas", "");

                                listener.onSuccess();
                            }

                            @Override
                            public void onGetTransactionError(String error) {
                                // mDeal is reset so that the next save tries to create the deal
                                // again instead of updating one that was never stored.
                                mDeal = null;
                                listener.onError(error);
                            }
                        });
                    }
                }
                else {
                    if(ApplicationDataController.getInstance().existDeal(needed, offered, mDeal.getId())) {
                        listener.onError("Already exist a deal with the provide information.");
                    }
                    else {
                        // Only the two currencies change on update. Status, creator and geopoints
                        // stay as they were loaded.
                        mDeal.setCurrencyNeeded(needed);
                        mDeal.setCurrencyOffered(offered);
                        TransactionController.update(mDeal, new TransactionController.onGetTransactionListener() {
                            @Override
                            public void onGetTransactionEvent(Transaction transaction) {
                                listener.onSuccess();
                            }

                            @Override
                            public void onGetTransactionError(String error) {
                                listener.onError(error);
                            }
                        });
                    }
                }
            }
        } else {
            // The view passed in is enabled again after this rejected save.
            Snackbar.make(view, R.string.offer_empty_form_error, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            view.setEnabled(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners are taken off the singleton here, so a late data load cannot call into a
        // fragment whose views are gone.
        ApplicationDataController.getInstance().removeOnLoadInitDataListener(mInitDataListener);
        ApplicationDataController.getInstance().removeOnLoadInitDataListener(mRateInitDataListener);
    }
}
