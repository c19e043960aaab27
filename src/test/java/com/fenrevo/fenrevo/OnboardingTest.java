/*
 * Checks start-up routing and onboarding: which screen the launcher, the terms screen, the
 * permissions screen, the login prompt and the two data-collection screens open, and what each one
 * stores in the default preferences. Each test builds an activity, taps its buttons, and plays the
 * system's part by hand. It answers permission requests with answerPermissions, hands back results
 * with receiveResult, and reads the next started intent with started() or forResult(), which
 * assertScreen then checks. The routing depends on the tos-accepted and permissions-requested
 * preference flags and on Remote Config experiment values. remoteConfig() sets those values as
 * defaults, and restoreRemoteConfig puts the app's own defaults back after every test.
 */
package com.fenrevo.fenrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.fenrevo.fenrevo.activities.DataCollectionOptInActivity;
import com.fenrevo.fenrevo.activities.DataCollectionOptInSetp2Activity;
import com.fenrevo.fenrevo.activities.LoginActivity;
import com.fenrevo.fenrevo.activities.LoginPromptActivity;
import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.activities.PermissionsRequestActivity;
import com.fenrevo.fenrevo.activities.RoutinesSetupActivity;
import com.fenrevo.fenrevo.activities.TosActivity;
import com.fenrevo.fenrevo.activities.WebViewActivity;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import pe.treep.app.R;

