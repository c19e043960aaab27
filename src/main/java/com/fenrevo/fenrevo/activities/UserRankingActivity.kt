/*
 * Shows a city or global user ranking: the top three entries go into three podium layouts and the
 * rest into a RecyclerView list. The city config comes from the launching intent's extra or, for a
 * deep link, from a JSON copy saved in shared preferences. Without it, control passes to
 * MapsActivity. Once a config is known, setupViews wires the two selectors p and q. Each selector
 * click runs clearRankings and then loadRankings, which fetch on the IO dispatcher and fill the
 * views back on the main thread. A connectivity receiver is registered in onResume and removed in
 * onPause, and it closes the screen when the network drops.
 */
package com.fenrevo.fenrevo.activities

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Ranking
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.cityConfigType
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.N4.U0
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.b0
import com.microsoft.clarity.d5.l0

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import pe.treep.app.R

import java.lang.reflect.Type
import java.util.ArrayList

class UserRankingActivity : b() {
    /**
     * Stays null until set from the intent extra or restored from preferences. Setup and loading
     * only run once it is non-null.
     */
    private var cityConfig: ConfigCiudad? = null
    private lateinit var binding : b0
    private lateinit var preferences : SharedPreferences
    /**
     * Created on the first successful or failed load and reused by later loads, which only swap
     * its list.
     */
    private var rankingAdapter : U0? = null
    /**
     * Collects only the non-podium entries of the latest load. clearRankings replaces it with a
     * new empty list before each reload.
     */
    private var rankings : ArrayList<Ranking> = ArrayList()
    /**
     * Points at whichever podium layout the current entry's place selected. The fill step right
     * after reads it.
     */
    private var podiumLayout: LinearLayout? = null
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so each pause is
     * matched by one earlier registration.
     */
    private lateinit var connectivityReceiver: BroadcastReceiver

