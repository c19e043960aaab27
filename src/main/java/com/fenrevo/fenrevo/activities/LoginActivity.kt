/*
 * Runs a FirebaseUI sign-in flow and turns its outcome into this activity's result. onCreate
 * builds the provider list from a string resource, a launch extra and a Remote Config value, then
 * launches the sign-in intent through signInLauncher, whose callback is onSignInResult. Failures
 * set RESULT_CANCELED, show a toast and report to Crashlytics. An anonymous-upgrade merge conflict
 * signs in with the conflicting credential. A success goes through refreshUser (analytics event,
 * ID token update, user sync) and then onSignedInComplete, which creates the user on the backend
 * and chooses between RESULT_OK and signing out again. binding and sharedPreferences are lateinit
 * and only assigned in onCreate, so refreshUser depends on onCreate having run.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.preference.PreferenceManager
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.auth.AuthTasks
import com.microsoft.clarity.O4.b as BaseActivity
import com.microsoft.clarity.databinding.LoginBinding
import com.microsoft.clarity.network.ApiClient
import com.microsoft.clarity.network.BuildInfo
import com.microsoft.clarity.utils.ActivityNavigator
import com.microsoft.clarity.utils.AnalyticsLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pe.treep.app.R

/**
 * Several steps finish the activity from completion listeners or coroutines rather than inline, so
 * setResult and finish can happen after the method that started them has returned.
 */
class LoginActivity : BaseActivity() {

