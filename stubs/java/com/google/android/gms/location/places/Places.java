// Stand-in for Google Places (play-services-places, not served), a small working replacement. The two APIs
// the app adds to its GoogleApiClient need no Google Play services and connect at once. GeoDataApi matches
// the query, ignoring case, against the name and address of the places listed in stubs/data/places.json
// (read from the class path as /places.json) and gives a place's details by its id. Results are ready at
// once; result callbacks run on the main thread.
package com.google.android.gms.location.places;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class Places {

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API =
            new Api<>("Places.GEO_DATA_API", new LocalClientBuilder(), new Api.ClientKey<LocalClient>());

    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API =
            new Api<>("Places.PLACE_DETECTION_API", new LocalClientBuilder(), new Api.ClientKey<LocalClient>());

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
                String query, LatLngBounds bounds, AutocompleteFilter filter) {
            // The bounds and filter are ignored, and the query is matched as a plain substring of
            // each listed name or address, unlike the Places service, which biases its predictions
            // toward the bounds and applies the filter's place type.
            String wanted = query.toLowerCase(Locale.ROOT);
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (Place place : catalog()) {
                if (place.getName().toString().toLowerCase(Locale.ROOT).contains(wanted)
                        || place.getAddress().toString().toLowerCase(Locale.ROOT).contains(wanted)) {
                    predictions.add(new AutocompletePrediction(place.getId()));
                }
            }
            return new ReadyResult<>(new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, predictions));
        }

        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            List<Place> found = new ArrayList<>();
            for (String id : placeIds) {
                for (Place place : catalog()) {
                    if (place.getId().equals(id)) {
                        found.add(place);
                    }
                }
            }
            Status status = found.size() == placeIds.length
                    ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR, "Unknown place id");
            return new ReadyResult<>(new PlaceBuffer(status, found));
        }
    };

    private static List<Place> catalog;

    private Places() {
    }

    /** The places of stubs/data/places.json; their address reads "address, city, country". */
    private static synchronized List<Place> catalog() {
        if (catalog == null) {
            List<Place> places = new ArrayList<>();
            try (InputStream in = Places.class.getResourceAsStream("/places.json")) {
                if (in == null) {
                    throw new IllegalStateException("places.json is not on the class path");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    bytes.write(chunk, 0, n);
                }
                JSONArray list = new JSONArray(bytes.toString("UTF-8"));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject p = list.getJSONObject(i);
                    places.add(new Place(p.getString("id"), p.getString("name"),
                            p.getString("address") + ", " + p.getString("city") + ", " + p.getString("country"),
                            new LatLng(p.getDouble("latitude"), p.getDouble("longitude"))));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("places.json can't be read", e);
            }
            catalog = places;
        }
        return catalog;
    }

    /** A result that is there at once; the callback is posted to the main thread. */
    private static final class ReadyResult<R extends Result> extends PendingResult<R> {

        private final R result;
        private boolean canceled;

        ReadyResult(R result) {
            this.result = result;
        }

        @Override
        public R await() {
            // Returns at once on any thread, whereas the Play services PendingResult.await throws
            // when it is called on the main thread.
            return result;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            return result;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        callback.onResult(result);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            // The time limit is ignored, so the callback never gets a timeout status, unlike the
            // library, which delivers a timeout status when the time runs out first.
            setResultCallback(callback);
        }
    }

    private static final class LocalClientBuilder
            extends Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions> {
        @Override
        public LocalClient buildClient(Context context, Looper looper, ClientSettings settings,
                Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                GoogleApiClient.OnConnectionFailedListener listener) {
            return new LocalClient(looper, callbacks);
        }
    }

    /**
     * Needs no service: binding succeeds and, when GoogleApiClient then asks for the service, the client is
     * connected. Both are reported on the client's looper.
     */
    private static final class LocalClient implements Api.Client {

        private final Looper looper;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private boolean connecting;
        private boolean connected;

        LocalClient(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            this.looper = looper;
            this.connectionCallbacks = connectionCallbacks;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            connecting = true;
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    if (connecting) {
                        callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            connecting = false;
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    if (connecting) {
                        connecting = false;
                        connected = true;
                        connectionCallbacks.onConnected(null);
                    }
                }
            });
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // Reports no need for Google Play services, unlike the real Places clients, so the
            // app's GoogleApiClient connects even on a device without them.
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public android.content.Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
