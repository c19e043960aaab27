/*
 * Shows one stop in a two-tab pager (details and status) and lets the user mark it as a favorite.
 * onCreate either takes the city config and stop from intent extras and calls initViews, or, when
 * no config was passed, parses the launching link in handleDeepLink, which loads the config and
 * stop asynchronously and then calls initViews. initViews wires the toolbar and tab listener, then
 * in a main-thread coroutine loads favorites, arrivals and validated reports; setupTabs runs only
 * when both arrivals and reports arrive. A favorite tap shows an undo snackbar, and three seconds
 * later saveFavoriteStop subscribes to or unsubscribes from a messaging topic. onBackPressed hands
 * the favorite flags back to the caller, while the companion object keeps shared preferences,
 * cached report types and the loaders used here.
 */
package com.fenrevo.fenrevo.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.fragments.StopDetailsFragment
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.ReportType
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.objects.UserReport
import com.fenrevo.fenrevo.tasks.cityConfigType
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.S
import com.microsoft.clarity.U4.x0
import com.microsoft.clarity.V4.B1
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import com.varunest.sparkbutton.SparkButton
import java.io.File
import java.lang.reflect.Type
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.json.JSONObject
import pe.treep.app.R

/**
 * Most fields are nullable because the deep-link path fills them only after asynchronous loads,
 * while the extras path fills them in onCreate.
 */
class StopDetailsActivity : b() {

    /**
     * Inflated in onCreate before anything else, so every later method may read it.
     */
    private lateinit var binding: S
    private var cityConfig: ConfigCiudad? = null
    private var stop: Stop? = null
    private var stopColor: String? = null
    private var transportTypeId: Int? = null
    private var linkStopCode: String? = null
    /**
     * Stays -1 until a deep-link path segment parses as an integer; -1 makes handleDeepLink report
     * a broken link.
     */
    private var linkCityId = -1
    /**
     * Set from the sequence segment of a non-stop link; -1 when that segment is missing or not
     * numeric.
     */
    private var urlStopSequence = -1
    /**
     * Set only from stop links: segment 1 when the host is "stops" and there are at least three
     * segments, otherwise segment 2 when there are at least four.
     */
    private var urlStopNumber = -1
    private var tmpPicFile: File? = null
    /**
     * Comes from the "extra-open-reports" extra and only tags the status-tab parameters with
     * from=deep_link; the tab listener resets it after the first selection of tab 1.
     */
    private var openReports = false
    /**
     * The status-tab handler builds and passes its parameter bundle only when this list is
     * non-null and non-empty.
     */
    private var reports: ArrayList<ReportType>? = null
    /**
     * Starts as an empty list rather than null; fetchValidatedReports replaces it, and a null
     * result stops setupTabs from running.
     */
    private var stopAlerts: ArrayList<ReportType>? = ArrayList()
    private var favoriteButton: SparkButton? = null
    /**
     * Compared by stopId against the shown stop to decide whether the favorite button starts
     * checked.
     */
    private var favoriteStops: ArrayList<Stop>? = null
    private var stopArrivals: ArrayList<StopArrival>? = null
    /**
     * Kept so that onActivityResult can forward results to the details tab.
     */
    private var detailsFragment: StopDetailsFragment? = null
    /**
     * Set on any favorite tap, whether or not the change is saved.
     */
    private var favChanged = false
    /**
     * Becomes true only when the topic subscribe or unsubscribe call succeeds; onBackPressed
     * returns both flags to the caller.
     */
    private var favChangeComplete = false
    /**
     * Kept so a repeat call of initViews, for example after onNewIntent, can remove the old
     * listener before adding a new one.
     */
    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null

