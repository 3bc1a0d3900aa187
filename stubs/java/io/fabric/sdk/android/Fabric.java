// Stand-in for io.fabric.sdk.android.Fabric (the Fabric SDK that starts Crashlytics, a service that
// can't be had here): does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
