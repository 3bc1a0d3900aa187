/*
 * Holds one shared flag telling whether ads should be shown, and builds default ad requests.
 * getInstance creates an instance with ads off only if none exists, while createInstance always
 * replaces it, so the flag reflects the latest createInstance call, or false if none ran.
 */
package com.zenmelor.app.helpers;

import com.google.android.gms.ads.AdRequest;

public class AdHelper {
    private static AdHelper instance = null;
    private boolean mushShowAds = false;


    private AdHelper(boolean showAds) {
        mushShowAds = showAds;
    }

    public static AdHelper getInstance() {
        if (instance == null) {
            //We set it false init
            instance = new AdHelper(false);
        }
        return instance;
    }

    public static void createInstance(boolean showAds) {
        instance = new AdHelper(showAds);
    }

    public AdRequest getAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        return adRequestBuilder.build();
    }

    public boolean showAds(){
        return mushShowAds;
    }

}
