// Stand-in for Google Places PlaceBuffer (play-services-places, not served): the places of one lookup by id,
// with its status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class PlaceBuffer implements Result {

    private final Status status;
    private final List<Place> places;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = places;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Place get(int index) {
        return places.get(index);
    }

    /** Nothing is held outside the Java heap. */
    public void release() {
    }
}
