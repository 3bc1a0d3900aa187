// Stand-in for Google Maps LatLngBounds (play-services-maps, not served): the app only passes null as the
// autocomplete bias, so the type carries nothing.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    private LatLngBounds() {
    }
}
