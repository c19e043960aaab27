/*
 * Runs the first-launch terms screen: it shows the welcome and terms text, turns the text's links
 * into in-app web view links, and on accept asks for notification permission at most once before
 * finding the user's city. resolveCity finds the city either by an IP geolocation request followed
 * by getCityByLatLng, or by loading the config for the fixed city id in resources. A city with a
 * positive id is saved to shared preferences. routeToNext then picks the countries list, the login
 * screen or the map. The flags permissionReturned, ipLocationMode and cityConfig carry state
 * between the button tap, the permission callbacks, the network callbacks and the activity-result
 * launchers.
 */
package com.fenrevo.fenrevo.activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.getCityByLatLng
import com.fenrevo.fenrevo.tasks.getCityConfig
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.J0
import com.microsoft.clarity.Q4.X
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

import pe.treep.app.R

class TosActivity : b() {

    companion object {
        /**
         * One request code serves both the runtime permission request and the
         * PermissionsRequestActivity launch, so both result callbacks recognise it.
         */
        private const val NOTIFICATION_PERMISSION_REQ = 7
    }

    private lateinit var binding: X
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Set once either permission callback fires; the next tap on the accept button then goes
     * straight to resolveCity instead of asking again.
     */
    private var permissionReturned = false
    /**
     * Set only after an IP lookup yields a city with a positive id; while non-null, resolveCity
     * skips the network and routes at once.
     */
    private var cityConfig: ConfigCiudad? = null
    /**
     * Replaced in onCreate by the remote config value; "b" sends the user straight to the map, and
     * any other value goes through login first.
     */
    private var onboardingGroup: String = "a"
    /**
     * True while no city is known; it is set false only when a city is resolved and reset to true
     * by onLocationFailed. routeToNext and the login result read it to decide whether a country
     * must be picked.
     */
    private var ipLocationMode = true

