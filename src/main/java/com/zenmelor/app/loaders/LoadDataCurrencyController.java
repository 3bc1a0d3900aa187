/*
 * Copies Parse "Currency" rows to Firebase in two asynchronous steps. loadCurrencyFromParse runs
 * the query and turns each row into a Currency. The listener built in
 * loadCurrenciesFromParseToFirebase then passes a non-empty list to loadCurrenciesToFirebase for
 * writing. Each written row's push key goes into relationId, the lookup table the other loaders
 * here also write to. The three helpers share the root reference in ref.
 */
package com.zenmelor.app.loaders;

import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.zenmelor.app.model.Currency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies the Parse "Currency" table into the "currencies" node and records each row's push key under
 * the shared "relationId" node.
 */
public class LoadDataCurrencyController {

    /**
     * Root of the default Firebase database, obtained once when the class loads and used by every
     * write below.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    /**
     * Returns before any data moves. Errors and empty results are only logged, leaving the
     * "currencies" node unchanged.
     */
    public static void loadCurrenciesFromParseToFirebase() {
        loadCurrencyFromParse(new onGetCurrencyListListener() {
            @Override
            public void onGetCurrencyListEvent(ArrayList<Currency> currencies) {
                // This guard keeps removeValue from running when there are no replacement rows.
                if (!currencies.isEmpty()) {
                    Log.d("CurrencyParse", "onGetCurrencyListEvent: size list currency" + currencies.size());
                    loadCurrenciesToFirebase(currencies);
                }
            }

            @Override
            public void onGetCurrencyListError(String error) {
                Log.d("CurrencyParse", "onGetCurrencyListEvent: error" + error);
            }
        });
    }


    /**
     * Replaces the "currencies" node with the given currencies. "relationId" is not cleared, so each
     * Parse objectId entry is overwritten with this run's key.
     */
    private static void loadCurrenciesToFirebase(ArrayList<Currency> currencies) {
        DatabaseReference currencyRef = ref.child("currencies");
        DatabaseReference relationRef = ref.child("relationId");
        // Issued before the pushes. A single client's writes are applied in order, so the clear
        // cannot remove the rows written below; moving it after the loop would erase them.
        currencyRef.removeValue();
        for (Currency currency : currencies) {
            Map<String, Object> countryData = new HashMap<>();

            countryData.put("id", currency.getId());
            countryData.put("iso", currency.getIso());
            countryData.put("symbol", currency.getSymbol());
            countryData.put("name", currency.getName());
            // Both dates are stored as epoch milliseconds, since the database stores numbers, not
            // Date objects. A Currency lacking either date throws NullPointerException here.
            countryData.put("updatedAt", currency.getUpdatedAt().getTime());
            countryData.put("createdAt", currency.getCreatedAt().getTime());


            // The key is generated locally and is unique and time-ordered, so it is known before
            // setValue reaches the server.
            DatabaseReference newCurrency = currencyRef.push();
            newCurrency.setValue(countryData);

            Map<String, String> firebase = new HashMap<>();
            firebase.put("idFirebase", newCurrency.getKey());
            // One entry per Parse objectId: objectId "c1" pushed as "k1" gives relationId/c1 =
            // {idFirebase: "k1"}. The Country, Currency and Status loaders all write into this one
            // node, keyed only by objectId.
            DatabaseReference newRelation = relationRef.child(currency.getId());
            newRelation.setValue(firebase);
        }
    }


    /**
     * Reports through listener once: with the converted list when rows exist, with a fixed message
     * when none match, or with the Parse error text.
     */
    private static void loadCurrencyFromParse(final onGetCurrencyListListener listener) {
        final ArrayList<Currency> currencies = new ArrayList<Currency>();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Currency");
        //Limit de number of elements returned
        query.setLimit(500);
        //Consult
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> matchList, com.parse.ParseException e) {
                if (e == null) {
                    if (matchList.size() > 0) {
                        for (ParseObject currencyParse : matchList) {

                            Currency currency = new Currency();
                            currency.setId(currencyParse.getObjectId());
                            // An absent field stays unset on the Currency instead of becoming the
                            // text "null". Any present value is kept as its toString().
                            if (currencyParse.get("iso") != null) {
                                currency.setIso(currencyParse.get("iso").toString());
                            }
                            if (currencyParse.get("symbol") != null) {
                                currency.setSymbol(currencyParse.get("symbol").toString());
                            }
                            if (currencyParse.get("name") != null) {
                                currency.setName(currencyParse.get("name").toString());
                            }

                            // Parse sets both timestamps on saved objects, and
                            // loadCurrenciesToFirebase reads them without a null check.
                            currency.setCreatedAt(currencyParse.getCreatedAt());
                            currency.setUpdatedAt(currencyParse.getUpdatedAt());
                            currencies.add(currency);

                        }
                        listener.onGetCurrencyListEvent(currencies);
                    } else {
                        listener.onGetCurrencyListError("Error cargando datos de country de parse");
                    }
                } else {
                    listener.onGetCurrencyListError(e.getMessage());
                }
            }
        });
    }


    /**
     * Callback pair for loadCurrencyFromParse. Each finished query ends in one call to one of
     * them.
     */
    public static interface onGetCurrencyListListener {
        void onGetCurrencyListEvent(ArrayList<Currency> currencies);

        void onGetCurrencyListError(String error);

    }
}
