// Stand-in for Google Mobile Ads (AdMob) native ad base: the image type the app reads. The stand-in AdLoader
// makes no native ads.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
