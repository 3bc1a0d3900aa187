// Stand-in for com.crashlytics.android.Crashlytics (crash reporting, a service that can't be had here):
// does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
