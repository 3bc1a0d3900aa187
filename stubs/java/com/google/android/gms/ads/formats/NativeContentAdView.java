// Stand-in for Google Mobile Ads (AdMob) NativeContentAdView: a plain container for the ad's asset views;
// nothing is tracked or shown by it.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeContentAdView extends FrameLayout {

    public NativeContentAdView(Context context) {
        super(context);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
    }

    public void setLogoView(View view) {
    }

    public void setNativeAd(NativeContentAd ad) {
    }
}
