/*
 * Shows a country's cities in a searchable list and returns the city the user picks to the calling
 * activity. onCreate reads the current city id, location, city config and country from the intent.
 * loadCities then fills the list twice: first from the local SQLite copy, then from a POST request
 * run on the IO dispatcher. When the fetched list differs, the user can switch to it and the local
 * copy is rewritten. displayCities sorts the list, builds the adapter and only then wires up
 * search. Picking a city sets user properties and loads that city's config, and a loaded config
 * finishes the activity with RESULT_OK carrying the city and the config.
 */
package com.fenrevo.fenrevo.activities

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.N4.L
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.q
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import com.fenrevo.fenrevo.UalabeeApplication
import com.fenrevo.fenrevo.objects.City
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Country
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.tasks.getCityConfig
import java.math.BigDecimal
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pe.treep.app.R

class CitiesActivity : b() {
    companion object

    /**
     * Starts as an empty list in onCreate. onCitiesLoaded replaces it only with a non-empty SQLite
     * result, so loadCities can tell "nothing cached yet" (size 0) from a cached list.
     */
    var cities: ArrayList<City>? = null
    /**
     * Set in onCitySelected and read in onConfigLoaded, so it must be assigned before the config
     * request is started.
     */
    private var selectedCity: City? = null
    /**
     * -1 means no city has been chosen yet, which is the intent extra's default; the back handler
     * and onCitySelected both test for it.
     */
    private var currentCityId  = 0
    var myLocation: Location? = null
    var cityConfig: ConfigCiudad? = null
    var preferences: SharedPreferences? = null
    lateinit var binding : q
    var country: Country? = null
    /**
     * Kept so onDestroy can cancel the network fetch and the UI work that follows it.
     */
    private var citiesJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = q.c(layoutInflater)
        setContentView(binding.root)

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // These extras must be read and cities must be assigned before setupViews, because
        // loadCities uses country, myLocation and cities at once.
        this.currentCityId = intent.getIntExtra("extra-pref-current-city-id", -1)
        this.myLocation = intent.getParcelableExtra("extra-my-location")
        this.cityConfig = intent.getParcelableExtra("extra-city-location")

        this.country = intent.getParcelableExtra("extra-country")
        this.cities = ArrayList()

