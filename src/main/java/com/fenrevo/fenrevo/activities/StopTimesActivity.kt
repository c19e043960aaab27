/*
 * Shows one stop's timetable as pager tabs for working days, Saturdays and Sundays. The stop, city
 * config, trip, route and arrival come either from intent extras or, when the config extra is
 * missing, from a deep link whose stop is fetched through loadStop. Both paths end in setUpViews,
 * which sets up the toolbar and the arrival-info banner and then starts loadStopTimes. That
 * coroutine refills the three shared JSONArray fields by service_id and calls setUpTabs to build
 * the pager. A connectivity receiver, registered in onResume and removed in onPause, closes the
 * screen when the network drops, and the share menu item builds an analytics bundle and a deep
 * link that leads back here.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import com.fenrevo.fenrevo.objects.Trip
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.cityConfigType
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.V
import com.microsoft.clarity.Q4.q0
import com.microsoft.clarity.V4.C1
import com.microsoft.clarity.d5.l0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import pe.treep.app.R
import java.util.ArrayList
import java.util.Calendar

/**
 * The three times arrays are reused across reloads, so loadStopTimes empties them before each
 * fill, and setUpTabs only reads them after that fill.
 */
class StopTimesActivity : b() {

    /**
     * Assigned from V.c(layoutInflater) at the start of onCreate, before any other member reads
     * it; the coroutines touch its views only after returning to the main dispatcher.
     */
    private lateinit var binding: V

    /**
     * Created in onCreate before the deep-link branch can return early, so onResume and onPause
     * always have an instance to register and unregister.
     */
    private var receiver: BroadcastReceiver? = null

    //Receive the JSONArray
    private val workingDaysTimes = JSONArray()
    /**
     * Holds only rows whose service_id parses to 2; setUpTabs adds it as a page only when it is
     * non-empty.
     */
    private val saturdayTimes = JSONArray()
    /**
     * Holds only rows whose service_id parses to 3; on a Sunday setUpTabs selects its page when
     * present.
     */
    private val sundayTimes = JSONArray()
    /**
     * Set in onCreate before handleDeepLink runs, because handleDeepLink and handleReferrer both
     * read it.
     */
    private var prefs: SharedPreferences? = null

    //Objects received as intent extras
    private var cityConfig: ConfigCiudad? = null
    private var stop: Stop? = null
    private var color: String? = null
    private var stopArrival: StopArrival? = null
    private var trip: Trip? = null
    private var route: Route? = null
    /**
     * Stays -1 when the extra is absent; it is passed unchanged to every page fragment through
     * C1.d.
     */
    private var delayMs: Long = -1
    /**
     * Set only by a deep link with at least three path segments; while it is null or empty,
     * loadStopTimes takes the shape id from trip or from stopArrival instead.
     */
    private var shapeId: String? = null
    /**
     * The latest loadStopTimes coroutine. It runs in GlobalScope, which has no tie to the activity
     * lifecycle, so setUpViews cancels it before starting a new one and onDestroy cancels it too.
     */
    private var stopTimesJob: Job? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = V.c(layoutInflater)
        setContentView(binding.root)

        println("Extras = " + if (intent.extras == null) "NULL" else "NOT null")
        if (intent.extras != null) {
            println("Extras Size = " + intent.extras!!.size())
        }