    /**
     * Builds the pager once: when an adapter is already set, nothing happens, so later calls never
     * rebuild the fragments. Needs non-null stop and cityConfig because of the !! casts.
     */
    private fun setupTabs() {
        val activity = this
        if (binding.l.adapter == null) {
            val tabFragmentsCreators = ArrayList<Fragment>()

            // Both fragments are created up front and held in the list, so the adapter hands back
            // the same instances instead of building new ones.
            val detailsFragment = StopDetailsFragment.newInstance(stop!!, cityConfig!!)
            this.detailsFragment = detailsFragment
            // The status fragment gets the current alerts, or an empty list when they are null.
            val stopStatusFragment = B1.a(stop!!, cityConfig!!, null, stopAlerts ?: ArrayList())
            stopStatusFragment.l(this)

            tabFragmentsCreators.add(detailsFragment)
            tabFragmentsCreators.add(stopStatusFragment)

            // Item count is the list size (two), and each position maps straight to the prebuilt
            // fragment at that index.
            binding.l.adapter = object : FragmentStateAdapter(this) {
                override fun getItemCount(): Int {
                    return tabFragmentsCreators.size
                }

                override fun createFragment(position: Int): Fragment {
                    return tabFragmentsCreators[position]
                }
            }

            // The mediator titles each tab through configureTab. It must be attached before
            // getTabAt(1) below, because the tabs only exist after attach.
            TabLayoutMediator(binding.m, binding.l) { tab, position ->
                activity.configureTab(tab, position)
            }.attach()

            // An empty alert list gives the check icon; a non-empty list gives the alert icon. For
            // example, size 0 shows the check and size 3 shows the alert. initViews calls this
            // only after confirming stopAlerts is non-null.
            if (stopAlerts != null && stopAlerts!!.size == 0) {
                binding.m.getTabAt(1)
                    ?.setIcon(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_check_with_white_bg
                        )
                    )
            } else {
                binding.m.getTabAt(1)
                    ?.setIcon(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.ic_alert_with_white_bg
                        )
                    )
            }

        }
    }

    /**
     * Position 0 gets the details title, and every other position gets the status title.
     */
    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        tab.text = if (position == 0) {
            getString(R.string.stop_details_tab_title)
        } else {
            getString(R.string.stop_details_status_tab_title)
        }
    }

    private fun launchPictureCapture() {
        // l0.n0 returns the intent for the file name tmp_stop_pic.webp. Request code 1 comes back
        // through onActivityResult, which passes it on to the details fragment.
        val intent = l0.n0(this, "tmp_stop_pic.webp")
        startActivityForResult(intent, 1)
    }

    private fun openSearchPreview(view: View) {
        // Opens the search preview with this stop's name and position as the start point, plus the
        // city config and the ad rotation time from MapsActivity.
        val i = Intent(this, SearchPreviewActivity::class.java)
        i.putExtra("extra-start-location-address", stop?.stopName)
        i.putExtra("position-a", stop?.getLatLng())
        i.putExtra("extra-config-ciudad", cityConfig)
        i.putExtra("ads-rotation-time-stop-details", MapsActivity.adRotationMillis)
        startActivity(i)
    }

    /**
     * Can run more than once: from onCreate, from each deep-link branch and from loadStopDetails.
     * Listener handling below is arranged so that repeat calls do not stack handlers.
     */
    private fun initViews() {
        val activity = this
        binding.e.k.setOnClickListener { view -> activity.openSearchPreview(view) }
        // The ?. chain skips both icon steps when the second tab does not exist yet.
        binding.m.getTabAt(1)?.setIcon(
            l0.C(
                R.drawable.ic_baseline_check_circle_24px,
                ContextCompat.getColor(this, R.color.holo_green_light),
                this
            )
        )
        binding.m.getTabAt(1)?.getIcon()?.setColorFilter(
            ContextCompat.getColor(this, R.color.holo_green_light),
            PorterDuff.Mode.SRC_IN
        )
        // Removes the listener from any earlier call, so tab 1 selections fire the handler only
        // once.
        tabSelectedListener?.let { binding.m.removeOnTabSelectedListener(it) }
        val tabListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position 1 is the status tab; selecting the details tab leaves openReports
                // unchanged.
                if (tab?.position == 1) {
                    if (reports != null && reports!!.isNotEmpty()) {
                        val user = UalabeeUser.getInstance()
                        val params = bundleOf(
                            "user_id" to user.userId,
                            "os" to "android",
                            "stop_id" to stop?.stopId,
                            "stop_lat" to stop?.stopLat?.toDouble(),
                            "stop_lng" to stop?.stopLon?.toDouble(),
                            "stop_address" to stop?.stopName,
                            "stop_transportation_type_id" to stop?.transportType?.transportTypeId,
                            "user_display_name" to user.displayName,
                            "user_nickname" to user.nickname,
                            "user_birthday_timestamp" to user.birthdayTimestamp,
                            "user_gender" to user.gender,
                            "city_name" to cityConfig?.cityName,
                            "city_id" to cityConfig?.cityId
                        )
                        // The type name is added only when the stop has a transport type.
                        stop?.transportType?.let {
                            params.putString(
                                "stop_transportation_type_name",
                                it.name
                            )
                        }

                        // User Open deep link
                        if (openReports) {
                            params.putString("from", "deep_link")
                        }

                        // Put user location
                        user.location
                        // Coordinates are added only when the user has a known location.
                        if (user.location != null) {
                            params.putDouble("lat", user.location.latitude)
                            params.putDouble("lng", user.location.longitude)
                        }
                        l0.O0(
                            activity,
                            "see_stop_reports",
                            params
                        )
                    }
                    // Reset on every selection of tab 1, so only the first view after a deep link
                    // carries from=deep_link.
                    openReports = false
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        }
        tabSelectedListener = tabListener
        binding.m.addOnTabSelectedListener(tabListener)

        // The listener above is already attached, but returning here prevents any use of a null
        // stop once the activity is finishing.
        if (stop == null) {
            Toast.makeText(activity, R.string.problem_with_stop, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // A stop without a transport type gets one looked up by l0.t0 from the config's transport
        // types, using the id from the intent (-1 when the extra was absent).
        if (stop?.transportType == null) {
            stop?.transportType = transportTypeId?.let {
                l0.t0(
                    cityConfig?.transportTypes,
                    it
                )
            }
        }

        val backButton = findViewById<ImageView>(R.id.button_back)
        backButton.setOnClickListener { view: View -> this.onBackClicked(view) }

        val toolbar = findViewById<Toolbar>(R.id.action_bar)

        toolbar.setBackgroundColor(
            ContextCompat.getColor(this, R.color.ualabee_main_color)
        )
        setSupportActionBar(toolbar)
        favoriteButton = findViewById(R.id.favorite)

        C.n0(this, favoriteButton)
        favoriteButton
            ?.setOnClickListener { view: View -> onFavoriteClicked(view) }
        // Falls back to the transport type's color. showOptionsDialog needs a non-null stopColor.
        if (stopColor == null) {
            stopColor = stop?.transportType?.color
        }
        // binding.k is shown while the data below loads, and hidden only when the tabs are built.
        binding.k.visibility = View.VISIBLE
        binding.e.l.text = stop?.stopName
        // A marquee scrolls only on a single line while the view is selected, so all three
        // settings are needed; it repeats three times.
        binding.e.l.ellipsize = TextUtils.TruncateAt.MARQUEE
        binding.e.l.setSingleLine(true)
        binding.e.l.setMarqueeRepeatLimit(3)
        binding.e.l.setSelected(true)
        binding.e.h
            .setOnClickListener { view -> onOptionsClicked(view) }

        // Runs on the main thread. The fetch functions switch to IO themselves, and the loads run
        // one after another, not in parallel.
        CoroutineScope(Dispatchers.Main).launch {
            favoriteStops = cityConfig?.let { C.R(it) }
            stopArrivals = fetchStopArrivals(
                cityConfig?.cityId,
                stop?.stopId
            )
            // stop is known to be non-null here because of the early return above.
            stopAlerts = fetchValidatedReports(
                cityConfig?.cityId,
                stop!!
            )
            favoriteStops?.forEach { s ->
                if (stop?.stopId == s.stopId) {
                    favoriteButton?.isChecked = true
                }
            }

            // Both loads must succeed. If either is null, the retry toast shows, binding.k stays
            // visible and no tabs are built.
            if (stopArrivals != null && stopAlerts != null) {
                // Add arrivals, one per route shape
                stop?.arrivals =
                    ArrayList(stopArrivals!!.distinctBy { stopArrival -> stopArrival.trip.shapeId })
                setupTabs()
                binding.e.h.visibility = View.VISIBLE
                binding.k.visibility = View.GONE
            } else {
                Toast.makeText(activity, R.string.error_retry_ten_seconds, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Parses links with the custom scheme, http or https. An intent without data or scheme, or
     * with any other scheme, leaves the screen unset. Three link shapes are handled: non-stop
     * links, which give city, sequence and stop code; stop links with host "stops"; and stop links
     * whose first path segment is "stops".
     */
    private fun handleDeepLink() {
        val i = getIntent()
        if (i.data != null && i.scheme != null) {
            println("getIntent().getData() = " + i.data)
            println("getIntent().getScheme() = " + i.scheme)
            // Checks for an invite referral before the link is parsed.
            logReferrer()
            // Source is deep link
            if (i.scheme == "ualabee" || i.scheme == "http" || i.scheme == "https") {

                // Stop links have "stops" as first path segment or as host
                val isStopLink = (i.data!!.pathSegments.size >= 2
                        && i.data!!.pathSegments[0] == "stops")
                        || i.data!!.host == "stops"
                // For a non-stop link, the city id is segment 0 under the custom scheme and
                // segment 1 under http(s). For example, custom-scheme path /7/3/ABC gives city 7,
                // sequence 3 and code ABC, while https path /p/7/3/ABC gives the same values
                // shifted by one segment.
                if (!isStopLink) {
                    var urlCityId = ""
                    // Source is firebase dynamic links
                    if ((i.data!!.pathSegments.getOrNull(1) != null && i.data!!.pathSegments[1].isNotEmpty())
                        || (i.scheme == "ualabee"
                                && i.data!!.pathSegments.getOrNull(0) != null
                                && i.data!!.pathSegments[0].isNotEmpty())
                    ) {
                        urlCityId = if (i.scheme == "ualabee") {
                            i.data!!.pathSegments[0]
                        } else {
                            i.data!!.pathSegments[1]
                        }
                    }
                    // A missing city id shows the broken-link toast and finishes the activity.
                    if (urlCityId.isEmpty()) {
                        Toast.makeText(this, R.string.deep_link_broken, Toast.LENGTH_SHORT)
                            .show()
                        finish()
                    }
                    var urlStopCode = ""
                    if (i.scheme == "ualabee") {
                        if (i.data!!.pathSegments.getOrNull(1) != null && i.data!!.pathSegments[1]
                                .isNotEmpty()
                        ) {
                            urlStopSequence = i.data!!.pathSegments[1].toIntOrNull() ?: -1
                        }
                        if (i.data!!.pathSegments.getOrNull(2) != null && i.data!!
                                .pathSegments[2]
                                .isNotEmpty()
                        ) {
                            urlStopCode = i.data!!.pathSegments[2]
                        }
                    } else {
                        if (i.data!!.pathSegments.getOrNull(2) != null && i.data!!.pathSegments[2].isNotEmpty()) {
                            urlStopSequence = i.data!!.pathSegments[2]
                                .toIntOrNull() ?: -1
                        }
                        if (i.data!!.pathSegments.getOrNull(3) != null && i.data!!.pathSegments[3].isNotEmpty()) {
                            urlStopCode = i.data!!.pathSegments[3]
                        }
                    }
                    // The sequence is -1 when its segment is missing or not a number.
                    if (urlStopSequence == -1) {
                        Toast.makeText(this, R.string.deep_link_broken, Toast.LENGTH_SHORT)
                            .show()
                        finish()
                    }
                    if (urlStopCode.isEmpty()) {
                        Toast.makeText(this, R.string.deep_link_broken, Toast.LENGTH_SHORT)
                            .show()
                        finish()
                    }
                    // Report types must be resolved first. On success the list is stored in the
                    // companion field, and only then are the config and stop loaded.
                    val task3 = getPromoTask(this)
                    val activity = this
                    Tasks.whenAllComplete(task3).addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val results = task.result
                            if (results[0].isSuccessful && results[0].result != null) {
                                reportTypes = results[0].result as ArrayList<ReportType>
                            }
                            GlobalScope.launch(Dispatchers.Main) {
                                // A non-numeric city id yields no config, and nothing further
                                // happens.
                                val config = urlCityId.toIntOrNull()?.let { loadConfigCiudad(it) }
                                cityConfig = config
                                if (config != null) {
                                    try {
                                        val result = C.Q(config.cityId, urlStopCode).await()
                                        // When the response or its "result" is null, toString
                                        // gives "null", which decodes to a null stop. initViews
                                        // then shows the problem toast and finishes.
                                        stop = Json { ignoreUnknownKeys = true }.decodeFromString(
                                            Stop.serializer().nullable,
                                            result?.getString("result").toString()
                                        )
                                        activity.initViews()
                                    } catch (e: Exception) {
                                        FirebaseCrashlytics.getInstance().recordException(e)
                                        e.printStackTrace()
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(
                                activity,
                                R.string.error_retry_ten_seconds,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    return
                }

                // For stop links, the stop code is always the last path segment.
                linkStopCode = i.data!!.lastPathSegment

                // Source is already setup web links
                if (i.data!!.host == "stops") {
                    if (i.data!!.pathSegments.size >= 3) {
                        urlStopNumber = i.data!!.pathSegments[1].toIntOrNull() ?: -1
                    }
                    if (i.data!!.pathSegments.getOrNull(0) != null && i.data!!.pathSegments[0]
                            .isNotEmpty()
                    ) {
                        linkCityId = i.data!!.pathSegments[0].toIntOrNull() ?: -1
                    }
                } else {
                    // Here segment 0 is "stops", so the city is segment 1. isStopLink guaranteed
                    // at least two segments, so index 1 exists.
                    if (i.data!!.pathSegments.size >= 4) {
                        urlStopNumber = i.data!!.pathSegments[2].toIntOrNull() ?: -1
                    }
                    if (i.data!!.pathSegments[1] != null && i.data!!.pathSegments[1]
                            .isNotEmpty()
                    ) {
                        linkCityId = i.data!!.pathSegments[1].toIntOrNull() ?: -1
                    }
                }
                // -1 means the city segment was missing or not numeric.
                if (linkCityId == -1) {
                    Toast.makeText(this, R.string.deep_link_broken, Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }

                // The saved config is used only when it exists and is not blank. Otherwise control
                // falls through to MapsActivity below.
                val preferences = preferences
                if (preferences != null && preferences.contains("last-city-config-v1")) {
                    val configStr = preferences.getString("last-city-config-v1", "")
                    if (configStr != null && configStr != "") {
                        cityConfig = Gson().fromJson<ConfigCiudad>(
                            configStr,
                            cityConfigType
                        )
                        if (cityConfig != null) {
                            val activity = this
                            // A saved config for another city is replaced by the one loaded for
                            // the link's city, and then the stop is fetched.
                            if (cityConfig!!.cityId != linkCityId) {
                                GlobalScope.launch(Dispatchers.Main) {
                                    cityConfig = loadConfigCiudad(linkCityId)
                                    if (cityConfig != null && linkCityId != -1 && linkStopCode != null) {
                                        GlobalScope.launch(Dispatchers.Main) {
                                            try {
                                                val result = C.Q(linkCityId, linkStopCode!!).await()
                                                stop = Json { ignoreUnknownKeys = true }.decodeFromString(
                                                    Stop.serializer().nullable,
                                                    result?.getString("result").toString()
                                                )
                                                activity.initViews()
                                            } catch (e: Exception) {
                                                FirebaseCrashlytics.getInstance().recordException(e)
                                                e.printStackTrace()
                                            }
                                        }
                                    } else {
                                        // When the config or stop code is missing, binding.k is
                                        // hidden if C.V returns false.
                                        if (!C.V(activity)) {
                                            binding.k.visibility = View.GONE
                                        }
                                    }
                                }
                                return
                            }
                            // The saved config already matches the link's city, so only the stop
                            // is fetched. A null stop code gives a null result and, through
                            // "null", a null stop.
                            GlobalScope.launch(Dispatchers.Main) {
                                val json = Json { ignoreUnknownKeys = true }
                                try {
                                    val result = linkStopCode?.let { C.Q(linkCityId, it) }?.await()
                                    val jsonStr =
                                        result?.getString("result")
                                            .toString()
                                    stop = json.decodeFromString(Stop.serializer().nullable, jsonStr)
                                    activity.initViews()
                                } catch (e: Exception) {
                                    FirebaseCrashlytics.getInstance()
                                        .recordException(e)
                                    e.printStackTrace()
                                }
                                if (!C.V(activity)) {
                                    binding.k.visibility = View.GONE
                                }
                            }
                            return
                        }
                    }
                }
                // Reached when there is no usable saved config: opens the map screen and closes
                // this one.
                var i1 = Intent(this, MapsActivity::class.java)
                startActivity(i1)
                finish()
            }
        }
    }


    /**
     * Routes through onBackPressed so the toolbar back button also returns the favorite flags.
     */
    private fun onBackClicked(view: View?) {
        onBackPressed()
    }

    /**
     * Flips the button at once and shows an undo snackbar, then disables the button until the
     * delayed save re-enables it. saveFavoriteStop reads the button's checked state when it runs
     * three seconds later. An undo that restored the old state therefore makes it apply the old
     * state again.
     */
    private fun onFavoriteClicked(view: View?) {
        favChanged = true
        favChangeComplete = false
        val favString: String
        // A one-element array so the undo lambda can write to it.
        val cancelled = booleanArrayOf(false)
        val removeFav: Boolean
        // A checked button means the tap removes the favorite. The button is unchecked, and the
        // snackbar says "remove".
        if (favoriteButton?.isChecked == true) {
            removeFav = true
            favString = getString(R.string.stop_details_remove_fav_stop)
        } else {
            removeFav = false
            favString = getString(R.string.stop_details_add_fav_stop)
        }
        favoriteButton?.isChecked = !removeFav
        val snack = Snackbar.make(
            window.decorView.findViewById(android.R.id.content),
            favString, Snackbar.LENGTH_SHORT
        )
        snack.setAction(
            getString(R.string.undo)
        ) { view: View? ->
            favoriteButton?.isChecked = removeFav
            favoriteButton?.isClickable = true
            favoriteButton?.isEnabled = true
            favoriteButton?.isFocusable = true
            cancelled[0] = true
        }
        // Matches the 3000 ms delay before the save, so the save starts as the snackbar ends.
        snack.setDuration(3000)
        snack.show()
        favoriteButton?.isClickable = false
        favoriteButton?.isEnabled = false
        favoriteButton?.isFocusable = false

        if (!cancelled[0]) {
            Handler(Looper.getMainLooper()).postDelayed({
                this@StopDetailsActivity.saveFavoriteStop()
            }, 3000)
        }
    }

    private fun onOptionsClicked(view: View) {
        showOptionsDialog()
    }

    /**
     * Needs non-null cityConfig, stop and stopColor because of the !! casts. Missing arrivals
     * become an empty list, and launchPictureCapture is passed in as the picture callback.
     */
    private fun showOptionsDialog() {
        val builder = x0.a(
            cityConfig!!,
            stop!!,
            stopColor!!,
            stop!!.arrivals ?: arrayListOf(),
            { launchPictureCapture() },
            this
        )

        builder.show(supportFragmentManager, "stop_details_options")
    }


    /**
     * Forwards every result, including request code 1 from launchPictureCapture, to the details
     * tab fragment when it exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        detailsFragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Result code 26 carries both favorite flags, and then the dispatcher performs the normal back
     * handling.
     */
    override fun onBackPressed() {
        val resultIntent = Intent()
        resultIntent.putExtra("stop_fav_changed", favChanged)
        resultIntent.putExtra("stop_fav_changed_complete", favChangeComplete)
        setResult(26, resultIntent)
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * binding must be inflated and preferences set before handleDeepLink, since the link path
     * reads both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = S.c(layoutInflater)
        setContentView(binding.root)

        openReports = intent.getBooleanExtra("extra-open-reports", false)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        stop = intent.getParcelableExtra("extra-stop")
        stopColor = intent.getStringExtra("extra-color")
        // -1 when the extra is absent. initViews then uses it to look up the stop's transport
        // type.
        transportTypeId = intent.getIntExtra("extra-transport-type-id", -1)
        tmpPicFile = File(filesDir.path + "/images/stop_pictures/tmp_stop_pic.webp")

        // A passed city config means the caller also supplied the stop. Without one, the stop must
        // come from a link.
        if (cityConfig == null) {
            handleDeepLink()
        } else {
            initViews()
        }
    }

    /**
     * setIntent is needed because handleDeepLink reads getIntent(), which would otherwise still
     * return the first intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Store the new intent in action
        setIntent(intent)
        // Update ui fields with new intent data
        handleDeepLink()
    }

    /**
     * The home item finishes without the result that onBackPressed sets.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        l0.Q0(this, intent)
    }

    /**
     * Runs only when no referrer uid is stored and the install is not yet marked as link-referred.
     * getBooleanQueryParameter is false for a missing parameter or one equal to "false" or "0", so
     * invitedby and referrerName must both be present and not false-like. logEvent is passed as an
     * empty string unless it too reads true. Binding the success listener to this activity removes
     * it when the activity stops.
     */
    private fun logReferrer() {
        val preferences = preferences
        println("PREF_KEY_REFERRER_UID = ${preferences?.getString("pref-key-referrer-uid", "")}")
        println("PREF_KEY_INSTALL_REFERRED_BY_LINK = ${preferences?.getBoolean("pref-key-install-referred-by-link", false)}")
        // Check if the install was not referred yet
        if (preferences != null &&
            preferences.getString("pref-key-referrer-uid", "")?.isEmpty() == true &&
            !preferences.getBoolean("pref-key-install-referred-by-link", false)
            ) {

            FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData ->
                    // Get deep link from result (may be null if no link is found)
                    var deepLink: Uri? = null
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.link
                        if (deepLink?.getBooleanQueryParameter(
                                "invitedby",
                                false
                            ) == true &&
                            deepLink.getBooleanQueryParameter(
                                "referrerName",
                                false
                            )
                        ) {
                            l0.a1(
                                this,
                                deepLink.getQueryParameter("invitedby"),
                                deepLink.getQueryParameter("referrerName"),
                                if (!deepLink.getBooleanQueryParameter("logEvent", false)
                                ) ""
                                else deepLink.getQueryParameter("logEvent")
                            )
                        }
                    }
                }
        }
    }

    /**
     * Decides from the button's checked state, read when the delayed call runs. Only true selects
     * the subscribe branch; false and null both go to removal. The topic name joins the city and
     * stop ids; for example, city 3 and stop "AB" give "city_3_stop_AB".
     */
    private fun saveFavoriteStop() {
        GlobalScope.launch(Dispatchers.Main) {
            val scope = this
            val saved: Boolean? = GlobalScope.async(Dispatchers.IO) {
                favoriteButton?.isChecked
            }.await()
            if (saved == null) {
                Toast.makeText(this@StopDetailsActivity, R.string.unknown, Toast.LENGTH_SHORT).show()
            }
            if (saved == true) {
                val params = Bundle()
                val user = UalabeeUser.getInstance()
                params.putString("user_id", user.userId)
                params.putString("os", "android")
                params.putString("city_id", cityConfig?.cityId.toString())
                params.putString("stop_id", stop?.stopId)
                params.putString("stop_name", stop?.stopName)

                stop?.getLatLng()?.let { params.putDouble("stop_lat", it.latitude) }
                stop?.getLatLng()?.let { params.putDouble("stop_lon", it.longitude) }

                l0.O0(
                    this@StopDetailsActivity,
                    "fav_stop_added",
                    params
                )
                // favChangeComplete is set only in the completion callback, after the topic call
                // ends.
                FirebaseMessaging.getInstance()
                    .subscribeToTopic("city_" + cityConfig?.cityId + "_stop_" + stop?.stopId)
                    .addOnCompleteListener { task -> onFavSubscribed(task, scope) }
            } else {
                val params = Bundle()
                val user = UalabeeUser.getInstance()
                params.putString("user_id", user.userId)
                params.putString("os", "android")
                params.putString("city_id", cityConfig?.cityId.toString())
                params.putString("stop_id", stop?.stopId)
                params.putString("stop_name", stop?.stopName)

                params.putString("stop_lat", stop?.getLatLng()?.latitude.toString())
                params.putString("stop_lng", stop?.getLatLng()?.longitude.toString())


                params.putString(
                    "from",
                    "stop"
                )
                l0.O0(
                    this@StopDetailsActivity,
                    "fav_stop_removed",
                    params
                )
                FirebaseMessaging.getInstance()
                    .unsubscribeFromTopic("city_" + cityConfig?.cityId + "_stop_" + stop?.stopId)
                    .addOnCompleteListener { task -> onFavUnsubscribed(task, scope) }
            }
            // Re-enabled as soon as the topic call is started, not when it completes.
            favoriteButton?.isClickable = true
            favoriteButton?.isEnabled = true
            favoriteButton?.isFocusable = true
        }
    }

    /**
     * Failure logs the exception, records it when present, shows a toast and leaves
     * favChangeComplete false. Success sets it to true. scope is used only for its class name in
     * the crash log.
     */
    private fun onFavSubscribed(task: Task<Void>, scope: CoroutineScope) {
        val msg: String
        if (!task.isSuccessful) {
            msg = "Se produjo un error al intentar guardar en tus paradas favoritas"
            Log.e(
                "StopDetailsActivity", task.exception.toString(),
                task.exception
            )
            FirebaseCrashlytics.getInstance().log(
                "E/"
                        + scope.javaClass.name
                        + "StopDetailsActivity:Stop: " + stop?.stopId
            )
            if (task.exception != null) {
                FirebaseCrashlytics.getInstance().recordException(task.exception!!)
            }
            Toast.makeText(this@StopDetailsActivity, msg, Toast.LENGTH_SHORT).show()
            return
        }
        favChangeComplete = true
        println("success")
    }

    /**
     * Mirrors onFavSubscribed for removal: only a successful unsubscribe sets favChangeComplete.
     */
    private fun onFavUnsubscribed(task: Task<Void>, scope: CoroutineScope) {
        val msg: String
        if (!task.isSuccessful) {
            msg = "Se produjo un error al intentar eliminar tus parada favorita"
            Log.e(
                "StopDetailsActivity",
                task.exception.toString(), task.exception
            )
            FirebaseCrashlytics.getInstance().log(
                (("E/"
                        + scope.javaClass.name
                        + "StopDetailsActivity:Stop: " + stop?.stopId))
            )
            if (task.exception != null) {
                FirebaseCrashlytics.getInstance().recordException(task.exception!!)
            }
            Toast.makeText(this@StopDetailsActivity, msg, Toast.LENGTH_SHORT).show()
            return
        }
        this@StopDetailsActivity.favChangeComplete = true
        println("success")
    }

    /**
     * State here is shared by every instance of the activity.
     */
    companion object {
        var cachedString: String? = null
        /** Firestore id of the stop shown (global/transportation/stops); empty while it has no record. */
        var stopId: String? = null

        /** Takes the stop's Firestore id that a picture upload reports, when it gives one. */
        fun updateStopFirestoreId(id: String?) {
            if (!id.isNullOrEmpty()) stopId = id
        }
        /**
         * Last writer wins: onCreate and getPromoTask both assign it.
         */
        private var preferences: SharedPreferences? = null
        /**
         * Filled by loadAlertTypes or read from the preference cache in getPromoTask.
         * handleDeepLink replaces it with the promo task's result.
         */
        private var reportTypes: ArrayList<ReportType> = ArrayList()

        /**
         * Returns null when either id is null or the fetch or decoding throws. Otherwise it
         * decodes the stop from the response's "result" text and returns that stop's arrivals.
         */
        suspend fun fetchStopArrivals(cityId: Int?, stopId: String?): ArrayList<StopArrival>? =
            withContext(Dispatchers.IO) {
                if (cityId == null || stopId == null) {
                    null
                } else {
                    try {
                        val result = C.Q(cityId, stopId).await()
                        Json { ignoreUnknownKeys = true }.decodeFromString(
                            Stop.serializer().nullable,
                            result?.getString("result").toString()
                        )?.arrivals
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        null
                    }
                }
            }

        /**
         * A null city id returns null without any request.
         */
        suspend fun fetchValidatedReports(cityId: Int?, stop: Stop): ArrayList<ReportType>? =
            withContext(Dispatchers.IO) {
                cityId?.let { getStopReportsAsync(it, stop).await() }
            }

        /**
         * Builds a GET URL with the city id and the URL-encoded stop id. For example, city 4 and
         * stop "A B" give ?cityId=4&stopId=A%20B. The body is parsed as a JSON list, and any
         * failure is recorded and becomes null.
         */
        fun getStopReportsAsync(cityId: Int, stop: Stop): Deferred<ArrayList<ReportType>?> {
            val userReportType = object : TypeToken<ArrayList<ReportType>>() {}.type
            val url = h.g() + "userReports/getValidatedStopReports"
            return GlobalScope.async {
                try {
                    val response = URL(url + "?cityId=" + cityId + "&stopId=" + Uri.encode(stop.stopId)).readText()
                    Gson().fromJson<ArrayList<ReportType>>(response, userReportType)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    null
                }
            }
        }

        /**
         * Posts {"city_id": cityId} through h.r and parses the "result" field's text as a config.
         * Any exception yields null.
         */
        suspend fun loadConfigCiudad(cityId: Int): ConfigCiudad? = withContext(Dispatchers.IO) {
            val url = h.g() + "/cities/getConfig"

            val configCiudadType: Type = object : TypeToken<ConfigCiudad>() {}.type
            try {
                val body = JSONObject()
                body.put("city_id", cityId)

                val result = h.r(
                    url, body, "POST", a.a, null
                ).get("result").toString()

                Gson().fromJson<ConfigCiudad>(result, configCiudadType)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()

                null
            }
        }

        /**
         * Clears the list, then refills it from the documents in /global/alert_types/stop and
         * caches the list as JSON under "pref-stop-report-types". The task completes with true
         * after a successful, non-empty read, and with the exception on failure.
         */
        fun loadAlertTypes(): Task<Any> {
            val taskSource = TaskCompletionSource<Any>()
            reportTypes = ArrayList()
            l0.h0()
                .collection("/global/alert_types/stop")
                .get()
                .addOnCompleteListener { alertTypeTask ->
                    if (alertTypeTask.isSuccessful && alertTypeTask.result!!
                            .size() > 0
                    ) {
                        for (document in alertTypeTask.result!!) {
                            if (document != null) {
                                reportTypes.add(ReportType(document))
                            }
                        }
                        preferences?.edit()?.putString("pref-stop-report-types", Gson().toJson(reportTypes))
                            ?.apply()
                        taskSource.trySetResult(true)
                    }
                }
                .addOnFailureListener { e -> taskSource.trySetException(e) }
            return taskSource.task
        }

        /**
         * Compares the promo document's "stop_reports_updated_at" in milliseconds with the stored
         * value. A newer remote value, for example 1000 against a stored 500, saves it and reloads
         * the alert types. An equal or older value uses the cached JSON, reloading only when that
         * cache parses to an empty list. With no preferences, the stored side is -1, so any
         * non-negative timestamp triggers a reload.
         */
        fun getPromoTask(context: Context?): Task<Any> {
            preferences = context?.let { PreferenceManager.getDefaultSharedPreferences(it) }
            val taskSource = TaskCompletionSource<Any>()
            l0.h0()
                .document("global/promo")
                .get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val document = task.result
                        if (document != null && document.exists()) {
                            if (task.result != null) {
                                Log.d(
                                    "StopDetailsActivity",
                                    "DocumentSnapshot data: " + task.result!!.data
                                )
                            }
                            try {
                                if (document.contains("stop_reports_updated_at")) {
                                    val updatedAt = document.getTimestamp("stop_reports_updated_at")
                                        ?.toDate()?.time
                                    if (updatedAt != null) {
                                        if (updatedAt > (preferences?.getLong(
                                                "stop_reports_updated_at",
                                                0L
                                            ) ?: -1L)
                                        ) {
                                            preferences?.edit()?.putLong("stop_reports_updated_at", updatedAt)
                                                ?.apply()
                                            // trySet* returns false instead of throwing when the
                                            // task is already complete. The completion and failure
                                            // listeners below can both fire, so this avoids a
                                            // second completion error.
                                            loadAlertTypes().addOnCompleteListener { _task: Task<Any> ->
                                                taskSource.trySetResult(reportTypes)
                                            }
                                                .addOnFailureListener { e: Exception? ->
                                                    if (e != null) {
                                                        taskSource.trySetException(e)
                                                    }
                                                }
                                        } else if (preferences?.contains("pref-stop-report-types") == true
                                            && preferences?.getString(
                                                "pref-stop-report-types",
                                                ""
                                            ) != ""
                                        ) {
                                            val listType = TypeToken.getParameterized(
                                                ArrayList::class.java,
                                                ReportType::class.java
                                            ).type
                                            reportTypes =
                                                Gson().fromJson<ArrayList<ReportType>>(
                                                    preferences?.getString("pref-stop-report-types", ""),
                                                    listType
                                                )
                                            if (reportTypes.size < 1) {
                                                loadAlertTypes().addOnCompleteListener { _task: Task<Any> ->
                                                    taskSource.trySetResult(reportTypes)
                                                }
                                                    .addOnFailureListener { e: Exception? ->
                                                        if (e != null) {
                                                            taskSource.trySetException(e)
                                                        }
                                                    }
                                                Toast.makeText(
                                                    context,
                                                    R.string.unknown_error,
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            } else {
                                                taskSource.trySetResult(reportTypes)
                                            }
                                        }
                                    } else {
                                        // A document without the timestamp, or with a null one,
                                        // resolves with the current list unchanged.
                                        taskSource.trySetResult(reportTypes)
                                    }
                                } else {
                                    taskSource.trySetResult(reportTypes)
                                }
                            } catch (e: Exception) {
                                taskSource.trySetException(e)
                                FirebaseCrashlytics.getInstance().recordException(e)
                                e.printStackTrace()
                            }
                        } else {
                            Log.d(
                                "StopDetailsActivity",
                                "No such document"
                            )
                            // A missing promo document fails the task, so the deep-link path shows
                            // the retry toast.
                            taskSource.trySetException(Exception("No such document"))
                        }
                    } else {
                        FirebaseCrashlytics.getInstance().log(
                            "E/StopDetailsActivity: StopReportsActivity.onComplete:Route: "
                                    + l0.k0()
                        )
                        FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                        Log.d(
                            "StopDetailsActivity",
                            "get failed with ",
                            task.exception
                        )
                        taskSource.trySetException(task.exception!!)
                    }
                }
            return taskSource.task
        }

        /**
         * Throws when stopLat or stopLon is null, because of the !! casts. The "delete" key is
         * added only when delete is non-null, and the type id only when the stop has a transport
         * type.
         */
        fun logStopEvent(
            cityConfig: ConfigCiudad, stop: Stop, stopColor: String,
            event: String, delete: Boolean?, context: Context?
        ) {
            val params = Bundle()
            val user = UalabeeUser.getInstance()
            params.putString("city_id", cityConfig.cityId.toString())
            params.putString("city_name", cityConfig.cityName)
            params.putString("user_id", user.userId)
            params.putString("os", "android")
            if (user.location != null) {
                params.putDouble("lat", user.location.latitude)
                params.putDouble("lng", user.location.longitude)
            }
            params.putLong("user_birthday_timestamp", user.birthdayTimestamp)
            params.putString("user_gender", user.gender)
            params.putString("from", StopDetailsActivity::class.java.name)
            params.putDouble("stop_lat", stop.stopLat!!.toDouble())
            params.putDouble("stop_lng", stop.stopLon!!.toDouble())
            params.putString("stop_color", stopColor)
            params.putString("stop_code", stop.stopId)
            params.putString("stop_address", stop.stopName)

            stop.transportType?.let {
                params.putInt(
                    "stop_transportation_type_id",
                    it.transportTypeId
                )
            }
            params.putString("stop_transportation_type_name", stop.transportType?.name)
            if (delete != null) params.putBoolean("delete", delete)
            l0.O0(context, event, params)
        }

        /**
         * Posts the city, stop and transport type ids to the given url. Reports are deduplicated
         * by id, keeping the first occurrence; for example, ids 5, 5, 7 become 5 and 7. A missing
         * "result" array returns an empty list, and an exception returns null.
         */
        suspend fun getStopReportsAsync(
            cityId: Int,
            stop: Stop,
            url: String
        ): ArrayList<UserReport>? {
            val userReportType: Type = object : TypeToken<UserReport>() {}.type
            return withContext(Dispatchers.IO) {
                try {
                    val body = JSONObject()
                    body.put("city_id", cityId)
                    body.put("stop_id", stop.stopId)
                    body.put("transport_type_id", stop.transportType?.transportTypeId)

                    val response = h.r(
                        url, body, "POST", a.a, null
                    )
                    val list = response.optJSONArray("result")
                    System.out.println("jsonArray = $list")

                    val l = arrayListOf<UserReport>()

                    // Checking and filtering repeated reports
                    fun checkIdenticalReport(thisReport: UserReport): Boolean {
                        val isIdentical = l.find { it.id == thisReport.id }

                        return isIdentical != null
                    }
                    // Parsing is skipped when the array's text equals "403", which also leaves the
                    // list empty.
                    if (list.toString() != "403" && list != null) {
                        val jsonSize = list.length()
                        for (i in 0 until jsonSize) {
                            val j = list.getJSONObject(i)
                            val userReport: UserReport =
                                Gson().fromJson(j.toString(), userReportType)

                            if (!checkIdenticalReport(userReport)) {
                                l.add(userReport)
                            }
                        }
                    }
                    val filteredList: ArrayList<UserReport> = l

                    return@withContext filteredList
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    return@withContext null
                }
            }
        }


        /**
         * Same request and deduplication as the url overload, but against the validated-reports
         * path. A missing "result" array returns null here instead of an empty list.
         */
        suspend fun loadValidatedReports(cityId: Int?, stop: Stop): ArrayList<UserReport>? {
            return withContext(Dispatchers.IO) {
                try {
                    val userReportList: ArrayList<UserReport>?
                    val body = JSONObject()
                    body.put("city_id", cityId)
                    body.put("stop_id", stop.stopId)
                    body.put("transport_type_id", stop.transportType?.transportTypeId)
                    val url = h.g() + "userReports/getValidatedStopReports"
                    val result = h.r(
                        url,
                        body,
                        "POST",
                        a.a,
                        null
                    ).optJSONArray("result")
                    if (result != null) {
                        userReportList = arrayListOf()

                        // Checking and filtering repeated reports
                        fun checkIdenticalReport(thisReport: UserReport): Boolean {
                            val isIdentical = userReportList.find { it.id == thisReport.id }

                            return isIdentical != null
                        }
                        // Each element is parsed on its own, and any element whose id is already
                        // in the list is skipped.
                        if (result.toString() != "403") {
                            for (i in 0 until result.length()) {
                                val thisReport: UserReport =
                                    Gson().fromJson(result.getJSONObject(i).toString(), UserReport::class.java)
                                if (!checkIdenticalReport(thisReport)) {
                                    userReportList.add(thisReport)
                                }
                            }
                        }
                    } else {
                        userReportList = null
                    }
                    userReportList
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }

        /**
         * Posts the city and stop ids to stops/getArrivals and decodes the "result" array
         * leniently. getJSONArray throws when the key is missing, which is recorded and returns
         * null. A null response gives "null" and so decodes to null.
         */
        suspend fun loadArrivals(cityId: Int?, stopId: String?): List<StopArrival>? {
            return try {
                val body = JSONObject()
                body.put("city_id", cityId)
                body.put("stop_id", stopId)
                val url = h.g() + "stops/getArrivals"
                val result = withContext(Dispatchers.IO) {
                    h.r(
                        url,
                        body,
                        "POST",
                        a.a,
                        null
                    )
                }?.getJSONArray("result").toString()
                val json = Json { isLenient = true; ignoreUnknownKeys = true }
                val stopArrivals = json.decodeFromString(ListSerializer(StopArrival.serializer()).nullable, result)
                stopArrivals
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
                null
            }
        }

        /**
         * Fetches the stop from the activity's linkCityId and linkStopCode and calls initViews. A
         * null code decodes to a null stop, so initViews then shows the problem toast and
         * finishes. binding.k is hidden afterwards whenever C.V returns false, whether or not
         * loading succeeded.
         */
        suspend fun loadStopDetails(activity: StopDetailsActivity) {
            val stopDetailsObject = activity.linkStopCode?.let {
                C.Q(
                    activity.linkCityId,
                    it
                )
            }?.await()

            try {
                val decodeStop = stopDetailsObject?.getString("result").toString()
                val json = Json { isLenient = true; ignoreUnknownKeys = true }
                activity.stop = json.decodeFromString(Stop.serializer().nullable, decodeStop)
                activity.initViews()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }

            if (!C.V(activity)) {
                activity.binding.k.visibility = View.GONE
            }
        }
    }
}
