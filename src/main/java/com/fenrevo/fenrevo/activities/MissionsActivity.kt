/*
 * Shows the enabled missions from Firestore in a list and handles taps in one of two ways: it
 * claims the reward of a finished mission, or it sends the user to the screen where that mission's
 * action happens. onCreate takes the city config from the intent extra. When the extra is absent,
 * handleDeepLink rebuilds the config from the cached JSON plus a fresh fetch, or asks
 * CountriesActivity for it, and onActivityResult completes that path; on success each path calls
 * setupMissionList. The shared missions list is filled from the query and then merged with local
 * database rows by syncMissionProgress and with the server's claimed list by loadMissionProgress;
 * each merge calls notifyDataSetChanged afterwards. A claim marks the mission, shows a points
 * toast and calls the claimMissionRewards function, and ClaimCompleteListener passes the mission
 * to the DAO's e() once the call succeeds.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Mission
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.cityConfigType
import com.fenrevo.fenrevo.tasks.getCityConfig
import com.microsoft.clarity.N4.G0
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.A
import com.microsoft.clarity.d5.l0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.GlobalScope
import pe.treep.app.R

/**
 * The missions field is the one list read by the adapter and edited by both merges. onResume can
 * run before setupMissionList has installed an adapter, which is why its refresh is guarded.
 */
