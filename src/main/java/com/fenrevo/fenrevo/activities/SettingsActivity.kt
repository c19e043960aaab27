/*
 * Shows the settings screen as a framework preference fragment inside this activity, and links
 * each preference to a picker dialog, the about-us dialog or another activity. The activity copies
 * its incoming city extras, the application context and its support fragment manager into
 * companion fields. The fragment and its nested listeners read those fields back, because they are
 * static nested classes. A picker's choice goes from its callback into the fragment's companion
 * save functions, which write default shared preferences and build an event bundle for l0.O0. The
 * change-city flow comes back through this activity's onActivityResult with code 22, which
 * forwards the result to the activity's own caller and closes settings.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.text.Html
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import com.microsoft.clarity.Q4.P
import com.microsoft.clarity.Q4.n0
import com.microsoft.clarity.Q4.y0
import com.microsoft.clarity.U4.B0
import com.microsoft.clarity.U4.D0
import com.microsoft.clarity.U4.S0
import com.microsoft.clarity.d5.l0
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.UalabeeUser
import pe.treep.app.R

/**
 * The companion fields are filled in onCreate, so any getter called before this activity is
 * created returns null, and each new instance overwrites the values of the previous one.
 */
class SettingsActivity : com.microsoft.clarity.O4.b() {
    /**
     * lateinit: reading it before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: P

    /**
     * Code 22 is the change-city request that changeCityPreferenceListener starts on this
     * activity. Its result code and data are passed unchanged to whoever opened settings, and
     * settings then closes. Other codes only reach super.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 22) {
            setResult(resultCode, data)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the fragment is attached, because the fragment's listeners and save functions
        // build intents and user properties from this static context.
        appContext = applicationContext
        // Either extra may be missing, which leaves the field null. City ids then become the text
        // "null" in preference keys and event bundles.
        cityConfig = intent.getParcelableExtra<ConfigCiudad>("extra-config-ciudad")
        cityLocation = intent.getParcelableExtra<ConfigCiudad>("extra-city-location")
        this.binding = P.c(this.layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.f.e)
        // This title is replaced by the setTitle call at the end of onCreate.
        title = this.getString(R.string.settings_activity_description)
        // Kept for the fragment: the preference fragment lives in the framework fragment API, but
        // the picker dialogs are shown through this support manager.
        SettingsActivity.fragmentManager = supportFragmentManager
        // PreferenceFragment is a framework fragment, so it must be committed through
        // getFragmentManager and not the support manager. replace leaves a single settings
        // fragment in the frame.
        getFragmentManager().beginTransaction().replace(R.id.userProfileFragmentFrame, SettingsFragment())
            .commit()
        //Habilitamos el botón arriba
        this.supportActionBar?.setDisplayShowTitleEnabled(true)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setHomeButtonEnabled(true)
        // The last title set wins, so the bar shows R.string.settings.
        setTitle(R.string.settings)
    }




    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow enabled in onCreate arrives as android.R.id.home and is sent to the back
        // dispatcher, so Up behaves exactly like Back.
        if(item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Static holders, so nested classes with no reference to the activity can reach the city
     * config, the city location, the context and the host fragment manager.
     */
    companion object {
        private var appContext: Context? = null
        private var cityConfig: ConfigCiudad? = null
        private var cityLocation: ConfigCiudad? = null
        private var fragmentManager: FragmentManager? = null

        fun getCityLocation(): ConfigCiudad? {
            return cityLocation
        }

        fun getCityConfig(): ConfigCiudad? {
            return cityConfig
        }

        fun getAppContext(): Context? {
            return appContext
        }

        /**
         * Returns the support manager saved in onCreate. Callers skip showing their dialog when it
         * is null, but they still register the callback.
         */
        fun getHostFragmentManager(): FragmentManager? {
            return fragmentManager
        }
    }

