// Stand-in for com.google.firebase.dynamiclinks.PendingDynamicLinkData (the deep link a Firebase
// Dynamic Link opened the app with).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
