// Stand-in for FirebaseUI Auth's IdpResponse (firebase-ui-auth is kept off the class path): the
// outcome AuthStandInActivity returns, under the short names the code calls: n() =
// getProviderType(), j() = getError(), h() = getCredentialForLinking() (the credential of the
// existing account on an anonymous-upgrade merge conflict).
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.auth.AuthCredential;

import java.io.Serializable;

public class IdpResponse implements Serializable {
    private static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private final String providerType;
    private final FirebaseUiException error;
    private final AuthCredential credentialForLinking;

    IdpResponse(String providerType, FirebaseUiException error, AuthCredential credentialForLinking) {
        this.providerType = providerType;
        this.error = error;
        this.credentialForLinking = credentialForLinking;
    }

    /** The response a sign-in result Intent carries, or null when the user backed out. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return resultIntent == null ? null : (IdpResponse) resultIntent.getSerializableExtra(EXTRA_IDP_RESPONSE);
    }

    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_IDP_RESPONSE, this);
    }

    public String n() {
        return providerType;
    }

    public FirebaseUiException j() {
        return error;
    }

    public AuthCredential h() {
        return credentialForLinking;
    }
}
