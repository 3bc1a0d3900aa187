// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (Firebase Dynamic Links, a service
// that can't be had here): links are built from their parameters, and the link an intent carries is read
// back from the intent's data.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * A dynamic link (one with a "link" parameter) gives its deep link; any other data uri is taken as
     * the deep link itself. An intent without data gives a null result. The task is already complete;
     * its listeners run on the main thread.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
        return Tasks.forResult(new PendingDynamicLinkData(link != null ? Uri.parse(link) : data));
    }
}
