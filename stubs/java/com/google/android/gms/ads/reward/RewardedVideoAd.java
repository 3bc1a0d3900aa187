// Stand-in for Google Mobile Ads (AdMob) RewardedVideoAd: loading completes on the main thread, and a video
// that is shown plays nothing but grants its reward (opened, started, rewarded, closed), so the app's flows go on.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private RewardedVideoAdListener listener;
    private boolean loaded;

    /** Made by MobileAds.getRewardedVideoAdInstance. */
    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** A loaded video is used up by showing it. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewarded(new RewardItem() {
                });
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    /** No video is loaded or reported after this. */
    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
