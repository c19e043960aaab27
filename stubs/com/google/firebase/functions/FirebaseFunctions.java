// Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions, not served):
// the app's callable functions, run in the process against the Firestore stand-in as the
// signed-in user of the Auth stand-in.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