     /**
      * Static nested class with no reference to the outer activity, which is why it reaches the
      * city config, context and fragment manager through the companion getters.
      */
     class SettingsFragment : PreferenceFragment() {
         /**
          * Attached to part of the about-us credits text. A tap replaces the about-us dialog with
          * a second dialog whose eight buttons each open one fixed page in WebViewActivity.
          */
         class LibraryLinkSpan(
            private val fragment: SettingsFragment,
            private val parentDialog: Dialog
        ) : ClickableSpan() {
            override fun onClick(widget: View) {
                val linkDialog = Dialog(fragment.getActivity())
                val librariesBinding = y0.c(LayoutInflater.from(fragment.getActivity()))
                linkDialog.setContentView(librariesBinding.root)
                val w = linkDialog.window
                if (w != null) {
                    // Replaces the default window background with the transparent colour resource.
                    // This step is skipped when the dialog has no window.
                    w.setBackgroundDrawable(ColorDrawable(fragment.getResources().getColor(R.color.transparent)))
                }
                linkDialog.show()
                // One listener serves all eight buttons and picks the page by view id. An id
                // outside the list opens nothing but still closes the dialog.
                val l = View.OnClickListener { v ->
                    when (v.id) {
                        R.id.layoutBtn1 -> {
                            val i1 = Intent(SettingsActivity.getAppContext(), WebViewActivity::class.java)
                            i1.putExtra("url", "https://github.com/daimajia/AndroidImageSlider")
                            fragment.startActivity(i1)
                        }
                        R.id.layoutBtn2 -> {
                            val i2 = Intent(SettingsActivity.getAppContext(), WebViewActivity::class.java)
                            i2.putExtra("url", "https://github.com/square/picasso")
                            fragment.startActivity(i2)
                        }
                        R.id.layoutBtn3 -> {
                            val i3 = Intent(SettingsActivity.getAppContext(), WebViewActivity::class.java)
                            i3.putExtra("url", "https://github.com/JakeWharton/NineOldAndroids")
                            fragment.startActivity(i3)
                        }
                        R.id.layoutBtn4 -> {
                            val i4 = Intent(SettingsActivity.getAppContext(), WebViewActivity::class.java)
                            i4.putExtra("url", "https://github.com/ToxicBakery/ViewPagerTransforms")
                            fragment.startActivity(i4)
                        }
                        R.id.layoutBtn5 -> {
                            val i5 = Intent(SettingsActivity.getAppContext(), WebViewActivity::class.java)
                            i5.putExtra("url", "http://www.jsoup.org")
                            fragment.startActivity(i5)
                        }
                        R.id.layoutBtn6 -> {
                            val i6 = Intent(SettingsActivity.getAppContext(), WebViewActivity::class.java)
                            i6.putExtra("url", "https://code.google.com/p/google-gson/")
                            fragment.startActivity(i6)
                        }
                        R.id.layoutBtn7 -> {
                            val i7 = Intent(
                                SettingsActivity.getAppContext(),
                                WebViewActivity::class.java
                            )
                            i7.putExtra("url", "http://www.unbescape.org/")
                            fragment.startActivity(i7)
                        }

                        R.id.layoutBtn8 -> {
                            val i8 = Intent(SettingsActivity.getAppContext(), WebViewActivity::class.java)
                            i8.putExtra("url", "https://github.com/umano/AndroidSlidingUpPanel")
                            fragment.startActivity(i8)
                        }
                    }
                    // Runs after every branch, so the library dialog closes whenever a page is
                    // opened.
                    linkDialog.dismiss()
                }
                librariesBinding.v.setOnClickListener(l)
                librariesBinding.w.setOnClickListener(l)
                librariesBinding.x.setOnClickListener(l)
                librariesBinding.y.setOnClickListener(l)
                librariesBinding.z.setOnClickListener(l)
                librariesBinding.A.setOnClickListener(l)
                librariesBinding.B.setOnClickListener(l)
                librariesBinding.C.setOnClickListener(l)
                // The parent about-us dialog closes right after the library dialog is shown, so
                // only one of the two stays on screen.
                parentDialog.dismiss()
            }

        }

