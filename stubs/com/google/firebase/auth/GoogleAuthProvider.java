// Stand-in for Firebase Authentication's GoogleAuthProvider (firebase-auth is not served): the
// provider id LoginActivity matches in a user's provider data.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";
}
