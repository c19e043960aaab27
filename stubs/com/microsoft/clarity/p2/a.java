// Stand-in for FirebaseUI Auth's FirebaseAuthUIAuthenticationResult under the short name the
// code uses (firebase-ui-auth is kept off the class path): a() = getIdpResponse(),
// b() = getResultCode().
package com.microsoft.clarity.p2;

import com.firebase.ui.auth.IdpResponse;

public class a {
    private final Integer resultCode;
    private final IdpResponse idpResponse;

    public a(Integer resultCode, IdpResponse idpResponse) {
        this.resultCode = resultCode;
        this.idpResponse = idpResponse;
    }

    public IdpResponse a() {
        return idpResponse;
    }

    public Integer b() {
        return resultCode;
    }
}
