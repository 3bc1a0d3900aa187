package com.zenmelor.app;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the device's geocoder, which Robolectric leaves without answers: it answers with the addresses
 * a test gives it, and keeps the point it was asked about.
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {

    static List<Address> addresses = new ArrayList<>();
    public static String asked;

    public static void setAddresses(List<Address> answer) {
        addresses = answer;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        asked = latitude + "," + longitude;
        return addresses;
    }

    /** Custom shadows get no resetter call: AppTestCase calls this before each test. */
    public static void reset() {
        addresses = new ArrayList<>();
        asked = null;
    }
}
