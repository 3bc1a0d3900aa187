// Stand-in for Google Mobile Ads (AdMob) NativeAppInstallAdView: a plain container for the ad's asset views;
// nothing is tracked or shown by it.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeAppInstallAdView extends FrameLayout {

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
    }

    public void setIconView(View view) {
    }

    public void setNativeAd(NativeAppInstallAd ad) {
    }
}
