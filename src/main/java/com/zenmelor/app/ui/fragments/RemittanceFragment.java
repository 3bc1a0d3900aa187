/*
 * Builds the form for creating or editing a remittance: two country and two currency searchable
 * spinners, one pair for the offered side and one for the needed side, each side with a check
 * image. Once the shared ApplicationDataController has its initial data, either at once or through
 * a load listener, the country and currency lists are copied, label lists built, spinners bound,
 * and any remittance named in the activity intent preselected. Selection listeners share four
 * flags and show a side's check only when both its country and its currency are chosen.
 * saveRemittance treats the two visible checks as the completeness test, maps spinner positions
 * back to the arrays, and creates or updates through RemittanceController.
 */
package com.zenmelor.app.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.RemittanceController;
import com.zenmelor.app.model.Country;
import com.zenmelor.app.model.Currency;
import com.zenmelor.app.model.Remittance;
import com.zenmelor.app.model.Status;
import com.zenmelor.app.ui.activities.TimeLineRemittanceActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.Date;

public class RemittanceFragment extends ProgressFragment {

    public static final String TAG = RemittanceFragment.class.getSimpleName();

    /**
     * Array copy of the controller's currency list; spinner position p maps to index p - 1 here
     * because position 0 is the placeholder label.
     */
    protected Currency[] mCurrencies;
    /**
     * The list form is kept for indexOf lookups when an existing remittance is preselected.
     */
    protected ArrayList<Currency> mCurrenciesList;
    protected Country[] mCountries;
    protected ArrayList<Country> mCountriesList;
    /**
     * Spinner labels: the placeholder first, then one "ISO - name" entry per array element, so
     * labels line up with the arrays shifted by one.
     */
    protected ArrayList<Spanned> mCurrencyNames = new ArrayList<>();
    protected ArrayList<Spanned> mCountriesNames = new ArrayList<>();
    protected SearchableSpinner mOfferSpinner;
    protected SearchableSpinner mNeedSpinner;
    protected ImageView mOfferCheck;
    protected ImageView mNeedCheck;
    protected SearchableSpinner mOfferCountrySpinner;
    protected SearchableSpinner mNeedCountrySpinner;
    /**
     * Null while creating; set from the intent extra when editing, or by the first successful save
     * call, which sends later saves down the update path.
     */
    private Remittance mRemittance;

    /**
     * Per-side selection flags shared by the country and currency listeners; a side's check image
     * shows only once both of its flags are true.
     */
    private boolean countryOfferSelected = false;
    private boolean currencyOfferSelected = false;
    private boolean countryNeedSelected = false;
    private boolean currencyNeedSelected = false;

