// Stand-in for Google Mobile Ads (AdMob) AdListener: the callbacks the app overrides, all empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
