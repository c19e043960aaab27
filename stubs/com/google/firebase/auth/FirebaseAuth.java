// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served): one
// signed-in user per process, no server. The process starts signed out; signInAnonymously makes
// an anonymous user, signInWithCredential signs in the account of the credential's e-mail (made
// on first use). Each change of user or ID token is told to the IdTokenListeners on the main
// thread, as Firebase does.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface IdTokenListener {
        void onIdTokenChanged(@NonNull FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<IdTokenListener> idTokenListeners = new CopyOnWriteArrayList<>();
    /** Accounts made in this process, by e-mail. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Called at once with the present state, then on every sign-in, sign-out and token change. */
    public void addIdTokenListener(@NonNull IdTokenListener listener) {
        idTokenListeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onIdTokenChanged(this));
    }

    /** Keeps the current user if it is already anonymous, as Firebase does. */
    public Task<AuthResult> signInAnonymously() {
        FirebaseUser user;
        synchronized (this) {
            user = currentUser != null && currentUser.isAnonymous() ? currentUser : new FirebaseUser(null, null);
        }
        signIn(user);
        return Tasks.forResult(() -> user);
    }

    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        FirebaseUser user;
        synchronized (this) {
            user = accounts.get(credential.getEmail());
            if (user == null) {
                user = new FirebaseUser(credential.getEmail(), credential.getProvider());
                accounts.put(credential.getEmail(), user);
            }
        }
        signIn(user);
        FirebaseUser signedIn = user;
        return Tasks.forResult(() -> signedIn);
    }

    public void signOut() {
        synchronized (this) {
            if (currentUser == null) {
                return;
            }
            currentUser = null;
        }
        notifyIdTokenChanged();
    }

    private void signIn(FirebaseUser user) {
        user.mintToken();
        synchronized (this) {
            currentUser = user;
        }
        notifyIdTokenChanged();
    }

    synchronized FirebaseUser accountFor(String email) {
        return accounts.get(email);
    }

    synchronized void putAccount(String email, FirebaseUser user) {
        accounts.values().remove(user);
        if (email != null) {
            accounts.put(email, user);
        }
    }

    /** Forgets a deleted account and signs it out if it is the current user. */
    void removeAccount(FirebaseUser user) {
        boolean wasCurrent;
        synchronized (this) {
            accounts.values().remove(user);
            wasCurrent = currentUser == user;
            if (wasCurrent) {
                currentUser = null;
            }
        }
        if (wasCurrent) {
            notifyIdTokenChanged();
        }
    }

    void notifyIdTokenChanged() {
        Handler main = new Handler(Looper.getMainLooper());
        for (IdTokenListener listener : idTokenListeners) {
            main.post(() -> listener.onIdTokenChanged(this));
        }
    }
}
