// Stand-in for Google Mobile Ads (AdMob) MobileAds: an ad service is not rebuilt; this lets the app's code run.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    private MobileAds() {
    }

    /** Nothing to set up: the stand-in needs no app id. */
    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