        /**
         * Request code 1 is the data-collection opt-in started from the checkbox listener. Result
         * 0 equals Activity.RESULT_CANCELED, which covers a back press as well as a decline, and
         * it unchecks the box. Any other result leaves the checkbox as the tap left it.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == 1) {
                when (resultCode) {
                    0 -> {
                        val preference =
                            findPreference(getString(R.string.pref_key_data_collection)) as CheckBoxPreference
                        preference.setChecked(false)
                    }
                }
            }
        }

        public override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Every findPreference below expects its key to be in this XML. A missing key returns
            // null, and the chained call on it then throws.
            addPreferencesFromResource(R.xml.user_profile_preferences)

            //About_us
            findPreference(getString(R.string.pref_key_about_us)).setOnPreferenceClickListener { preference ->
                //All the Analytics logs
                val bundleAnalytics = Bundle()
                bundleAnalytics.putString("user_id", UalabeeUser.getInstance().userId)
                bundleAnalytics.putString("os", "android")
                // Location is optional: lat and lng are added only when the user object has one.
                if (UalabeeUser.getInstance().location != null) {
                    bundleAnalytics.putDouble(
                        "lat",
                        UalabeeUser.getInstance().location.latitude
                    )
                    bundleAnalytics.putDouble(
                        "lng",
                        UalabeeUser.getInstance().location.longitude
                    )
                }
                bundleAnalytics.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().birthdayTimestamp
                )
                bundleAnalytics.putString(
                    "user_gender",
                    UalabeeUser.getInstance().gender
                )
                // The event name and bundle are handed to l0.O0 before the dialog is built.
                l0.O0(
                    activity,
                    "about_us",
                    bundleAnalytics
                )
                val dialog = Dialog(getActivity())
                val aboutUsBinding = n0.c(LayoutInflater.from(getActivity()))
                dialog.setContentView(aboutUsBinding.root)
                val w = dialog.window
                w?.setBackgroundDrawableResource(R.color.transparent)
                // A false flag hides this view, but its click listener is still attached further
                // down.
                if (!resources.getBoolean(R.bool.show_blog_about_us_option)) {
                    aboutUsBinding.o.visibility = View.GONE
                }
                // Both strings take the app name as a format argument.
                aboutUsBinding.x.text = resources.getString(
                    R.string.all_rights_reserved,
                    resources.getString(R.string.app_name)
                )
                aboutUsBinding.t.contentDescription = resources.getString(
                    R.string.logo_blanco_description,
                    resources.getString(R.string.app_name)
                )

                dialog.show()
                // A one-element array holds the count so the lambda can change it across calls. It
                // starts at 0 each time the about-us dialog opens. Long presses one to three only
                // raise it to 3 and return false, which leaves each press unconsumed. The fourth
                // and every later long press in the same dialog flip beta-mode-unlocked.
                val secretCount = intArrayOf(0) // "Contador" del easter egg
                aboutUsBinding.t.setOnLongClickListener {
                    if (secretCount[0] < 3) {
                        secretCount[0]++
                        return@setOnLongClickListener false
                    }
                    val defaultSharedPreferences: SharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(activity)
                    // Example: a stored false, or no value, becomes true and the toast uses
                    // R.string.enabled. A stored true becomes false and the toast uses
                    // R.string.disabled.
                    val unlockedNow: Boolean =
                        defaultSharedPreferences.getBoolean("beta-mode-unlocked", false)
                    defaultSharedPreferences.edit().putBoolean("beta-mode-unlocked", !unlockedNow)
                        .apply()
                    Toast.makeText(
                        activity,
                        if (!unlockedNow) getString(
                            R.string.special_mode_toggle,
                            getString(R.string.enabled)
                        ) else getString(R.string.special_mode_toggle, getString(R.string.disabled)),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Returning true consumes the long press.
                    true
                }
                try {
                    // Flags 0 asks for no extra package data; only versionCode and versionName are
                    // needed for the label.
                    val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    aboutUsBinding.C.text = getString(
                        R.string.app_version_label,
                        pInfo.versionCode,
                        pInfo.versionName
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    // If the app's own package is not found, the label keeps its layout text.
                    e.printStackTrace()
                }
                val completeText =
                    getString(R.string.app_uses_open_source_libs, resources.getString(R.string.app_name))
                // The span runs from the first occurrence of the libs text up to, but not
                // including, the first period anywhere in the full sentence. The resource must
                // therefore contain the libs text with a period after it, or setSpan gets invalid
                // bounds.
                val librariesTextStart = completeText.indexOf(getString(R.string.libs))
                val librariesTextEnd = completeText.indexOf(".")
                // The movement method is what turns taps on the ClickableSpan into onClick calls.
                aboutUsBinding.A.movementMethod = LinkMovementMethod.getInstance()
                // BufferType.SPANNABLE makes getText return a Spannable that can be changed in
                // place, so the cast on the next line holds.
                aboutUsBinding.A.setText(completeText, TextView.BufferType.SPANNABLE)
                val s = aboutUsBinding.A.text as Spannable
                // The span gets this fragment and the about-us dialog, so it can start activities
                // and close this dialog.
                s.setSpan(LibraryLinkSpan(this, dialog), librariesTextStart, librariesTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                // Shared by the social, blog and web buttons. The two deep-link branches first try
                // an ACTION_VIEW intent and fall back to WebViewActivity when startActivity
                // throws, for example when no app can handle the link. The other branches go
                // straight to the web view. Every tap closes the about-us dialog.
                val linksOnClickListener = View.OnClickListener { v ->
                    when (v.id) {
                        R.id.layoutBtnTwitter -> try {
                            startActivity(
                                Intent(
                                    "android.intent.action.VIEW",
                                    Uri.parse(resources.getString(R.string.about_us_twitter_deeplink))
                                )
                            )
                        } catch (e: Exception) {
                            val i2 = Intent(SettingsActivity.getAppContext(), WebViewActivity::class.java)
                            i2.putExtra("title", "Twitter")
                            i2.putExtra(
                                "url",
                                resources.getString(R.string.about_us_twitter)
                            )
                            startActivity(i2)
                        }
                        R.id.layoutBtnInstagram -> {
                            val i3 = Intent(SettingsActivity.getAppContext(), WebViewActivity::class.java)
                            i3.putExtra("title", "Instagram")
                            i3.putExtra(
                                "url",
                                resources.getString(R.string.about_us_instagram)
                            )
                            startActivity(i3)
                        }
                        R.id.layoutBtnFacebook -> try {
                            //Detect if fb is installed
                            startActivity(
                                Intent(
                                    "android.intent.action.VIEW",
                                    Uri.parse(resources.getString(R.string.about_us_facebook_deeplink))
                                )
                            )
                        } catch (e: Exception) {
                            val i4 = Intent(SettingsActivity.getAppContext(), WebViewActivity::class.java)
                            i4.putExtra("title", "Facebook")
                            i4.putExtra(
                                "url",
                                resources.getString(R.string.about_us_facebook)
                            )
                            startActivity(i4)
                        }
                        R.id.layoutBtnBlog -> {
                            val i5 = Intent(SettingsActivity.getAppContext(), WebViewActivity::class.java)
                            i5.putExtra("title", getString(R.string.our_company))
                            i5.putExtra("url", "https://transit-app.example/company/")
                            startActivity(i5)
                        }
                        R.id.layoutBtnWeb -> {
                            val i6 = Intent(SettingsActivity.getAppContext(), WebViewActivity::class.java)
                            i6.putExtra("title", "Web")
                            i6.putExtra(
                                "url",
                                resources.getString(R.string.about_us_web_site)
                            )
                            startActivity(i6)
                        }
                    }
                    dialog.dismiss()
                }
                // The terms string is formatted with the terms URL and then parsed as HTML, so its
                // anchor becomes a link.
                val shareTermsText: String = getString(R.string.tos, getString(R.string.tos_url))
                // From API 24 the overload with flags is used; older versions only have the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    aboutUsBinding.v.text = Html.fromHtml(shareTermsText, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    aboutUsBinding.v.text = Html.fromHtml(shareTermsText)
                }
                // The anchor parsed from the HTML responds to taps only with this movement method
                // set.
                aboutUsBinding.v.movementMethod = LinkMovementMethod.getInstance()
                aboutUsBinding.r.setOnClickListener(linksOnClickListener)
                aboutUsBinding.p.setOnClickListener(linksOnClickListener)
                aboutUsBinding.s.setOnClickListener(linksOnClickListener)
                aboutUsBinding.q.setOnClickListener(linksOnClickListener)
                aboutUsBinding.o.setOnClickListener(linksOnClickListener)
                // Returning true marks the preference click as handled.
                true
            }

            //WALK
            findPreference(getString(R.string.pref_key_walk_results_activity)).setOnPreferenceClickListener { preference ->
                val defaultSharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this.activity)
                // S0.f() supplies the picker, and w.h receives the stored distance, which is 500
                // when nothing has been saved yet.
                val w = S0.f()
                val walk = defaultSharedPreferences.getFloat("pref-key-walk-results-activity", 500f)
                w.h(walk)
                val hostFragmentManager = getHostFragmentManager()
                if (hostFragmentManager != null) {
                    w.show(hostFragmentManager, "user_set_walk")
                }
                // The callback receives a map read for its "key" and "name" entries. It saves the
                // map with the city id that cityConfig holds at the moment the callback runs.
                w.i { walk ->
                    val integer: Int? = cityConfig?.cityId
                    saveWalkDistance(walk, integer, this@SettingsFragment.activity)
                }
                true
            }

            // Wrapped in run so its local preference name does not clash with the change-city
            // preference declared later. The transport list is built once, when the fragment is
            // created.
            run {
                //TRANSPORT TYPES
                val preference =
                    findPreference(getString(R.string.pref_key_transport_types_results_activity))
                // A copy, so the insert below leaves the config's own list untouched. It is null
                // when there is no city config or the config has no types, and then no all option
                // is added.
                val transportTypes : ArrayList<TransportType>? = getCityConfig()?.transportTypes?.let { ArrayList(it) }
                //Añadimos el "todos" con ID 0
                val allOption = TransportType(0, "Todos", "", "", "", false, null, "")
                // The "all" choice with ID 0 is put at the head of a copy of the config's list.
                transportTypes?.add(0, allOption)
                preference.setOnPreferenceClickListener { preference ->
                    val defaultSharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(this.activity)
                    val tt = D0.f()
                    // The key carries the city id as a suffix, so each city keeps its own choice;
                    // without a config the suffix is the text null. -1 marks a value that was
                    // never saved.
                    val last = defaultSharedPreferences.getInt(
                        "pref-key-transport-type-results-activity_" + (getCityConfig()?.cityId
                            ?: null), -1
                    )
                    // First open for this city: the default is 1, or 3 when any listed type has id
                    // 3. Example: ids 0, 1, 3 give 3, while ids 0, 1, 2 give 1. The default is
                    // saved at once, so later opens take the else branch.
                    if (last < 0) {
                        //Por defecto, si la lista contiene el tipo 3, el default sera el tipo 3
                        var defaultTypeId = 1
                        if (transportTypes != null) {
                            for (tr in transportTypes) {
                                if (tr.component1() == 3) defaultTypeId =
                                    3
                            }
                        }
                        tt.i(defaultTypeId)
                        defaultSharedPreferences.edit()
                            .putInt(
                                "pref-key-transport-type-results-activity_" + (getCityConfig()?.cityId
                                    ?: null), defaultTypeId
                            ).apply()
                    } else {
                        // The key exists at this point, so the fallback 0 applies only if the key
                        // disappears between the two reads.
                        tt.i(
                            defaultSharedPreferences.getInt(
                                "pref-key-transport-type-results-activity_" + (getCityConfig()?.cityId
                                    ?: null), 0
                            )
                        )
                    }
                    // The list may be null when the city config is missing.
                    tt.j(transportTypes) //Establecemos la lista de tipos de transporte
                    val hostFragmentManager = getHostFragmentManager()
                    if (hostFragmentManager != null) {
                        tt.show(hostFragmentManager, "user_set_transport_type")
                    }
                    // component1 and component2 are the first two properties of TransportType. The
                    // chosen pair is passed on to saveTransportType under the current city's id.
                    tt.h { transportType ->
                        val transportTypeId = transportType.component1()
                        val transportTypeName = transportType.component2()
                        saveTransportType(
                            this@SettingsFragment.activity,
                            transportTypeId,
                            transportTypeName,
                            getCityConfig()?.cityId
                        )
                    }
                    true
                }
            }

            //Boton para cambiar de ciudad.
            val preference = findPreference(getString(R.string.pref_key_change_city))
            // When unlock_all_cities is false, the preference is both disabled and removed from
            // the screen.
            preference.setOnPreferenceClickListener(changeCityPreferenceListener(this))
            preference.setEnabled(resources.getBoolean(R.bool.unlock_all_cities))
            if (resources.getBoolean(R.bool.unlock_all_cities) == false) {
                // Preference.getParent exists only from API 26, so older versions remove the
                // preference through the root screen, which finds direct children only.
                if (Build.VERSION.SDK_INT >= 26) {
                    val pg = preference.parent
                    pg?.removePreference(preference)
                } else {
                    preferenceScreen.removePreference(preference)
                }
            }
            findPreference(getString(R.string.pref_key_transfer_results_activity)).setOnPreferenceClickListener { preferenceT ->
                val defaultSharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this.activity)
                val b = B0.a()
                // getInt throws ClassCastException when the stored value is a Boolean, so that
                // case passes 0 instead. getAll lets the code check the stored type without
                // reading it as an int.
                if (defaultSharedPreferences.contains("pref_key_transfer_results_activity") && defaultSharedPreferences.getAll()
                        .get("pref_key_transfer_results_activity") is Boolean
                ) {
                    b.f(0)
                } else {
                    b.f(
                        defaultSharedPreferences.getInt(
                            "pref_key_transfer_results_activity",
                            0
                        )
                    )
                }
                val hostFragmentManager = getHostFragmentManager()
                if (hostFragmentManager != null) {
                    b.show(hostFragmentManager, "user_set_transfer")
                }
                // The callback is attached after show. It holds only the fragment and reads the
                // city id when it runs.
                b.e(TransferCallback(this@SettingsFragment))
                true
            }
            // Looked up by a literal key, not a string resource. The bundle carries the boolean
            // stored under the preference's own key when the listener runs. Returning false leaves
            // the click to the preference's default handling.
            findPreference("pref_key_traffic").setOnPreferenceClickListener { preference ->
                val b = Bundle()
                b.putString("user_id", UalabeeUser.getInstance().userId)
                b.putString("os", "android")
                b.putBoolean(
                    "show_traffic",
                    preference.preferenceManager.sharedPreferences.getBoolean(
                        preference.key,
                        false
                    )
                )
                //add the user location if we have
                if (UalabeeUser.getInstance().location != null) {
                    b.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                    b.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                }
                b.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().birthdayTimestamp
                )
                b.putString("user_gender", UalabeeUser.getInstance().gender)
                l0.O0(SettingsActivity.getAppContext(), "show_traffic_toggle", b)
                false
            }
            val pref_data_collection =
                findPreference(getString(R.string.pref_key_data_collection))
            // Unchecking sets data_collection_enabled to "false" on the user right away. Checking
            // does not set it here; it opens the opt-in screen with request code 1, and a cancel
            // result unchecks the box again in onActivityResult.
            pref_data_collection.setOnPreferenceClickListener { preference ->
                val checkboxPreference = preference as CheckBoxPreference
                //If they disable this option, we mark data collection as disabled for the user.
                if (!checkboxPreference.isChecked()) {
                    UalabeeUser.getInstance().setUserProperty(
                        SettingsActivity.getAppContext(),
                        "data_collection_enabled",
                        "false"
                    )
                    println("preference.isEnabled() = " + checkboxPreference.isChecked())
                } else {
                    // have them read and accept
                    val i1 = Intent(
                        SettingsActivity.getAppContext(),
                        DataCollectionOptInActivity::class.java
                    )
                    i1.putExtra("comes-from-settings", true)
                    // CLEAR_TOP combined with SINGLE_TOP reuses an opt-in activity already at the
                    // top of the task instead of stacking another copy.
                    i1.addFlags(
                        (Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    )
                    startActivityForResult(
                        i1,
                        1
                    ) // we launch the activity and get a result with that activity indicating whether they want in or out
                }

                val b = Bundle()
                b.putString("user_id", UalabeeUser.getInstance().userId)
                b.putString("os", "android")
                // Carries preference.isEnabled, which is set from R.bool.data_collection_enabled
                // below.
                b.putBoolean("enabled", preference.isEnabled)
                //add the user location if we have
                if (UalabeeUser.getInstance().location != null) {
                    b.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                    b.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                }
                b.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().birthdayTimestamp
                )
                b.putString("user_gender", UalabeeUser.getInstance().gender)
                l0.O0(
                    SettingsActivity.getAppContext(),
                    "data_collection_toggle",
                    b
                )
                // Returning false leaves the click to the default handling.
                false
            }
            // Same rule as change city: a false flag disables the preference and removes it,
            // through its parent on API 26 and later.
            pref_data_collection.setEnabled(resources.getBoolean(R.bool.data_collection_enabled))
            if (resources.getBoolean(R.bool.data_collection_enabled) == false) {
                if (Build.VERSION.SDK_INT >= 26) {
                    val pg = pref_data_collection.parent
                    pg?.removePreference(pref_data_collection)
                } else {
                    preferenceScreen.removePreference(pref_data_collection)
                }
            }
        }

         /**
          * Listener for the change-city preference; it holds the fragment in order to reach its
          * activity.
          */
         class changeCityPreferenceListener(private val fragment: SettingsFragment) :
            Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.activity)
                val b = Bundle()
                b.putString("user_id", UalabeeUser.getInstance().userId)
                b.putString("os", "android")
                //add the user location if we have
                if (UalabeeUser.getInstance().location != null) {
                    b.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                    b.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                }
                b.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().birthdayTimestamp
                )
                b.putString("user_gender", UalabeeUser.getInstance().gender)
                // The class name stored under "from" is this listener's own class.
                b.putString("from", this::class.java.name)
                l0.O0(fragment.activity, "change_city_from_config", b)
                // The country and city ids fall back to -1 when they were never saved.
                val i = Intent(fragment.activity, CountriesActivity :: class.java)
                i.putExtra("extra-my-location", UalabeeUser.getInstance().location)
                i.putExtra(
                    "extra-pref-current-country-id",
                    defaultSharedPreferences.getInt("pref-current-country", -1)
                )
                i.putExtra(
                    "extra-pref-current-city-id",
                    defaultSharedPreferences.getInt("pref-current-city", -1)
                )
                i.putExtra("extra-city-location", cityLocation)
                // Started on the activity rather than the fragment, so the code 22 result reaches
                // SettingsActivity.onActivityResult, which forwards it and finishes.
                fragment.activity.startActivityForResult(i, 22)
                return true
            }

        }

        /**
         * Implements B0.b. Its method a receives the chosen option map and saves it with the city
         * id current at that moment.
         */
        class TransferCallback(private val fragment: SettingsFragment) : B0.b {
            override fun a(transfer: HashMap<String?, String?>?) {
                val integer: Int? = getCityConfig()?.cityId
                saveTransferPreference(transfer, integer, fragment.activity)
            }

        }

        companion object {
            /**
             * Writes the type id under a key with the city id as suffix, sends an event bundle to
             * l0.O0 and sets the user_transport_type property. Example: cityId 7 with id 3 stores
             * 3 under the key ending in _7. A null cityId gives the suffix null and the city_id
             * text "null".
             */
            fun saveTransportType(
                context: Context,
                transportTypeId: Int,
                transportTypeName: String,
                cityId: Int?
            ) {
                val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = defaultSharedPreferences.edit()
                // apply writes to disk asynchronously, but reads in this process see the new value
                // at once.
                editor.putInt("pref-key-transport-type-results-activity_" + cityId, transportTypeId)
                    .apply()

                //All the Analytics logs
                val bundleAnalytics = Bundle()
                bundleAnalytics.putString("user_id", UalabeeUser.getInstance().userId)
                bundleAnalytics.putString("os", "android")
                bundleAnalytics.putInt("transport_type_id", transportTypeId)
                bundleAnalytics.putString("transport_type_name", transportTypeName)
                if (UalabeeUser.getInstance().location != null) {
                    bundleAnalytics.putDouble(
                        "lat",
                        UalabeeUser.getInstance().location.latitude
                    )
                    bundleAnalytics.putDouble(
                        "lng",
                        UalabeeUser.getInstance().location.longitude
                    )
                }
                bundleAnalytics.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().birthdayTimestamp
                )
                bundleAnalytics.putString(
                    "user_gender",
                    UalabeeUser.getInstance().gender
                )
                bundleAnalytics.putString("city_id", cityId.toString())
                l0.O0(context, "change_transport_type", bundleAnalytics)
                UalabeeUser.getInstance().setUserProperty(
                    getAppContext(),
                    "user_transport_type",
                    transportTypeId.toString()
                )
            }

            /**
             * Only the "key" entry of the map is used, and it must hold an integer string.
             * Example: key "2" stores 2 under pref_key_transfer_results_activity, adds transfer 2
             * to the bundle and sets user_transfer to "2". A null map or missing key stores
             * nothing, but the event is still sent with the common fields. Storing an int here
             * replaces any Boolean value that the transfer picker checks for.
             */
            fun saveTransferPreference(
                transfer: HashMap<String?, String?>?,
                cityId: Int?,
                context: Context
            ) {
                val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                val b = Bundle()
                if (transfer != null) {
                    val key = transfer["key"]
                    key?.let {
                        // A non-integer key makes toInt throw NumberFormatException before
                        // anything is stored.
                        defaultSharedPreferences.edit()
                            .putInt("pref_key_transfer_results_activity", key!!.toInt())
                            .apply()
                        b.putInt("transfer", key!!.toInt())
                        UalabeeUser.getInstance()
                            .setUserProperty(getAppContext(), "user_transfer", key)
                    }
                }
                b.putString("user_id", UalabeeUser.getInstance().userId)
                b.putString("os", "android")
                if (UalabeeUser.getInstance().location != null) {
                    b.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                    b.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                }
                b.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().birthdayTimestamp
                )
                b.putString("user_gender", UalabeeUser.getInstance().gender)
                //add the city id
                b.putString("city_id", cityId.toString())
                l0.O0(context, "change_trip_pref_transfers", b)
            }

            /**
             * Example: key "800" stores 800.0 as a float, adds walking_distance 800.0 to the
             * bundle and sets user_walking_distance to "800". The "name" entry is stored as the
             * display text even when the key is missing. A missing name passes null to putString,
             * which removes the text entry.
             */
            fun saveWalkDistance(
                w: HashMap<String?, String?>,
                cityId: Int?,
                context: Context
            ) {
                val bundleAnalytics = Bundle()
                val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                // One editor is applied twice: the first apply writes the distance and the second
                // writes the text.
                val editorDefaultSharedPreferences = defaultSharedPreferences.edit()
                val Key = w["key"]
                Key?.let {
                    bundleAnalytics.putDouble("walking_distance", Key.toDouble())
                    editorDefaultSharedPreferences.putFloat(
                        "pref-key-walk-results-activity",
                        Key.toFloat()
                    ).apply()
                }
                editorDefaultSharedPreferences.putString(
                    "pref-key-walk-text-results-activity",
                    w["name"]
                ).apply()

                //All the Analytics logs
                bundleAnalytics.putString("user_id", UalabeeUser.getInstance().userId)
                bundleAnalytics.putString("os", "android")
                if (UalabeeUser.getInstance().location != null) {
                    bundleAnalytics.putDouble(
                        "lat",
                        UalabeeUser.getInstance().location.latitude
                    )
                    bundleAnalytics.putDouble(
                        "lng",
                        UalabeeUser.getInstance().location.longitude
                    )
                }
                bundleAnalytics.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().birthdayTimestamp
                )
                bundleAnalytics.putString(
                    "user_gender",
                    UalabeeUser.getInstance().gender
                )
                bundleAnalytics.putString("city_id", cityId.toString())
                l0.O0(context, "change_max_walking_distance", bundleAnalytics)
                // Passes the raw key text, which is null when the map has no key.
                UalabeeUser.getInstance().setUserProperty(
                    getAppContext(),
                    "user_walking_distance",
                    w["key"]
                )
            }
        }
    }
}
