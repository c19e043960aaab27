// Stand-in for the Firebase Dynamic Links client (com.google.firebase:firebase-dynamic-links, which
// needs Play services and the Dynamic Links server, neither of which can be had): a short link is
// built here from the long link (a hash of it under the domain prefix) and remembered for this
// process; getDynamicLink reads the link an intent opens the app with, a short link built here or a
// long link (its "link" parameter), and gives its deep link (null for any other intent).
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    /** The deep link of each short link built in this process. */
    final Map<String, Uri> shortLinks = new ConcurrentHashMap<>();

    public static synchronized FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return Tasks.forResult(null);
        Uri deepLink = shortLinks.get(data.toString());
        if (deepLink == null && data.isHierarchical() && data.getQueryParameter("link") != null) {
            deepLink = Uri.parse(data.getQueryParameter("link"));
        }
        return Tasks.forResult(deepLink == null ? null : new PendingDynamicLinkData(deepLink));
    }
}
