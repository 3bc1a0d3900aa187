/*
 * Lists currencies as rows, each with a switch, and tracks which ones are selected for either the
 * offer or the need side of a filter. The selection starts from the filter passed in and is then
 * kept in sync by the switch listener through checkCurrency. Because the selection lives in the
 * adapter rather than the rows, switch states are restored correctly when rows are recycled. A
 * currency whose id is "-1" acts as an all-or-nothing switch.
 */
package com.zenmelor.app.ui.fragments.filter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenmelor.app.R;
import com.zenmelor.app.adapters.filter.FilterEntityCurrencyAdapter;
import com.zenmelor.app.model.Currency;

import java.util.ArrayList;
import java.util.List;

public class FilterCurrencyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = FilterCurrencyAdapter.class.toString();
    /**
     * The constructor keeps the caller's list as passed, while setItems stores a copy.
     */
    private List<Currency> mDataset;
    /**
     * 0 selects the offer side of the filter; any other value selects the need side.
     */
    private int position = -1;
    private List<Currency> currenciesSelected = new ArrayList<>();

    public FilterCurrencyAdapter(List<Currency> categories, int position, FilterEntityCurrencyAdapter filter) {
        this.mDataset = categories;
        this.position = position;
        if (filter != null) {
            // For example, position 0 with an offer of [USD] starts with USD switched on. Any
            // other position seeds the selection from the need list instead.
            List<Currency> filterSelected = position == 0 ? filter.getOffer() : filter.getNeed();
            currenciesSelected.addAll(filterSelected);
        }
    }

    public List<Currency> getItems() {
        return mDataset;
    }

    public void setItems(List<Currency> filterCurrencies) {
        // The selection is left untouched, so currencies that are selected but not in the new list
        // stay in getCurrenciesSelected.
        this.mDataset = new ArrayList<>(filterCurrencies);
    }

    public static class ViewHolderFilterCurrencyActivity extends RecyclerView.ViewHolder {
        @BindView(R.id.currency_name)
        TextView currencyName;

        @BindView(R.id.currency_switch)
        Switch aSwitch;


        public ViewHolderFilterCurrencyActivity(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        ViewHolderFilterCurrencyActivity viewHolder = null;
        // getItemViewType always returns 0, so this is the only case reached.
        switch (viewType) {
            case 0:
                itemView =
                        LayoutInflater.
                                from(parent.getContext()).
                                inflate(R.layout.filter_currency_item, parent, false);
                viewHolder = new ViewHolderFilterCurrencyActivity(itemView);
                itemView.setTag(0);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ViewHolderFilterCurrencyActivity currencyFilterViewHolder = (ViewHolderFilterCurrencyActivity) holder;
        final Currency currency = mDataset.get(position);
        // A failure while setting the name is printed, and the row is still bound.
        try {
            currencyFilterViewHolder.currencyName.setText(currency.getName());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Tapping the row or the name flips the switch, which then runs the change listener below.
        currencyFilterViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currencyFilterViewHolder.aSwitch.setChecked(!currencyFilterViewHolder.aSwitch.isChecked());
            }
        });

        currencyFilterViewHolder.currencyName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currencyFilterViewHolder.aSwitch.setChecked(!currencyFilterViewHolder.aSwitch.isChecked());
            }
        });

        // The tag is set before setChecked, so any listener left from an earlier bind of this
        // recycled holder reads this row's currency. Because the checked state matches membership,
        // that call to checkCurrency changes nothing.
        currencyFilterViewHolder.aSwitch.setTag(R.string.TAG_FILTER_CURRENCY_VIEW, currency);
        currencyFilterViewHolder.aSwitch.setChecked(currenciesSelected.contains(currency));

        currencyFilterViewHolder.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The currency is read from the tag rather than captured, so the listener always
                // acts on the currency bound most recently.
                Currency currency = (Currency) buttonView.getTag(R.string.TAG_FILTER_CURRENCY_VIEW);
                checkCurrency(currency, isChecked);
            }
        });
    }

    /**
     * Membership uses List.contains and remove, so it relies on Currency's equals. Duplicates are
     * never added because add only happens when the currency is absent.
     */
    private void checkCurrency(Currency currency, boolean isChecked) {
        if (currency != null) {
            if (!isChecked) {
                if (currenciesSelected.contains(currency)) {
                    currenciesSelected.remove(currency);
                    // Unchecking the "-1" entry empties the whole selection. With [All, USD, EUR]
                    // selected, the selection becomes [], and every switch is redrawn off.
                    if (currency.getId().equalsIgnoreCase("-1")) {
                        currenciesSelected.clear();
                        notifyDataSetChanged();
                    }
                }
            } else if (!currenciesSelected.contains(currency)) {
                currenciesSelected.add(currency);

                // Checking the "-1" entry selects every currency in the list. With rows [All, USD,
                // EUR], the selection becomes all three, and the refresh turns every switch on.
                if (currency.getId().equalsIgnoreCase("-1")) {
                    currenciesSelected.clear();
                    currenciesSelected.addAll(mDataset);
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns the live list, so callers see later toggles and any change they make alters the
     * adapter's selection.
     */
    public List<Currency> getCurrenciesSelected() {
        return currenciesSelected;
    }
}
