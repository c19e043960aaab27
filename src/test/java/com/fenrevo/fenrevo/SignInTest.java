/*
 * Drives the sign-in, first-profile and account screens under Robolectric, checking results
 * through FirebaseAuth, Firestore documents and toasts. Each test starts signed out and ends by
 * setting the remote config defaults again. Sign-in through the screen takes the intent
 * LoginActivity starts for result and builds AuthStandInActivity from it. It types an e-mail,
 * clicks the button whose label contains "correo", and hands that screen's result code and intent
 * back with receiveResult. Profile tests fill CompleteProfileActivity through its gender and date
 * dialogs and read nicknames/<nickname> and users/<uid>. The helpers find views by walking the
 * window's decor view tree.
 */
package com.fenrevo.fenrevo;

import static com.fenrevo.fenrevo.OnboardingTest.assertScreen;
import static com.fenrevo.fenrevo.OnboardingTest.build;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenrevo.fenrevo.activities.CompleteProfileActivity;
import com.fenrevo.fenrevo.activities.LoginActivity;
import com.fenrevo.fenrevo.activities.UserDetailsActivity;
import com.firebase.ui.auth.AuthStandInActivity;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import pe.treep.app.R;

/** Sign-in and account: LoginActivity through the sign-in screen, the first profile, the account screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Screens.startProviders runs before the sign-out, and the main looper is idled so work queued
     * by the sign-out runs before the test body.
     */
    @Before
    public void signedOut() {
        Screens.startProviders();
        FirebaseAuth.getInstance().signOut();
        Launcher.idle();
    }

    /**
     * Awaits setDefaultsAsync with remote_config_defaults after each test.
     * guestOptionOnlyInOnboardingGroupC changes exp_onboarding_clean through
     * OnboardingTest.remoteConfig.
     */
    @After
    public void restoreRemoteConfig() throws Exception {
        Launcher.await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults));
    }

    // ---- jobs ----

    @Test
    public void emailSignInReturnsToTheAppSignedIn() throws Exception {
        // setup() takes the activity to resumed, and on the way LoginActivity starts the sign-in
        // screen for result; signInWith picks up that pending intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInWith(login, "ana@correo.example");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The request code comes back as the "extra-request-code" extra; the default 0 makes a
        // missing extra fail against 3.
        assertEquals(3, shadowOf(login).getResultIntent().getIntExtra("extra-request-code", 0));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("ana@correo.example", user.getEmail());
        assertFalse(user.isAnonymous());
    }

    @Test
    public void completingTheProfileReservesTheNickname() throws Exception {
        // Signs in directly with a credential instead of through the screen; only the profile
        // screen is under test here.
        String uid = signIn("luis@correo.example");
        // The typed nickname is "Viajero_1", but the reservation and the user field are checked as
        // "viajero_1", so the saved nickname is lower-cased.
        CompleteProfileActivity profile = fillProfile("Viajero_1", "Luis Pérez");
        profile.findViewById(R.id.continue_button).performClick();
        // The profile save finishes asynchronously, and the activity closes only afterwards, so
        // the documents are read after it is finishing.
        awaitFinishing(profile);
        // The reservation document is keyed by the lower-cased nickname and points back to the
        // signing-in uid through user_id.
        assertEquals(uid, doc("nicknames/viajero_1").getString("user_id"));
        DocumentSnapshot user = doc("users/" + uid);
        assertEquals("viajero_1", user.getString("nickname"));
        assertEquals("Luis Pérez", user.getString("display_name"));
        assertEquals(Boolean.TRUE, user.getBoolean("initial_profile_setup"));
        // "female" is what fillProfile's choice of item 1 in the gender list is stored as.
        assertEquals("female", user.getString("gender"));
        // The display name is written to the auth user's profile as well as the users document.
        assertEquals("Luis Pérez", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }

    @Test
    public void accountScreenShowsTheProfileAndSignsOut() throws Exception {
        String uid = signIn("sofia@correo.example");
        // The user document is written before the screen opens, so the screen's first read finds
        // the nickname and display name.
        Launcher.await(FirebaseFirestore.getInstance().document("users/" + uid)
                .set(Map.of("nickname", "sofi_viaja", "display_name", "Sofía Ruiz")));
        UserDetailsActivity details = Robolectric.buildActivity(UserDetailsActivity.class).setup().get();
        Launcher.idle();
        assertEquals("sofi_viaja", text(details, R.id.user_nickname));
        assertEquals("Sofía Ruiz", text(details, R.id.user_display_name));
        // The e-mail shown comes from the signed-in auth user; the seeded document has no email
        // field.
        assertEquals("sofia@correo.example", text(details, R.id.user_email));

        details.findViewById(R.id.sign_out_button).performClick();
        // Sign-out asks for confirmation first; the latest dialog's yes_button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        awaitFinishing(details);
        // 1 is Activity.RESULT_FIRST_USER, not RESULT_OK (-1).
        assertEquals(1, shadowOf(details).getResultCode());
        FirebaseUser now = FirebaseAuth.getInstance().getCurrentUser();
        // After sign-out, either no user or a user with another uid is accepted, but never the
        // signed-out account.
        assertTrue(now == null || !uid.equals(now.getUid()));
    }

    // ---- rules ----

    /** Backing out of the sign-in screen: nobody signed in, the caller told it was cancelled. */
    @Test
    public void backingOutOfSignInCancels() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Pops the sign-in intent LoginActivity started during setup, so the cancelled result can
        // be addressed to it.
        ShadowActivity.IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
        // A RESULT_CANCELED result with null data is what backing out of the sign-in screen sends
        // back.
        shadowOf(login).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);
        Launcher.idle();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertEquals(3, shadowOf(login).getResultIntent().getIntExtra("extra-request-code", 0));
        assertEquals(login.getString(R.string.sign_in_cancelled), ShadowToast.getTextOfLatestToast());
    }

    /** A guest who signs in with the e-mail of an existing account ends up in that account. */
    @Test
    public void guestSigningInWithAnExistingAccountTakesThatAccount() throws Exception {
        // Creates the account first, then replaces it with an anonymous guest session before the
        // sign-in screen opens.
        String uid = signIn("marta@correo.example");
        FirebaseAuth.getInstance().signOut();
        Launcher.await(FirebaseAuth.getInstance().signInAnonymously());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signInWith(login, "marta@correo.example");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The uid must be the first account's, not the guest's and not a new one.
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** The guest option of the sign-in screen is offered only in onboarding group "c". */
    @Test
    public void guestOptionOnlyInOnboardingGroupC() throws Exception {
        // The caller asks for the guest button through the extra, yet without group "c" it must
        // still be absent.
        Intent asked = new Intent().putExtra("extra-show-guest-login-button", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
        // button returns null when no Button's text contains "invitado".
        assertNull(button(authScreen(login), "invitado"));

        OnboardingTest.remoteConfig("exp_onboarding_clean", "c");
        // A new LoginActivity is built after the group change, so its own sign-in intent reflects
        // group "c".
        login = Robolectric.buildActivity(LoginActivity.class, asked).setup().get();
        ShadowActivity.IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
        AuthStandInActivity screen = build(AuthStandInActivity.class, auth.intent);
        // The guest button sits on the sign-in screen built from the pending intent, not on
        // LoginActivity.
        button(screen, "invitado").performClick();
        Launcher.idle();
        shadowOf(login).receiveResult(auth.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        awaitFinishing(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Choosing the guest option leaves an anonymous user signed in.
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    /** A nickname reserved by another user is refused: nothing is written, the screen stays. */
    @Test
    public void takenNicknameIsRefused() throws Exception {
        // The reservation is seeded before sign-in, under another user's id, so the chosen
        // nickname is already held.
        Launcher.await(FirebaseFirestore.getInstance().document("nicknames/viajero_1").set(Map.of("user_id", "otro-usuario")));
        String uid = signIn("pedro@correo.example");
        CompleteProfileActivity profile = fillProfile("Viajero_1", "Pedro Gómez");
        profile.findViewById(R.id.continue_button).performClick();
        // Refusal is checked right after one idle rather than awaitFinishing, which would fail
        // because the screen stays open.
        Launcher.idle();
        assertEquals(profile.getString(R.string.existent_nickname), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());
        assertEquals("otro-usuario", doc("nicknames/viajero_1").getString("user_id"));
        // getString returns null both when the users document lacks a nickname and when it does
        // not exist.
        assertNull(doc("users/" + uid).getString("nickname"));
    }

    /** Bad nicknames and under-age users are stopped on the screen, before any reservation. */
    @Test
    public void invalidProfileReservesNothing() throws Exception {
        signIn("nora@correo.example");
        // fillProfile sets a valid name, gender and adult birthday, so only the nickname can stop
        // each attempt in the loop.
        CompleteProfileActivity profile = fillProfile("1viajero", "Nora Díaz");
        // The four inputs are a leading digit, three characters, spaces and a '#'; each must put
        // an error on nickname_layout.
        for (String nickname : new String[] {"1viajero", "via", "viajero con espacios", "viajero#1"}) {
            ((EditText) profile.findViewById(R.id.nickname_input)).setText(nickname);
            profile.findViewById(R.id.continue_button).performClick();
            Launcher.idle();
            // The nickname is the assertion message, so a failure names the input that got
            // through.
            assertNotNull(nickname, ((com.google.android.material.textfield.TextInputLayout)
                    profile.findViewById(R.id.nickname_layout)).getError());
        }
        ((EditText) profile.findViewById(R.id.nickname_input)).setText("viajera_nora");
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Month 0 is January in DatePickerDialog, so in year Y this picks 1 January of Y-10, a
        // ten-year-old.
        pickBirthday(profile, now.get(java.util.Calendar.YEAR) - 10, 0, 1);
        profile.findViewById(R.id.continue_button).performClick();
        Launcher.idle();
        assertFalse(profile.isFinishing());
        // Neither the valid nickname tried with the under-age birthday nor a refused one may be
        // reserved.
        assertFalse(doc("nicknames/viajera_nora").exists());
        assertFalse(doc("nicknames/1viajero").exists());
    }

    /** A placeholder nickname (u#...) can be changed on the account screen, but not to one another user holds. */
    @Test
    public void accountScreenRefusesATakenNickname() throws Exception {
        // "ocupado" is seeded as held by another user before the account screen opens.
        Launcher.await(FirebaseFirestore.getInstance().document("nicknames/ocupado").set(Map.of("user_id", "otro-usuario")));
        String uid = signIn("eva@correo.example");
        Launcher.await(FirebaseFirestore.getInstance().document("users/" + uid).set(Map.of("nickname", "u#12345")));
        // The placeholder is set both in the document and in UalabeeUser.getInstance(), so the
        // document and the in-memory user agree on "u#12345".
        com.fenrevo.fenrevo.objects.UalabeeUser.getInstance().setNickname("u#12345");
        UserDetailsActivity details = Robolectric.buildActivity(UserDetailsActivity.class).setup().get();
        Launcher.idle();

        // The nickname dialog's input is R.id.new_password and its confirm button
        // R.id.change_pwd_button.
        details.findViewById(R.id.choose_nickname_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_password)).setText("ocupado");
        dialog.findViewById(R.id.change_pwd_button).performClick();
        Launcher.idle();
        // After the refused attempt, the user keeps the placeholder and the other user keeps the
        // reservation.
        assertEquals("u#12345", doc("users/" + uid).getString("nickname"));
        assertEquals("otro-usuario", doc("nicknames/ocupado").getString("user_id"));

        ((EditText) dialog.findViewById(R.id.new_password)).setText("libre_eva");
        dialog.findViewById(R.id.change_pwd_button).performClick();
        Launcher.idle();
        assertEquals("libre_eva", doc("users/" + uid).getString("nickname"));
        assertEquals(uid, doc("nicknames/libre_eva").getString("user_id"));
        // The screen's nickname label updates once the change is saved.
        assertEquals("libre_eva", text(details, R.id.user_nickname));
    }

    /** The account screen saves a new display name once typing pauses, and a valid e-mail only. */
    @Test
    public void accountScreenSavesDisplayNameAndEmail() throws Exception {
        String uid = signIn("raul@correo.example");
        // Seeds a nickname and display name so the screen opens with a profile to edit.
        Launcher.await(FirebaseFirestore.getInstance().document("users/" + uid)
                .set(Map.of("nickname", "raul_bus", "display_name", "Raúl")));
        UserDetailsActivity details = Robolectric.buildActivity(UserDetailsActivity.class).setup().get();
        Launcher.idle();

        ((EditText) details.findViewById(R.id.user_display_name)).setText("Raúl Castro");
        Thread.sleep(600); // the save checks the wall clock for a pause in typing
        // Advances the looper clock by a second so callbacks posted with a delay after the text
        // change run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals("Raúl Castro", doc("users/" + uid).getString("display_name"));
        assertEquals("Raúl Castro", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());

        // Clicking the e-mail label opens a dialog with email_input and save_email_button.
        details.findViewById(R.id.user_email).performClick();
        Dialog emailDialog = ShadowDialog.getLatestDialog();
        ((EditText) emailDialog.findViewById(R.id.email_input)).setText("no es correo");
        emailDialog.findViewById(R.id.save_email_button).performClick();
        Launcher.idle();
        assertEquals(details.getString(R.string.email_format_incorrect), ShadowToast.getTextOfLatestToast());
        // The malformed address gives the email_format_incorrect toast and no email field is
        // written.
        assertFalse(doc("users/" + uid).contains("email"));
        ((EditText) emailDialog.findViewById(R.id.email_input)).setText("raul.nuevo@correo.example");
        emailDialog.findViewById(R.id.save_email_button).performClick();
        Launcher.idle();
        assertEquals("raul.nuevo@correo.example", doc("users/" + uid).getString("email"));
        // The valid address is stored in the users document and shown on the screen.
        assertEquals("raul.nuevo@correo.example", text(details, R.id.user_email));
    }

    // ---- helpers ----

    /** Signs in with an e-mail account through the sign-in service, as the sign-in screen does. */
    static String signIn(String email) throws Exception {
        // Awaits the sign-in task, then idles so work posted on sign-in runs before the uid is
        // read.
        Launcher.await(FirebaseAuth.getInstance().signInWithCredential(new AuthCredential("password", email)));
        Launcher.idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Types [email] on the sign-in screen [login] opened, and hands its answer back to [login]. */
    private static void signInWith(LoginActivity login, String email) throws Exception {
        ShadowActivity.IntentForResult auth = shadowOf(login).getNextStartedActivityForResult();
        // Fails early if LoginActivity started some other screen.
        assertScreen(AuthStandInActivity.class, auth.intent);
        AuthStandInActivity screen = build(AuthStandInActivity.class, auth.intent);
        // The e-mail goes into the first EditText found in the sign-in screen's views.
        find(screen.getWindow().getDecorView(), EditText.class).setText(email);
        button(screen, "correo").performClick();
        Launcher.idle();
        // The sign-in screen must close by itself after the click; its result code and intent are
        // then forwarded to LoginActivity, as the system would.
        assertTrue(screen.isFinishing());
        shadowOf(login).receiveResult(auth.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        awaitFinishing(login);
    }

    private static AuthStandInActivity authScreen(LoginActivity login) {
        // Consumes the next intent LoginActivity started for result and builds the sign-in screen
        // from it.
        return build(AuthStandInActivity.class, shadowOf(login).getNextStartedActivityForResult().intent);
    }

    /** Opens the first-profile screen and fills it in as a user: nickname, name, gender "girl", an adult birthday. */
    private static CompleteProfileActivity fillProfile(String nickname, String name) {
        CompleteProfileActivity profile = Robolectric.buildActivity(CompleteProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.nickname_input)).setText(nickname);
        ((EditText) profile.findViewById(R.id.full_name_input)).setText(name);
        // The gender field opens a DialogFragment tagged "show_genders" whose AlertDialog holds
        // the list.
        profile.findViewById(R.id.gender_field).performClick();
        Launcher.idle();
        DialogFragment picker = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("show_genders");
        AlertDialog genders = (AlertDialog) picker.getDialog();
        // Clicks position 1 (id 1) of the gender list; completingTheProfileReservesTheNickname
        // expects it saved as "female".
        genders.getListView().performItemClick(null, 1, 1);
        Launcher.idle();
        // Month 4 is May (0-based), so the birthday is 10 May 1990.
        pickBirthday(profile, 1990, 4, 10);
        return profile;
    }

    /**
     * The month is 0-based, as DatePickerDialog.updateDate takes it; the positive button confirms
     * the date.
     */
    private static void pickBirthday(CompleteProfileActivity profile, int year, int month, int day) {
        profile.findViewById(R.id.birthday_field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.idle();
    }

    private static void awaitFinishing(Activity activity) throws InterruptedException {
        // Polls at most 500 times, idling and sleeping 10 ms each round, so the wait is about 5
        // seconds plus idle time.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Launcher.idle();
            Thread.sleep(10);
        }
        Launcher.idle();
        // One last idle runs work queued by the finish, and the class name in the message tells
        // which screen stayed open.
        assertTrue(activity.getClass().getSimpleName() + " did not close", activity.isFinishing());
    }

    private static DocumentSnapshot doc(String path) throws InterruptedException {
        // For a path with no document, the snapshot's exists() is false and its getString gives
        // null.
        return Launcher.await(FirebaseFirestore.getInstance().document(path).get());
    }

    private static String text(Activity activity, int id) {
        // Works for EditText ids as well, since EditText is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first Button in pre-order whose text contains the label (case-sensitive), or
     * null when none does.
     */
    private static Button button(Activity activity, String label) {
        for (Button b : all(activity.getWindow().getDecorView(), Button.class)) {
            if (b.getText().toString().contains(label)) return b;
        }
        return null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        java.util.List<T> found = all(root, type);
        // Returns the first match in pre-order, or null for none.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> java.util.List<T> all(View root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        // The root itself is checked before its children, so the list is in depth-first pre-order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
