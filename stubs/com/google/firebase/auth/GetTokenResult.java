// Stand-in for Firebase Authentication's GetTokenResult (firebase-auth is not served): an ID
// token minted by the FirebaseUser stand-in and its expiry (seconds since the epoch).
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;
    private final long expirationTimestamp;

    GetTokenResult(String token, long expirationTimestamp) {
        this.token = token;
        this.expirationTimestamp = expirationTimestamp;
    }

    public String getToken() {
        return token;
    }

    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }
}
