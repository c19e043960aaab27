// Stand-in for Firebase Authentication's FacebookAuthProvider (firebase-auth is not served): the
// provider id LoginActivity matches in a user's provider data.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";
}