class MissionsActivity : b() {
    private lateinit var binding: A
    /**
     * Set from the intent extra, the cached JSON, the fetched config or the CountriesActivity
     * result. The tap handlers and the help item read the intent extra rather than this field, so
     * the deep-link paths also write the config back into the intent.
     */
    private var cityConfig: ConfigCiudad? = null
    /**
     * Assigned only when the intent carries no city config; handleDeepLink reads it through safe
     * calls.
     */
    private var preferences: SharedPreferences? = null
    /**
     * This same instance is handed to the adapter and never reassigned. Clearing it, adding to it,
     * or editing a mission's claimed or progress fields in place shows up after
     * notifyDataSetChanged.
     */
    private var missions =
        ArrayList<Mission>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = A.c(layoutInflater)
        val view = binding.root
        setContentView(view)
        setSupportActionBar(binding.e)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
        setTitle(R.string.missions_activity_title)
        // getParcelableExtra gives null when the extra is missing, and that null selects the
        // deep-link path below.
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        if (cityConfig == null) {
            println("ConfigCiudad null")
            preferences = PreferenceManager.getDefaultSharedPreferences(this)
            handleDeepLink()
        } else {
            println("ConfigCiudad NOT null")
            setupMissionList()
        }
    }

    /**
     * Installs the adapter with its tap callback, then loads the enabled missions. The list stays
     * empty until the Firestore query completes.
     */
    private fun setupMissionList() {
        binding.h.layoutManager = LinearLayoutManager(this)
        // The second callback argument is cast to Mission, and taps on claimed missions do
        // nothing. A mission is claimable once current_progress_value reaches completed_value: at
        // 5 of 5 the claim branch runs, while at 4 of 5 the start branch runs instead.
        binding.h.adapter = G0(missions) { _, it ->
            it as Mission
            if(!it.claimed) {
                if (it.current_progress_value >= it.completed_value) {
                    // When l0.B1 returns false, the flow stops at l0.o1; the mission is not marked
                    // and no request is sent.
                    if (!l0.B1(this@MissionsActivity)
                    ) {
                        l0.o1(
                            this@MissionsActivity,
                            false,
                            true
                        )
                    } else {
                        // Event parameters sent to l0.O0 under the name claim_mission_rewards. The
                        // lat and lng keys are present only when the user has a location.
                        val bundle = Bundle()
                        bundle.putString("user_id", UalabeeUser.getInstance().userId)
                        bundle.putString("os", "android")
                        if (UalabeeUser.getInstance().location != null) {
                            bundle.putDouble(
                                "lat",
                                UalabeeUser.getInstance().location.latitude
                            )
                            bundle.putDouble(
                                "lng",
                                UalabeeUser.getInstance().location.longitude
                            )
                        }
                        bundle.putLong(
                            "user_birthday_timestamp",
                            UalabeeUser.getInstance().birthdayTimestamp
                        )
                        bundle.putString(
                            "user_gender",
                            UalabeeUser.getInstance().gender
                        )
                        bundle.putString("mission_id", it.mission_id)
                        bundle.putString("mission_name", it.title)
                        bundle.putString("campaign_id", it.campaign_id)
                        bundle.putString("campaign_name", it.campaign_name)
                        bundle.putString("needed_action", it.needed_action)
                        bundle.putInt("reward_points", it.reward_points)
                        val configCiudad: ConfigCiudad? =
                            this@MissionsActivity.intent.getParcelableExtra("extra-config-ciudad")
                        // With no extra in the intent, configCiudad?.cityId.toString() yields the
                        // text "null" rather than a null value.
                        bundle.putString("city_id", configCiudad?.cityId.toString())
                        l0.O0(
                            this@MissionsActivity,
                            "claim_mission_rewards",
                            bundle
                        )
                        // claimed is set before the server replies, so the row re-renders as
                        // claimed at once and a second tap hits the !claimed guard. The listener's
                        // failure branch only logs and leaves the flag as it is.
                        it.claimed = true
                        (binding.h.adapter as G0?)!!.notifyDataSetChanged()
                        val inflater = layoutInflater
                        val layout: View =
                            inflater.inflate(
                                R.layout.toast_added_points,
                                findViewById(R.id.toast_layout)
                            )
                        // Worked example: reward_points 1 gives "+ 1 " followed by the singular
                        // string, while 10 gives "+ 10 " followed by the plural string.
                        var pointsEarned = "+ " + it.reward_points + " "
                        if (it.reward_points == 1) {
                            pointsEarned += getString(R.string.point)
                        } else {
                            pointsEarned += getString(R.string.points)
                        }
                        // photoUrl is null when there is no signed-in user or the user has no
                        // photo, and setImageURI then receives null.
                        layout.findViewById<ImageView>(R.id.ivProfilePicture).setImageURI(
                            FirebaseAuth.getInstance().currentUser?.photoUrl
                        )
                        layout.findViewById<TextView>(R.id.text).text = pointsEarned
                        val toast = Toast(applicationContext)
                        toast.view = layout
                        toast.show()
                        val functions = FirebaseFunctions.getInstance()
                        val gson = Gson()
                        // Gson serializes the whole Mission as the callable's data. The listener
                        // keeps the same Mission object so it can pass its mission_id to the DAO.
                        functions
                            .getHttpsCallable("claimMissionRewards")
                            .call(gson.toJson(it))
                            .addOnCompleteListener(ClaimCompleteListener(it))
                    }
                } else {
                    //start mission
                    val bundle = Bundle()
                    bundle.putString("user_id", UalabeeUser.getInstance().userId)
                    bundle.putString("os", "android")
                    if (UalabeeUser.getInstance().location != null) {
                        bundle.putDouble(
                            "lat",
                            UalabeeUser.getInstance().location.latitude
                        )
                        bundle.putDouble(
                            "lng",
                            UalabeeUser.getInstance().location.longitude
                        )
                    }
                    bundle.putLong(
                        "user_birthday_timestamp",
                        UalabeeUser.getInstance().birthdayTimestamp
                    )
                    bundle.putString(
                        "user_gender",
                        UalabeeUser.getInstance().gender
                    )
                    val configCiudad: ConfigCiudad? =
                        this@MissionsActivity.intent.getParcelableExtra("extra-config-ciudad")
                    bundle.putString("city_id", configCiudad?.cityId.toString())
                    bundle.putString("mission_id", it.mission_id)
                    l0.O0(
                        this@MissionsActivity,
                        "start_mission_button",
                        bundle
                    )

                    // A non-empty start_link takes priority over needed_action and is opened in
                    // WebViewActivity under the mission title.
                    if (it.start_link != "") {
                        val intent = Intent(this, WebViewActivity::class.java)
                        intent.putExtra("title", it.title)
                        intent.putExtra("url", it.start_link)
                        intent.putExtra("extra-config-ciudad", configCiudad)
                        startActivity(intent)
                    } else {
                        //start needed action
                        val action = it.needed_action
                        // Each group of action names maps to one screen. All extras of the current
                        // intent, the city config included, are copied so the target screen gets
                        // the same context.
                        if (action == "stop_security_vote" || action == "add_fav_place" ||
                            action == "stop_marker_click" || action == "check_user_report_details" ||
                            action == "app_share" || action == "heartbeat_marker_click" ||
                            action == "add_work_or_home" || action == "map_report_button_clicked"
                        ) {
                            val intent = Intent(this, MapsActivity::class.java)
                            intent.putExtras(this.intent)
                            this.startActivity(intent)
                        } else if (action == "line_details" || action == "fav_line_added") {
                            val intent = Intent(this, RoutesActivity::class.java)
                            intent.putExtras(this.intent)
                            this.startActivity(intent)
                        } else if (action == "vehicle_ocupancy_survey_response" ||
                            action == "trip_started" || action == "trip_mode_start" ||
                            action == "trip_quality_survey_response"
                        ) {
                            val intent = Intent(this, SearchPreviewActivity::class.java)
                            intent.putExtras(this.intent)
                            this.startActivity(intent)
                        } else if (action == "chat_message" || action == "reply_or_like_chat_message") {
                            val preferences =
                                PreferenceManager.getDefaultSharedPreferences(this)
                            // The chat target is built from the cached "last-city-config-v1" JSON,
                            // not from the config in the intent, but only when the parsed config
                            // is non-null. If the cache is empty or missing, fromJson can produce
                            // null, and no chat is opened.
                            val config = preferences.getString(
                                "last-city-config-v1", ""
                            )
                            var cityConfig =
                                Gson().fromJson<ConfigCiudad>(config, cityConfigType)
                            if (cityConfig != null) {
                                val target = Intent(this, ChatActivity::class.java)
                                target.putExtra("city-id", cityConfig.cityId.toString())
                                target.putExtra("extra-config-ciudad", cityConfig)
                                val newMessagesCount =
                                    preferences.getLong(
                                        "new_message_count_city_" + cityConfig.cityId,
                                        0L
                                    )
                                target.putExtra("new-messages-count", newMessagesCount)
                                startActivity(target)
                            }
                        } else {
                            // Any needed_action not listed above just closes this screen through
                            // the back dispatcher.
                            onBackPressedDispatcher.onBackPressed()
                        }
                    }
                }
            }
        }
        // Only documents whose enabled field equals true are fetched. On success the list is
        // cleared first, so running the query again does not duplicate entries.
        l0.h0()
            .collection("/global/maintenance/missions")
            .whereEqualTo("enabled", true)
            .get()
            .addOnCompleteListener(OnCompleteListener { task ->
                if (task.isSuccessful) {
                    missions.clear()
                    task.result?.let {
                        for (mission in it) {
                            missions.add(
                                Mission(
                                    mission
                                )
                            )
                            // Sorting runs after every add, so by the end of the loop the list is
                            // in Mission's own ordering.
                            missions.sort()
                        }
                    }
                    (binding.h.adapter as G0?)!!.notifyDataSetChanged()
                    // Progress is read from the local database on a background coroutine while
                    // the server progress request starts straight away. The two can finish in
                    // either order, and both only ever set claimed to true or copy the stored
                    // values.
                    GlobalScope.launch {
                        syncMissionProgress(missions)
                    }
                    // Starts the server read of claimed missions; it runs only when l0.B1 returns
                    // true.
                    loadMissionProgress()
                } else {
                    // If the query fails, the screen shows a toast and closes instead of showing
                    // an empty list.
                    Toast.makeText(this, R.string.couldnt_load_missions, Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }
            })
    }

    /**
     * Returns true only when an active network exists and reports itself connected. It is used
     * after a city fetch that returns no config, to decide whether to show the connection error.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Counts the rows returned by getAll, c() and d() on the IO dispatcher, counting a null result
     * as 0, then picks the assistant message on Main. The checks run in order, so the first match
     * wins: for example, total 6 with d() at 6 gives the not-started text even when c() is also 6.
     */
    private suspend fun updateAssistantText() {
        var totalEntries = 0
        var notStartedMissions = 0
        var claimedMissions = 0
        // This local val shadows the missions field and refers to the assistant TextView.
        val missions = findViewById<TextView>(R.id.assistant_text)
        withContext(Dispatchers.IO) {
            totalEntries = l0.Y(this@MissionsActivity).missionDao().getAll()?.size ?: 0
            claimedMissions = l0.Y(this@MissionsActivity).missionDao().c()?.size ?: 0
            notStartedMissions = l0.Y(this@MissionsActivity).missionDao().d()?.size ?: 0
        }
        withContext(Dispatchers.Main) {
            // Worked example: total 6, d() 2 and c() 6 gives the all-claimed text, while total 6,
            // d() 2 and c() 3 gives the halfway text. An empty table gives 0 == 0 on the first
            // check.
            if (totalEntries == notStartedMissions) {
                missions.setText(R.string.missions_not_started_yet)
            } else if (totalEntries == claimedMissions) {
                missions.setText(R.string.all_missions_claimed)
            } else {
                missions.setText(R.string.halfway_completing_missions)
            }
        }
    }


    /**
     * Reads the user's mission_progress document. Each claimed_missions entry is a map whose
     * "mission_id" value is compared with every loaded mission. A matching mission not yet claimed
     * is marked claimed in memory, and its id is passed to the DAO's e() on a coroutine. A failed
     * task or a missing document changes nothing but still refreshes the adapter.
     */
    fun loadMissionProgress() {
        if (l0.B1(this)) {
            l0.h0()
                .document(
                    "/global/users/mission_progress/" +
                            UalabeeUser.getInstance().userId
                ).get()
                .addOnCompleteListener { task: Task<DocumentSnapshot> ->
                    if (task.isSuccessful && task.result != null && task.result!!.exists()) {
                        // An absent claimed_missions field becomes an empty list through the elvis
                        // operator, so the loops simply do not run.
                        val claimed_missions =
                            task.result!!.get("claimed_missions") as ArrayList<HashMap<String, String>>? ?: ArrayList()
                        //loop for each claimed mission
                        for (mission_id in claimed_missions) {
                            //loop for each mission we have in app
                            for (mission in missions) {
                                //if mission_id is the same as claimed one and is not claimed yet
                                if (mission.mission_id == mission_id["mission_id"] &&
                                    !mission.claimed
                                ) {
                                    mission.claimed = true
                                    GlobalScope.launch {
                                        l0.Y(this@MissionsActivity).missionDao()
                                            .e(mission.mission_id)
                                    }
                                }
                            }
                        }
                    }
                    // recyclerView updated
                    (binding.h.adapter as G0?)!!.notifyDataSetChanged()
                }
        }
    }

    /**
     * Loads all local rows on IO, then applies them on Main, where view updates must happen. Each
     * in-memory mission is located in that list with indexOf, which compares using Mission's
     * equals. A mission with no local row keeps its values, and a null getAll result matches
     * nothing.
     */
    private suspend fun syncMissionProgress(
        missions: List<Mission>
    ) {
        // Cargar los datos de la base de datos local
        val all: List<Mission>? = withContext(Dispatchers.IO) {
            l0.Y(this@MissionsActivity.applicationContext).missionDao()
                .getAll()
        }
        withContext(Dispatchers.Main) {
            for (mission in missions) {
                val indexOf = all?.indexOf(mission) ?: -1
                if (indexOf >= 0) {
                    val missionFromDB = all?.get(indexOf)
                    if (missionFromDB != null) {
                        mission.current_progress_value = missionFromDB.current_progress_value
                        // Worked example: memory false and database true gives true; memory true
                        // and database false stays true.
                        mission.claimed = mission.claimed || missionFromDB.claimed
                    }
                }
            }
            (binding.h.adapter as G0?)?.notifyDataSetChanged()
        }
    }

    /**
     * Acts only for the three listed schemes; any other scheme, or an intent with neither data nor
     * scheme, leaves the screen without a list. If a non-empty config is cached, it fetches the
     * current config for that cityId. Otherwise it opens CountriesActivity for a result.
     */
    private fun handleDeepLink() {
        if (intent.data != null || intent.scheme != null) {
            when(intent.scheme) {
                "ualabee", "http", "https" -> {
                    if( preferences?.contains("last-city-config-v1") == true &&
                        preferences?.getString("last-city-config-v1", "")!="") {

                        val config = preferences?.getString(
                            "last-city-config-v1", "")
                        cityConfig = Gson().fromJson<ConfigCiudad>(
                            config, cityConfigType)
                        if (cityConfig != null) {
                            val configCiudad = cityConfig!!
                            println("LoadConfigCiudad")
                            println("LoadConfigCiudad" + configCiudad.cityId)
                            getCityConfig(this, configCiudad.cityId)
                                .addOnCompleteListener(
                                    OnCompleteListener { task: Task<*> ->
                                        if (task.isSuccessful && task.result != null) {
                                            // A failed fetch, or one whose result is null, does
                                            // nothing further.
                                            cityConfig = task.result as ConfigCiudad?
                                            if (cityConfig != null) {
                                                // The config must go back into the intent because
                                                // the tap handlers and the help item read the extra,
                                                // not the field.
                                                intent.putExtra("extra-config-ciudad", cityConfig)
                                                setupMissionList()
                                            } else {
                                                if (!isNetworkAvailable()) {
                                                    Toast.makeText(
                                                        this@MissionsActivity,
                                                        R.string.connection_error,
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }
                                        }
                                    })
                        } else {
                            val intent = Intent(
                                this,
                                CountriesActivity::class.java
                            )
                            // Request code 18 has to match the check in onActivityResult.
                            startActivityForResult(intent, 18)
                        }
                    } else {
                        val intent = Intent(this, CountriesActivity::class.java)
                        startActivityForResult(intent, 18)
                    }
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for request 18 continues, so a cancelled picker leaves the screen empty.
        // A null data intent, or one without the extra, stores a null config and still calls
        // setupMissionList.
        if (requestCode == 18) {
            when (resultCode) {
                RESULT_OK -> {
                    cityConfig = data?.getParcelableExtra("extra-config-ciudad")
                    intent.putExtra("extra-config-ciudad", cityConfig)
                    setupMissionList()
                }
            }
        }
    }

    /**
     * Keeps the claimed Mission so the reply can be applied to its local row. On success it passes
     * mission_id to the DAO's e() on a coroutine and refreshes the list. On failure it logs to
     * Logcat, writes a Crashlytics log line containing l0.k0(), and records the task's exception.
     */
    inner class ClaimCompleteListener(private val mission: Mission) :
        OnCompleteListener<HttpsCallableResult?> {
        override fun onComplete(task: Task<HttpsCallableResult?>) {
            if (task.isSuccessful) {
                GlobalScope.launch {
                    l0.Y(this@MissionsActivity).missionDao()
                        .e(mission.mission_id)
                }
                (binding.h.adapter as G0?)!!.notifyDataSetChanged()
            } else {
                Log.e("Utils", task.exception.toString(), task.exception)
                FirebaseCrashlytics.getInstance()
                    .log(
                        "E/" + ClaimCompleteListener::class.java.name + ": " +
                                "Utils.onComplete:Route: " + l0.k0()
                    )
                FirebaseCrashlytics.getInstance().recordException(task.exception!!)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.missions_activity_menu, menu)
        return true
    }

    /**
     * Home goes back through the dispatcher. Help logs points_help_button with from set to
     * MissionsActivity, then opens the points_help_url Remote Config value in WebViewActivity,
     * passing along the intent's city config.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                return true
            }
            R.id.help -> {
                val configCiudad: ConfigCiudad? =
                    intent.getParcelableExtra("extra-config-ciudad")
                val bundle = Bundle()
                bundle.putString("user_id", UalabeeUser.getInstance().userId)
                bundle.putString("os", "android")
                if (UalabeeUser.getInstance().location != null) {
                    bundle.putDouble(
                        "lat",
                        UalabeeUser.getInstance().location.latitude
                    )
                    bundle.putDouble(
                        "lng",
                        UalabeeUser.getInstance().location.longitude
                    )
                }
                bundle.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().birthdayTimestamp
                )
                bundle.putString(
                    "user_gender",
                    UalabeeUser.getInstance().gender
                )
                bundle.putString("city_id", configCiudad?.cityId.toString())
                bundle.putString("from", "MissionsActivity")
                l0.O0(
                    this,
                    "points_help_button",
                    bundle
                )
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("title", getString(R.string.help))
                val points_help_url =
                    FirebaseRemoteConfig.getInstance().getString("points_help_url")
                intent.putExtra("url", points_help_url)
                intent.putExtra("extra-config-ciudad", configCiudad)
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * l0.Q0 receives the current intent on every resume. On the coroutine, the merge and the
     * assistant text run one after the other, so the text is computed after progress has been
     * merged. The refresh below is skipped while the deep-link path has not yet set an adapter.
     */
    override fun onResume() {
        super.onResume()
        l0.Q0(this, intent)
        println("OnResume")
        GlobalScope.launch {
            syncMissionProgress(missions)
            updateAssistantText()
        }
        if (binding.h.adapter != null) {
            println("Enter in if on resume")
            (binding.h.adapter as G0).notifyDataSetChanged()
        }

    }
}
