// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (a shortened Firebase Dynamic Link).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
