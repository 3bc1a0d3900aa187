package com.zenmelor.app;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for the device's location: Google Play services can't be reached under Robolectric, so the fused
 * client answers with the fix a test gives the device (robolectric.properties installs it for every test).
 */
@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {

    private static Location fix;

    public static void setFix(double latitude, double longitude) {
        fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
    }

    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(fix);
    }

    /** Custom shadows get no resetter call: AppTestCase calls this before each test. */
    public static void reset() {
        fix = null;
    }
}