    /**
     * Only RESULT_OK moves on to the map; a cancelled country pick leaves the user on this screen.
     */
    private val countriesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            openMapsFirstLaunch()
        }
    }

    /**
     * After a successful login, a user whose city is still unknown must pick a country before
     * reaching the map.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            if (ipLocationMode) {
                markFirstLaunchAndOpenCountries()
            } else {
                openMapsFirstLaunch()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = X.c(layoutInflater)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Read before setupViews so every later routeToNext call sees the group, which is also
        // recorded as a user property.
        onboardingGroup = FirebaseRemoteConfig.getInstance().getString("exp_onboarding_clean")
        UalabeeUser.getInstance().setUserProperty(this, "ex_onboarding_clean_group", onboardingGroup)
        setContentView(binding.root)
        setupViews()
    }

    /**
     * The runtime permission result always continues to city lookup, whether the user granted or
     * denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_REQ) {
            permissionReturned = true
            resolveCity()
        }
    }

    /**
     * Receives the return from PermissionsRequestActivity, which showNotificationDialog starts
     * with the same request code.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == NOTIFICATION_PERMISSION_REQ) {
            permissionReturned = true
            resolveCity()
        }
    }

    private fun setupViews() {
        binding.k.text = getString(R.string.welcome_to, getString(R.string.app_name))

        val tosUrl = getString(R.string.tos_url)
        val privacyPolicyUrl = getString(R.string.privacy_policy_url)
        // The two URLs are formatted into the HTML text; UrlClickSpan later compares a clicked URL
        // against the privacy URL to pick the page title.
        val textHtml = getString(R.string.accept_tos_clicking, tosUrl, privacyPolicyUrl)

        // setLinkifiedText already sets a LinkMovementMethod; setting it again here is wrapped so
        // any exception is reported instead of crashing.
        binding.m.setLinkifiedText(textHtml)
        try {
            binding.m.movementMethod = LinkMovementMethod.getInstance()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        binding.e.setOnClickListener {
            l0.O0(this@TosActivity, "tos_accept_button_click", C.Companion.G(CityData.instance.config))
            // True only when the flag exists and is true; the flag is written right after the
            // runtime request or after the notification dialog is shown.
            val accepted = sharedPreferences.contains(PermissionsRequestActivity.NOTIFICATION_REQUESTED_KEY) &&
                    sharedPreferences.getBoolean(PermissionsRequestActivity.NOTIFICATION_REQUESTED_KEY, false)
            // Skips asking when notifications were already asked about or the permission is not
            // denied.
            if (accepted || ContextCompat.checkSelfPermission(this@TosActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_DENIED) {
                resolveCity()
            } else {
                val bundle = C.Companion.G(CityData.instance.config)
                bundle.putString("permission_name", "notifications")
                l0.O0(this@TosActivity, "request_permission", bundle)
                // API 33 and later get the system permission prompt; older versions get the custom
                // dialog instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (permissionReturned) {
                        resolveCity()
                    } else {
                        ActivityCompat.requestPermissions(this@TosActivity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQ)
                        // Written right after the request so later taps on the button never ask
                        // again.
                        sharedPreferences.edit().putBoolean(PermissionsRequestActivity.NOTIFICATION_REQUESTED_KEY, true).apply()
                    }
                } else {
                    if (permissionReturned) {
                        resolveCity()
                    } else {
                        showNotificationDialog()
                    }
                }
            }
        }
    }

    /**
     * Replaces each plain link so a click opens WebViewActivity with the share action hidden,
     * instead of the default link handler. The click is logged first. Any URL other than the
     * privacy URL gets the terms title.
     */
    private class UrlClickSpan(
        private val span: URLSpan?,
        private val activity: TosActivity,
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            val bundle = C.Companion.G(CityData.instance.config)
            bundle.putString("url_clicked", span?.url)
            l0.O0(activity, "link_click", bundle)
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("extra-hide-share-action", true)
            if (span?.url == activity.getString(R.string.privacy_policy_url)) {
                intent.putExtra("title", activity.getString(R.string.privacy_policy_web_view_title))
            } else {
                intent.putExtra("title", activity.getString(R.string.terms_of_usage_web_view_title))
            }
            intent.putExtra("url", span?.url)
            activity.startActivity(intent)
        }
    }

    /**
     * Parses the HTML in legacy mode and copies it into a builder so its URL spans can be swapped.
     * A null text gives an empty builder with no spans.
     */
    private fun TextView.setLinkifiedText(
        text: String?,
    ) {
        val spanned = text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
        val modifiedSpanned = SpannableStringBuilder(spanned)

        // getSpans returns an array, so replacing spans inside the loop does not disturb the
        // iteration.
        val spans = modifiedSpanned.getSpans(0, spanned?.length ?: 0, URLSpan::class.java)
        spans.forEach {
            modifiedSpanned.replaceUrlSpan(it)
        }

        setText(modifiedSpanned)
        movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Copies start, end and flags so the new span covers exactly the old range. The old URLSpan is
     * then removed so only the in-app handler reacts to a click.
     */
    private fun SpannableStringBuilder.replaceUrlSpan(oldSpan: URLSpan) {
        val start = getSpanStart(oldSpan)
        val end = getSpanEnd(oldSpan)
        val flags = getSpanFlags(oldSpan)

        setSpan(
            UrlClickSpan(oldSpan, this@TosActivity),
            start,
            end,
            flags
        )
        removeSpan(oldSpan)
    }

    /**
     * A result with a positive cityId is saved and opens the map. Otherwise, if all cities are
     * unlocked, the countries list opens; if not, the fixed city's config is fetched. A
     * non-positive id from that fetch hides views f and i; any other outcome re-enters this
     * method.
     */
    private fun handleCityTask(task: Task<ConfigCiudad?>) {
        if (task.isSuccessful && task.result != null) {
            val result = task.result
            if (result != null && result.cityId > 0) {
                // The city id and the whole config, serialised to JSON by Gson, are saved under
                // separate keys; the IP path writes the same two keys.
                sharedPreferences.edit().putInt("pref-current-city", result.cityId).apply()
                sharedPreferences.edit().putString("last-city-config-v1", Gson().toJson(result)).apply()
                openMapsFirstLaunch()
            } else {
                if (resources.getBoolean(R.bool.unlock_all_cities)) {
                    openCountries()
                } else {
                    getCityConfig(this, resources.getInteger(R.integer.city_id)).addOnCompleteListener { task1: Task<ConfigCiudad?> ->
                        if (task1.isSuccessful && task1.result?.let { it.cityId <= 0 } == true) {
                            binding.f.visibility = View.GONE
                            binding.i.visibility = View.GONE
                        } else {
                            handleCityTask(task1)
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the terms as accepted, opens the map with the first-launch flag, and finishes so Back
     * does not return here.
     */
    private fun openMapsFirstLaunch() {
        sharedPreferences.edit().putBoolean(PermissionsRequestActivity.tosAcceptedKey, true).apply()
        val intent = Intent(this@TosActivity, MapsActivity::class.java)
        intent.putExtra("first-launch", true)
        ContextCompat.startActivity(this@TosActivity, intent, null)
        finish()
    }

    /**
     * Records a non-fatal exception, marks the city as unknown and still routes onward. It is
     * called from the OkHttp callbacks and from the city-task listener.
     */
    fun onLocationFailed(cause: String) {
        FirebaseCrashlytics.getInstance().recordException(Exception("Failed to get user location via IP - $cause"))
        ipLocationMode = true
        routeToNext()
    }


    private fun openCountries() {
        val intent = Intent(this@TosActivity, CountriesActivity::class.java)
        // The banner text is passed as a string resource id, not as resolved text.
        intent.putExtra("show-banner-text", R.string.cities_couldnt_detect_city)
        countriesLauncher.launch(intent)
    }

    /**
     * Marks the terms as accepted before the countries list opens, so acceptance is stored whether
     * or not a country is chosen.
     */
    fun markFirstLaunchAndOpenCountries() {
        sharedPreferences.edit().putBoolean(PermissionsRequestActivity.tosAcceptedKey, true).apply()
        openCountries()
    }

    /**
     * The enable button starts PermissionsRequestActivity, whose result arrives in
     * onActivityResult. The other button and cancelling the dialog both go straight to
     * resolveCity. The asked flag is written once the dialog is shown.
     */
    fun showNotificationDialog() {
        val dialog = Dialog(this@TosActivity)
        val dialogBinding = J0.c(LayoutInflater.from(this))
        dialog.setContentView(dialogBinding.root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@TosActivity, R.color.transparent)))
        dialogBinding.l.visibility = View.GONE
        dialogBinding.j.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.notification_icon_balloon, null))

        dialogBinding.n.visibility = View.GONE
        dialogBinding.f.visibility = View.GONE
        dialogBinding.e.visibility = View.VISIBLE
        dialogBinding.k.text = getString(R.string.enable_notifications)
        dialogBinding.h.text = getString(R.string.onboarding_description_with_no_notifications)

        dialogBinding.k.setOnClickListener {
            PermissionsRequestActivity.start(this@TosActivity, NOTIFICATION_PERMISSION_REQ)
            dialog.dismiss()
        }
        dialogBinding.m.setOnClickListener {
            resolveCity()
            dialog.dismiss()
        }
        dialog.setOnCancelListener {
            resolveCity()
        }
        dialog.show()
        sharedPreferences.edit().putBoolean(PermissionsRequestActivity.NOTIFICATION_REQUESTED_KEY, true).apply()
    }


    /**
     * Shows views i and f, then either reuses the cached city, runs the IP lookup when all cities
     * are unlocked, or loads the fixed city's config.
     */
    fun resolveCity() {
        binding.i.visibility = View.VISIBLE
        binding.f.visibility = View.VISIBLE
        // A second call after a successful lookup routes again without any network request.
        if (this.cityConfig != null) {
            ipLocationMode = false
            routeToNext()
            binding.f.visibility = View.GONE
            binding.i.visibility = View.GONE
            return
        } else {
            if (resources.getBoolean(R.bool.unlock_all_cities)) {
                // Locate the user by IP address to pick a city
                l0.O0(this@TosActivity, "get_location_by_ip", C.Companion.G(null))
                // A new client is built on each call and the request is sent through the
                // performance-monitoring wrapper.
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url("http://ip-api.com/json")
                    .build()
                val tosActivity = this@TosActivity
                // Filled with the country, region and city named in the response, and passed on to
                // getCityByLatLng.
                val params = JSONObject()
                FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        onLocationFailed("OkHttpClient onFailure method")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // A body that is not valid JSON makes the JSONObject constructor
                            // throw, which the catch below turns into onLocationFailed.
                            val responseJson = response.body?.string()?.let { JSONObject(it) }

                            // optDouble yields NaN for a missing key, and the chain yields null
                            // for a missing body; for example, {"lat":-12.05,"lon":-77.04} gives
                            // LatLng(-12.05, -77.04).
                            val latitude = responseJson?.optDouble("lat")
                            val longitude = responseJson?.optDouble("lon")
                            params.put("country", responseJson?.optString("country"))
                            params.put("region_name", responseJson?.optString("regionName"))
                            params.put("city", responseJson?.optString("city"))

                            if(latitude == null || longitude == null || latitude.isNaN() || longitude.isNaN()){
                                onLocationFailed("latitude or longitude null")
                            } else {
                                val latLng = LatLng(latitude, longitude)

                                // Stores the IP-derived position on the shared user object under a
                                // named provider string.
                                UalabeeUser.getInstance().location = Location("ip-api-com-provider").apply {
                                    this.latitude = latitude
                                    this.longitude = longitude
                                }

                                val task: Task<ConfigCiudad?> = getCityByLatLng(latLng, tosActivity, "TosActivity", params)
                                task.addOnCompleteListener { configCiudadTask ->
                                    if (configCiudadTask.isSuccessful) {
                                        val configCiudad = configCiudadTask.result
                                        // Runs on the UI thread before touching views. It saves
                                        // and publishes the city first, then routes, and caches
                                        // cityConfig only after routing.
                                        runOnUiThread {
                                            if (configCiudad != null && configCiudad.cityId > 0) {
                                                sharedPreferences.edit().putInt("pref-current-city", configCiudad.cityId).apply()
                                                sharedPreferences.edit().putString("last-city-config-v1", Gson().toJson(configCiudad)).apply()
                                                CityData.instance.config = configCiudad
                                                ipLocationMode = false
                                                routeToNext()
                                                binding.f.visibility = View.GONE
                                                binding.i.visibility = View.GONE
                                                this@TosActivity.cityConfig = configCiudad
                                            } else {
                                                onLocationFailed("configCiudad obtained by getCityByLocation null")
                                            }
                                        }
                                    } else {
                                        onLocationFailed("getCityByLocation unsuccessful")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            onLocationFailed("OkHttpClient onResponse method catch")
                        }
                    }
                })
            } else {
                // Builds without unlocked cities always use the city id from resources.
                getCityConfig(this, resources.getInteger(R.integer.city_id)).addOnCompleteListener { task: Task<ConfigCiudad?> ->
                    handleCityTask(task)
                }
            }
        }
    }
    /**
     * When the city is unknown and the remote flag is on, the countries list opens first.
     * Otherwise group "b" goes to the map, and other groups go to login with the guest button
     * shown.
     */
    fun routeToNext() {
        if (ipLocationMode && FirebaseRemoteConfig.getInstance().getBoolean("ex_city_not_available")) {
            markFirstLaunchAndOpenCountries()
            return
        }
        if (onboardingGroup == "b") {
            openMapsFirstLaunch()
        } else {
            val intent = Intent(this@TosActivity, LoginActivity::class.java)
            intent.putExtra("extra-show-guest-login-button", true)
            loginLauncher.launch(intent)
        }
    }

}
