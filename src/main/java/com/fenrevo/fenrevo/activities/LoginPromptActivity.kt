/*
 * Runs a welcome screen that requires the terms checkbox (binding.m) to be ticked before the user
 * can continue. Skipping goes straight to MapsActivity, while registering opens LoginActivity for
 * a result. After a successful login, the cached city config decides whether to wait for C.z0;
 * when that task yields true, RoutinesSetupActivity opens instead of the map. The remote config
 * value ex_routines_login, read in onCreate, changes the initial layout and is also forwarded to
 * the routines screen. Links in binding.n are rewritten into UrlClickSpan so that they open in
 * WebViewActivity and pass an event to l0.O0.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.cityConfigType
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.y
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

class LoginPromptActivity : b() {
    /**
     * Read from remote config in onCreate. A value of 1 or more hides binding.j and restores the
     * saved acceptance; the value is also passed on as extra-force-login.
     */
    private var exRoutinesLogin: Long = 0
    private lateinit var binding: y
    /**
     * Parsed from the cached JSON in onCreate and may be null. When it is null, a successful login
     * goes straight to the map.
     */
    private var cityConfig: ConfigCiudad? = null

    /**
     * Every toggle passes a bundle from C.G, with the new state added, to l0.O0 and then persists
     * the state, so the choice is kept for the next visit.
     */
    fun onTosCheckedChanged(prefs: SharedPreferences, compoundButton: CompoundButton, checked: Boolean) {
        val bundle = C.G(CityData.getInstance().config)
        bundle.putBoolean("new_state", checked)
        l0.O0(this, "tos_checkbox_click", bundle)
        prefs.edit().putBoolean(PermissionsRequestActivity.getTosAcceptedKey(), checked).apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = y.c(layoutInflater)
        setContentView(binding.root)
        binding.l.text = getString(R.string.welcome_to, getString(R.string.app_name))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        l0.U()
        exRoutinesLogin = FirebaseRemoteConfig.getInstance().getLong("ex_routines_login")
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Only in this mode is the saved acceptance copied into the checkbox; otherwise the
        // checkbox keeps its layout default.
        if (exRoutinesLogin >= 1) {
            binding.j.visibility = View.GONE
            val accepted = prefs.getBoolean(PermissionsRequestActivity.getTosAcceptedKey(), false)
            binding.m.isChecked = accepted
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        val cityConfigJson = prefs.getString("last-city-config-v1", "")
        cityConfig = Gson().fromJson<ConfigCiudad>(cityConfigJson, cityConfigType)

        // Attached after the checked state is restored above, so that restoring does not fire this
        // listener and write an extra event.
        binding.m.setOnCheckedChangeListener { button, checked ->
            onTosCheckedChanged(prefs, button, checked)
        }

        // tos_accepted_label is formatted with the terms URL, the privacy URL and the app name,
        // and its links are then replaced by setLinkText.
        setLinkText(binding.n, getString(R.string.tos_accepted_label,
                getString(R.string.tos_url),
                getString(R.string.privacy_policy_url),
                getString(R.string.app_name)))
        try {
            binding.n.setMovementMethod(LinkMovementMethod.getInstance())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        binding.j.setOnClickListener { onSkipClicked(prefs, it) }
        binding.i.setOnClickListener { onRegisterClicked(prefs, it) }
    }

    /**
     * Continues only if the checkbox is ticked. It stores acceptance, passes user data to l0.O0 as
     * welcome_login_prompt_skip and opens the map. If the box is unticked, it only shows a toast.
     */
    fun onSkipClicked(prefs: SharedPreferences, v: View?) {
        if (binding.m.isChecked) {
            prefs.edit().putBoolean(PermissionsRequestActivity.getTosAcceptedKey(), true).apply()
            val bundle = Bundle()
            bundle.putString("user_id", UalabeeUser.getInstance().userId)
            bundle.putString("os", "android")
            bundle.putString("set_location_to", "user_report_search_bar")
            if (UalabeeUser.getInstance().location != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().location!!.latitude)
                bundle.putDouble("lng", UalabeeUser.getInstance().location!!.longitude)
            }
            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp())
            bundle.putString("user_gender", UalabeeUser.getInstance().getGender())
            // If cityConfig is null, the safe call yields null and toString turns it into the
            // string "null", so the key is always present.
            bundle.putString("city_id", cityConfig?.cityId.toString())
            l0.O0(this, "welcome_login_prompt_skip", bundle)
            launchMapsActivity()
        } else {
            Toast.makeText(applicationContext, R.string.please_accept_tos, Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchMapsActivity() {
        val intent = Intent(this, MapsActivity::class.java)
        // Marks the launch with first-launch set to true. Calling finish afterwards removes this
        // screen from the back stack, so Back does not return to it.
        intent.putExtra("first-launch", true)
        startActivity(intent)
        finish()
    }

    /**
     * Uses the same checks and bundle as onSkipClicked but sends the event
     * welcome_login_prompt_register. It starts LoginActivity with request code 3, which
     * onActivityResult checks for.
     */
    fun onRegisterClicked(prefs: SharedPreferences, v: View?) {
        if (binding.m.isChecked) {
            prefs.edit().putBoolean(PermissionsRequestActivity.getTosAcceptedKey(), true).apply()
            val bundle = Bundle()
            bundle.putString("user_id", UalabeeUser.getInstance().userId)
            bundle.putString("os", "android")
            bundle.putString("set_location_to", "user_report_search_bar")
            if (UalabeeUser.getInstance().location != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().location!!.latitude)
                bundle.putDouble("lng", UalabeeUser.getInstance().location!!.longitude)
            }
            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp())
            bundle.putString("user_gender", UalabeeUser.getInstance().getGender())
            bundle.putString("city_id", cityConfig?.cityId.toString())
            l0.O0(this, "welcome_login_prompt_register", bundle)
            startActivityForResult(Intent(this, LoginActivity::class.java), 3)
        } else {
            Toast.makeText(applicationContext, R.string.please_accept_tos, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Html.fromHtml turns anchor tags into URLSpans, and each one is swapped for a UrlClickSpan so
     * that taps stay inside the app. LinkMovementMethod is set so the spans receive clicks.
     */
    fun setLinkText(tv: TextView, html: String) {
        val sequence = Html.fromHtml(html)
        val strBuilder = SpannableStringBuilder(sequence)
        val urls = strBuilder.getSpans(0, sequence.length, android.text.style.URLSpan::class.java)
        for (span in urls) {
            replaceUrlSpan(strBuilder, span)
        }
        tv.text = strBuilder
        tv.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Start, end and flags are read before the old span is removed, because they can no longer be
     * queried afterwards. The new span covers the same range with the same flags.
     */
    fun replaceUrlSpan(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable = UrlClickSpan(span, this)
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    /**
     * Any URL other than the privacy policy URL is treated as the terms link, for both the WebView
     * title and the event name.
     */
    class UrlClickSpan(private val span: URLSpan, private val activity: LoginPromptActivity) : ClickableSpan() {
        override fun onClick(widget: View) {
            val bundle = C.G(CityData.getInstance().config)
            bundle.putString("url_clicked", span.url)
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("extra-hide-share-action", true)
            if (span.url == activity.getString(R.string.privacy_policy_url)) {
                intent.putExtra("title", activity.getString(R.string.privacy_policy_web_view_title))
                l0.O0(activity, "privacy_policy_link_click", bundle)
            } else {
                intent.putExtra("title", activity.getString(R.string.terms_of_usage_web_view_title))
                l0.O0(activity, "tos_link_click", bundle)
            }
            intent.putExtra("url", span.url)
            activity.startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Continues only after a successful return from LoginActivity with request code 3; a
        // cancelled login leaves the user on this screen.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Saves the id of the user who has just logged in.
            sharedPrefs.edit().putString("pref-key-previous-user-id", UalabeeUser.getInstance().userId).apply()
            if (cityConfig != null) {
                // binding.h is made visible while C.z0 runs and is hidden again in
                // onRoutinesTaskComplete on both paths.
                binding.h.visibility = View.VISIBLE
                C.z0(this, cityConfig!!.cityId).addOnCompleteListener { onRoutinesTaskComplete(it) }
            } else {
                launchMapsActivity()
            }
        }
    }

    fun onRoutinesTaskComplete(showRoutinesTask: Task<Boolean>) {
        // A failed task and a false result both fall back to the map.
        if (showRoutinesTask.isSuccessful && showRoutinesTask.result) {
            cityConfig?.let {
                // CityData is initialized from the cached config before favorite places are loaded
                // and the routines screen is started.
                CityData.getInstance().initialize(it)
                FavPlace.loadFavPlacesFromFirestore(this)
            }
            val intent = Intent(this, RoutinesSetupActivity::class.java)
            intent.putExtra("first-launch", true)
            // Forwards the remote config value as a Long, so the routines screen receives the same
            // number that was read in onCreate.
            intent.putExtra("extra-force-login", exRoutinesLogin)
            startActivity(intent)
            finish()
            binding.h.visibility = View.GONE
        } else {
            binding.h.visibility = View.GONE
            launchMapsActivity()
        }
    }

    companion object
}
