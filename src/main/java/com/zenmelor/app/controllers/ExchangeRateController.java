/*
 * Reads exchange-rate records from the "exchangeRates" node and returns them through listener
 * callbacks. Each record holds a source, a createdAt millisecond stamp and a "target" child, whose
 * entries become a map from key to rate. The read methods copy these values into an
 * ExchangeRateDTO, and getExchangeRateFromDTO converts that DTO into an ExchangeRate.
 * getExchangeRate and getSource run the same single-record read by key, while getExchangeRates
 * loads up to 500 records. Results arrive asynchronously, and an empty node or a cancelled read
 * goes to the error callback.
 */
package com.zenmelor.app.controllers;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zenmelor.app.model.ExchangeRate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExchangeRateController {

    /**
     * Shared root reference, created once when the class loads.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    /**
     * All methods are static, so no instance is needed to use them.
     */
    public ExchangeRateController() {
    }

    /**
     * Exchange Rate Controllers
     **/
    public static void getExchangeRate(String erId, final onGetExchangeRateListener listener) {
        // Reads exchangeRates/<erId> as one record whose children are fields such as source,
        // target and createdAt.
        DatabaseReference erRef = ref.child("exchangeRates").child(erId);
        Query queryRef = erRef.orderByKey();
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Zero children means no record exists under that key, which is reported as an
                // error rather than an empty rate.
                if (dataSnapshot.getChildrenCount() > 0) {
                    String key = dataSnapshot.getKey();
                    // Maps each target child's key to its rate; for example, a child EUR with 0.92
                    // becomes "EUR" -> 0.92.
                    Map<String, Double> mTargetHash = new HashMap<>();
                    Iterator<DataSnapshot> iterator = dataSnapshot.child("target").getChildren().iterator();
                    // The pass count is the target node's child count, matching the iterator over
                    // the same children; a record without target yields an empty map.
                    for (int j = 0; j < dataSnapshot.child("target").getChildrenCount(); j++) {
                        DataSnapshot dataRate = iterator.next();
                        // Each rate is read as a primitive double, so target entries are expected
                        // to hold numbers.
                        mTargetHash.put(dataRate.getKey(), dataRate.getValue(double.class));
                    }
                    // createdAt is read as a primitive long of milliseconds and becomes a Date in
                    // getExchangeRateFromDTO.
                    ExchangeRate er = getExchangeRateFromDTO(new ExchangeRateDTO(key, dataSnapshot.child("source").getValue(String.class),
                            mTargetHash,
                            dataSnapshot.child("createdAt").getValue(long.class)));
                    listener.onGetExchangeRateEvent(er);
                } else {
                    listener.onGetExchangeRateError("No existing ExchangeRate");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onGetExchangeRateError(databaseError.getMessage());
            }
        });
    }

    public static void getSource(String source, final onGetExchangeRateListener listener) {
        // The source argument is used as the record key, so this returns the same record that
        // getExchangeRate would return for that key.
        DatabaseReference erRef = ref.child("exchangeRates").child(source);
        Query queryRef = erRef.orderByKey();
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    String key = dataSnapshot.getKey();
                    Map<String, Double> mTargetHash = new HashMap<>();
                    Iterator<DataSnapshot> iterator = dataSnapshot.child("target").getChildren().iterator();
                    for (int j = 0; j < dataSnapshot.child("target").getChildrenCount(); j++) {
                        DataSnapshot dataRate = iterator.next();
                        mTargetHash.put(dataRate.getKey(), dataRate.getValue(double.class));
                    }
                    ExchangeRate er = getExchangeRateFromDTO(new ExchangeRateDTO(key, dataSnapshot.child("source").getValue(String.class),
                            mTargetHash,
                            dataSnapshot.child("createdAt").getValue(long.class)));
                    listener.onGetExchangeRateEvent(er);
                } else {
                    listener.onGetExchangeRateError("No existing ExchangeRate");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onGetExchangeRateError(databaseError.getMessage());
            }
        });
    }

    public static void getExchangeRates(final onGetExchangeRateListListener listener) {
        DatabaseReference erRef = ref.child("exchangeRates");
        // Ordered by key and limited to the last 500 keys; with more records, those whose keys
        // sort first are left out.
        Query queryRef = erRef.orderByKey().limitToLast(500);
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    ArrayList<ExchangeRate> exchangeRates = new ArrayList<>();
                    Iterator<DataSnapshot> index = dataSnapshot.getChildren().iterator();
                    // One iterator step per pass, bounded by the same child count, keeps the
                    // records and the loop in step.
                    for (int i = 0; i < dataSnapshot.getChildrenCount(); i++) {
                        DataSnapshot dataExchangeRate = index.next();

                        // A fresh map for each record keeps one record's rates out of the next.
                        Map<String, Double> mTargetHash = new HashMap<>();
                        Iterator<DataSnapshot> iterator = dataExchangeRate.child("target").getChildren().iterator();
                        for (int j = 0; j < dataExchangeRate.child("target").getChildrenCount(); j++) {
                            DataSnapshot dataRate = iterator.next();
                            mTargetHash.put(dataRate.getKey(), dataRate.getValue(double.class));
                        }
                        // The record's own key becomes the ExchangeRate id, as in the
                        // single-record reads.
                        ExchangeRate er = getExchangeRateFromDTO(new ExchangeRateDTO(dataExchangeRate.getKey(),
                                dataExchangeRate.child("source").getValue(String.class), mTargetHash,
                                dataExchangeRate.child("createdAt").getValue(long.class)));
                        exchangeRates.add(er);
                    }
                    // The list follows the key order of the query.
                    listener.onGetExchangeRateListEvent(exchangeRates);
                } else {
                    // An empty node gives an error callback rather than an empty list.
                    listener.onGetExchangeRateListError("No existing Exchanges Rates");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onGetExchangeRateListError(databaseError.getMessage());
            }
        });
    }

    /**
     * Copies the DTO fields into a new ExchangeRate; the caller's target map is handed to
     * setTarget, and createdAt milliseconds become a Date.
     */
    private static ExchangeRate getExchangeRateFromDTO(ExchangeRateDTO erDTO) {
        ExchangeRate er = new ExchangeRate();
        er.setId(erDTO.id);
        er.setSource(erDTO.source);
        er.setTarget(erDTO.targetHash);
        er.setCreatedAt(new Date(erDTO.createdAt));
        return er;
    }


    /**
     * Classes DTO
     **/
    public static class ExchangeRateDTO {
        private String id;
        private String source;
        private Map<String, Double> targetHash;
        private long createdAt;

        /**
         * Stores the given values, including the caller's map reference, without reading the
         * database.
         */
        public ExchangeRateDTO(String id, String source, Map<String, Double> target, long createdAt) {
            this.id = id;
            this.source = source;
            this.targetHash = target;
            this.createdAt = createdAt;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * Implementacion listeners
     **/
    public interface onGetExchangeRateListener {
        /**
         * Receives "No existing ExchangeRate" for a missing record, or the database message when
         * the read is cancelled.
         */
        void onGetExchangeRateError(String message);

        /**
         * Called once per request with the fully built record.
         */
        void onGetExchangeRateEvent(ExchangeRate exchangeRate);
    }

    public interface onGetExchangeRateListListener {
        /**
         * Receives an error when the node is empty or the read is cancelled.
         */
        void onGetExchangeRateListError(String message);

        /**
         * Receives the records in key order, at most 500.
         */
        void onGetExchangeRateListEvent(ArrayList<ExchangeRate> exchangeRates);
    }


}
