// Stand-in for Google Mobile Ads (AdMob) NativeAppInstallAd: the assets the app reads. The stand-in AdLoader
// makes no native ads.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeAppInstallAd extends NativeAd {

    public abstract CharSequence getHeadline();

    public abstract NativeAd.Image getIcon();

    public abstract CharSequence getCallToAction();

    public abstract List<NativeAd.Image> getImages();

    public abstract CharSequence getPrice();

    public abstract CharSequence getStore();

    public abstract Double getStarRating();

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
