// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth is not served): a user of
// the FirebaseAuth stand-in, kept in memory. An anonymous user has no e-mail and no providers; a
// user signed in with an e-mail is taken as verified (the stand-in sign-in screen stands for the
// provider that vouches for it) until the e-mail is changed. ID tokens are unsigned JWTs (alg
// "none") that carry the uid, the e-mail and the sign-in provider, valid for one hour.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {

    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String uid;
    private final List<String> providers = new ArrayList<>();
    private String email;
    private String displayName;
    private Uri photoUrl;
    private String phoneNumber;
    private boolean emailVerified;
    private boolean deleted;
    private GetTokenResult token;

    FirebaseUser(String email, String provider) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            id.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        uid = id.toString();
        this.email = email;
        emailVerified = email != null;
        if (provider != null) {
            providers.add(provider);
        }
    }

    public String getUid() {
        return uid;
    }

    public synchronized String getDisplayName() {
        return displayName;
    }

    public synchronized String getEmail() {
        return email;
    }

    public synchronized Uri getPhotoUrl() {
        return photoUrl;
    }

    public synchronized String getPhoneNumber() {
        return phoneNumber;
    }

    public synchronized boolean isAnonymous() {
        return providers.isEmpty();
    }

    public synchronized boolean isEmailVerified() {
        return emailVerified;
    }

    public synchronized List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        for (String provider : providers) {
            data.add(() -> provider);
        }
        return data;
    }

    /** The cached token unless it is forced, missing or less than five minutes from expiry. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        GetTokenResult result;
        synchronized (this) {
            if (deleted) {
                return Tasks.forException(new FirebaseException("The user account has been deleted."));
            }
            boolean fresh = token != null
                && token.getExpirationTimestamp() - 300 > System.currentTimeMillis() / 1000;
            if (fresh && !forceRefresh) {
                return Tasks.forResult(token);
            }
            result = mintToken();
        }
        if (FirebaseAuth.getInstance().getCurrentUser() == this) {
            FirebaseAuth.getInstance().notifyIdTokenChanged();
        }
        return Tasks.forResult(result);
    }

    /** Fails once the account is deleted; otherwise the stand-in already holds the latest state. */
    public synchronized Task<Void> reload() {
        return deleted ? Tasks.forException(new FirebaseException("The user account has been deleted."))
            : Tasks.forResult(null);
    }

    public Task<Void> updateProfile(@NonNull UserProfileChangeRequest request) {
        synchronized (this) {
            if (request.displayNameSet) {
                displayName = request.displayName;
            }
            if (request.photoUriSet) {
                photoUrl = request.photoUri;
            }
        }
        return Tasks.forResult(null);
    }

    /** Firebase rejects passwords under six characters; the stand-in keeps no password store. */
    public synchronized Task<Void> updatePassword(@NonNull String password) {
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseException("The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        if (!providers.contains("password")) {
            providers.add("password");
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updateEmail(@NonNull String newEmail) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser holder = auth.accountFor(newEmail);
        if (holder != null && holder != this) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                "The email address is already in use by another account.", new AuthCredential("password", newEmail)));
        }
        synchronized (this) {
            emailVerified &= newEmail.equals(email);
            email = newEmail;
        }
        auth.putAccount(newEmail, this);
        return Tasks.forResult(null);
    }

    /** No mail leaves this machine: the stand-in's e-mail users count as verified already. */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }

    /** Deletes the account; Firebase signs the deleted user out. */
    public Task<Void> delete() {
        synchronized (this) {
            deleted = true;
            token = null;
        }
        FirebaseAuth.getInstance().removeAccount(this);
        return Tasks.forResult(null);
    }

    /**
     * Turns this (anonymous) user into the account of the credential, keeping the uid; fails with
     * FirebaseAuthUserCollisionException when another account already has that e-mail.
     */
    public Task<AuthResult> linkWithCredential(@NonNull AuthCredential credential) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser holder = auth.accountFor(credential.getEmail());
        if (holder != null && holder != this) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                "This credential is already associated with a different user account.", credential));
        }
        synchronized (this) {
            email = credential.getEmail();
            emailVerified = true;
            if (!providers.contains(credential.getProvider())) {
                providers.add(credential.getProvider());
            }
            mintToken();
        }
        auth.putAccount(credential.getEmail(), this);
        if (auth.getCurrentUser() == this) {
            auth.notifyIdTokenChanged();
        }
        return Tasks.forResult(() -> this);
    }

    synchronized GetTokenResult mintToken() {
        long now = System.currentTimeMillis() / 1000;
        long expires = now + TOKEN_LIFETIME_SECONDS;
        try {
            JSONObject firebase = new JSONObject()
                .put("sign_in_provider", providers.isEmpty() ? "anonymous" : providers.get(0));
            JSONObject claims = new JSONObject()
                .put("sub", uid)
                .put("user_id", uid)
                .put("iat", now)
                .put("exp", expires)
                .put("firebase", firebase);
            if (email != null) {
                claims.put("email", email).put("email_verified", emailVerified);
            }
            token = new GetTokenResult(
                encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".", expires);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return token;
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
