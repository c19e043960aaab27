// Stand-in for FirebaseUI Auth's FirebaseAuthUIActivityResultContract under the short name the
// code uses (firebase-ui-auth is kept off the class path): launches the sign-in Intent of
// AuthUI and reads the result as a p2.a.
package com.microsoft.clarity.o2;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.firebase.ui.auth.IdpResponse;
import com.microsoft.clarity.p2.a;

public class b extends ActivityResultContract<Intent, a> {

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public a parseResult(int resultCode, Intent intent) {
        return new a(resultCode, IdpResponse.fromResultIntent(intent));
    }
}