        setupViews()
    }

    private fun setupViews() {
        loadCities()

        val toolbar: Toolbar = findViewById(R.id.cities_action_bar)
        val accessDelegate = object: View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Screen readers announce the description string instead of the field's current
                // text.
                info.text = getString(R.string.input_city_description)
            }
        }
        binding.e.g.accessibilityDelegate = accessDelegate

        // Search stays disabled until displayCities has built an adapter for it to filter.
        binding.e.g.isEnabled = false

        binding.e.h.setOnClickListener { onClearClicked(it) }

        setSupportActionBar(toolbar)
        setTitle(R.string.cities)
        val backButton: ImageView = findViewById(R.id.button_back)
        backButton.setOnClickListener { onBackClicked(it) }

        binding.g.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                // With no city chosen yet, back is blocked with a toast, so the user cannot leave
                // without a selection; otherwise D() is called.
                if (currentCityId == -1) {
                    Toast.makeText(this@CitiesActivity, R.string.choose_your_city, Toast.LENGTH_SHORT).show()
                } else {
                    this@CitiesActivity.D()
                }
            }
        })

    }

    private fun onClearClicked(view: View) {
        binding.e.g.text?.clear()
        // Clearing the text alone would leave the list filtered, so an empty filter is applied to
        // show every city again.
        val adapter = binding.g.adapter as L?
        adapter?.d()?.filter("")
    }

    private fun onBackClicked(view: View) {
        this.onBackPressedDispatcher.onBackPressed()
    }

    fun setupSearch() {
        // Listeners are attached only once an adapter exists; displayCities calls this right after
        // setting one.
        if (binding.g.adapter == null) return

        binding.e.g.setOnTouchListener { view, event ->  onCityAutocompleteTouch(view, event)}
        binding.e.g.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

            override fun afterTextChanged(s: Editable) {

                // The clear button is shown only while there is text to clear.
                binding.e.h.visibility = when (s.toString().isEmpty()) {
                    true -> View.GONE
                    else -> View.VISIBLE
                }

                // Strip diacritics so that accented and plain names match
                val normalized = Normalizer.normalize(s.toString(), Normalizer.Form.NFD)
                val stripAccents = "[\\p{InCombiningDiacriticalMarks}]"
                // Example: "Bogotá" decomposes under NFD into "Bogota" followed by a combining
                // acute mark, and the regex removes the mark, leaving "Bogota".
                val output: String = stripAccents.toRegex().replace(normalized, "")
                val adapter = binding.g.adapter as L?
                adapter?.d()?.filter(output)
            }
        })
    }

    private fun onCityAutocompleteTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Fires only on finger-up, so one tap produces one call to l0.O0 rather than one call
            // per touch event.
            l0.O0(this, "cities_autocomplete_click", C.G(CityData.getInstance().config))
        }

        // Returning false leaves the touch unconsumed, so the field still takes focus and opens
        // the keyboard.
        return false
    }

    private fun onCitiesLoaded(result: Task<*>) {
        // A failed SQLite read is ignored; the network fetch in loadCities can still fill the
        // list.
        if (!result.isSuccessful) return
        val cities = result.result as List<City>?
        if (cities?.size!! > 0) {
            this.cities = ArrayList(result.result as Collection<City>)
            displayCities(this.cities)
        }
    }

    private fun compareByDistance(a: City?, b: City?): Int {
        return a!!.distance.compareTo(b!!.distance)
    }

    private fun onCitySelected(actions: ArrayList<City>, pos: Int, obj: Any?) {
        selectedCity = obj as City
        val selectedCity = selectedCity!!
        val originCityId : String = currentCityId.toString()
        // The previous city's name is looked up in the displayed list, so it is null when there
        // was no current city or when that city is not in this country's list.
        val currentCityName = if (currentCityId != -1) actions.find { it.cityId == currentCityId }?.cityName else null
        val destinationCityId = selectedCity.cityId.toString()
        val destinationCityName = selectedCity.cityName
        val kmFromMyLocation = selectedCity.distance
        val myLatLng = UalabeeUser.getInstance().location
        val userId = UalabeeUser.getInstance().getUserId()
        val params = Bundle()
        // last_city_id becomes the string "-1" when no city was chosen before.
        params.putString("last_city_id", originCityId)
        params.putString("last_city_name", currentCityName)
        params.putString("city_id", destinationCityId)
        params.putString("city_name", destinationCityName)
        params.putDouble("city_distance", kmFromMyLocation.toDouble())
        params.putString("user_id", userId)
        params.putString("os", "android")
        // Coordinates are added only when the user's location is known.
        if (myLatLng != null) {
            params.putDouble("lat", myLatLng.latitude)
            params.putDouble("lng", myLatLng.longitude)
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        params.putString("user_gender", UalabeeUser.getInstance().gender)

        l0.O0(this, "change_city", params)

        UalabeeUser.getInstance().setUserProperty(this,"current_city_id", destinationCityId)
        UalabeeUser.getInstance().setUserProperty(this, "current_city", destinationCityName)
        val context = this

        // The activity stays open until the config request completes; onConfigLoaded decides
        // whether it finishes.
        getCityConfig(context, selectedCity.cityId)
            .addOnCompleteListener { onConfigLoaded(it) }
    }

    private fun onConfigLoaded(result: Task<*>) {
        // On failure the activity stays open, so the user can tap a city again.
        if (!result.isSuccessful || result.result == null) {
            Toast.makeText(this, R.string.unexpected_error_try_again, Toast.LENGTH_SHORT).show()
        } else {
            val config: ConfigCiudad? = result.result as ConfigCiudad?
            CityData.getInstance().config = config

            if (config != null) {
                val resultIntent = Intent()
                resultIntent.putExtra("extra-city", selectedCity)
                resultIntent.putExtra("extra-config-ciudad", config)
                // A deep-link URI that came in with the intent is passed back to the caller with
                // the result.
                if (intent.data != null && intent.scheme != null) {
                    resultIntent.data = intent.data
                }

                // The chosen city and its config JSON are stored only the first time a city is
                // picked; later changes leave these preferences as they are.
                if (preferences?.getInt("pref-current-city", -1) == -1) {
                    val editor: SharedPreferences.Editor? = preferences?.edit()
                    editor?.putInt("pref-current-city", config.cityId)?.apply()
                    preferences!!.edit().putString("last-city-config-v1", Gson().toJson(config)).apply()
                }

                setResult(Activity.RESULT_OK, resultIntent)
                // Routines from the previous city are cleared before returning.
                UalabeeUser.getInstance().setRoutines(ArrayList())
                finish()
            } else {
                Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    private suspend fun getCities(): ArrayList<City>? {
        return withContext(Dispatchers.IO) {

            val methodTag = javaClass.name
            val endPath = "cities/getByStatus"
            val url = h.g() + endPath
            val arrayCiudadType = object : TypeToken<City>() {}.type
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(UalabeeApplication.getAppContext())
            val betaModeUnlocked = sharedPreferences.getBoolean("beta-mode-unlocked", false)

            try {

                val params = JSONObject()
                params.put("country_id", country?.id);
                // With beta mode unlocked, city_enabled is sent as false; otherwise it is sent as
                // true.
                params.put("city_enabled", !betaModeUnlocked)

                val result: JSONObject = h.r(url, params, "POST", a.a.toInt(), null)
                val jsonArray = result.getJSONArray("result")
                val cities = arrayListOf<City>()
                for (i in 0 until jsonArray.length()) {
                    val cityData = jsonArray.getJSONObject(i)
                    val city = Gson().fromJson<City>(cityData.toString(), arrayCiudadType)
                    if (myLocation != null) {
                        // Get distance (km)
                        // cityLatLng
                        val cityLoc = Location("")
                        cityLoc.latitude = city.parCenterMapLat
                        cityLoc.longitude = city.parCenterMapLon
                        cityLoc.altitude = 0.0
                        myLocation?.let { location ->
                            val distanceKm = BigDecimal((cityLoc.distanceTo(location) / 1000).toString()).setScale(2, BigDecimal.ROUND_HALF_UP)
                            city.distance = distanceKm.toFloat()
                        }
                    }

                    city.countryId = country!!.id
                    cities.add(city)
                }
                cities
            } catch (e: Exception) {
                Log.e(methodTag, e.toString())
                return@withContext null
            }
        }
    }

    private fun loadCities() {
        country?.let {
            // The SQLite load and the network coroutine below run at the same time, and cities may
            // still be empty when the fetch returns.
            its ->
            City.loadCitiesSQLite(this, its.id, myLocation).addOnCompleteListener { onCitiesLoaded(it) }
        }

        citiesJob = GlobalScope.launch(Dispatchers.Main) {
            val result = getCities()
            // The cached cities are replaced when the fetched list differs from them
            val notEquals: Boolean = if (result == null) {
                cities.isNullOrEmpty()
            } else if (cities?.size == result.size) {
                result.any { !cities!!.contains(it) }
            } else {
                true
            }

            if (notEquals) {
                // The stored cities are replaced only after the delete reports success, so a
                // failed delete leaves the old rows untouched.
                if (result != null) City.deleteCitiesSQLite(this@CitiesActivity, country!!.id)
                    .addOnCompleteListener {
                        if (it.result as Boolean) {
                            City.insertCitiesSQLite(this@CitiesActivity, result)
                        }
                    }

                // With nothing displayed yet, the fetched list is shown directly; otherwise an
                // indefinite snackbar lets the user accept the change before the list is swapped.
                if (cities?.size == 0) {
                    displayCities(result);
                } else {
                    l0
                        .U0(findViewById(android.R.id.content), R.string.cities_has_changes, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.accept) { displayCities(result)}
                        .show()
                }
            }
        }
    }

    fun displayCities(fetched: ArrayList<City>?) {
        // Both the SQLite path and the network path end here, so an empty or missing list closes
        // the activity.
        if (fetched == null || fetched.isEmpty()) {
            Toast.makeText(this@CitiesActivity, R.string.connection_error, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        if (fetched.size > 0 && fetched[0] != null) {
            // Sorting happens only when the first city's distance is above 0, which requires
            // distances to have been computed. Example: 3.2, 0.8, 15.0 becomes 0.8, 3.2, 15.0.
            if (fetched[0].distance > 0) {
                fetched.sortWith(Comparator { a, b -> compareByDistance(a, b) })
            }
        }

        binding.f.visibility = View.VISIBLE
        binding.e.g.isEnabled = true

        val iterator = fetched.iterator()
        while (iterator.hasNext()) {
            val city = iterator.next()
            if (city == null) {
                iterator.remove()
            }
        }

        val adapter = L(
            this,
            fetched,
            FirebaseRemoteConfig.getInstance().getBoolean("ex_city_not_available"),
            country?.id,
            cityConfig
        ) { a, b -> onCitySelected(fetched, a, b)}
        binding.g.adapter = adapter
        setupSearch()

        binding.f.visibility = View.GONE
    }

    override fun onDestroy() {
        // Cancelling stops a pending fetch from calling displayCities or showing the snackbar
        // after the activity is gone.
        citiesJob?.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Home finishes directly, without the no-city check that the back callback makes.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
