// Stand-in for Google Places GeoDataApi (play-services-places, not served): autocomplete and lookup by id,
// answered by Places from the list in stubs/data/places.json.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

public interface GeoDataApi {

    PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
            LatLngBounds bounds, AutocompleteFilter filter);

    PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds);
}
