// Stand-in for Google Places AutocompletePrediction (play-services-places, not served): one match of the
// stand-in autocomplete, by place id.
package com.google.android.gms.location.places;

public final class AutocompletePrediction {

    private final String placeId;

    AutocompletePrediction(String placeId) {
        this.placeId = placeId;
    }

    public String getPlaceId() {
        return placeId;
    }
}