/** Start-up and onboarding: the splash's routing, the terms, the permissions, the login prompt, data-collection consent. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The application under test; set in setUp.
     */
    private Application app;
    /**
     * The default shared preferences, where the onboarding flags, the chosen city and the
     * data-collection choice are read and written.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Providers are started before any other setup step, ahead of sign-out and every activity
        // a test builds.
        Screens.startProviders();
        FirebaseAuth.getInstance().signOut();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void restoreRemoteConfig() throws Exception {
        // Resets the defaults to the app's XML, so that one test's experiment value (set by
        // remoteConfig) does not leak into the next test.
        Launcher.await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults));
    }

    // ---- jobs ----

    @Test
    public void firstLaunchOpensTheTerms() throws Exception {
        // With neither onboarding flag set, the launcher sends the user to the terms.
        assertScreen(TosActivity.class, started(launch()));
    }

    @Test
    public void laterLaunchOpensTheMap() throws Exception {
        // Both flags set is the state a finished onboarding leaves.
        prefs.edit().putBoolean(PermissionsRequestActivity.Companion.tosAcceptedKey(), true)
                .putBoolean(PermissionsRequestActivity.Companion.permissionsRequestedKey(), true).apply();
        Intent next = started(launch());
        assertScreen(MapsActivity.class, next);
        // The default of true makes the check fail if the extra is missing, so first-launch must
        // be present and false.
        assertFalse(next.getBooleanExtra("first-launch", true));
    }

    @Test
    public void acceptingTheTermsFindsTheCityAndOpensTheMap() throws Exception {
        TosActivity tos = Robolectric.buildActivity(TosActivity.class).setup().get();
        tos.findViewById(R.id.tos_accept_button).performClick();
        // The terms screen asks for permissions on accept, and the map still opens when they are
        // denied.
        answerPermissions(tos, PackageManager.PERMISSION_DENIED);
        Intent next = started(tos);
        assertScreen(MapsActivity.class, next);
        // The default of false means first-launch must be present and true.
        assertTrue(next.getBooleanExtra("first-launch", false));
        assertTrue(prefs.getBoolean(PermissionsRequestActivity.Companion.tosAcceptedKey(), false));
        // -1 stands for no city; a city id above 0 shows that one was found and stored.
        assertTrue(prefs.getInt("pref-current-city", -1) > 0);
        assertNotNull(prefs.getString("last-city-config-v1", null));
        assertTrue(tos.isFinishing());
    }

    @Test
    public void permissionsScreenAsksThenGoesOnToTheTerms() throws Exception {
        // Variant "a" of the onboarding experiment puts the permissions screen before the terms.
        remoteConfig("exp_onboarding_clean", "a");
        Intent next = started(launch());
        assertScreen(PermissionsRequestActivity.class, next);
        PermissionsRequestActivity screen = build(PermissionsRequestActivity.class, next);
        screen.findViewById(R.id.permissions_allow_button).performClick();
        // Every requested permission is granted, and the requested names are returned for the
        // check below.
        java.util.List<String> asked = java.util.Arrays.asList(answerPermissions(screen, PackageManager.PERMISSION_GRANTED));
        // containsAll allows further permissions to be asked for as well.
        assertTrue(asked.containsAll(java.util.List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));
        assertScreen(TosActivity.class, started(screen));
        assertTrue(prefs.getBoolean(PermissionsRequestActivity.Companion.permissionsRequestedKey(), false));
    }

    @Test
    public void loginPromptGuestWithTermsTickedOpensTheMap() throws Exception {
        LoginPromptActivity prompt = Robolectric.buildActivity(LoginPromptActivity.class).setup().get();
        ((CheckBox) prompt.findViewById(R.id.login_prompt_tos_checkbox)).setChecked(true);
        // Skipping with the box ticked is the guest path, which accepts the terms as well.
        prompt.findViewById(R.id.login_prompt_skip_button).performClick();
        Intent next = started(prompt);
        assertScreen(MapsActivity.class, next);
        assertTrue(next.getBooleanExtra("first-launch", false));
        assertTrue(prefs.getBoolean(PermissionsRequestActivity.Companion.tosAcceptedKey(), false));
    }

    @Test
    public void optingInToDataCollectionConfirmsThenOpensTheMap() throws Exception {
        DataCollectionOptInActivity optIn = Robolectric.buildActivity(DataCollectionOptInActivity.class).setup().get();
        optIn.findViewById(R.id.data_collection_opt_in_button).performClick();
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_key_data_collection), false));
        // forResult also removes this start from the plain list, so started(optIn) below sees only
        // the map.
        ShadowActivity.IntentForResult step2Start = forResult(optIn);
        assertScreen(DataCollectionOptInSetp2Activity.class, step2Start.intent);
        DataCollectionOptInSetp2Activity step2 = build(DataCollectionOptInSetp2Activity.class, step2Start.intent);
        step2.findViewById(R.id.data_collection_step2_confirm_button).performClick();
        assertTrue(step2.isFinishing());
        // Step 2's result code is handed back to step 1 by hand, as the system would deliver it on
        // finish.
        shadowOf(optIn).receiveResult(step2Start.intent, shadowOf(step2).getResultCode(), null);
        assertScreen(MapsActivity.class, started(optIn));
        assertEquals(Activity.RESULT_OK, shadowOf(optIn).getResultCode());
        assertTrue(optIn.isFinishing());
    }

    // ---- rules ----

    /** Variant "a": the permissions screen comes first, but only once; then the terms. */
    @Test
    public void permissionsScreenIsShownOnlyOnce() throws Exception {
        remoteConfig("exp_onboarding_clean", "a");
        // Once the permissions flag is set, variant "a" goes straight to the terms.
        prefs.edit().putBoolean(PermissionsRequestActivity.Companion.permissionsRequestedKey(), true).apply();
        assertScreen(TosActivity.class, started(launch()));
    }

    /** Routines experiment 2: a signed-in user without routines sets them up first; one known to have them goes to the map. */
    @Test
    public void routinesExperimentSetsUpRoutinesFirst() throws Exception {
        // Value "2" of the routines experiment is the variant that sends a user without routines
        // to set them up.
        remoteConfig("ex_routines_login", "2");
        prefs.edit().putBoolean(PermissionsRequestActivity.Companion.tosAcceptedKey(), true)
                .putBoolean(PermissionsRequestActivity.Companion.permissionsRequestedKey(), true).apply();
        SignInTest.signIn("rutinas@correo.example");
        // A city is chosen before launch, as the city picker would leave it.
        Launcher.await(CitiesKt.getCityConfig(app, 1));
        Intent next = started(launch());
        assertScreen(RoutinesSetupActivity.class, next);
        assertTrue(next.getBooleanExtra("first-launch", false));

        // The same launch goes to the map once the user is known to have routines.
        prefs.edit().putBoolean("user-has-routines", true).apply();
        assertScreen(MapsActivity.class, started(launch()));
    }

    /** Any onboarding group but "b" signs in (guest allowed) after the terms, then goes to the map. */
    @Test
    public void termsThenSignInInOtherOnboardingGroups() throws Exception {
        // "a" stands here for any group other than "b".
        remoteConfig("exp_onboarding_clean", "a");
        TosActivity tos = Robolectric.buildActivity(TosActivity.class).setup().get();
        tos.findViewById(R.id.tos_accept_button).performClick();
        answerPermissions(tos, PackageManager.PERMISSION_GRANTED);
        Intent login = started(tos);
        assertScreen(LoginActivity.class, login);
        assertTrue(login.getBooleanExtra("extra-show-guest-login-button", false));
        // The terms are not stored as accepted until the sign-in comes back.
        assertFalse(prefs.getBoolean(PermissionsRequestActivity.Companion.tosAcceptedKey(), false));
        // A RESULT_OK from the login screen completes the terms step.
        shadowOf(tos).receiveResult(login, Activity.RESULT_OK, null);
        Intent next = started(tos);
        assertScreen(MapsActivity.class, next);
        assertTrue(next.getBooleanExtra("first-launch", false));
        assertTrue(prefs.getBoolean(PermissionsRequestActivity.Companion.tosAcceptedKey(), false));
    }

    /** The terms and privacy links of the terms screen and the login prompt open in the app's web view, each under its title. */
    @Test
    public void termsLinksOpenInTheAppUnderTheirTitles() throws Exception {
        TosActivity tos = Robolectric.buildActivity(TosActivity.class).setup().get();
        LoginPromptActivity prompt = Robolectric.buildActivity(LoginPromptActivity.class).setup().get();
        for (Activity screen : new Activity[] {tos, prompt}) {
            // The links sit in different views on the two screens.
            TextView text = screen.findViewById(screen == tos ? R.id.tos_text : R.id.login_prompt_tos_label);
            ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
            // Exactly two links: index 0 opens the terms and index 1 the privacy policy.
            assertEquals(2, links.length);
            links[0].onClick(text);
            Intent terms = shadowOf(screen).getNextStartedActivity();
            assertScreen(WebViewActivity.class, terms);
            assertEquals(app.getString(R.string.tos_url), terms.getStringExtra("url"));
            assertEquals(app.getString(R.string.terms_of_usage_web_view_title), terms.getStringExtra("title"));
            assertTrue(terms.getBooleanExtra("extra-hide-share-action", false));
            links[1].onClick(text);
            Intent privacy = shadowOf(screen).getNextStartedActivity();
            assertEquals(app.getString(R.string.privacy_policy_url), privacy.getStringExtra("url"));
            assertEquals(app.getString(R.string.privacy_policy_web_view_title), privacy.getStringExtra("title"));
        }
    }

    /** The login prompt goes on only with the terms ticked; signing in from it then opens the map. */
    @Test
    public void loginPromptNeedsTheTermsAndSignsIn() throws Exception {
        LoginPromptActivity prompt = Robolectric.buildActivity(LoginPromptActivity.class).setup().get();
        // With the box unticked, neither skip nor login starts anything; only the latest toast is
        // checked.
        prompt.findViewById(R.id.login_prompt_skip_button).performClick();
        prompt.findViewById(R.id.login_prompt_login_button).performClick();
        assertNull(shadowOf(prompt).getNextStartedActivity());
        assertEquals(app.getString(R.string.please_accept_tos), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean(PermissionsRequestActivity.Companion.tosAcceptedKey(), false));

        ((CheckBox) prompt.findViewById(R.id.login_prompt_tos_checkbox)).setChecked(true);
        prompt.findViewById(R.id.login_prompt_login_button).performClick();
        ShadowActivity.IntentForResult login = forResult(prompt);
        assertScreen(LoginActivity.class, login.intent);
        // The login prompt starts the login screen with request code 3.
        assertEquals(3, login.requestCode);
        // A cancelled login leaves the user on the prompt; only RESULT_OK moves on to the map.
        shadowOf(prompt).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(prompt).getNextStartedActivity());
        shadowOf(prompt).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertScreen(MapsActivity.class, started(prompt));
    }

    /** Opting out stores the refusal; from settings, step 2 only acknowledges and no map opens. */
    @Test
    public void dataCollectionOptOutAndFromSettings() throws Exception {
        // Consent is set to true first, so the opt-out shows up as a write of false.
        prefs.edit().putBoolean(app.getString(R.string.pref_key_data_collection), true).apply();
        DataCollectionOptInActivity optIn = Robolectric.buildActivity(DataCollectionOptInActivity.class).setup().get();
        optIn.findViewById(R.id.data_collection_opt_out_button).performClick();
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_key_data_collection), true));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(optIn).getResultCode());
        assertTrue(optIn.isFinishing());

        // The comes-from-settings extra switches the screen to the flow reached from settings.
        Intent fromSettings = new Intent(app, DataCollectionOptInActivity.class).putExtra("comes-from-settings", true);
        optIn = build(DataCollectionOptInActivity.class, fromSettings);
        optIn.findViewById(R.id.data_collection_opt_in_button).performClick();
        ShadowActivity.IntentForResult step2Start = forResult(optIn);
        DataCollectionOptInSetp2Activity step2 = build(DataCollectionOptInSetp2Activity.class, step2Start.intent);
        // From settings, step 2 hides its confirm button and offers only cancel.
        assertEquals(View.GONE, step2.findViewById(R.id.data_collection_step2_confirm_button).getVisibility());
        step2.findViewById(R.id.data_collection_step2_cancel_button).performClick();
        shadowOf(optIn).receiveResult(step2Start.intent, shadowOf(step2).getResultCode(), null);
        // No map opens, yet the opt-in screen still ends with RESULT_OK and the stored consent
        // stays true.
        assertNull(shadowOf(optIn).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(optIn).getResultCode());
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_key_data_collection), false));
    }

    // ---- helpers ----

    /** Starts the launcher activity of the manifest, as the home screen would. */
    private Activity launch() throws Exception {
        // The package manager's launch intent names the manifest's launcher activity.
        Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name because the launcher activity is only known from that
        // intent.
        return Robolectric.buildActivity(Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home)
                .setup().get();
    }

    /** Waits for the next activity the app starts (as Launcher.next does) and gives its intent, without building it. */
    static Intent started(Activity from) throws InterruptedException {
        Intent intent = null;
        // Up to 300 rounds, each advancing the main looper by 100 ms and sleeping 10 ms of real
        // time: about 30 s of looper time and at least 3 s of real time. Gives null when nothing
        // starts, which assertScreen reports as "no screen started".
        for (int i = 0; i < 300 && (intent = shadowOf(from).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return intent;
    }

    static void assertScreen(Class<? extends Activity> screen, Intent intent) {
        assertNotNull("no screen started", intent);
        // An intent without a component is compared through its toString(), so a failure shows the
        // whole intent.
        assertEquals(screen.getName(), intent.getComponent() == null ? intent.toString() : intent.getComponent().getClassName());
    }

    /** The activity [from] started last for a result (taken off the plain list of started ones too). */
    static ShadowActivity.IntentForResult forResult(Activity from) {
        // getNextStartedActivity then drops the same start from the plain list, so a later
        // started() call does not return it again.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        return started;
    }

    static <T extends Activity> T build(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Answers the runtime permission request [activity] made last, as the system dialog would. */
    static String[] answerPermissions(Activity activity, int result) {
        // Only the most recent request is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", request);
        // Every requested permission gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application makes later permission checks agree with the
            // answer given.
            shadowOf((Application) activity.getApplicationContext()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // If the request also started the system's permission intent, it is taken off the list so
        // started() does not return it as the next screen.
        Intent dialog = shadowOf(activity).peekNextStartedActivity();
        if (dialog != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.getAction())) {
            shadowOf(activity).getNextStartedActivity(); // the system's permission dialog, now answered
        }
        // Lets the main looper run whatever the answer started.
        Launcher.idle();
        return request.requestedPermissions;
    }

    /** Sets one Remote Config value (as the console would) on top of the app's defaults. */
    static void remoteConfig(String key, String value) throws Exception {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        Launcher.await(config.ensureInitialized());
        // Every current value is copied as a string, so values set earlier in the same test are
        // kept along with the new one.
        Map<String, Object> values = new HashMap<>();
        config.getAll().forEach((k, v) -> values.put(k, v.asString()));
        values.put(key, value);
        // The value is set as a default, which restoreRemoteConfig replaces after the test.
        Launcher.await(config.setDefaultsAsync(values));
        // Confirms that the value reads back before the test goes on.
        assertEquals(value, config.getString(key));
    }
}