    // Kept so that it can be taken off the singleton when the view goes.
    private ApplicationDataController.onLoadInitDataListener mInitDataListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_remittance, container, false);
        final FragmentActivity activity = getActivity();

        mOfferCountrySpinner = (SearchableSpinner) v.findViewById(R.id.offerCountrySpinner);
        mOfferSpinner = (SearchableSpinner) v.findViewById(R.id.offerSpinner);
        mNeedCountrySpinner = (SearchableSpinner) v.findViewById(R.id.needCountrySpinner);
        mNeedSpinner = (SearchableSpinner) v.findViewById(R.id.needSpinner);
        mNeedCheck = (ImageView) v.findViewById(R.id.needCardCheck);
        mOfferCheck = (ImageView) v.findViewById(R.id.offerCardCheck);

        // Without a local user the activity is replaced by TimeLineRemittanceActivity;
        // saveRemittance later reads the local user and its geopoint.
        if (ApplicationDataController.getInstance().getLocalUser() == null) {
            Intent intent = new Intent(getActivity(), TimeLineRemittanceActivity.class);
            startActivity(intent);
            getActivity().finish();
        }

        // While the controller is still loading, setup waits for its loaded event; otherwise the
        // same steps run now. Labels must exist before the spinners get adapters, and adapters
        // must be set before setupRemittance selects positions.
        if (ApplicationDataController.getInstance().LOADING_INITIAL_DATA == true) {

            mInitDataListener = new ApplicationDataController.onLoadInitDataListener() {
                @Override
                public void onInitDataLoadedEvent() {
                    ArrayList<Currency> currencies = ApplicationDataController.getInstance().getCurrencies();
                    mCurrenciesList = currencies;
                    mCurrencies = currencies.toArray(new Currency[currencies.size()]);
                    ArrayList<Country> countries = ApplicationDataController.getInstance().getCountries();
                    mCountriesList = countries;
                    mCountries = countries.toArray(new Country[countries.size()]);
                    activity.setProgressBarIndeterminateVisibility(false);
                    RemittanceFragment.this.setForcedLoadingVisibility(false);
                    setupCountryNames();
                    setupCurrencyNames();
                    setupCountries(activity, mOfferCountrySpinner);
                    setupCurrencies(activity, mOfferSpinner, mOfferCheck);
                    setupCountries(activity, mNeedCountrySpinner);
                    setupCurrencies(activity, mNeedSpinner, mNeedCheck);
                    setupRemittance();
                }

                @Override
                public void onInitDataLoadError(String error) {

                }
            };
            ApplicationDataController.getInstance().addOnLoadInitDataListener(mInitDataListener);
        } else {
            ArrayList<Currency> currencies = ApplicationDataController.getInstance().getCurrencies();
            mCurrenciesList = currencies;
            mCurrencies = currencies.toArray(new Currency[currencies.size()]);
            ArrayList<Country> countries = ApplicationDataController.getInstance().getCountries();
            mCountriesList = countries;
            mCountries = countries.toArray(new Country[countries.size()]);
            activity.setProgressBarIndeterminateVisibility(false);
            RemittanceFragment.this.setForcedLoadingVisibility(false);
            setupCountryNames();
            setupCurrencyNames();
            setupCountries(activity, mOfferCountrySpinner);
            setupCurrencies(activity, mOfferSpinner, mOfferCheck);
            setupCountries(activity, mNeedCountrySpinner);
            setupCurrencies(activity, mNeedSpinner, mNeedCheck);
            setupRemittance();
        }
        return v;
    }

    /**
     * Runs only when the intent carries a RemittanceId extra: the remittance is looked up in the
     * controller's hash and its four values are preselected. The checks are made visible directly,
     * so saveRemittance treats the loaded form as complete.
     */
    private void setupRemittance() {
        if (getActivity().getIntent().hasExtra("RemittanceId")) {
            String remittanceId = getActivity().getIntent().getExtras().getString("RemittanceId");
            mRemittance = ApplicationDataController.getInstance().getRemittancesHash().get(remittanceId);
            // Spinner position 0 holds the "select" placeholder, so list indexes are shifted by one
            mNeedCountrySpinner.setSelection(mCountriesList.indexOf(mRemittance.getCountryNeeded()) + 1);
            // If indexOf finds no match it returns -1, so the +1 lands the spinner on position 0,
            // the placeholder.
            mNeedSpinner.setSelection(mCurrenciesList.indexOf(mRemittance.getCurrencyNeeded()) + 1);
            mOfferCountrySpinner.setSelection(mCountriesList.indexOf(mRemittance.getCountryOffered()) + 1);
            mOfferSpinner.setSelection(mCurrenciesList.indexOf(mRemittance.getCurrencyOffered()) + 1);
            mNeedCheck.setVisibility(View.VISIBLE);
            mOfferCheck.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The placeholder label is added only while the fragment is attached, since Fragment.getString
     * needs a context; Html.fromHtml turns each label into a Spanned.
     */
    private void setupCurrencyNames() {
        ArrayList<Spanned> currencies = new ArrayList<>();
        if (isAdded()) {
            currencies.add(Html.fromHtml(getString(R.string.select_currency)));
        }
        for (int i = 0; i < mCurrencies.length; i++) {
            currencies.add(Html.fromHtml(mCurrencies[i].getIso() + " - " + mCurrencies[i].getName()));
        }
        mCurrencyNames = currencies;
    }

    private void setupCountryNames() {
        ArrayList<Spanned> countries = new ArrayList<>();
        if (isAdded()) {
            countries.add(Html.fromHtml(getString(R.string.select_country)));
        }
        for (Country mCountry : mCountries) {
            countries.add(Html.fromHtml(mCountry.getIsoCode2() + " - " + mCountry.getName()));
        }
        mCountriesNames = countries;
    }

    /**
     * Binds the currency labels and a listener that tells the offer and need spinners apart by
     * view id; v is the check image for that side. A real entry sets that side's currency flag and
     * shows v only if its country is already chosen; the placeholder clears the flag and hides v.
     */
    private void setupCurrencies(FragmentActivity activity, Spinner spinner, final ImageView v) {
        spinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, mCurrencyNames));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    if (parent.getId() == R.id.offerSpinner) {
                        if (countryOfferSelected)
                            v.setVisibility(View.VISIBLE);
                        currencyOfferSelected = true;
                    }
                    if (parent.getId() == R.id.needSpinner){
                        if (countryNeedSelected)
                            v.setVisibility(View.VISIBLE);
                        currencyNeedSelected = true;
                    }

                } else {
                    if (parent.getId() == R.id.offerSpinner)
                        currencyOfferSelected = false;
                    if (parent.getId() == R.id.needSpinner)
                        currencyNeedSelected = false;
                    v.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Mirrors setupCurrencies for countries, but uses the fields mOfferCheck and mNeedCheck; any
     * spinner whose id is not offerCountrySpinner is handled as the need side.
     */
    private void setupCountries(FragmentActivity activity, Spinner spinner) {
        spinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, mCountriesNames));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    if (parent.getId() == R.id.offerCountrySpinner) {
                        countryOfferSelected = true;
                        if (currencyOfferSelected)
                            mOfferCheck.setVisibility(View.VISIBLE);
                    } else {
                        countryNeedSelected = true;
                        if (currencyNeedSelected)
                            mNeedCheck.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (parent.getId() == R.id.offerCountrySpinner) {
                        countryOfferSelected = false;
                        mOfferCheck.setVisibility(View.GONE);

                    } else {
                        mNeedCheck.setVisibility(View.GONE);
                        countryNeedSelected = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Reports through listener in every case except an incomplete form. Positions minus one index
     * the arrays: for example, offer currency position 3 selects mCurrencies[2].
     */
    public void saveRemittance(View view, final onSaveRemittanceListener listener) {

        // Both checks visible means all four spinners are past the placeholder, so every index
        // computed below is at least 0.
        if (mNeedCheck.isShown() && mOfferCheck.isShown()) {
            final Country countryOffered = mCountries[mOfferCountrySpinner.getSelectedItemPosition() - 1];
            final Currency offered = mCurrencies[mOfferSpinner.getSelectedItemPosition() - 1];
            final Country countryNeeded = mCountries[mNeedCountrySpinner.getSelectedItemPosition() - 1];
            final Currency needed = mCurrencies[mNeedSpinner.getSelectedItemPosition() - 1];

            if (mRemittance == null) {
                // The controller checks the four chosen values for an existing remittance before
                // anything is created.
                if (ApplicationDataController.getInstance().existRemittance(countryNeeded, needed, countryOffered, offered, "")) {
                    listener.onError("Already exist a remittance with the provide information.");
                } else {
                    // A new remittance takes the local user as creator, the "PE" entry of the
                    // status hash, and the user's geopoint as both its current and initial
                    // geopoint.
                    mRemittance = new Remittance();
                    mRemittance.setCreatedBy(ApplicationDataController.getInstance().getLocalUser());
                    mRemittance.setCountryNeeded(countryNeeded);
                    mRemittance.setCurrencyNeeded(needed);
                    mRemittance.setCountryOffered(countryOffered);
                    mRemittance.setCurrencyOffered(offered);
                    mRemittance.setStatus(ApplicationDataController.getInstance().getStatusHash().get("PE"));
                    mRemittance.setGeopoint(ApplicationDataController.getInstance().getLocalUser().getGeopoint());
                    mRemittance.setInitialGeopoint(ApplicationDataController.getInstance().getLocalUser().getGeopoint());
                    RemittanceController.create(mRemittance, new RemittanceController.onGetRemittanceListener() {
                        @Override
                        public void onGetRemittanceEvent(Remittance remittance) {
                            // After a successful create, each currency is logged to analytics
                            // twice, once with the "Exchange" argument and once with an empty one,
                            // before the listener is told.
                            MainApp.getInstance().logFirebaseAnalyticsEvent(offered.getIso(), offered.getName(), "monedas ofertadas", "Exchange");
                            MainApp.getInstance().logFirebaseAnalyticsEvent(needed.getIso(), needed.getName(), "monedas buscadas", "Exchange");
                            MainApp.getInstance().logFirebaseAnalyticsEvent(offered.getIso(), offered.getName(), "monedas ofertadas", "");
                            MainApp.getInstance().logFirebaseAnalyticsEvent(needed.getIso(), needed.getName(), "monedas buscadas", "");
                            listener.onSuccess();
                        }

                        @Override
                        public void onGetRemittanceError(String error) {
                            // Cleared so a retry creates again instead of taking the update path
                            // with an object that was never saved.
                            mRemittance = null;
                            listener.onError(error);
                        }
                    });
                }
            } else {
                // When editing, the remittance's own id goes to the duplicate check, and the
                // loaded object is changed in place with a fresh updatedAt before the update call.
                if (ApplicationDataController.getInstance().existRemittance(countryNeeded, needed, countryOffered, offered, mRemittance.getId())) {
                    listener.onError("Already exist a remittance with the provide information.");
                } else {
                    mRemittance.setCurrencyNeeded(needed);
                    mRemittance.setCountryNeeded(countryNeeded);
                    mRemittance.setCurrencyOffered(offered);
                    mRemittance.setCountryOffered(countryOffered);
                    mRemittance.setUpdatedAt(new Date());
                    RemittanceController.update(mRemittance, new RemittanceController.onGetRemittanceListener() {
                        @Override
                        public void onGetRemittanceEvent(Remittance remittance) {
                            listener.onSuccess();
                        }

                        @Override
                        public void onGetRemittanceError(String error) {
                            listener.onError(error);
                        }
                    });
                }
            }
        } else {
            // An incomplete form is reported here and never reaches the listener, so the view is
            // re-enabled here.
            Snackbar.make(view, R.string.remittance_empty_form_error, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            view.setEnabled(true);
        }
    }

    /**
     * Callback for saveRemittance; onError receives either the duplicate message or the
     * controller's error string.
     */
    public interface onSaveRemittanceListener {
        void onError(String error);

        void onSuccess();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the init-data listener so the controller no longer calls back into this
        // fragment once its view is gone.
        ApplicationDataController.getInstance().removeOnLoadInitDataListener(mInitDataListener);
    }
}
