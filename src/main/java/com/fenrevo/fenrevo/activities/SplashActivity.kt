/*
 * Routes an app launch. Once the task returned by l0.V(2L, TimeUnit.SECONDS) completes,
 * navigateOnLaunch copies remote config flags into default preferences and refreshes a cached
 * chevron icon in the background. It then picks the next screen from the stored permission and
 * terms flags, the routines experiment and the Firebase user. A "link" extra on the launch intent
 * is opened at once and the activity finishes; the deepLink field then stops navigateOnLaunch from
 * starting any other screen, though it still handles Firebase Dynamic Link data. onRoutinesLoaded
 * chooses between routine setup and C.W once routines load.
 */
package com.fenrevo.fenrevo.activities

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope
import org.json.JSONObject
import pe.treep.app.R
import java.util.concurrent.TimeUnit

class SplashActivity : b() {

    /**
     * Assigned only in navigateOnLaunch, so it must not be read before the l0.V task completes.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Holds the "link" extra. When it is non-null and non-empty, navigateOnLaunch skips every
     * screen choice and only registers the dynamic link handler.
     */
    private var deepLink: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)
        // The listener is registered before the link check, so navigateOnLaunch still runs after
        // finish() on a link launch; the deepLink field is what keeps it from starting a second
        // screen.
        l0.V(2L, TimeUnit.SECONDS).addOnCompleteListener(::onDelayElapsed)

        val link = intent?.extras?.getString("link")
        deepLink = link
        if (link != null) {
            // Open the link passed with the launch intent.
            C.X(link, this)
            finish()
        }
    }

    private fun onDelayElapsed(task: Task<*>) = navigateOnLaunch()


    private fun navigateOnLaunch() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        val newReportFabInt = FirebaseRemoteConfig.getInstance().getBoolean("ex_new_report_fab")
        sharedPreferences.edit().putBoolean("ex_new_report_fab", newReportFabInt).apply()

        // Read now but used only further down: "a" sends a user who was never asked for
        // permissions to PermissionsRequestActivity, and any other value sends them to the terms
        // check.
        val onboarding = FirebaseRemoteConfig.getInstance().getString("exp_onboarding_clean")

        UalabeeUser.getInstance().setExperimentGroup(this)

        val configString = FirebaseRemoteConfig.getInstance().getString("chevron_config")
        // chevron_config must be a JSON object with a string chevron_icon, or JSONObject throws
        // here.
        val remoteIconUrl = JSONObject(configString).getString("chevron_icon")
        val icon = sharedPreferences.getString("chevron_icon_url", "")

        // The icon is refreshed only when the stored URL is missing or differs from the remote
        // one, and the remote value is not "default".
        if (sharedPreferences.contains("chevron_icon_url") && icon == remoteIconUrl) {
            // NOOP
        } else if (remoteIconUrl != "default" ){
            // C.B runs off the main thread in GlobalScope, so navigation does not wait for it.
            GlobalScope.launch {
                val file = C.B(this@SplashActivity, remoteIconUrl, "chevron_icon")
                // The URL is stored only together with a non-null file, so a failed attempt leaves
                // the old URL and is retried on the next launch.
                if (file != null) {
                    sharedPreferences.edit().putString("chevron_icon_arrow", file.absolutePath).apply()
                    sharedPreferences.edit().putString("chevron_icon_url", remoteIconUrl).apply()
                }
            }
        }

        UalabeeUser.getInstance().updateIdToken()


        val favoritesIconFab = FirebaseRemoteConfig.getInstance().getBoolean("favourite_icon")
        sharedPreferences.edit().putBoolean("favourite_icon", favoritesIconFab).apply()

        val routinesLogin = FirebaseRemoteConfig.getInstance().getLong("ex_routines_login")

        // Anything past this block runs only when a launch link was opened, permissions were never
        // requested, the terms were not accepted, or the routines experiment is on while the
        // current user is anonymous or signed out.
        if (deepLink.isNullOrEmpty() && sharedPreferences.getBoolean(PermissionsRequestActivity.permissionsRequestedKey(), false) && (routinesLogin < 1L || FirebaseAuth.getInstance().currentUser?.isAnonymous != true) ) {
            if (sharedPreferences.getBoolean(PermissionsRequestActivity.tosAcceptedKey(), false)) {
                // Example: routinesLogin 2, terms accepted, "user-has-routines" stored as true
                // goes straight to C.W. If it is stored as false or missing, a signed-in
                // non-anonymous user has routines loaded first.
                if (routinesLogin == 2L ) {

                    if (sharedPreferences.contains("user-has-routines")) {
                        if (sharedPreferences.getBoolean("user-has-routines", true)) {
                            C.W(this, false)
                            return;
                        }
                    }

                    if (FirebaseAuth.getInstance().currentUser != null && FirebaseAuth.getInstance().currentUser?.isAnonymous == false) {
                        // Navigation is left to onRoutinesLoaded, which runs after this method has
                        // already returned.
                        UalabeeUser.loadRoutines(this).addOnCompleteListener { task -> onRoutinesLoaded(this, task) }
                    } else {
                        C.W(this, false)
                    }

                } else {
                    C.W(this, false)
                }
                return
            }
        }

        val dynamicLinks = FirebaseDynamicLinks.getInstance()
        val task = dynamicLinks.getDynamicLink(intent)
        // Passing the activity scopes the listener to it, so Play Services removes it when the
        // activity stops.
        task.addOnSuccessListener(this, ::handleDynamicLink)
        if (deepLink.isNullOrEmpty()) {
            // Asks again when both location permissions are denied or notifications are denied;
            // one granted location permission is enough.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                if (!sharedPreferences.getBoolean(PermissionsRequestActivity.permissionsRequestedKey(), false)) {

                    if (onboarding == "a") {
                        startActivity(Intent(this, PermissionsRequestActivity::class.java))
                        finish()
                    } else {
                        if (!sharedPreferences.getBoolean(PermissionsRequestActivity.tosAcceptedKey(), false)) {
                            startActivity(Intent(this, TosActivity::class.java))
                            finish()
                        } else {
                            C.W(this, false)
                            return
                        }
                    }
                    return
                }
            }

            // Reached when permissions are granted, or were requested before, so only the terms
            // flag decides between TosActivity and C.W.
            if (!sharedPreferences.getBoolean(PermissionsRequestActivity.tosAcceptedKey(), false)) {
                startActivity(Intent(this, TosActivity::class.java))
                finish()
            } else {
                C.W(this, false)
            }
        }
    }

    private fun handleDynamicLink(pendingData: PendingDynamicLinkData?) {
        val deepLink = pendingData?.link
        val utmCampaign = pendingData?.link?.getQueryParameter("utm_campaign")
        // The UTM values are added to the bundle built from C.I's result; the install event is
        // logged only if at least one of the three is present.
        val params = C.I(this)
        val bundle = C.G(params)
        if (utmCampaign != null) {
            bundle.putString("utm_campaign", utmCampaign)
            UalabeeUser.getInstance().setUserProperty(this, "utm_campaign", utmCampaign)
        }
        val utmSource = pendingData?.link?.getQueryParameter("utm_source")
        if (utmSource != null) {
            bundle.putString("utm_source", utmSource)
            UalabeeUser.getInstance().setUserProperty(this, "utm_source", utmSource)
        }
        val utmMedium = pendingData?.link?.getQueryParameter("utm_medium")
        if (utmMedium != null) {
            bundle.putString("utm_medium", utmMedium)
            UalabeeUser.getInstance().setUserProperty(this, "utm_medium", utmMedium)
        }
        if (bundle.containsKey("utm_campaign") || bundle.containsKey("utm_source") || bundle.containsKey("utm_medium")) {
            l0.O0(this, "install_from_dynamic_link", bundle)
        }

        if (deepLink != null) {
            // getBooleanQueryParameter is false for a missing parameter or for "false" or "0". For
            // example, ?invitedby=abc&referrerName=u1 passes, while referrerName=0 does not.
            val wasInvited = deepLink.getBooleanQueryParameter("invitedby", false) &&
                    deepLink.getBooleanQueryParameter("referrerName", false)
            if (wasInvited) {
                val userId = deepLink.getQueryParameter("referrerName")
                // proEvent is "" unless logEvent is present and not "false" or "0".
                val proEvent = if (deepLink.getBooleanQueryParameter("logEvent", false)) deepLink.getQueryParameter(
                    "logEvent") else ""

                l0.a1(
                    this,
                    deepLink.getQueryParameter("invitedby"),
                    userId,
                    proEvent)
            }
        }
    }

    companion object {

        /**
         * The result is cast to Boolean only after the task succeeded. Setup opens only when that
         * result is true, CityData has a config and no routines exist; otherwise C.W runs.
         */
        private fun onRoutinesLoaded(activity: SplashActivity, task: Task<*>) {
            if (task.isSuccessful && task.result as Boolean && CityData.instance.config != null
                && UalabeeUser.getInstance().routines.isEmpty()) {
                val intent = Intent(activity, RoutinesSetupActivity::class.java)
                        .putExtra("first-launch", true)
                activity.startActivity(intent)
                activity.finish()
            } else {
                C.W(activity, false)
            }
        }

    }
}
