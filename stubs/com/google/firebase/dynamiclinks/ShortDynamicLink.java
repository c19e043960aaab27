// Part of the Dynamic Links stand-in (see FirebaseDynamicLinks): a short link built by it.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();

    /** The length of the short link's path: 4 characters (SHORT) or 17 (UNGUESSABLE). */
    @interface Suffix {
        int UNGUESSABLE = 1;
        int SHORT = 2;
    }
}
