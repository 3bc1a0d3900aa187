/*
 * Reads currency records from the "currencies" node of the Firebase Realtime Database and returns
 * them through callback interfaces. Each public method runs a one-shot query and copies the
 * snapshot fields into a CurrencyDTO. getCurrencyFromDTO turns that into a Currency, and the
 * listener's event method receives it. When the node has no children or the read is cancelled, the
 * listener's error method gets a message instead. Both methods share the static root reference,
 * and results arrive asynchronously, so callers must act inside the listener rather than after the
 * call returns.
 */
package com.zenmelor.app.controllers;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zenmelor.app.model.Currency;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class CurrencyController {
    /**
     * Root reference built once when the class loads; every query in this class starts from it.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    /**
     * Currency Controllers
     **/
    public static void getCurrency(String currencyId, final onGetCurrencyListener listener) {
        // Points at currencies/<currencyId>, so the snapshot is one record whose children are its
        // fields, not separate currencies.
        DatabaseReference currencyRef = ref.child("currencies").child(currencyId);
        // orderByKey only orders the record's own field children and filters nothing, so the whole
        // record is returned.
        Query queryRef = currencyRef.orderByKey();
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing record gives a snapshot with zero children, which is reported as an
                // error instead of building an empty Currency.
                if (dataSnapshot.getChildrenCount() > 0) {
                    String key = dataSnapshot.getKey();
                    // The snapshot is passed along with the values so the DTO can read the
                    // optional longSymbol flag itself; updatedAt is read as a primitive long of
                    // milliseconds.
                    Currency currency = getCurrencyFromDTO(new CurrencyDTO(dataSnapshot, key,
                            dataSnapshot.child("iso").getValue(String.class),
                            dataSnapshot.child("name").getValue(String.class),
                            dataSnapshot.child("symbol").getValue(String.class),
                            dataSnapshot.child("updatedAt").getValue(long.class)));
                    listener.onGetCurrencyEvent(currency);
                } else {
                    listener.onGetCurrencyError("No existing currency");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The database's own message goes to the same error callback as the empty case, so
                // callers tell them apart only by the text.
                listener.onGetCurrencyError(databaseError.getMessage());
            }
        });
    }

    public static void getCurrencies(final onGetCurrencyListListener listener) {
        // Sorts by the iso child and keeps at most the last 500 in that order; with 600
        // currencies, the 100 that sort first by iso are left out.
        Query queryRef = ref.child("currencies").orderByChild("iso").limitToLast(500);
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    ArrayList<Currency> currencies = new ArrayList<>();
                    Iterator<DataSnapshot> index = dataSnapshot.getChildren().iterator();
                    // The loop runs getChildrenCount times and takes one child from the iterator
                    // per pass, so count and iterator walk the same children.
                    for (int i = 0; i < dataSnapshot.getChildrenCount(); i++) {
                        DataSnapshot dataCurrency = index.next();

                        Currency currency = getCurrencyFromDTO(new CurrencyDTO(dataCurrency, dataCurrency.getKey(),
                                dataCurrency.child("iso").getValue(String.class),
                                dataCurrency.child("name").getValue(String.class),
                                dataCurrency.child("symbol").getValue(String.class),
                                dataCurrency.child("updatedAt").getValue(long.class)));
                        // Both reference fields are optional; when a child is absent its setter is
                        // skipped and the Currency keeps its default.
                        if (dataCurrency.hasChild("idCurrencyReference")) {
                            currency.setIdCurrencyReference(dataCurrency.child("idCurrencyReference").getValue(String.class));
                        }
                        if (dataCurrency.hasChild("nameReference")) {
                            currency.setNameReference(dataCurrency.child("nameReference").getValue(String.class));
                        }
                        currencies.add(currency);
                    }
                    listener.onGetCurrencyListEvent(currencies);
                } else {
                    listener.onGetCurrencyListError("No existing Currency");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onGetCurrencyListError(databaseError.getMessage());
            }
        });
    }

    /**
     * Builds a fresh Currency from the DTO, turning the updatedAt milliseconds into a Date; for
     * example, 0 becomes the epoch.
     */
    private static Currency getCurrencyFromDTO(CurrencyDTO currencyDTO) {
        Currency currency = new Currency();
        currency.setId(currencyDTO.id);
        currency.setIso(currencyDTO.iso);
        currency.setName(currencyDTO.name);
        currency.setSymbol(currencyDTO.symbol);
        currency.setLongSymbol(currencyDTO.longSymbol);
        currency.setUpdatedAt(new Date(currencyDTO.updatedAt));
        return currency;
    }

    /**
     * Classes DTO
     **/
    public static class CurrencyDTO {
        private String id;
        private String iso;
        private String name;
        private String symbol;
        private long updatedAt;
        /**
         * Stays false unless the record has a longSymbol child.
         */
        private boolean longSymbol;

        /**
         * Stores values the caller already read; only longSymbol is read from the snapshot here.
         */
        public CurrencyDTO(DataSnapshot currency, String id, String iso, String name, String symbol, long updatedAt) {
            this.id = id;
            this.iso = iso;
            this.name = name;
            this.name = name;
            this.symbol = symbol;
            this.updatedAt = updatedAt;
            // An untyped read checks presence first, so a record without the flag takes the else
            // branch.
            if (currency.child("longSymbol").getValue(Object.class) != null) {
                this.longSymbol = currency.child("longSymbol").getValue(boolean.class);
            } else {
                this.longSymbol = false;
            }
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * Implementacion Listeners
     **/
    public interface onGetCurrencyListener {
        /**
         * Receives "No existing currency" when the record is empty, or the database message when
         * the read is cancelled.
         */
        void onGetCurrencyError(String message);
        void onGetCurrencyEvent(Currency currency);
    }

    public interface onGetCurrencyListListener {
        void onGetCurrencyListError(String message);
        /**
         * Receives the currencies in the query's iso order, at most 500 of them.
         */
        void onGetCurrencyListEvent(ArrayList<Currency> currencies);
    }
}
