// Stand-in for Google Mobile Ads (AdMob) NativeContentAd: the assets the app reads. The stand-in AdLoader
// makes no native ads.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd extends NativeAd {

    public abstract CharSequence getHeadline();

    public abstract NativeAd.Image getLogo();

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
