/*
 * Shows the list of info cards for one city, filled from a local cache and from a remote query
 * that both start in loadCityInfos. The city config comes from the launching intent or, when the
 * city id or the config is missing, from JSON saved under "last-city-config-v1" in default
 * preferences. setupViews must create the adapter before either load callback touches it. The
 * cache result fills only an empty list. The remote result either fills an empty list or, when it
 * differs from what is shown, rewrites the cache and offers the new list through an indefinite
 * prompt that applies it on accept.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.QuerySnapshot
import com.google.gson.Gson
import com.fenrevo.fenrevo.objects.CityInfo
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.tasks.cityConfigType
import com.microsoft.clarity.N4.N
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

class CityInfoActivity : b() {
    /**
     * Defaults to 0 here, but onCreate sets it from "city-id", with -1 meaning the extra was
     * absent; loadCityInfos uses it to build the remote collection path.
     */
    private var cityId: Int = 0
    /**
     * The one list the adapter is built on; both load callbacks and onAcceptChanges change it in
     * place and then notify the adapter, so it is never replaced.
     */
    private val cityInfos: ArrayList<CityInfo> = ArrayList<CityInfo>()
    private var adapter: N? = null
    /**
     * Null until it is read from the intent or parsed from saved preferences; loadCityInfos
     * returns at once while it is null.
     */
    private var config: ConfigCiudad? = null
    private var preferences: SharedPreferences? = null

    private var progressBar: ProgressBar? = null
    private var animationView: LottieAnimationView? = null
    private var notResultsView: TextView? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_info)
        preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
        // -1 marks a missing extra and later selects the saved-config path.
        cityId = intent.getIntExtra("city-id", -1)
        config = intent.getParcelableExtra<ConfigCiudad?>("extra-config-ciudad")
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        animationView = findViewById<LottieAnimationView>(R.id.animation_view)
        notResultsView = findViewById<TextView?>(R.id.not_results_found)
        // Without a config extra the screen depends on handleIntent, which builds views and loads
        // data only for an intent with data and a matching scheme.
        if (config == null) {
            handleIntent()
        } else {
            setupViews()
            // With a config but no city id, the saved config replaces the one from the intent and
            // supplies the id; if it parses to null, the views stay up but nothing loads.
            if (cityId == -1) {
                val cityConfigStr = preferences!!.getString(
                    "last-city-config-v1",
                    ""
                )
                val gson = Gson()
                config = gson.fromJson(
                    cityConfigStr,
                    cityConfigType
                )
                if (config != null) {
                    cityId = config!!.cityId
                    loadCityInfos()
                }
            } else {
                loadCityInfos()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) // Update the intent.
        // handleIntent reads getIntent(), so setIntent has to run first or it would see the old
        // intent.
        handleIntent()
    }

    private fun handleIntent() {
        if (getIntent().getData() != null) {
        if (getIntent().getScheme() != null) {
            println("getIntent().getData() = " + getIntent().getData())
            println("getIntent().getScheme() = " + getIntent().getScheme())
            val scheme: String? = getIntent().getScheme()
            if (scheme != null) {
            // Any other scheme, or an intent without data or scheme, falls through with no action.
            when (scheme) {
                "ualabee", "http", "https" -> {
                    // A saved config must exist and be non-empty; otherwise, or if it parses to
                    // null, the user is sent to MapsActivity and this screen finishes.
                    if (preferences!!.contains("last-city-config-v1") &&
                        preferences!!.getString(
                            "last-city-config-v1",
                            ""
                        ) != null && preferences!!.getString("last-city-config-v1", "") != ""
                    ) {
                        val cityConfigStr = preferences!!.getString(
                            "last-city-config-v1",
                            ""
                        )
                        val gson = Gson()
                        config = gson.fromJson(
                            cityConfigStr,
                            cityConfigType
                        )
                        if (config != null) {
                            cityId = config!!.cityId
                            loadCityInfos()
                            setupViews()
                        } else {
                            val intent = Intent(
                                this,
                                MapsActivity::class.java
                            )
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        val intent = Intent(
                            this,
                            MapsActivity::class.java
                        )
                        startActivity(intent)
                        finish()
                    }
                }
            }
        }
        }
        }
    }

    /**
     * Sets the toolbar inside top_views as the action bar with an up arrow, handled in
     * onOptionsItemSelected, and attaches a vertical list backed by cityInfos and config.
     */
    private fun setupViews() {
        val topViews = findViewById<LinearLayout>(R.id.top_views)
        val toolbar = topViews.findViewById<Toolbar>(R.id.action_bar)
        setSupportActionBar(toolbar)
        setTitle(R.string.city_info)
        val actionBar = getSupportActionBar()
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
        adapter = N(this, cityInfos, config)
        val cardsRecycler = findViewById<RecyclerView>(R.id.rv_city_info)
        val linearLayoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        cardsRecycler.setLayoutManager(linearLayoutManager)
        cardsRecycler.setAdapter(adapter)
    }

    /**
     * Starts two independent loads for the same city: the cached rows, and a remote query on
     * "cities/<cityId>/info" filtered to this build's variant_id resource and to enabled entries.
     * Their completion order is not fixed, which is why both handlers check whether cityInfos is
     * still empty.
     */
    fun loadCityInfos() {
        if (config == null) {
            return
        }
        // Hidden again by the cache handler when it fills the list, or by the remote handler once
        // that query succeeds.
        progressBar?.visibility = View.VISIBLE
        val thiz = this
        CityInfo.loadCityInfoSQLite(
            this@CityInfoActivity,
            config!!.cityId.toString()
        ).addOnCompleteListener(object : OnCompleteListener<List<CityInfo>?> {
            override fun onComplete(task: Task<List<CityInfo>?>) {
                onCityInfoLoaded(thiz, task)
            }
        })
        l0.h0()
            .collection(
                "cities/$cityId/info"
            )
            .whereEqualTo("variant_id", resources.getInteger(R.integer.variant_id))
            .whereEqualTo("enabled", true).get().addOnCompleteListener(CompleteListener())
    }

    /**
     * Handles the remote query result; if the list already shows items, the new list reaches the
     * screen only through the prompt's accept action.
     */
    private inner class CompleteListener : OnCompleteListener<QuerySnapshot?> {
        override fun onComplete(task: Task<QuerySnapshot?>) {
            if (task.isSuccessful()) {
                val newCityInfos = ArrayList<CityInfo>()
                var pos = 0
                var needToUpgrade = false
                // Each document becomes a CityInfo; any one not found in the shown list, by
                // CityInfo equality, marks a change. Example: shown [A,B,C] and remote [A,B,D]
                // have equal sizes, but D is missing, so needToUpgrade is true; remote [A,B] has
                // no missing item, but its size differs.
                for (doc in task.getResult()!!) {
                    newCityInfos.add(CityInfo(doc, config!!.cityId.toString()))
                    if (!cityInfos.contains(newCityInfos.get(pos))) {
                        needToUpgrade = true
                    }
                    pos++
                }

                // The remote list differs from the shown one: refresh the local cache
                if (newCityInfos.size != cityInfos.size || needToUpgrade) {
                    // Cached rows for the city are deleted first, and the new ones are inserted
                    // only after the delete reports true, so the cache ends up holding the remote
                    // list.
                    CityInfo.deleteCityInfosSQLite(
                        applicationContext,
                        config!!.cityId.toString()
                    ).addOnCompleteListener(object : OnCompleteListener<Boolean?> {
                        override fun onComplete(task: Task<Boolean?>) {
                            onInsertComplete(this@CityInfoActivity, newCityInfos, task)
                        }
                    })
                    // An empty list means nothing is on screen yet, so the remote items are shown
                    // at once and the empty-state animation and text set by onCityInfoLoaded are
                    // hidden.
                    if (cityInfos.size < 1) {
                        findViewById<View>(R.id.progress_bar).visibility = View.VISIBLE
                        cityInfos.clear()
                        cityInfos.addAll(newCityInfos)
                        adapter!!.notifyDataSetChanged()
                        findViewById<View>(R.id.progress_bar).visibility = View.GONE
                        animationView?.cancelAnimation()
                        animationView?.visibility = View.GONE
                        notResultsView?.visibility = View.GONE
                    } else {
                        // With items already shown, the new list waits behind an indefinite
                        // prompt; until it is accepted, the current list stays on screen while the
                        // cache is being rewritten.
                        l0.U0(
                            findViewById<View>(android.R.id.content),
                            R.string.city_info_has_changes,
                            Snackbar.LENGTH_INDEFINITE
                        )
                            .setAction(
                                R.string.accept,
                                object : View.OnClickListener {
                                    override fun onClick(view: View?) {
                                        onAcceptChanges(this@CityInfoActivity, newCityInfos, view)
                                    }
                                }).show()
                    }
                }
                progressBar?.visibility = View.GONE
            } else {
                // On failure the list keeps whatever the cache supplied; the error is logged and
                // sent to Crashlytics with the result of l0.k0() in the message.
                Log.e("CityInfoActivity", task.getException().toString(), task.getException())
                FirebaseCrashlytics.getInstance().log(
                    "E/" + javaClass.getName() + ": CityInfoActivity.onComplete:Route: " + l0.k0()
                )
                FirebaseCrashlytics.getInstance().recordException(task.getException()!!)
            }
        }

        /**
         * Inserts only when the delete task both succeeded and returned true; otherwise the cache
         * stays as the delete left it.
         */
        private fun onInsertComplete(
            activity: CityInfoActivity,
            newCityInfos: ArrayList<CityInfo>,
            task: Task<Boolean?>
        ) {
            if (task.isSuccessful() && task.getResult() == true) {
                CityInfo.insertCityInfosSQLite(
                    activity.applicationContext,
                    newCityInfos
                )
            }
        }

        /**
         * Replaces the shown list with the remote one and shows the empty-state animation and text
         * when that list is empty.
         */
        private fun onAcceptChanges(
            activity: CityInfoActivity,
            newCityInfos: java.util.ArrayList<CityInfo>,
            view: View?
        ) {
            activity.cityInfos.clear()
            activity.cityInfos.addAll(newCityInfos)
            activity.adapter!!.notifyDataSetChanged()
            if (activity.cityInfos.isEmpty()) {
                activity.animationView?.setAnimation(R.raw.empty_box)
                activity.animationView?.playAnimation()
                activity.animationView?.visibility = View.VISIBLE
                activity.notResultsView?.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        /**
         * Cached items fill the list only while it is still empty: when the remote result came
         * first, it is already on screen and the cache would show every item twice.
         */
        private fun onCityInfoLoaded(activity: CityInfoActivity, task: Task<*>) {
            // The list must still be empty and the cache result non-empty; a failed or empty cache
            // read adds nothing.
            if (task.isSuccessful() && task.getResult() != null && !(task.getResult() as java.util.Collection<kotlin.Any?>).isEmpty() && activity.cityInfos.isEmpty()) {
                activity.cityInfos.addAll(task.getResult() as kotlin.collections.ArrayList<CityInfo>)
                activity.adapter!!.notifyDataSetChanged()
                activity.findViewById<View>(R.id.progress_bar).visibility = View.GONE
            }
            // The empty state appears whenever the list is still empty after the cache read, even
            // while the remote query is pending; a non-empty remote result later hides it.
            if (activity.cityInfos.isEmpty()) {
                activity.animationView?.setAnimation(R.raw.empty_box)
                activity.animationView?.playAnimation()
                activity.animationView?.visibility = View.VISIBLE
                activity.notResultsView?.visibility = View.VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        l0.Q0(this@CityInfoActivity, intent)
    }

    /**
     * The home item is the up arrow enabled in setupViews; it only closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
