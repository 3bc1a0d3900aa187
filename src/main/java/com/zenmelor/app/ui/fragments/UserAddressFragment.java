/*
 * Lets the user pick an address by typing into a search field backed by Google Places. Each text
 * change clears the shown results. Unless a result has already been picked, it then runs an
 * autocomplete request on an IO thread for place ids, and resolves each id to a Location with its
 * own details request. Results that arrive for text the user has since changed are dropped, using
 * the shared currentQuery. Tapping a result stores it in MainApp, sets the activity result and
 * finishes the host activity. The GoogleApiClient is built in onCreateView before any search and
 * disconnected in onDestroyView.
 */
package com.zenmelor.app.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zenmelor.app.R;
import com.zenmelor.app.adapters.LocationUIAdapter;
import com.zenmelor.app.helpers.Util;
import com.zenmelor.app.model.Location;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UserAddressFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener,GoogleApiClient.ConnectionCallbacks{
    public static final String TAG = UserAddressFragment.class.getSimpleName();

    @BindView(R.id.edit_location)
    EditText editLocation;

    @BindView(R.id.progress)
    ProgressBar progressBar;

    /**
     * Stays null until a result is tapped and is not reset in this class, so once a pick is made
     * the text field no longer triggers searches.
     */
    private Location locationSelected = null;

    /**
     * The list the adapter currently shows, replaced together with the adapter's items in
     * setLocations, so a clicked position indexes exactly what is on screen; null until the first
     * setLocations call.
     */
    private List<Location> filterLocations;

    private LocationUIAdapter locationAdapter;

    /**
     * The last query given to findLocations; asynchronous callbacks compare against it to discard
     * answers for text that has since changed.
     */
    private String currentQuery = "";

    private Subscription subscriptionLocation;

    /**
     * The autocomplete request in flight, if any; it is unsubscribed before a new search and when
     * the text is emptied, so a replaced request delivers nothing.
     */
    private Subscription subscriptionSearch;

    @BindView(R.id.recent_addrs_rv)
    RecyclerView recyclerViewLocations;

    private GoogleApiClient mGoogleApiClient;

    private AutocompleteFilter autocompleteFilter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_address, container, false);
        ButterKnife.bind(this, v);
        // Builds the filter and client that every later search call passes to the Places API.
        setupSearchGoogle();
        editLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                if (locationSelected == null) {
                    if (query.length() > 0)
                        recyclerViewLocations.setVisibility(View.VISIBLE);
                    else
                        recyclerViewLocations.setVisibility(View.GONE);
                    // The query is lower-cased first, so typing "Main" searches for "main"; an
                    // empty field hides the list and clears results through findLocations.
                    findLocations(query.toString().toLowerCase());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        recyclerViewLocations.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManagerLocations = new LinearLayoutManager(getContext());
        recyclerViewLocations.setLayoutManager(linearLayoutManagerLocations);

        locationAdapter = new LocationUIAdapter(filterLocations, new Util.OnItemClickListener() {
            @Override
            public void onItemClicked(View view, int position) {
                // Assigned before setText so the onTextChanged fired by setText sees a selection
                // and does not start another search.
                locationSelected = filterLocations.get(position);
                editLocation.setText(locationSelected.getAddress());
                recyclerViewLocations.setVisibility(View.GONE);
                saveAndClose();
            }
        }, getContext());
        recyclerViewLocations.setAdapter(locationAdapter);
        return v;
    }

    /**
     * getActivity() is null once the fragment is detached, so nothing is saved or closed then;
     * otherwise the pick goes to MainApp, result code 1 is set and the host activity finishes.
     */
    private void saveAndClose() {
        if (getActivity() != null && isAdded()) {
            MainApp app = (MainApp) getActivity().getApplication();
            app.setUserLocation(locationSelected);
            getActivity().setResult(1);
            getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onDestroyView() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroyView();
    }

    private void setupSearchGoogle() {
        autocompleteFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE)
                .build();
        mGoogleApiClient = new GoogleApiClient
                .Builder(getContext())
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .enableAutoManage(getActivity(), this)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * The shown list is cleared at once for every query, so old results never sit under new text;
     * an empty query cancels pending work instead of searching.
     */
    public void findLocations(String query) {
        currentQuery = query;
        setLocations(new ArrayList<Location>());
        if (query.isEmpty()) {
            if (subscriptionLocation != null) {
                subscriptionLocation.unsubscribe();
                subscriptionLocation = null;
            }
            if (subscriptionSearch != null) {
                subscriptionSearch.unsubscribe();
                subscriptionSearch = null;
            }
        } else {
            search(query);
        }
    }

    /**
     * Only one autocomplete request is kept running: the previous one is cancelled first, the
     * blocking work runs on Schedulers.io() and results are observed on the main thread, where the
     * views are touched.
     */
    private void search(final String query) {
        progressBar.setVisibility(View.VISIBLE);
        if (subscriptionSearch != null) {
            subscriptionSearch.unsubscribe();
            subscriptionSearch = null;
        }
        Observable<List<String>> call = getPlaces(mGoogleApiClient, query, null, autocompleteFilter);

        subscriptionSearch = call
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<String>>() {
                    @Override
                    public void onCompleted() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                        setLocations(new ArrayList<Location>());
                    }

                    @Override
                    public void onNext(List<String> placesId) {
                        // Skips the details lookups if the field was cleared meanwhile; an empty
                        // id list also leaves the list empty, because getPlaceDetails never calls
                        // back in that case.
                        if (!currentQuery.isEmpty()) {
                            getPlaceDetails(mGoogleApiClient, placesId, new PlaceDetailsCallback() {
                                @Override
                                public void onDetailsReady(List<Location> googleLocations) {
                                    // If the user typed "ab" then "abc", details for "ab" that
                                    // arrive late fail this check and are not shown.
                                    if (currentQuery.equals(query)) {
                                        setLocations(googleLocations);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * The callable runs only on subscription; search passes null bounds, so only the filter
     * narrows the predictions.
     */
    private Observable<List<String>> getPlaces(final GoogleApiClient mGoogleApiClient, final String query, final LatLngBounds latLngBounds, final AutocompleteFilter autocompleteFilter) {
        return Observable.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                PendingResult<AutocompletePredictionBuffer> result = Places.GeoDataApi
                        .getAutocompletePredictions(mGoogleApiClient, query, latLngBounds, autocompleteFilter);
                // await() blocks the calling thread until the request ends, which is why search
                // subscribes on an IO scheduler.
                AutocompletePredictionBuffer autocompletePredictions = result.await();
                final Status status = autocompletePredictions.getStatus();
                List<String> placeIds = new ArrayList<>();
                // A non-success status yields an empty list rather than an error, so onError in
                // search is reached only by exceptions.
                if (status.isSuccess()) {
                    Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
                    while (iterator.hasNext()) {
                        AutocompletePrediction prediction = iterator.next();
                        placeIds.add(prediction.getPlaceId());
                    }
                }
                // The ids were copied into plain strings, so they stay usable after the buffer is
                // released.
                autocompletePredictions.release();
                return placeIds;
            }
        });
    }

    /**
     * Resolves each id with a separate request. Locations are collected in the order their results
     * arrive, not the order of placeIds. The callback fires at most once, when the count of
     * completed lookups reaches placeIds.size(). With an empty placeIds list it never fires.
     */
    private void getPlaceDetails(GoogleApiClient mGoogleApiClient, final List<String> placeIds, final PlaceDetailsCallback callback) {
        final List<Location> googleLocations = new ArrayList<>();
        // Counts completed lookups for this call only; each call keeps its own count.
        final int[] completed = {0};
        // All requests start before any result arrives, and every callback of this call shares the
        // same list and counter; the counter is an array because the anonymous callback can only
        // capture effectively final locals.
        for (String placeId : placeIds) {
            Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId)
                    .setResultCallback(new ResultCallback<PlaceBuffer>() {
                        @Override
                        public void onResult(PlaceBuffer places) {
                            // Failed lookups add no location but still advance the count.
                            if (places.getStatus().isSuccess()) {
                                // The first entry is the place for the requested id; its fields
                                // are copied into a new Location because the buffer is released at
                                // the end of this callback.
                                final Place mPlace = places.get(0);
                                final LatLng qLoc = mPlace.getLatLng();
                                final String name = mPlace.getName().toString();
                                final String address = mPlace.getAddress().toString();
                                final Location location = new Location();
                                location.setName(name);
                                location.setAddress(address);
                                location.setTypeId(-2);
                                location.setId(mPlace.getId());
                                location.setLatitude(qLoc.latitude);
                                location.setLongitude(qLoc.longitude);

                                googleLocations.add(location);
                            }
                            completed[0]++;
                            // With three ids where one lookup fails, the count reaches 3 on the
                            // third callback and the callback receives two locations.
                            if (completed[0] == placeIds.size()) {
                                callback.onDetailsReady(googleLocations);
                            }
                            places.release();
                        }
                    });
        }
    }

    /**
     * Replaces the whole list and redraws every row; callers pass a new list each time rather than
     * changing the shown one.
     */
    public void setLocations(List<Location> locations) {
        this.filterLocations = locations;
        locationAdapter.setItems(locations);
        locationAdapter.notifyDataSetChanged();
    }

    /**
     * These listener methods exist because the client registers this fragment for connection
     * events; they take no action.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Receives the locations resolved by one getPlaceDetails call, at most once per call.
     */
    public interface PlaceDetailsCallback {
        void onDetailsReady(List<Location> googleLocations);
    }
}
