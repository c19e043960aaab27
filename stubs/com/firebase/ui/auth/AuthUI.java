// Stand-in for FirebaseUI Auth's AuthUI (com.firebaseui:firebase-ui-auth needs firebase-auth,
// which is not served), under the short member names the code calls: i() = getInstance(),
// b() = createSignInIntentBuilder(); IdpConfig builders b/d/e/g/h = Anonymous/Email/Facebook/
// Google/Phone, d(List) = setPermissions/setScopes, b() = build(). The sign-in Intent opens
// AuthStandInActivity, which signs in with an e-mail (for every non-anonymous provider) or as
// guest through the FirebaseAuth stand-in.
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI i() {
        return INSTANCE;
    }

    public SignInIntentBuilder b() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public abstract static class Builder {
            private final String providerId;

            Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig b() {
                return new IdpConfig(providerId);
            }
        }

        /** Anonymous (guest) sign-in. */
        public static class b extends Builder {
            public b() {
                super(AuthStandInActivity.ANONYMOUS);
            }
        }

        /** E-mail sign-in. */
        public static class d extends Builder {
            public d() {
                super("password");
            }
        }

        /** Facebook; the stand-in screen signs in with an e-mail instead, so permissions have no use. */
        public static class e extends Builder {
            public e() {
                super("facebook.com");
            }

            public e d(List<String> permissions) {
                return this;
            }
        }

        /** Google; the stand-in screen signs in with an e-mail instead, so scopes have no use. */
        public static class g extends Builder {
            public g() {
                super("google.com");
            }

            public g d(List<String> scopes) {
                return this;
            }
        }

        /** Phone; the stand-in screen signs in with an e-mail instead. */
        public static class h extends Builder {
            public h() {
                super("phone");
            }
        }
    }

    public static class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();
        private int theme;
        private int logo;
        private String tosUrl;
        private String privacyPolicyUrl;
        private boolean anonymousUpgrade;

        /** setTheme */
        public SignInIntentBuilder g(int theme) {
            this.theme = theme;
            return this;
        }

        /** setAvailableProviders */
        public SignInIntentBuilder c(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs) {
                providers.add(config.providerId);
            }
            return this;
        }

        /** setIsSmartLockEnabled: the stand-in has no credential store to save to, so nothing to switch. */
        public SignInIntentBuilder d(boolean enabled) {
            return this;
        }

        /** setLogo */
        public SignInIntentBuilder f(int logo) {
            this.logo = logo;
            return this;
        }

        /** setTosAndPrivacyPolicyUrls */
        public SignInIntentBuilder h(String tosUrl, String privacyPolicyUrl) {
            this.tosUrl = tosUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        /** enableAnonymousUsersAutoUpgrade */
        public SignInIntentBuilder i() {
            anonymousUpgrade = true;
            return this;
        }

        /** build */
        public Intent a() {
            return new Intent(FirebaseApp.getInstance().getApplicationContext(), AuthStandInActivity.class)
                .putStringArrayListExtra(AuthStandInActivity.EXTRA_PROVIDERS, providers)
                .putExtra(AuthStandInActivity.EXTRA_THEME, theme)
                .putExtra(AuthStandInActivity.EXTRA_LOGO, logo)
                .putExtra(AuthStandInActivity.EXTRA_TOS_URL, tosUrl)
                .putExtra(AuthStandInActivity.EXTRA_PRIVACY_URL, privacyPolicyUrl)
                .putExtra(AuthStandInActivity.EXTRA_ANONYMOUS_UPGRADE, anonymousUpgrade);
        }
    }
}
