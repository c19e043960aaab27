// Stand-in for Firebase Authentication's AuthCredential (firebase-auth is not served): the
// e-mail account a sign-in of the stand-in is for, and the provider that vouched for it. The
// FirebaseUI stand-in (com.firebase.ui.auth) makes these from its sign-in screen.
package com.google.firebase.auth;

import java.io.Serializable;

public class AuthCredential implements Serializable {
    private final String provider;
    private final String email;

    public AuthCredential(String provider, String email) {
        this.provider = provider;
        this.email = email;
    }

    public String getProvider() {
        return provider;
    }

    String getEmail() {
        return email;
    }
}
