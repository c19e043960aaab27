// Stand-in for Cloud Firestore's FirebaseFirestoreException: the error a failed read or write of
// the in-memory Firestore stand-in carries (for example an update of a missing document).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
