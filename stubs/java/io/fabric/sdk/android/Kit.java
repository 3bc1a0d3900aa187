// Stand-in for io.fabric.sdk.android.Kit (a Fabric SDK kit, such as Crashlytics).
package io.fabric.sdk.android;

public abstract class Kit {
}
