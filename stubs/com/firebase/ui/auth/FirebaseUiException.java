// Stand-in for FirebaseUI Auth's FirebaseUiException (firebase-ui-auth is kept off the class
// path): a sign-in error with an ErrorCodes code; a() = getErrorCode().
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
    private final int errorCode;

    public FirebaseUiException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int a() {
        return errorCode;
    }
}
