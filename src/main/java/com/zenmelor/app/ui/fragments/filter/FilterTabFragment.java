/*
 * Shows a searchable list of currencies inside a filter tab. When the view is created, loadInfo
 * builds the list from the shared currency data, puts an extra "all currencies" entry at the
 * front, and hands the list to the adapter together with the tab position and the app-wide
 * currency filter. Each change in the search box goes through searchCurrencies. An empty query
 * restores the full list; otherwise search runs a case-insensitive name match on an IO thread and
 * pushes the result to the adapter on the main thread. At most one search subscription is live at
 * any time.
 */
package com.zenmelor.app.ui.fragments.filter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;
import com.zenmelor.app.R;
import com.zenmelor.app.adapters.filter.FilterEntityCurrencyAdapter;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.model.Currency;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FilterTabFragment extends Fragment {

    View view;

    /**
     * Bundle key under which the tab position survives recreation of the fragment.
     */
    private static final String STATE_POSITION = "filter_tab_position";

    /**
     * Tab position handed to the adapter. The adapter only receives it in loadInfo, so setPosition
     * must be called before onCreateView runs. On recreation, a saved value replaces it.
     */
    private int position;
    @BindView(R.id.edit_search)
    EditText editSearch;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerViewOptions;

    private FilterCurrencyAdapter filterCurrencyAdapter;
    private List<Currency> allCurrencies;
    private List<Currency> filterCurrencies;

    /**
     * Pending search, kept so that a newer query, or an empty one, can cancel it before its result
     * reaches the list.
     */
    private Subscription subscriptionSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_filter_tab, container, false);
        ButterKnife.bind(this, view);
        if (savedInstanceState != null) {
            // If the key is absent, the current field value is kept.
            position = savedInstanceState.getInt(STATE_POSITION, position);
        }
        loadInfo();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, position);
    }

    private void loadInfo() {

        recyclerViewOptions.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerViewOptions.setLayoutManager(linearLayoutManager);

        SnapHelper snapHelperStart = new GravitySnapHelper(Gravity.TOP);
        snapHelperStart.attachToRecyclerView(recyclerViewOptions);

        // The list is copied, so inserting the extra entry below leaves the controller's own list
        // unchanged.
        allCurrencies = new ArrayList<>(ApplicationDataController.getInstance().getCurrencies());
        // Synthetic first entry with id "-1", set apart from the real currencies. Because it lives
        // in allCurrencies, it is shown with the rest and can also be matched by name in a search.
        Currency currencyAll = new Currency();
        currencyAll.setName(getString(R.string.filter_currency_all_currencies));
        currencyAll.setId("-1");
        allCurrencies.add(0,currencyAll);

        filterCurrencies = new ArrayList<>();
        FilterEntityCurrencyAdapter filter = ((MainApp)getActivity().getApplication()).getFilterCurrency();
        filterCurrencyAdapter = new FilterCurrencyAdapter(allCurrencies, position, filter);

        recyclerViewOptions.setAdapter(filterCurrencyAdapter);
        filterCurrencyAdapter.notifyDataSetChanged();

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                searchCurrencies(s.toString());
            }
        });
    }

    private void searchCurrencies(String query){
        // The shown list is cleared first. For a non-empty query it stays empty until the
        // background match delivers its result.
        filterCurrencies.clear();
        filterCurrencyAdapter.setItems(filterCurrencies);
        filterCurrencyAdapter.notifyDataSetChanged();

        // An empty query cancels any search still running, so a late result cannot overwrite the
        // full list restored here.
        if(query.isEmpty()){
            if(subscriptionSearch != null){
                subscriptionSearch.unsubscribe();
                subscriptionSearch=null;
            }
            filterCurrencies.addAll(allCurrencies);
            filterCurrencyAdapter.setItems(filterCurrencies);
            filterCurrencyAdapter.notifyDataSetChanged();
        }else{
            search(query);
        }
    }

    private void search(String query){

        if(subscriptionSearch != null){
            subscriptionSearch.unsubscribe();
            subscriptionSearch=null;
        }

        Observable<List<Currency>> call = getFilterCurrencies(query);
        subscriptionSearch = call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Currency>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<Currency> currencies) {
                        // This runs on the main thread, so filterCurrencies is only ever changed
                        // there.
                        filterCurrencies.clear();
                        filterCurrencies.addAll(currencies);
                        filterCurrencyAdapter.setItems(filterCurrencies);
                        filterCurrencyAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Both the name and the query are lowercased before matching, so "eu" finds "Euro". The
     * callable only runs once it is subscribed to, on the IO thread, and it only reads
     * allCurrencies.
     */
    private Observable<List<Currency>> getFilterCurrencies(final String query){
        return Observable.fromCallable(new Callable<List<Currency>>() {
            @Override
            public List<Currency> call() throws Exception {
                List<Currency> listCurrencies = new ArrayList<Currency>();

                for(Currency currency : allCurrencies){
                    if(currency.getName().toLowerCase().contains(query.toLowerCase()))
                        listCurrencies.add(currency);
                }

                return  listCurrencies;
            }
        });
    }

    /**
     * Selection state is held by the adapter; this simply returns what the adapter reports.
     */
    public List<Currency> getCurrenciesSelected(){
        return filterCurrencyAdapter.getCurrenciesSelected();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
