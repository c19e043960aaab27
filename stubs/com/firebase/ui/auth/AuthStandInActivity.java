// Stand-in for FirebaseUI Auth's sign-in screen (firebase-ui-auth is kept off the class path):
// plain views built in code. It signs in with the e-mail typed there (offered for any
// non-anonymous provider) or as guest when the caller offers anonymous sign-in, through the
// FirebaseAuth stand-in, and returns the IdpResponse as FirebaseUI does. With anonymous
// auto-upgrade on, a guest user is linked to the e-mail; an e-mail that already has an account
// returns ANONYMOUS_UPGRADE_MERGE_CONFLICT with that account's credential.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

/**
 * Builds no screen per provider: any non-anonymous provider gets one e-mail field with no password
 * step, where FirebaseUI runs that provider's own flow. The texts are fixed in Spanish, not taken
 * from FirebaseUI's localized strings.
 */
public class AuthStandInActivity extends Activity {

    static final String ANONYMOUS = "anonymous";
    static final String EXTRA_PROVIDERS = "extra_providers";
    static final String EXTRA_THEME = "extra_theme";
    static final String EXTRA_LOGO = "extra_logo";
    static final String EXTRA_TOS_URL = "extra_tos_url";
    static final String EXTRA_PRIVACY_URL = "extra_privacy_url";
    static final String EXTRA_ANONYMOUS_UPGRADE = "extra_anonymous_upgrade";

    private static final String EMAIL_PROVIDER = "password";

    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        ArrayList<String> providers = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        if (providers == null) {
            providers = new ArrayList<>();
        }
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(padding, padding, padding, padding);

        int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            column.addView(logoView);
        }
        boolean offersEmail = false;
        for (String provider : providers) {
            offersEmail |= !ANONYMOUS.equals(provider);
        }
        if (offersEmail) {
            emailInput = new EditText(this);
            emailInput.setHint("Correo electrónico");
            emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            column.addView(emailInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            Button signIn = new Button(this);
            signIn.setText("Iniciar sesión con correo");
            signIn.setOnClickListener(v -> signInWithEmail());
            column.addView(signIn);
        }
        if (providers.contains(ANONYMOUS)) {
            Button guest = new Button(this);
            guest.setText("Continuar como invitado");
            guest.setOnClickListener(v -> FirebaseAuth.getInstance().signInAnonymously()
                .addOnCompleteListener(this, task -> finishWith(task, ANONYMOUS)));
            column.addView(guest);
        }
        String tosUrl = getIntent().getStringExtra(EXTRA_TOS_URL);
        String privacyUrl = getIntent().getStringExtra(EXTRA_PRIVACY_URL);
        if (tosUrl != null && privacyUrl != null) {
            TextView legal = new TextView(this);
            legal.setText(Html.fromHtml("Al continuar, aceptas las <a href=\"" + tosUrl
                + "\">Condiciones del servicio</a> y la <a href=\"" + privacyUrl
                + "\">Política de privacidad</a>.", Html.FROM_HTML_MODE_LEGACY));
            legal.setMovementMethod(LinkMovementMethod.getInstance());
            column.addView(legal);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    private void signInWithEmail() {
        String email = emailInput.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("Ingresa un correo electrónico válido");
            return;
        }
        // The credential holds only the typed e-mail, so no password or provider token is checked
        // before sign-in.
        AuthCredential credential = new AuthCredential(EMAIL_PROVIDER, email);
        FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
        Task<AuthResult> signIn =
            getIntent().getBooleanExtra(EXTRA_ANONYMOUS_UPGRADE, false) && current != null && current.isAnonymous()
                ? current.linkWithCredential(credential)
                : FirebaseAuth.getInstance().signInWithCredential(credential);
        signIn.addOnCompleteListener(this, task -> finishWith(task, EMAIL_PROVIDER));
    }

    private void finishWith(Task<AuthResult> task, String providerType) {
        if (task.isSuccessful()) {
            // This response carries only the provider type, while FirebaseUI's also gives the
            // user's e-mail, the provider token and whether the user is new.
            setResult(RESULT_OK, new IdpResponse(providerType, null, null).toIntent());
        } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
            FirebaseAuthUserCollisionException conflict = (FirebaseAuthUserCollisionException) task.getException();
            FirebaseUiException error = new FirebaseUiException(
                ErrorCodes.ANONYMOUS_UPGRADE_MERGE_CONFLICT, conflict.getMessage(), conflict);
            setResult(RESULT_CANCELED, new IdpResponse(providerType, error, conflict.getUpdatedCredential()).toIntent());
        } else {
            // Every failure other than a collision ends as UNKNOWN_ERROR, so NO_NETWORK, which
            // FirebaseUI can report, never comes from here.
            FirebaseUiException error = new FirebaseUiException(
                ErrorCodes.UNKNOWN_ERROR, String.valueOf(task.getException()), task.getException());
            setResult(RESULT_CANCELED, new IdpResponse(providerType, error, null).toIntent());
        }
        finish();
    }
}