        try {
            // getLongExtra returns the -1 default when the extra is missing rather than throwing.
            delayMs = intent.getLongExtra("extra-delay", -1)

        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // Must be assigned before handleDeepLink below, which checks prefs for a saved city
        // config.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // On each connectivity broadcast, shows a toast and closes the screen when
        // isNetworkAvailable reports no connected network.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val networkAvailable = isNetworkAvailable
                if (!networkAvailable) {
                    Toast.makeText(
                        this@StopTimesActivity,
                        R.string.verify_internet_connection, Toast.LENGTH_LONG
                    ).show()
                    this@StopTimesActivity.finish()
                }
            }
        }

        // Whether this extra exists picks the path: extras from another screen, or a deep link.
        this.cityConfig = intent.getParcelableExtra<ConfigCiudad>("extra-config-ciudad")

        // On the deep-link path setUpViews runs only later, from loadStop, and only once a stop
        // has been fetched.
        if (cityConfig == null) {
            handleDeepLink()
            return
        }

        // Any of these extras may be null; setUpViews rejects only a null stop.
        stop = intent.getParcelableExtra("extra-stop");
        color = intent.getStringExtra("extra-color");
        stopArrival = intent.getParcelableExtra("extra-stop-arrival");
        trip = intent.getParcelableExtra("extra-trip");
        route = intent.getParcelableExtra("extra-route");

        setUpViews()
    }

    private fun handleDeepLink() {
        if (intent.data != null && intent.scheme != null) {
            println("getIntent().getData() = " + intent.data)
            println("getIntent().getScheme() = " + intent.scheme)
            handleReferrer()

            when (intent.scheme) {
                "ualabee", "http", "https" -> {
                    // Elvis binds tighter than ==, and && tighter than ||, so this reads as (at
                    // least one segment and the first is stop_times) or the host is stop_times.
                    if ((intent.data?.pathSegments?.size ?: 0) >= 1 && intent.data?.pathSegments?.get(0) ?: "" == "stop_times" || intent.data?.host == "stop_times") {
                        //Host has to be stop_times
                        val stopId: String? =  if (intent.data?.host == "stop_times") {
                            intent.data?.pathSegments?.getOrNull(0)
                        } else {
                            intent.data?.pathSegments?.getOrNull(1)
                        }
                        // lastPathSegment is null when the path has no segments; that case and an
                        // empty segment both become "-1".
                        var platform: String = intent.data?.lastPathSegment ?: ""
                        platform = if (platform.isNotEmpty()) {
                            platform
                        } else {
                            "-1"
                        }
                        // The toast does not stop processing: loadStop is still called with "-1"
                        // as its platform.
                        if (platform == "-1") {
                            Toast.makeText(
                                this, R.string.deep_link_broken, Toast.LENGTH_SHORT
                            ).show()
                        }

                        // The stop can only be loaded with a saved, non-empty city config; without
                        // one the user is sent to MapsActivity and this screen closes.
                        if (prefs?.contains("last-city-config-v1") == true && prefs?.getString(
                                "last-city-config-v1",
                                ""
                            ) != null && prefs?.getString("last-city-config-v1", "") != ""
                        ) {
                            // (size ?: 0) >= 3 is how this parses, so shapeId stays null for
                            // shorter paths.
                            if (intent.data?.pathSegments?.size ?: 0 >= 3) {
                                shapeId = if (intent.data?.host == "stop_times") {
                                    intent.data?.pathSegments?.get(1)
                                } else {
                                    intent.data?.pathSegments?.get(2)
                                }
                            }
                            val strJson = prefs?.getString("last-city-config-v1", "")
                            cityConfig = Gson().fromJson(strJson, cityConfigType)
                            // If the saved JSON parses to null, the screen falls back to
                            // MapsActivity just as when no config is saved.
                            if (cityConfig != null) {
                                if (stopId != null) {
                                    loadStop(stopId, platform)
                                }
                            } else {
                                startActivity(Intent(this, MapsActivity::class.java))
                                finish()
                            }
                        } else {
                            startActivity(Intent(this, MapsActivity::class.java))
                            finish()
                        }
                    }
                }
                else -> {
                }
            }
        }

    }

    /**
     * Fetches one stop by POSTing city_id = id and stop_id = platform to the stops/getById
     * endpoint on the IO dispatcher, then returns to Main. A "403" result or any exception ends
     * the screen with unknown_error; otherwise the decoded stop is stored and setUpViews starts
     * the timetable load. The returned Job is not kept anywhere.
     */
    fun loadStop(id: String, platform: String): Job {
        return GlobalScope.launch(Dispatchers.Main) {
            val stopLoaded = withContext(Dispatchers.IO) {
                try {
                    // Lenient parsing that ignores unknown keys lets the server add fields without
                    // breaking decoding of Stop.
                    val json = Json {
                        ignoreUnknownKeys = true
                        isLenient = true
                    }

                    val jsonData = JSONObject()
                    jsonData.put("city_id", id)
                    jsonData.put("stop_id", platform)
                    // The string from h.g() is used as the prefix of the endpoint path.
                    val url: String = com.microsoft.clarity.L4.h.g() + "stops/getById"
                    val localObject =
                        com.microsoft.clarity.L4.h.r(url, jsonData, "POST", com.microsoft.clarity.L4.a.a.toInt(), null)
                    // Indexing a missing "result" key throws, which the catch turns into null just
                    // like the "403" case.
                    return@withContext if (localObject["result"].toString() == "403") {
                        null
                    } else {
                        json.decodeFromString<Stop?>(
                            localObject.getJSONObject("result").toString()
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    return@withContext null
                }
            }

            // Exceptions thrown by setUpViews land here and close the screen with service_offline.
            try {
                if (stopLoaded == null) {
                    Toast.makeText(this@StopTimesActivity, R.string.unknown_error, Toast.LENGTH_SHORT).show()
                    this@StopTimesActivity.finish()
                } else {
                    stop = stopLoaded
                    setUpViews()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@StopTimesActivity, R.string.service_offline, Toast.LENGTH_LONG)
                    .show()
                this@StopTimesActivity.finish()
            }
        }
    }

    /**
     * Checks for a referral link only when no referrer uid is saved and the referred-by-link flag
     * is not true.
     */
    fun handleReferrer() {

        println(
            "PREF_KEY_REFERRER_UID = " + prefs?.getString(
                "pref-key-referrer-uid",
                ""
            )
        )
        println(
            "PREF_KEY_INSTALL_REFERRED_BY_LINK = " + prefs?.getBoolean(
                "pref-key-install-referred-by-link",
                false
            )
        )


        //Only look for a referrer link when no referrer has been saved yet
        if (prefs?.getString("pref-key-referrer-uid", "") == "" &&
            prefs?.getBoolean("pref-key-install-referred-by-link", false) != true
        ) {

            FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData: PendingDynamicLinkData? ->
                    // Get deep link from result (may be null if no link is found)
                    var deepLink: Uri? = null
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.link

                        // getBooleanQueryParameter is false when a parameter is absent or equals
                        // "false" or "0", so both invitedby and referrerName must be present with
                        // other values.
                        if (deepLink?.getBooleanQueryParameter("invitedby", false) == true &&
                            deepLink.getBooleanQueryParameter("referrerName", false)
                        ) {
                            // The third argument is the logEvent value, or an empty string when
                            // that parameter is absent or false.
                            l0.a1(
                                this,
                                deepLink.getQueryParameter("invitedby"),
                                deepLink.getQueryParameter("referrerName"),
                                if (deepLink.getBooleanQueryParameter(
                                        "logEvent",
                                        false
                                    )
                                ) deepLink.getQueryParameter("logEvent") else ""
                            )
                        }
                    }
                }
        }

    }

    /**
     * POSTs city_id, stop_id and shape_id to stops/getTimes on the IO dispatcher. A null
     * cityConfig or stop makes the !! throw, which is caught and yields null, as does a "403"
     * result. Back on Main it sorts the rows into the three arrays and always ends by calling
     * setUpTabs, even after a failure.
     */
    fun loadStopTimes(): Job {
        return GlobalScope.launch(Dispatchers.Main) {
            val timesLoaded = withContext(Dispatchers.IO) {
                try {
                    val jsonData = JSONObject()
                    jsonData.put("city_id", cityConfig!!.cityId)
                    jsonData.put("stop_id", stop!!.stopId.toString())
                    // Precedence: the deep-link shapeId, else trip's shape, else stopArrival's
                    // trip shape. Example: with shapeId null, trip null and
                    // stopArrival.trip.shapeId "S1", "S1" is sent.
                    jsonData.put("shape_id", if (shapeId.isNullOrEmpty()) { if (trip == null) { stopArrival?.trip?.shapeId } else { trip?.shapeId } } else { shapeId })
                    val url: String = com.microsoft.clarity.L4.h.g() + "stops/getTimes"
                    val localObject = com.microsoft.clarity.L4.h.r(
                        url, jsonData,
                        "POST",
                        com.microsoft.clarity.L4.a.a.toInt(),
                        null
                    )
                    if (localObject["result"].toString() != "403") {
                        return@withContext localObject
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return@withContext null
            }

            // binding.i is hidden whatever the outcome, before the result is checked.
            binding.i.visibility =  View.GONE

            // Emptying the arrays in place keeps the same instances while dropping rows from an
            // earlier load, for example when onNewIntent leads to a second setUpViews.
            for (times in listOf(workingDaysTimes, saturdayTimes, sundayTimes)) {
                while (times.length() > 0) times.remove(0)
            }
            // After a failure the arrays stay empty, so setUpTabs builds a pager with no pages.
            if (timesLoaded == null) {
                Toast.makeText(this@StopTimesActivity, R.string.unknown_error, Toast.LENGTH_SHORT).show()
            }
            if (timesLoaded != null) {
                // A non-numeric service_id throws inside the loop; rows sorted before it stay in
                // the arrays and setUpTabs still runs.
                try {
                    val jsonArray = timesLoaded.getJSONArray("result")
                    if (jsonArray.length() > 0) {
                        for (a in 0 until jsonArray.length()) {
                            // Rows keep the server's order within each array; service ids other
                            // than 1, 2 and 3 are dropped.
                            val timeObj = jsonArray.getJSONObject(a)
                            //SERVICE_ID = Tipo de horario (Laborable, Sabado, Domingo)
                            when (timeObj.getString("service_id").toInt()) {
                                1 -> workingDaysTimes.put(timeObj)
                                2 -> saturdayTimes.put(timeObj)
                                3 -> sundayTimes.put(timeObj)
                                else -> {}
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Toast.makeText(this@StopTimesActivity, "Sin info", Toast.LENGTH_SHORT)
                        .show()
                }
            }
            setUpTabs()
        }
    }

    /**
     * Shows banner binding.e until the "show-arrival-time-info" preference is true. The remote
     * config flag decides which dialog its watch button opens, and both dialogs set that
     * preference. When prefs is null the comparison is false, so no banner is shown.
     */
    fun setUpArrivalInfo() {
        val showArrivalsNewInterface =
            FirebaseRemoteConfig.getInstance().getBoolean("show_arrivals_new_interface")
        val showDialog = prefs?.getBoolean("show-arrival-time-info", false) == false
        if (showDialog) {
            binding.e.visibility = View.VISIBLE

            val watchButton = binding.e.findViewById<TextView>(R.id.watch)

            if (showArrivalsNewInterface) {
                watchButton.setOnClickListener { view -> showArrivalInfoNewDialog(view) }
            } else {
                watchButton.setOnClickListener { view -> showArrivalInfoDialog(view) }
            }
        }
    }

    /**
     * A click on m dismisses the dialog and a click on f opens the FAQ page. Every dismissal,
     * including one by back press or through m, runs onInfoDismissed, so this dialog marks the
     * info as seen however it is closed.
     */
    private fun showArrivalInfoNewDialog(view: View) {
        val dialog = Dialog(this)
        val arrivalInfoBinding: q0 =
            q0.c(LayoutInflater.from(this))

        dialog.apply {
            setContentView(arrivalInfoBinding.root)

            with(arrivalInfoBinding) {
                m.setOnClickListener { view ->
                    dismissDialog(
                        dialog,
                        view
                    )
                }
                f.setOnClickListener { view -> openArrivalTimesFaq(view) }

                l.text = getString(R.string.how_do_we_obtain_arrival_times, getString(R.string.app_name))

                j.f.visibility = View.VISIBLE
                h.e.visibility = View.VISIBLE
                // These texts are filled from literal values, not from the loaded stop's data.
                h.f.text = getString(R.string.minutes, "3")
                h.e.text = getString(R.string.next_arrivals_realtime, 6, 8)

                setOnDismissListener {
                    onInfoDismissed(it)
                }
            }

            // The transparent window background lets the layout's own background show at its
            // edges.
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            show()
        }
    }

    private fun dismissDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Opens WebViewActivity with the FAQ address passed in the "url" extra.
     */
    private fun openArrivalTimesFaq(view: View) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("url", "https://app.example/community/faqs/tiempos-de-arribo/")
        startActivity(intent)
    }

    /**
     * Persists the seen flag so setUpArrivalInfo skips the banner on later visits, and hides the
     * banner now.
     */
    private fun onInfoDismissed(dialog: DialogInterface) {
        prefs?.edit()?.putBoolean("show-arrival-time-info", true)?.apply()
        binding.e.visibility = View.GONE
    }

    /**
     * Older dialog: only btnOk marks the info as seen. Because it is cancelable, closing it by
     * back press or an outside tap leaves the preference unset and the banner visible.
     */
    private fun showArrivalInfoDialog(view: View) {

        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_arrival_time_info)
        dialog.setCancelable(true)
        if (dialog.window != null) {
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        }

        val btn = dialog.findViewById<Button>(R.id.btnOk)
        btn.setOnClickListener { view -> onInfoConfirmed(dialog, view) }
        dialog.show()
    }

    private fun onInfoConfirmed(dialog: Dialog, view: View) {
        prefs?.edit()?.putBoolean("show-arrival-time-info", true)?.apply()
        binding.e.visibility = View.GONE
        dialog.dismiss()
    }

    /**
     * Shared end of both loading paths. A null stop closes the screen; otherwise it styles the
     * toolbar and status bar, shows the stop name, sets up the banner and restarts the times load.
     */
    private fun setUpViews() {
        if (stop == null) {
            Toast.makeText(this, R.string.problem_with_stop, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setSupportActionBar(binding.l.e)

        binding.l.e.setBackgroundColor(resources.getColor(R.color.ualabee_main_color))
        println(shapeId)

        // statusBarColor only takes effect when the window draws system bar backgrounds and is not
        // translucent, so both flag changes must come before it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = resources.getColor(R.color.ualabee_main_color)

        supportActionBar?.title = stop?.stopName
        title = "Parada de la calle " + stop?.stopName

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        setUpArrivalInfo()

        // Cancelling first keeps an earlier load from refilling the shared arrays after this one.
        stopTimesJob?.cancel()
        stopTimesJob = loadStopTimes()
    }

    val isNetworkAvailable: Boolean
        get() {
            val connectivityManager =
                getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when there is no default network, which counts as
            // unavailable.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

    /**
     * Hides the loading views f and h and builds pages in the fixed order working days, Saturday,
     * Sunday, skipping empty arrays. It then selects a start page from the current weekday.
     */
    fun setUpTabs() {
        binding.f.cancelAnimation()
        binding.f.visibility = View.GONE
        binding.h.visibility = View.GONE

        val timeArrays: ArrayList<JSONArray> = ArrayList()
        if (workingDaysTimes.length() > 0) {
            timeArrays.add(workingDaysTimes)
        }
        if (saturdayTimes.length() > 0) {
            timeArrays.add(saturdayTimes)
        }
        if (sundayTimes.length() > 0) {
            timeArrays.add(sundayTimes)
        }

        // The adapter gets the same JSONArray instances held in the fields.
        val adapter = TimesPagerAdapter(supportFragmentManager, timeArrays)
        binding.j.adapter = adapter
        binding.k.setupWithViewPager(binding.j)

        //setCurrentItem (used below) starts at 0.
        //DAY_OF_WEEK starts at 1
        val dayOfWeek = Calendar.getInstance()[Calendar.DAY_OF_WEEK]
        // Calendar.DAY_OF_WEEK is 1 for Sunday and 7 for Saturday. On those days the page holding
        // that day's schedule is selected, or the first page when the day has no schedule.
        when (dayOfWeek) {
            // Example: on a Sunday with only working-day and Sunday rows, timeArrays is [working,
            // sunday], so page 1 is selected; with no Sunday rows indexOf gives -1, which is
            // coerced to 0.
            1 -> {
                binding.j.currentItem = timeArrays.indexOf(sundayTimes).coerceAtLeast(0)
            }
            7 -> {
                binding.j.currentItem = timeArrays.indexOf(saturdayTimes).coerceAtLeast(0)
            }
            else -> {
                binding.j.currentItem = 0
            }
        }
    }

    /**
     * setIntent makes later intent reads see the new link; handleDeepLink may then load another
     * stop and rerun setUpViews.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleDeepLink()
    }

    override fun onResume() {
        super.onResume()
        l0.Q0(this, intent)
        // Registered on every resume and paired with unregisterReceiver in onPause, so the
        // receiver is registered only while the screen is in the foreground.
        registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        // Cancelling keeps the Main continuation from touching the views of a destroyed activity.
        stopTimesJob?.cancel()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.web_view_menu, menu)
        return true
    }

    /**
     * Share builds an analytics bundle and a deep link to this stop's times; home closes the
     * screen and then falls through to the superclass call.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_share -> {
                val mShareText: String
                val bundle = Bundle()
                // Trip and route come only from extras; without both, names and ids are taken from
                // stopArrival's trip.
                if (trip != null && route != null) {
                    mShareText =
                        "Horarios del recorrido  " + route?.getRouteName() + " para la parada " + stop?.stopName
                    bundle.putString("route_name", route?.getRouteName())
                    bundle.putString("route_id", trip?.routeId)
                    bundle.putString("line_id", route?.routeId)
                    bundle.putString("line_name", route?.getRouteName())
                } else {
                    mShareText =
                        "Horarios del recorrido  " + stopArrival?.trip?.tripHeadSign + " para la parada " + stop?.stopName
                    bundle.putString("route_name", stopArrival?.trip?.tripHeadSign)
                    bundle.putString("route_id", stopArrival?.trip?.routeId)
                    bundle.putString("line_id", stopArrival?.trip?.routeId)
                    bundle.putString("line_name", stopArrival?.trip?.route?.getRouteName())
                }

                // When stop is null, null != "" is true and -1.0 is stored.
                if (stop?.stopLat != "") {
                    bundle.putDouble(
                        "lat",
                        stop?.stopLat?.toDouble() ?: -1.0
                    )
                }
                if (stop?.stopLon != "") {
                    bundle.putDouble(
                        "lng",
                        stop?.stopLon?.toDouble() ?: -1.0
                    )
                }
                bundle.putString("address", stop?.stopName)
                bundle.putString("stop_code", stop?.stopId)
                bundle.putString("city_id", cityConfig?.cityId.toString())

                if (UalabeeUser.getInstance().location != null) {
                    bundle.putDouble("user_lat", UalabeeUser.getInstance().location.latitude)
                    bundle.putDouble("user_lng", UalabeeUser.getInstance().location.longitude)
                }

                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
                bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                bundle.putString("user_id", UalabeeUser.getInstance().userId)

                l0.O0(this, "share_stop_times", bundle)

                val currentUser = FirebaseAuth.getInstance().currentUser
                val displayName = currentUser?.displayName
                val host = getString(R.string.deep_link_host)
                // Despite its name, this holds the city id, which handleDeepLink reads back as the
                // id passed to loadStop.
                val stopId = cityConfig?.cityId
                val shapeId = if (trip == null) stopArrival?.trip?.shapeId else trip?.shapeId
                val stopCode = stop?.stopId ?: null
                val userId = UalabeeUser.getInstance().userId
                val linkPath = "https://$host/stop_times/$stopId/$shapeId/$stopCode?" +
                        "invitedby=$userId&referrerName=${Uri.encode(displayName)}&logEvent=share_stop_times"
                val title: String = getString(R.string.stop_times_preview_title, getString(R.string.app_name))
                val description: String = mShareText
                val mailTitle: String = getString(R.string.shere_stop_times_title)
                val message: String = getString(R.string.share_stop_times_description, getString(R.string.app_name))
                val imageUrl: String? = null
                val returnToParent = false
                val trackEvent = true


                l0.l1(
                    linkPath,
                    title,
                    description,
                    mailTitle,
                    message,
                    imageUrl,
                    this,
                    returnToParent,
                    trackEvent
                )
                // Returning true marks the share item as handled, so the superclass is not called.
                return true
            }
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * One page per non-empty times array, in the order setUpTabs passed them.
     */
    inner class TimesPagerAdapter(
        fm: FragmentManager, timesJsonArray: ArrayList<JSONArray>
    ) : FragmentPagerAdapter(fm) {

        private var timeLists: ArrayList<JSONArray> = ArrayList()

        /**
         * Keeps the list passed in rather than a copy, so changes to that list would reach the
         * pager.
         */
        init {
            timeLists = timesJsonArray
        }

        override fun getCount(): Int {
            return timeLists.size
        }

        override fun getItem(i: Int): Fragment {
            // Each page fragment gets its array and the delay read from the launching intent.
            return C1.d(timeLists[i], delayMs)
        }

        /**
         * The title comes from the first row's service_id, which exists because setUpTabs passes
         * only non-empty arrays. The raw string is compared, so a row with service_id "01" is
         * sorted as 1 by toInt but gets an empty title here; any exception gives the title
         * "error".
         */
        override fun getPageTitle(position: Int): CharSequence {
            var title = ""
            try {
                when (timeLists[position]?.getJSONObject(0)?.getString("service_id")) {
                    "1" -> title = getString(R.string.stop_times_working_days)
                    "2" -> title = getString(R.string.stop_times_saturdays)
                    "3" -> title = getString(R.string.stop_times_sundays_holidays)
                    else -> {}
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return "error"
            }
            return title
        }
    }
}
