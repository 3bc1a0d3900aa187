// Stand-in for Google Places AutocompletePredictionBuffer (play-services-places, not served): the predictions
// of one autocomplete query with its status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public final class AutocompletePredictionBuffer implements Result {

    private final Status status;
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = predictions;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    /** Nothing is held outside the Java heap. */
    public void release() {
    }
}
