/*
 * Keeps one record per messaging token under the "devices" node of the database. saveToken writes
 * the user id, token and device details at a path keyed by the token, and deleteToken removes the
 * entry for the token this app instance currently holds. Both methods use the shared root
 * reference, and neither waits for nor reports the outcome of its write.
 */
package com.zenmelor.app.controllers;

import android.os.Build;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenmelor.app.model.User;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DevicesController {
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

/**
 * Devices Controller
 **/
    private static final String TAG = DevicesController.class.getSimpleName();

    /**
     * updateChildren at /devices/<token> replaces that whole entry, so saving the same token again
     * also resets createdAt to now.
     */
    public static void saveToken(User localUser, String token) {

        Map<String, Object> devicesData = new HashMap<>();
        devicesData.put("userId", localUser.getId());
        devicesData.put("token", token);
        // Joins the os.version property with the build's incremental id; for example, "4.9" and
        // "123" give "4.9(123)".
        devicesData.put("OS version", System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
        devicesData.put("device", Build.DEVICE);
        devicesData.put("model (and product)", Build.MODEL + " (" + Build.PRODUCT + ")");
        devicesData.put("updatedAt", new Date().getTime());
        devicesData.put("createdAt", new Date().getTime());
        devicesData.put("platform","android");

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/devices/" + token, devicesData);
        ref.updateChildren(childUpdates);
    }

    public static void deleteToken() {
        // When the instance has no token yet this is null, and nothing is removed.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            DatabaseReference device = ref.child("devices").child(token);
            if (device != null) {
                device.removeValue();
                Log.d(TAG, "Token removed for device");
            }
        }
    }

}
