/*
 * Reads country records from the "countries" node of the Realtime Database and turns them into
 * Country objects, either one by key or up to 500 at once. Each read is a one-shot value listener.
 * Snapshot fields go into a CountryDTO, and getCountryFromDTO copies them into a new Country.
 * Results and errors arrive on the matching listener interface, and the database's own message is
 * passed on when a read is cancelled.
 */
package com.zenmelor.app.controllers;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zenmelor.app.model.Country;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class CountryController {


    /**
     * Root reference from which both reads resolve their paths.
     */
    private final static DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    /**
     * Loads one country by key. An absent or empty node is reported through onGetCountryError, not
     * as a null country.
     */
    public static void getCountry(String countryId, final onGetCountryListener listener) {
        DatabaseReference countryRef = ref.child("countries").child(countryId);
        Query queryRef = countryRef.orderByKey();
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    String id = dataSnapshot.getKey();
                    String isoCode2 = dataSnapshot.child("isoCode2").getValue(String.class);
                    String isoCode3 = dataSnapshot.child("isoCode3").getValue(String.class);
                    String name = dataSnapshot.child("name").getValue(String.class);
                    String phoneCode = dataSnapshot.child("phoneCode").getValue(String.class);
                    // createdAt is read as milliseconds and later turned into a Date by
                    // getCountryFromDTO.
                    long createdAt = dataSnapshot.child("createdAt").getValue(long.class);
                    Country country = getCountryFromDTO(new CountryDTO(id, isoCode2, isoCode3, name, phoneCode, createdAt));
                    listener.onGetCountryEvent(country);
                } else {
                    listener.onGetCountryError("No existing Country");
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                listener.onGetCountryError(error.getMessage());
            }
        });
    }

    public static void getCountries(final onGetCountryListListener listener) {
        DatabaseReference countryRef = ref.child("countries");
        // orderByKey with limitToLast(500) keeps the 500 highest keys, so if more are stored, the
        // lowest keys are left out. The list stays in ascending key order.
        Query queryRef = countryRef.orderByKey().limitToLast(500);
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    ArrayList<Country> countries = new ArrayList<Country>();
                    Iterator<DataSnapshot> index = dataSnapshot.getChildren().iterator();
                    // The loop bound is the child count, so the iterator is advanced exactly once
                    // per child.
                    for(int i = 0; i < dataSnapshot.getChildrenCount(); i++) {
                        DataSnapshot dataCountry = index.next();
                        Country country = getCountryFromDTO(new CountryDTO(dataCountry.getKey(), dataCountry.child("isoCode2").getValue(String.class), dataCountry.child("isoCode3").getValue(String.class), dataCountry.child("name").getValue(String.class), dataCountry.child("phoneCode").getValue(String.class), dataCountry.child("createdAt").getValue(long.class)));
                        countries.add(country);
                    }
                    listener.onGetCountryListEvent(countries);
                } else {
                    listener.onGetCountryListError("No existing Country");
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                listener.onGetCountryListError(error.getMessage());
            }
        });

    }

    /**
     * Unlike the chat mapping, a createdAt of 0 is still turned into a Date at the epoch.
     */
    private static Country getCountryFromDTO(CountryDTO countryDTO) {
        Country country = new Country();
        country.setId(countryDTO.id);
        country.setIsoCode2(countryDTO.isoCode2);
        country.setIsoCode3(countryDTO.isoCode3);
        country.setName(countryDTO.name);
        country.setPhoneCode(countryDTO.phoneCode);
        country.setCreatedAt(new Date(countryDTO.createdAt));
        return country;
    }

    public static class CountryDTO {
        private String id;
        private String isoCode2;
        private String isoCode3;
        private String name;
        private String phoneCode;
        private long createdAt;

        public CountryDTO(String id, String isoCode2, String isoCode3, String name, String phoneCode, long createdAt) {
            this.id = id;
            this.isoCode2 = isoCode2;
            this.isoCode3 = isoCode3;
            this.name = name;
            this.phoneCode = phoneCode;
            this.createdAt = createdAt;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    public interface onGetCountryListener {
        void onGetCountryEvent(Country country);
        void onGetCountryError(String error);
    }

    /**
     * An empty "countries" node reaches onGetCountryListError, never an empty list.
     */
    public interface onGetCountryListListener {
        void onGetCountryListEvent(ArrayList<Country> countries);
        void onGetCountryListError(String error);
    }
}
