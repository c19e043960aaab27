// Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException (firebase-auth is not
// served): the e-mail of a link or update already belongs to another account of the stand-in;
// getUpdatedCredential() signs in that account.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {
    private final AuthCredential updatedCredential;

    FirebaseAuthUserCollisionException(String message, AuthCredential updatedCredential) {
        super(message);
        this.updatedCredential = updatedCredential;
    }

    public AuthCredential getUpdatedCredential() {
        return updatedCredential;
    }
}
