/*
 * Lets the user pick a needed and an offered currency from two searchable spinners, shows the
 * exchange rate between the pair, and saves it as a new or edited Transaction. onCreateView reads
 * the currency list from the ApplicationDataController singleton, either at once or through a
 * listener while initial data is still loading. It then builds the labels, wires both spinners
 * and, when the activity intent carries a "TransactionId" extra, preloads that deal. Spinner
 * position 0 is a prompt, so the currency index is the position minus one everywhere, and a
 * visible check image marks a spinner as holding a real currency.
 */
package com.zenmelor.app.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.zenmelor.app.ui.activities.TimeLineActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OfferFragment extends ProgressFragment {

    public static final String TAG = OfferFragment.class.getSimpleName();

    protected SearchableSpinner mNeedSpinner;
    protected SearchableSpinner mOfferSpinner;

    protected ImageView mNeedCheck;
    protected ImageView mOfferCheck;

    private TextView mExchangeRateText;
    private TextView mExchangeRateDate;

    protected CardView mRateCard;

    /**
     * Holds the same currencies in the same order as mCurrenciesList. The array serves position
     * lookups and the list serves indexOf in setupDeal.
     */
    protected Currency[] mCurrencies;
    protected ArrayList<Currency> mCurrenciesList;
    /**
     * Label i + 1 belongs to mCurrencies[i] because of the prompt entry at the front, and both
     * spinner adapters are built from this list.
     */
    protected ArrayList<Spanned> mCurrencyNames = new ArrayList<>();

    /**
     * When this is null, saveDeal creates a transaction. Once setupDeal or a successful create
     * sets it, saveDeal updates it instead.
     */
    private Transaction mDeal;

    // Kept so that they can be taken off the singleton when the view goes.
    private ApplicationDataController.onLoadInitDataListener mInitDataListener;
    private ApplicationDataController.onLoadInitDataListener mRateInitDataListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offer, container, false);

        // Captured as final so the deferred listener below can still use it after onCreateView has
        // returned.
        final FragmentActivity activity = getActivity();

        mRateCard = (CardView) v.findViewById(R.id.rateCard);

        mNeedSpinner = (SearchableSpinner) v.findViewById(R.id.needSpinner);
        mOfferSpinner = (SearchableSpinner) v.findViewById(R.id.offerSpinner);

        mNeedCheck = (ImageView) v.findViewById(R.id.needCardCheck);
        mOfferCheck = (ImageView) v.findViewById(R.id.offerCardCheck);

        mExchangeRateText = (TextView) v.findViewById(R.id.exchangeRateText);
        mExchangeRateDate = (TextView) v.findViewById(R.id.exchangeRateDate);

        // Without a local user, the host activity is replaced by TimeLineActivity. The method does
        // not return here, so the setup below still runs.
        if (ApplicationDataController.getInstance().getLocalUser() == null) {
            Intent intent = new Intent(getActivity(), TimeLineActivity.class);
            startActivity(intent);
            getActivity().finish();

        }

        // While the singleton is still loading, the same steps are deferred to a listener;
        // otherwise they run now. Labels must come before the adapters, which read mCurrencyNames.
        // The adapters must come before setupDeal, whose setSelection positions need them.
        if (ApplicationDataController.getInstance().LOADING_INITIAL_DATA) {
            mInitDataListener = new ApplicationDataController.onLoadInitDataListener() {
                @Override
                public void onInitDataLoadedEvent() {
                    ArrayList<Currency> currencies = ApplicationDataController.getInstance().getCurrencies();
                    mCurrenciesList = currencies;
                    mCurrencies = currencies.toArray(new Currency[currencies.size()]);
                    activity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
                    setForcedLoadingVisibility(Boolean.FALSE);

                    setupCurrencyNames();

                    setupCurrencies(activity, mNeedSpinner, mNeedCheck);
                    setupCurrencies(activity, mOfferSpinner, mOfferCheck);

                    setupDeal();
                }

                @Override
                public void onInitDataLoadError(String error) {

                }
            };
            ApplicationDataController.getInstance().addOnLoadInitDataListener(mInitDataListener);
        }
        else {
            ArrayList<Currency> currencies = ApplicationDataController.getInstance().getCurrencies();
            mCurrenciesList = currencies;
            mCurrencies = currencies.toArray(new Currency[currencies.size()]);
            activity.setProgressBarIndeterminateVisibility(Boolean.FALSE);
            setForcedLoadingVisibility(Boolean.FALSE);

            setupCurrencyNames();

            setupCurrencies(activity, mNeedSpinner, mNeedCheck);
            setupCurrencies(activity, mOfferSpinner, mOfferCheck);

            setupDeal();
        }

        return v;
    }

    /**
     * Runs only when the intent has a "TransactionId" extra: the deal comes from the deals hash
     * and its currencies are preselected. For example, a currency at list index 2 goes to spinner
     * position 3, while one absent from the list gives indexOf -1 and so position 0, the prompt.
     * The checks and rate card are then shown directly and the rate is fetched right away.
     */
    private void setupDeal() {
        if (getActivity().getIntent().hasExtra("TransactionId")) {
            String transactionId = getActivity().getIntent().getExtras().getString("TransactionId");
            // The id is expected to be in the deals hash, since mDeal is dereferenced on the next
            // lines.
            mDeal = ApplicationDataController.getInstance().getDealsHash().get(transactionId);

            mNeedSpinner.setSelection(mCurrenciesList.indexOf(mDeal.getCurrencyNeeded()) + 1);
            mOfferSpinner.setSelection(mCurrenciesList.indexOf(mDeal.getCurrencyOffered()) + 1);
            mNeedCheck.setVisibility(View.VISIBLE);
            mOfferCheck.setVisibility(View.VISIBLE);
            mRateCard.setVisibility(View.VISIBLE);

            findExchangeRate();
        }
    }

    /**
     * Builds one label per currency as "ISO - name", parsed as HTML and kept in mCurrencies order.
     * The prompt string goes first only while the fragment is attached, because getString needs an
     * attached fragment. The position-minus-one rule used elsewhere relies on that prompt being
     * present.
     */
    private void setupCurrencyNames() {
        ArrayList<Spanned> currencies = new ArrayList<>();
        if (isAdded()) {
            currencies.add(Html.fromHtml(getString(R.string.select_currency)));
        }
        for(int i = 0; i < mCurrencies.length; i++){
            Currency c = mCurrencies[i];
            currencies.add(Html.fromHtml(c.getIso() + " - " + c.getName()));
        }
        mCurrencyNames = currencies;
    }

    /**
     * Gives a spinner the shared label adapter and a selection listener, where v is that spinner's
     * own check image. A real currency shows the check, and when both checks are shown the rate
     * card appears and the rate is looked up. Picking the prompt hides the check and the card.
     * isShown also needs every ancestor to be visible, so the checks act as the selection flag
     * only while the fragment's view is attached and visible.
     */
    private void setupCurrencies(final FragmentActivity activity, final Spinner spinner, final ImageView v) {
        spinner.setAdapter(new ArrayAdapter<Spanned>(activity, android.R.layout.simple_dropdown_item_1line, mCurrencyNames));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    v.setVisibility(View.VISIBLE);

                    if (mNeedCheck.isShown() && mOfferCheck.isShown()) {
                        mRateCard.setVisibility(View.VISIBLE);
                        findExchangeRate();
                    }
                    else  {
                        mRateCard.setVisibility(View.GONE);
                    }
                }
                else {
                    v.setVisibility(View.GONE);

                    if (mNeedCheck.isShown() && mOfferCheck.isShown()) {
                        mRateCard.setVisibility(View.VISIBLE);
                    }
                    else  {
                        mRateCard.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Finds the rate keyed by the offered currency's reference id when it has one, or else by its
     * ISO code. It shows getRate(offer, need, true) along with the rate's creation date. While the
     * singleton is loading, the lookup waits in a listener and reads the spinner positions when it
     * fires. A null rate leaves the previous text in place.
     */
    private void findExchangeRate() {
        if (ApplicationDataController.getInstance().LOADING_INITIAL_DATA) {
            // Drops any earlier pending rate listener first, so repeated selections during loading
            // leave only the newest one registered.
            ApplicationDataController.getInstance().removeOnLoadInitDataListener(mRateInitDataListener);
            mRateInitDataListener = new ApplicationDataController.onLoadInitDataListener() {
                @Override
                public void onInitDataLoadedEvent() {
                    Currency need = mCurrencies[mNeedSpinner.getSelectedItemPosition() - 1];
                    Currency offer = mCurrencies[mOfferSpinner.getSelectedItemPosition() - 1];
                    ExchangeRate er;
                    if (offer.getIdCurrencyReference() != null) {
                        er = ApplicationDataController.getInstance().getExchangeRateHash().get(offer.getIdCurrencyReference());
                    }
                    else {
                        er = ApplicationDataController.getInstance().getExchangeRateHash().get(offer.getIso());
                    }
                    if (er != null) {
                        mExchangeRateText.setText(er.getRate(offer, need, true));
                        // Gives the weekday name, a comma, the month name and the day of month in
                        // the device locale. The first letter is uppercased because some locales
                        // write weekday names in lower case.
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE',' MMMM d", Locale.getDefault());
                        String dateLabel = dateFormatter.format(er.getCreatedAt());
                        dateLabel = dateLabel.substring(0, 1).toUpperCase() + dateLabel.substring(1);
                        mExchangeRateDate.setText(dateLabel);
                    }
                }

                @Override
                public void onInitDataLoadError(String error) {

                }
            };
            ApplicationDataController.getInstance().addOnLoadInitDataListener(mRateInitDataListener);
        }
        else {
            Currency need = mCurrencies[mNeedSpinner.getSelectedItemPosition() - 1];
            Currency offer = mCurrencies[mOfferSpinner.getSelectedItemPosition() - 1];
            ExchangeRate er;
            if (offer.getIdCurrencyReference() != null) {
                er = ApplicationDataController.getInstance().getExchangeRateHash().get(offer.getIdCurrencyReference());
            }
            else {
                er = ApplicationDataController.getInstance().getExchangeRateHash().get(offer.getIso());
            }
            if (er != null) {
                mExchangeRateText.setText(er.getRate(offer, need, true));
                SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE',' MMMM d", Locale.getDefault());
                String dateLabel = dateFormatter.format(er.getCreatedAt());
                dateLabel = dateLabel.substring(0, 1).toUpperCase() + dateLabel.substring(1);
                mExchangeRateDate.setText(dateLabel);
            }
        }
    }

    /**
     * Saves the selected pair when both checks are shown. Both the create and edit paths first ask
     * existDeal about a duplicate, passing an empty id when creating and mDeal's id when editing.
     * A duplicate is reported through listener.onError without calling TransactionController.
     * Create and update results arrive through the TransactionController callbacks.
     */
    public void saveDeal(View view, final onSaveDealListener listener) {
        if (mNeedCheck.isShown() && mOfferCheck.isShown()) {
            final Currency need = mCurrencies[mNeedSpinner.getSelectedItemPosition() - 1];
            final Currency offer = mCurrencies[mOfferSpinner.getSelectedItemPosition() - 1];
            if (mDeal == null) {
                if (ApplicationDataController.getInstance().existDeal(need, offer, "")) {
                    listener.onError("Already exist a deal with the provide information.");
                }
                else {
                    // A new deal takes the local user as creator and status "PE" from the status
                    // hash. It also uses the user's current geopoint as both its geopoint and its
                    // initial geopoint.
                    mDeal = new Transaction();
                    mDeal.setCreatedBy(ApplicationDataController.getInstance().getLocalUser());
                    mDeal.setCurrencyNeeded(need);
                    mDeal.setCurrencyOffered(offer);
                    mDeal.setStatus(ApplicationDataController.getInstance().getStatusHash().get("PE"));
                    mDeal.setGeopoint(ApplicationDataController.getInstance().getLocalUser().getGeopoint());
                    mDeal.setInitialGeopoint(ApplicationDataController.getInstance().getLocalUser().getGeopoint());

                    TransactionController.create(mDeal, new TransactionController.onGetTransactionListener() {
                        @Override
                        public void onGetTransactionEvent(Transaction transaction) {
                            // Offer tracking
                            MainApp.getInstance().logFirebaseAnalyticsEvent(offer.getIso(), offer.getName(), "monedas ofertadas", "Exchange");

                            // Need tracking
                            MainApp.getInstance().logFirebaseAnalyticsEvent(need.getIso(), need.getName(), "monedas buscadas", "Exchange");

                            // Each currency is logged twice, once with "Exchange" and once with an
                            // empty last argument, giving four events before onSuccess.
                            MainApp.getInstance().logFirebaseAnalyticsEvent(offer.getIso(), offer.getName(), "monedas ofertadas", "");
                            MainApp.getInstance().logFirebaseAnalyticsEvent(need.getIso(), need.getName(), "monedas buscadas", "");

                            listener.onSuccess();
                        }

                        @Override
                        public void onGetTransactionError(String error) {
                            // Clearing mDeal makes the next save try a create again rather than an
                            // update.
                            mDeal = null;
                            listener.onError(error);
                        }
                    });

                }
            }
            else {
                if (ApplicationDataController.getInstance().existDeal(need, offer, mDeal.getId())) {
                    listener.onError("Already exist a deal with the provide information.");
                }
                else {
                    // The currencies are set on mDeal before the update call, so after a failed
                    // update the local object already holds the new pair.
                    mDeal.setCurrencyNeeded(need);
                    mDeal.setCurrencyOffered(offer);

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
        else {
            // Neither listener method is called on this path, so the passed view is re-enabled
            // here.
            Snackbar.make(view, R.string.offer_empty_form_error, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            view.setEnabled(true);
        }
    }

    /**
     * Takes both listeners off the singleton, so a load that finishes later does not call into a
     * fragment whose views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ApplicationDataController.getInstance().removeOnLoadInitDataListener(mInitDataListener);
        ApplicationDataController.getInstance().removeOnLoadInitDataListener(mRateInitDataListener);
    }

    /**
     * Result callback for saveDeal. onSuccess follows a completed create or update, and onError
     * carries the duplicate message or the controller's error. The empty-form path calls neither.
     */
    public interface onSaveDealListener {
        void onSuccess();

        void onError(String error);
    }
}
