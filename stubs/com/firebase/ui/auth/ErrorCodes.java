// Stand-in for FirebaseUI Auth's ErrorCodes (firebase-ui-auth is kept off the class path): the
// codes of FirebaseUiException that LoginActivity tells apart, with FirebaseUI's values.
package com.firebase.ui.auth;

public final class ErrorCodes {
    public static final int UNKNOWN_ERROR = 0;
    public static final int NO_NETWORK = 1;
    public static final int ANONYMOUS_UPGRADE_MERGE_CONFLICT = 5;

    private ErrorCodes() {
    }
}
