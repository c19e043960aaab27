// Stand-in for Firebase Authentication's UserInfo (firebase-auth is not served): one provider
// entry of FirebaseUser.getProviderData().
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