    /**
     * Acts only when the intent has both data and a scheme, so an ordinary launch without a URI
     * falls through untouched.
     */
    private fun handleIntentData() {
        if (intent.data != null && intent.scheme != null) {
            println("getIntent().getData() = " + intent.data)
            println("getIntent().getScheme() = " + intent.scheme)
            // Any scheme other than the three listed is ignored, and the screen stays as onCreate
            // left it.
            when(intent.scheme) {
                "ualabee", "http", "https" -> {
                    // Only a signed-in, non-anonymous user may see the ranking from a link.
                    // Anonymous users are sent to MapsActivity with the login-invite flag set.
                    if (FirebaseAuth.getInstance().currentUser != null) {
                        if (!FirebaseAuth.getInstance().currentUser!!.isAnonymous) {
                            // The saved config must exist and be non-empty. An empty string would
                            // otherwise reach Gson and give no usable config.
                            if (preferences.contains("last-city-config-v1") && preferences.getString(
                                    "last-city-config-v1",
                                    ""
                                ) != null && preferences.getString("last-city-config-v1", "") != ""
                            ) {
                                cityConfig = Gson().fromJson<ConfigCiudad>(
                                    preferences.getString("last-city-config-v1", ""),
                                    cityConfigType
                                )
                                // Gson may yield null for content it cannot map, so that case also
                                // falls back to MapsActivity.
                                if (cityConfig != null) {
                                    setupViews()
                                } else {
                                    startActivity(Intent(this, MapsActivity::class.java))
                                    finish()
                                }
                            } else {
                                startActivity(Intent(this, MapsActivity::class.java))
                                finish()
                            }
                        } else {
                            val intent = Intent(this, MapsActivity::class.java)
                            intent.putExtra("extra-show-login-invite", true)
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        // With no current user, the redirect waits until the task returned by
                        // l0.S0 completes, whether it succeeds or fails.
                        l0.S0(this).addOnCompleteListener {
                            val intent = Intent(this, MapsActivity::class.java)
                            intent.putExtra("extra-show-login-invite", true)
                            startActivity(intent)
                            finish()
                        }
                    }
                }
            }
        }

    }

    /**
     * Requires a non-null cityConfig; both callers check that before calling it. It ends by
     * starting the first city-scoped load with a limit of 10.
     */
    private fun setupViews() {
        binding.m.visibility = View.VISIBLE
        // The same city name is used for the plain, on and off texts, so the label does not change
        // with the checked state.
        binding.p.text = cityConfig?.cityName
        binding.p.textOn = cityConfig?.cityName
        binding.p.textOff = cityConfig?.cityName

        // Sends the event params to l0.O0 under one event name and selects p. It then reloads the
        // ranking for the current city id.
        binding.p.setOnClickListener {
            val params = Bundle()
            params.putString("user_id", UalabeeUser.getInstance().userId)
            params.putString("os", "android")
            // Latitude and longitude are added only when the user has a location, so the bundle
            // may lack both keys.
            if (UalabeeUser.getInstance().location != null) {
                params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
            }
            params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
            params.putString("user_gender", UalabeeUser.getInstance().gender)
            params.putString("city_id", cityConfig?.cityId.toString())
            l0.O0(this, "city_ranking_button", params)

            // Both selectors are set here by hand, the clicked one to checked with white text and
            // the other to unchecked with black text.
            binding.p.isChecked = true
            binding.q.isChecked = false
            binding.p.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
            binding.q.setTextColor(ContextCompat.getColor(applicationContext, R.color.black))
            // Must come before loadRankings so the old podium and list are cleared and both
            // selectors are disabled while the request runs.
            clearRankings()
            loadRankings(10, cityConfig?.cityId)
        }
        binding.q.setOnClickListener {
            val params = Bundle()
            params.putString("user_id", UalabeeUser.getInstance().userId)
            params.putString("os", "android")
            if (UalabeeUser.getInstance().location != null) {
                params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
            }
            params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
            params.putString("user_gender", UalabeeUser.getInstance().gender)
            params.putString("city_id", cityConfig?.cityId.toString())
            l0.O0(this, "global_ranking_button", params)

            binding.q.isChecked = true
            binding.p.isChecked = false
            binding.q.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
            binding.p.setTextColor(ContextCompat.getColor(applicationContext, R.color.black))
            clearRankings()
            // City id 0 is sent for the global ranking, in place of the config's city id.
            loadRankings(10, 0)
        }

        val toolbar = findViewById<Toolbar>(R.id.action_bar)
        setSupportActionBar(toolbar)
        val title = toolbar.findViewById<TextView>(R.id.text_action_bar)
        // Hides two toolbar items that are not used on this screen.
        toolbar.findViewById<TextView>(R.id.nickname_container).visibility = View.GONE
        toolbar.findViewById<ImageView>(R.id.iv_open_arc_layout).visibility = View.GONE
        title.setText(R.string.ranking)
        val backButton = findViewById<ImageView>(R.id.button_back)
        backButton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        loadRankings(10, cityConfig?.cityId)
    }

    /**
     * Returns false when there is no active network at all, as well as when one exists but is not
     * connected.
     */
    fun isNetworkConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    fun clearRankings() {
        // Both selectors stay disabled until loadRankings re-enables them at its end, whether the
        // fetch succeeded or not.
        binding.q.isEnabled = false
        binding.p.isEnabled = false
        binding.j_3.g.visibility = View.GONE
        binding.k.g.visibility = View.GONE
        binding.l.g.visibility = View.GONE
        // A fresh list is made and handed to the adapter, so the rows disappear at once, before
        // the new data arrives.
        rankings = ArrayList()
        rankingAdapter?.e(rankings)
        rankingAdapter?.notifyDataSetChanged()
        binding.m.visibility = View.VISIBLE
    }

    /**
     * Returns the launched Job. The request and JSON parsing run on Dispatchers.IO, and all view
     * work runs on Dispatchers.Main.
     */
    fun loadRankings(limit: Int, cityId: Int?) = GlobalScope.launch(Dispatchers.Main) {


        val message_collection_type: Type =
            TypeToken.getParameterized(ArrayList::class.java, Ranking::class.java).type
        val message_list = withContext(Dispatchers.IO) {
            try {
                var jsonResponse = JSONObject()
                // Request body is {"city_id": cityId, "limit": limit}. For example, the global
                // selector sends city_id 0 and limit 10.
                jsonResponse.put("city_id", cityId)
                jsonResponse.put("limit", limit)
                val info = h.r(
                    h.g() + "users/getRanking",
                    jsonResponse,
                    "POST",
                    a.a.toInt(),
                    null
                )
                // The response must contain a "result" array. If it is missing, JSONObject throws,
                // and the catch below turns that into null.
                val resultArray = info.getJSONArray("result")
                return@withContext Gson().fromJson<ArrayList<Ranking>?>(
                    resultArray.toString(),
                    message_collection_type
                )
            } catch (ex: java.lang.Exception) {
                // Any failure is printed, recorded in Crashlytics and turned into null. The views
                // are still reset and the selectors re-enabled below.
                ex.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(ex)
                return@withContext null
            }
        }
        if (message_list != null) {
            // Los tres primeros van al podio, el resto a la lista
            for (ranking in message_list) {
                // Picks the podium layout for places 1 to 3 and tints its crown gold, silver or
                // bronze. Other places leave podiumLayout unchanged.
                when(ranking.podium) {
                    1 -> {
                        podiumLayout = findViewById(R.id.podium_1)
                        val crown = podiumLayout?.findViewById<ImageView>(R.id.profile_crown)
                        crown?.setColorFilter(ContextCompat.getColor(this@UserRankingActivity, R.color.crow_golden))
                    }
                    2 -> {
                        podiumLayout = findViewById(R.id.podium_2)
                        val crown = podiumLayout?.findViewById<ImageView>(R.id.profile_crown)
                        crown?.setColorFilter(ContextCompat.getColor(this@UserRankingActivity, R.color.crow_silver))
                    }
                    3 -> {
                        podiumLayout = findViewById(R.id.podium_3)
                        val crown = podiumLayout?.findViewById<ImageView>(R.id.profile_crown)
                        crown?.setColorFilter(ContextCompat.getColor(this@UserRankingActivity, R.color.crow_bronze))
                    }
                }
                // This range matches the when branches above, so podiumLayout always belongs to
                // the current entry here. Example: 10 results with places 1 to 3 fill the podium
                // and leave 7 rows for the list.
                if (ranking.podium in 1..3) {
                    val profilePicture = podiumLayout?.findViewById<SimpleDraweeView>(R.id.profile_picture)
                    val profileNickname = podiumLayout?.findViewById<TextView>(R.id.profile_nickname)
                    val levelIcon = podiumLayout?.findViewById<ImageView>(R.id.level_icon)
                    val levelText = podiumLayout?.findViewById<TextView>(R.id.level_text)
                    val scoreText = podiumLayout?.findViewById<TextView>(R.id.score_text)
                    profilePicture?.setImageURI(ranking.photoUrl)
                    profileNickname?.text = ranking.nickname
                    // levelColor must be a colour string that Color.parseColor accepts.
                    levelIcon?.setColorFilter(Color.parseColor(ranking.levelColor))
                    levelText?.text = ranking.levelName
                    scoreText?.text = ranking.score.toString()
                    profilePicture?.setOnClickListener {
                        openUserProfile(ranking)
                    }
                    podiumLayout?.visibility = View.VISIBLE
                    // The fade-in lasts 1000 ms times the place, so places 1, 2 and 3 finish after
                    // 1, 2 and 3 seconds.
                    ObjectAnimator.ofFloat(podiumLayout, View.ALPHA, 0f, 1f).setDuration(1000 * ranking.podium.toLong()).start()
                } else {
                    rankings.add(ranking)
                }
            }
        }
        binding.o.layoutManager = LinearLayoutManager(this@UserRankingActivity, LinearLayoutManager.VERTICAL, false)
        // Adds the divider only once, so repeated loads do not stack dividers on the list.
        if (binding.o.itemDecorationCount == 0) {
            val dividerItemDecoration = DividerItemDecoration(this@UserRankingActivity, DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.divider))
            binding.o.addItemDecoration(dividerItemDecoration)
        }
        // The first call builds the adapter with a click handler that opens the tapped entry's
        // profile. Later calls pass the new list through e and refresh.
        if (rankingAdapter == null) {
            rankingAdapter = U0(rankings) { openUserProfile(it!!) }
        } else {
            rankingAdapter?.e(rankings)
            rankingAdapter?.notifyDataSetChanged()
        }
        binding.o.adapter = rankingAdapter
        // Hides m, which clearRankings and setupViews made visible, once the result has been
        // applied.
        binding.m.visibility = View.GONE
        binding.q.isEnabled = true
        binding.p.isEnabled = true
    }