    /**
     * Tag used by the Log calls in logAccessToken and refreshUser.
     */
    private val logTag: String = "LoginActivity"
    /**
     * Assigned in onCreate; refreshUser uses it to show loadingView once the profile check passes.
     */
    private lateinit var binding: LoginBinding
    /**
     * Default shared preferences, assigned in onCreate. onCreate writes the previous user id here,
     * and refreshUser removes "initial-profile-setup".
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Read from the "extra-show-guest-login-button" launch extra, default false. The anonymous
     * provider is added only when this is true and the Remote Config group is "c".
     */
    private var showGuestLoginButton: Boolean = false
    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity is started, as AndroidX requires. Every sign-in outcome is delivered to
     * onSignInResult.
     */
    private val signInLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
        com.microsoft.clarity.o2.b()
    ) { result ->
        onSignInResult(result)
    }

    /**
     * For each Google or Facebook provider linked to the current Firebase user, posts that
     * provider's token together with UalabeeUser's firebaseIdToken to the backend. It uses
     * GlobalScope, so the work is not tied to this activity's lifecycle and can continue after
     * finish().
     */
    private fun logAccessToken() {
        // The user is read once before the coroutine starts, so the loop works on whoever was
        // signed in at call time.
        val user = FirebaseAuth.getInstance().currentUser

        GlobalScope.launch(Dispatchers.Main) {

            // The loop runs on the IO dispatcher because GoogleAuthUtil.getToken blocks and throws
            // if it is called on the main thread.
            val token = withContext(Dispatchers.IO) {
                if (user != null) {
                    // Send the token of every Google or Facebook provider of the user to the backend
                    for (profile in user.providerData) {
                        // The try wraps a single provider, so a failure for one provider is
                        // recorded and the loop moves on to the next.
                        try {
                            val requestObject = JSONObject()
                            // Other providers hit continue before the request is sent, so the
                            // posted providerId is only ever the Google or Facebook provider id.
                            var tokenProvider = ""
                            val providerId = profile.providerId
                            val providerToken = when (providerId) {
                                GoogleAuthProvider.PROVIDER_ID -> {
                                    tokenProvider = profile.providerId
                                    // With no last signed-in Google account, providerToken is
                                    // null. Android's JSONObject.put with a null value drops the
                                    // key, so the request is still posted, but without
                                    // "tokenProvider".
                                    val googleSignIn = GoogleSignIn.getLastSignedInAccount(this@LoginActivity)
                                    val account = googleSignIn?.account
                                    if (account != null) {
                                        val scope = "oauth2:email profile https://www.googleapis.com/auth/plus.me"
                                        GoogleAuthUtil.getToken(
                                            applicationContext,
                                            account,
                                            scope,
                                            Bundle()
                                        )
                                    } else {
                                        null
                                    }
                                }
                                FacebookAuthProvider.PROVIDER_ID -> {
                                    tokenProvider = profile.providerId
                                    // The token is null when the Facebook SDK has no current
                                    // access token. As with Google, the request is then posted
                                    // without "tokenProvider".
                                    AccessToken.Companion.getCurrentAccessToken()?.token
                                }
                                else -> continue
                            }
                            val userToken = UalabeeUser.getInstance().firebaseIdToken
                            requestObject.put("tokenProvider", providerToken)
                            requestObject.put("providerId", tokenProvider)
                            requestObject.put("token", userToken)
                            // The response is ignored; only exceptions are handled, by the catch
                            // below.
                            ApiClient.post("https://saveuserdata.example", requestObject)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    }
                }
                ""
            }

            Log.i(logTag, "Access token retrieved:$token")
        }
    }

    /**
     * POSTs an empty JSON object to the base URL plus "users/", along with the build version code,
     * and returns a status-like code. optInt gives 0 when "result" is missing or not numeric, and
     * 0 is mapped to 200, so a response without "result" counts as success. Any exception leaves
     * the starting 500. For example, {"result":409} returns 409, which onSignedInComplete treats
     * as success because it is below 500.
     */
    private suspend fun createUserRemote(): Int {
        return withContext(Dispatchers.IO) {
            val tag = javaClass.name
            val url = ApiClient.baseUrl() + "users/"
            val nullablePayload = JSONObject()
            var result = 500
            try {
                val response = ApiClient.request(
                    url, nullablePayload, "POST",
                    BuildInfo.VERSION_CODE, null
                )
                result = response.optInt("result").let { if (it == 0) 200 else it }
            } catch (e: Exception) {
                Log.e(tag, e.toString())
            }
            result
        }
    }

    /**
     * Dispatches on the sign-in outcome. The result intent is built first so that every setResult
     * call below carries "extra-request-code" 3.
     */
    private fun onSignInResult(result: com.microsoft.clarity.p2.a?) {

        val intent = Intent()
        intent.putExtra("extra-request-code", 3)

        // A null result yields 0, which equals RESULT_CANCELED. Later branches may overwrite this
        // code; the final else branch keeps it.
        setResult(result?.b() ?: 0, intent)

        val response = result?.a()
        // Any outcome other than RESULT_OK marks the user property "logged" as "false" before the
        // specific case is handled.
        if (result?.b() != RESULT_OK) {
            UalabeeUser.getInstance().setUserProperty(this, "logged", "false")
            // A null response is treated as a user cancellation: it shows a toast but records
            // nothing to Crashlytics.
            if (response == null) {
                Toast.makeText(this, R.string.sign_in_cancelled, Toast.LENGTH_SHORT).show()
                setResult(RESULT_CANCELED, intent)
            } else if (response.j()?.a() == ErrorCodes.NO_NETWORK) {
                Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
                setResult(RESULT_CANCELED, intent)

                ActivityNavigator.Companion.reportUserState()

                FirebaseCrashlytics.getInstance().setCustomKey(
                    "error_code",
                    ErrorCodes.NO_NETWORK
                )

                FirebaseCrashlytics.getInstance().setCustomKey(
                    "error_name",
                    "NO_NETWORK"
                )

                FirebaseCrashlytics.getInstance().recordException(
                    response.j()
                        ?: Exception("No network while user try login")
                )
            } else if (response.j()?.a() == ErrorCodes.UNKNOWN_ERROR) {
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show()
                setResult(RESULT_CANCELED, intent)

                ActivityNavigator.Companion.reportUserState()

                FirebaseCrashlytics.getInstance().setCustomKey(
                    "error_code",
                    ErrorCodes.UNKNOWN_ERROR
                )

                FirebaseCrashlytics.getInstance().setCustomKey(
                    "error_name",
                    "UNKNOWN_ERROR"
                )

                FirebaseCrashlytics.getInstance().recordException(
                    response.j()
                        ?: Exception("Unknown error while user try login")
                )
            } else if (response.j()?.a() ==
                ErrorCodes.ANONYMOUS_UPGRADE_MERGE_CONFLICT
            ) {

                // Keep the current user's ID token to pass it on after signing in
                val firebaseIdToken = UalabeeUser.getInstance().firebaseIdToken

                val mPreviousCredentials = response.h()
                // Sign in with the credentials of the conflicting account
                if (mPreviousCredentials != null) {
                    FirebaseAuth.getInstance().signInWithCredential(mPreviousCredentials)
                        .addOnCompleteListener { task ->
                                onSignedInAsAnonymousUserComplete(response, intent, task, firebaseIdToken)
                        }
                }
                // Returns early so that the shared token refresh and finish() at the end of this
                // method do not run. onSignedInAsAnonymousUserComplete handles the result and
                // finishing instead.
                return
            } else {
                // Unmatched errors get no toast and leave the result code set by the first
                // setResult call.
                ActivityNavigator.Companion.reportUserState()
                // a sign-in error has occurred.
                FirebaseCrashlytics.getInstance().recordException(
                    response.j()
                        ?: Exception("Error not caught while user try login")
                )
            }
        } else {
            // The success path returns without reaching finish() below. onSignedInComplete
            // finishes only after the backend user creation completes.
            refreshUser(response).addOnCompleteListener { task ->
                onSignedInComplete(intent, task)
            }
            return
        }

        // Only the failure branches reach this point. finish() runs straight away and does not
        // wait for the token refresh or updateIdToken to complete.
        AnalyticsLogger.refreshToken(this).addOnCompleteListener {
            UalabeeUser.getInstance().updateIdToken()
        }

        finish()
    }

    /**
     * Runs after the conflicting credential's sign-in. On success it initializes UalabeeUser and
     * refreshes the user, then queries by the earlier anonymous token once the refresh completes.
     * That query runs in GlobalScope, because finish() below is called without waiting for it.
     */
    private fun onSignedInAsAnonymousUserComplete(
        response: IdpResponse,
        intent: Intent,
        task: Task<AuthResult>,
        firebaseIdToken: String?
    ) {
        if (task.isSuccessful) {
            UalabeeUser.getInstance().initialize(this, true, true)
            refreshUser(response).addOnCompleteListener {
                GlobalScope.launch {
                    UserDetailsActivity.Companion.queryByKey(firebaseIdToken)
                }
            }
        } else {
            Toast.makeText(this, R.string.fui_general_error, Toast.LENGTH_SHORT).show()
        }
        // Reports RESULT_OK only when the credential sign-in succeeded; otherwise the caller gets
        // RESULT_CANCELED along with the toast.
        setResult(if (task.isSuccessful) RESULT_OK else RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Creates the user on the backend, then sets the result. saveUser starts at 500, so if the
     * coroutine ends without assigning it, the user is signed out. For example, 201 leads to
     * initialize and RESULT_OK, while 503 leads to signOut2 and RESULT_CANCELED.
     */
    private fun onSignedInComplete(
        intent: Intent,
        task: Task<*>
    ) {
        // On a failed task or null result the activity finishes with RESULT_CANCELED.
        if (task.isSuccessful && task.result != null) {
            var saveUser = 500

            GlobalScope.launch {
                saveUser = createUserRemote()
            }.invokeOnCompletion {
                // invokeOnCompletion runs on whichever thread completes the job, here a background
                // dispatcher, so the toast, setResult and finish are moved to the UI thread.
                runOnUiThread {
                    // A server error (500 or above) signs the user out again
                    if (saveUser >= 500) {
                        Toast.makeText(this, R.string.fui_general_error, Toast.LENGTH_SHORT).show()
                        UserDetailsActivity.Companion.signOut2(
                            this@LoginActivity
                        )
                        setResult(RESULT_CANCELED, intent)
                    } else {
                        // Initialize user
                        UalabeeUser.getInstance().initialize(this, true, true)
                        setResult(RESULT_OK, intent)
                    }
                    // Runs on the UI thread after the sign-out or initialize call.
                    UalabeeUser.getInstance().transferUserProperties(this@LoginActivity)
                    finish()
                }
            }
        } else {
            Toast.makeText(this, R.string.fui_general_error, Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED, intent)
            finish()
        }
    }

    /**
     * Logs the login event synchronously, then updates the ID token. syncUser, the toast and the
     * profile check all run in the listener. addOnCompleteListener returns the same task, so the
     * caller receives updateIdToken's task, and its listener does not wait for syncUser.
     */
    private fun refreshUser(response: IdpResponse?): Task<Boolean> {
        val loginMethod = response?.n()
        logLoginEvent(loginMethod)
        return  UalabeeUser.getInstance()
                .updateIdToken()
                .addOnCompleteListener {
                    // A failed sync is only logged and recorded; the preference removal and the
                    // toast below still run.
                    AuthTasks.syncUser()
                        .addOnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                Log.e(
                                    logTag,
                                    task.exception.toString(),
                                    task.exception
                                )
                                FirebaseCrashlytics.getInstance().log(
                                    "E/" + javaClass.name + "LoginActivity.onComplete:Line: " +
                                            AnalyticsLogger.lineNumber()
                                )

                                task.exception?.let {
                                    FirebaseCrashlytics.getInstance().recordException(it)
                                }
                            }
                            sharedPreferences.edit()?.remove("initial-profile-setup")?.apply()
                            // A missing current user counts as anonymous, which suppresses the
                            // toast.
                            val isAnonymousAccount = FirebaseAuth.getInstance().currentUser?.isAnonymous
                                ?: true
                            // The verification-email toast is skipped for phone sign-ins and
                            // anonymous accounts. A null response makes this comparison true, so
                            // in that case only the anonymous check applies.
                            if (response?.n() != "phone" && !isAnonymousAccount) {
                                // no nee to show this message if is guess user
                                Toast.makeText(
                                    this,
                                    R.string.verification_email_sent_alter,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                    val currentUser = FirebaseAuth.getInstance().currentUser
                    // Provider tokens are sent, and the loading view shown, only when the user has
                    // a display name or ActivityNavigator reports the profile as complete.
                    if (currentUser?.displayName != null ||
                            ActivityNavigator.Companion.isProfileComplete()
                    ) {
                        logAccessToken()

                        binding.loadingView.visibility = View.VISIBLE
                    }
                }
    }

    /**
     * Calls clean(this) first and then sets "logged" and "variant_id". The event parameters are
     * read after clean, so they reflect whatever UalabeeUser holds after that call.
     */
    private fun logLoginEvent(loginMethod: String?) {
        UalabeeUser.getInstance().clean(this)
        UalabeeUser.getInstance()
            .setUserProperty(this, "logged", "true")
        UalabeeUser.getInstance()
            .setUserProperty(
                this,
                "variant_id",
                resources.getInteger(R.integer.variant_id).toString()
            )
        val params = Bundle()
        params.putString("login_method", loginMethod)
        // Without a location, the event carries no lat or lng keys.
        if (UalabeeUser.getInstance().location != null) {
            params.putDouble(
                "lat",
                UalabeeUser.getInstance().location.latitude
            )
            params.putDouble(
                "lng",
                UalabeeUser.getInstance().location.longitude
            )
        }
        params.putLong(
            "user_birthday_timestamp",
            UalabeeUser.getInstance().birthdayTimestamp
        )
        params.putString("user_gender", UalabeeUser.getInstance().gender)
        params.putString("user_id", UalabeeUser.getInstance().userId)
        params.putString("from", LoginActivity::class.java.name)
        AnalyticsLogger.logEvent(this, "login", params)
    }

    /**
     * Runs before any sign-in result arrives. It stores the current userId under
     * "pref-key-previous-user-id" before the sign-in can change the signed-in user.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        sharedPreferences.edit().putString("pref-key-previous-user-id", UalabeeUser.getInstance().userId).apply()
        showGuestLoginButton = intent.getBooleanExtra("extra-show-guest-login-button", false)
        AnalyticsLogger.prepare()
        // Providers are chosen by substring match on R.string.login_providers. The order of the
        // checks fixes the order in which providers are added: Facebook, Google, email, phone,
        // then anonymous. For example, "google,phone" adds Google and then phone.
        val providers: MutableList<AuthUI.IdpConfig> = ArrayList()
        // Choose authentication providers

        if (resources.getString(R.string.login_providers)
                .contains("facebook")) {
            //Facebook
            providers.add(
                AuthUI.IdpConfig.e()
                    .d(
                        listOf(
                            "email",
                            "public_profile"
                        )
                    ).b()
            )
        }

        if (resources.getString(R.string.login_providers)
                .contains("google")) {
            //Google
            providers.add(
                AuthUI.IdpConfig.g().d(
                    listOf(
                        "email",
                        "profile",
                        "https://www.googleapis.com/auth/plus.me"
                    )
                ).b()
            )
        }

        if (resources.getString(R.string.login_providers)
                .contains("email")) {
            //Email
            providers.add(
                AuthUI.IdpConfig.d()
                    .b()
            )
        }

        if (resources.getString(R.string.login_providers)
                .contains("phone")) {
            //Phone
            providers.add(
                AuthUI.IdpConfig.h()
                    .b()
            )
        }

        // Adjust in Firebase Remote Config
        val onboardingCleanExperimentGroup = FirebaseRemoteConfig
                .getInstance().getString("exp_onboarding_clean")
        // When the guest button is requested but the group is not "c", no anonymous provider is
        // added, and a non-fatal error is recorded instead. When the guest button is not
        // requested, nothing happens here.
        if (onboardingCleanExperimentGroup == "c" && showGuestLoginButton) {
            //Anonymous
            providers.add(
                AuthUI.IdpConfig.b()
                    .b()
            )
        } else if (showGuestLoginButton) {

            ActivityNavigator.Companion.reportUserState()

            FirebaseCrashlytics.getInstance().setCustomKey(
                "exp_onboarding_clean",
                onboardingCleanExperimentGroup
            )

            FirebaseCrashlytics.getInstance().setCustomKey(
                "user_has_logged_in_anonymously",
                FirebaseAuth.getInstance().currentUser?.isAnonymous ?: false
            )

            FirebaseCrashlytics.getInstance().recordException(
                Exception(
                    "(⊙_⊙) Onboarding clean error -> " +
                            "\"c\" case without anonymous login option"
                )
            )
        }

        // The experiment group is stored as a user property whichever branch ran above.
        UalabeeUser.getInstance().setUserProperty(
            this,
            "ex_onboarding_clean_group",
            onboardingCleanExperimentGroup
        )

        // ClientToken is located in the strings:
        // <string name="facebook_client_token">--CLIENT TOKEN--</string>
        FacebookSdk.setClientToken(getString(R.string.facebook_client_token))
        // The client token is set before sdkInitialize so that initialization has it available.
        FacebookSdk.sdkInitialize(this)
        // Create and launch sign-in intent
        val signInIntent =
            AuthUI.i().b()
                .g(R.style.LoginTheme)
                .c(providers)
                .d(false)
                .f(R.drawable.logo)
                .g(R.style.LoginTheme)
                .h(
                    getString(R.string.tos_url),
                    getString(R.string.privacy_policy_url)
                ).i()
                .a()
        // The sign-in result returns through signInLauncher to onSignInResult.
        signInLauncher.launch(signInIntent)
    }

    companion object
}
