/*
 * Copies the Parse "Country" table into the Firebase Realtime Database.
 * loadCoutriesFromParseToFirebase starts an asynchronous Parse query. Its callback turns each row
 * into a Country and hands the list to a listener, and that listener's success path clears the
 * "country" node and pushes one child per country. For every pushed child it also writes
 * relationId/<Parse objectId> = {idFirebase: <push key>}, the lookup map the loaders share. All
 * three helpers use the root reference held in ref.
 */
package com.zenmelor.app.loaders;

import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.zenmelor.app.model.Country;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadDataCountryController {

    /**
     * Root of the default Firebase database, obtained once when the class loads. Every node
     * written here is a child of it.
     */
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

    /**
     * Returns at once, and the copy happens later in the Parse callback. A failed or empty query
     * is only logged, so the existing "country" node is left as it was.
     */
    public static void loadCoutriesFromParseToFirebase() {
        loadCountryFromParse(new onGetCountryListListener() {
            @Override
            public void onGetCountryListEvent(ArrayList<Country> countries) {
                // An empty list never reaches loadCountriesToFirebase, so its removeValue only
                // runs when there are rows to replace the old ones.
                if (!countries.isEmpty()) {
                    Log.d("CountryParse", "onGetCountryListEvent: size list country" + countries.size());
                    loadCountriesToFirebase(countries);
                }
            }

            @Override
            public void onGetCountryListError(String error) {
                Log.d("CurrencyParse", "onGetCurrencyListEvent: error" + error);
            }
        });
    }

    private static void loadCountriesToFirebase(ArrayList<Country> countries) {
        DatabaseReference countryRef = ref.child("country");
        DatabaseReference relationRef = ref.child("relationId");
        // Issued before the pushes. Writes from one client are applied in the order issued, so the
        // clear lands first and the new children survive it. relationId is not cleared, so entries
        // for rows that left Parse stay behind.
        countryRef.removeValue();

        for (Country country : countries) {
            Map<String, Object> countryData = new HashMap<>();
            countryData.put("id", country.getId());
            countryData.put("isoCode2", country.getIsoCode2());
            countryData.put("isoCode3", country.getIsoCode3());
            countryData.put("name", country.getName());
            countryData.put("phoneCode", country.getPhoneCode());
            // The database cannot hold a Date, so the time is stored as epoch milliseconds. A
            // Country with no createdAt throws NullPointerException here.
            countryData.put("createdAt", country.getCreatedAt().getTime());

            // push() generates a unique, time-ordered key on the client, so getKey() below has it
            // before the write reaches the server.
            DatabaseReference newCountry = countryRef.push();
            newCountry.setValue(countryData);

            Map<String, String> firebase = new HashMap<>();
            firebase.put("idFirebase", newCountry.getKey());

            // Keyed by the Parse objectId. For objectId "a1" pushed as "k1" this writes
            // relationId/a1 = {idFirebase: "k1"}, replacing any earlier entry for "a1".
            DatabaseReference newRelation = relationRef.child(country.getId());
            newRelation.setValue(firebase);
        }
    }


    /**
     * Reports through listener once: with a non-empty list of Country objects, with a fixed
     * message when nothing matched, or with the Parse error message.
     */
    private static void loadCountryFromParse(final onGetCountryListListener listener) {
        final ArrayList<Country> countries = new ArrayList<Country>();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Country");
        //Limit de number of elements returned
        query.setLimit(500);
        //Consult
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> matchList, com.parse.ParseException e) {
                if (e == null) {
                    if (matchList.size() > 0) {
                        for (ParseObject countryParse : matchList) {

                            Country country = new Country();
                            country.setId(countryParse.getObjectId());
                            // A missing column leaves the field unset rather than storing the text
                            // "null". A present value of any type is kept as its toString().
                            if (countryParse.get("isoCode2") != null) {
                                country.setIsoCode2(countryParse.get("isoCode2").toString());
                            }
                            if (countryParse.get("isoCode3") != null) {
                                country.setIsoCode3(countryParse.get("isoCode3").toString());
                            }
                            if (countryParse.get("name") != null) {
                                country.setName(countryParse.get("name").toString());
                            }
                            if (countryParse.get("phoneCode") != null) {
                                country.setPhoneCode(countryParse.get("phoneCode").toString());
                            }
                            // Parse fills createdAt on saved objects, and loadCountriesToFirebase
                            // reads it without a null check.
                            country.setCreatedAt(countryParse.getCreatedAt());
                            countries.add(country);
                        }
                        listener.onGetCountryListEvent(countries);
                    } else {
                        listener.onGetCountryListError("Error cargando datos de country de parse");
                    }
                } else {
                    listener.onGetCountryListError(e.getMessage());
                }
            }
        });
    }


    /**
     * Callback pair for loadCountryFromParse. Each finished query calls exactly one of the two.
     */
    public static interface onGetCountryListListener {
        void onGetCountryListEvent(ArrayList<Country> countries);

        void onGetCountryListError(String error);

    }
}