    private fun openUserProfile(ranking: Ranking) {
        val intent = Intent(this, UserProfileActivity::class.java)
        intent.putExtra("extra-config-ciudad", cityConfig)
        intent.putExtra("extra-user-id", ranking.id)
        intent.putExtra("extra-user", ranking)
        // Passes the city config, the user id and the whole Ranking entry, and starts the profile
        // with request code 13.
        startActivityForResult(intent, 13)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = b0.c(layoutInflater)
        setContentView(binding.root)
        // May be null when the screen is opened from a link. handleIntentData then tries to
        // restore the config from preferences.
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // On any connectivity broadcast, checks the current state and finishes with a toast only
        // if no network is connected.
        connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!isNetworkConnected()) {
                    Toast.makeText(this@UserRankingActivity, R.string.verify_internet_connection, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
        // With an extra config, the views are set up and the "users_ranking" event params are
        // passed to l0.O0 before any link handling.
        if (cityConfig != null) {
            setupViews()
            val params = Bundle()
            if (UalabeeUser.getInstance().location != null) {
                params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
            }
            params.putString("os", "android")
            params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
            params.putString("user_gender", UalabeeUser.getInstance().gender)
            params.putString("city_id", cityConfig?.cityId.toString())
            params.putString("user_id", UalabeeUser.getInstance().userId)
            l0.O0(this, "users_ranking", params)
        }
        // Runs after the extra-based setup. A link intent can then set up the views again from the
        // saved config, or leave for MapsActivity.
        handleIntentData()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent first, since handleIntentData reads intent, not the
        // parameter.
        setIntent(intent)
        handleIntentData()
    }

    override fun onPause() {
        super.onPause()
        // Balances the registration in onResume; unregistering a receiver that is not registered
        // would throw.
        unregisterReceiver(connectivityReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume with the current intent, which onNewIntent may have replaced.
        l0.Q0(this, intent)
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(connectivityReceiver, filter)
    }
}
