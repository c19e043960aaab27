/*
 * Lets the user pick a country, hands the choice to city selection, and returns the chosen
 * country, city and city config to the caller. The list is first read from a local SQLite cache
 * and then downloaded from the server. A downloaded list that differs from the cache replaces the
 * cache and is shown either at once or after the user accepts a Snackbar. Tapping a country logs
 * an analytics event and starts CitiesActivity for a result, which onActivityResult passes back
 * through setResult. A banner can also start a location flow (permission, settings check, device
 * location, city lookup) that ends the activity with a first-launch result.
 */
package com.fenrevo.fenrevo.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.awareness.Awareness
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.City
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Country
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.adapters.CountriesAdapter
import com.microsoft.clarity.O4.b as BaseActivity
import com.microsoft.clarity.network.ApiClient
import com.microsoft.clarity.network.BuildInfo
import com.microsoft.clarity.databinding.ActivityCountriesBinding
import com.microsoft.clarity.utils.ActivityNavigator
import com.microsoft.clarity.utils.AnalyticsLogger
import java.lang.reflect.Type
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pe.treep.app.R

class CountriesActivity : BaseActivity() {
    /**
     * Inflated in onCreate before any other method touches views, so every later access assumes
     * onCreate has run.
     */
    private lateinit var binding: ActivityCountriesBinding
    private lateinit var preferences: SharedPreferences
    /**
     * Holds the list currently on screen, or the cached one. It starts empty in onCreate, and
     * loadCountriesData uses emptiness to decide whether the download can be shown directly.
     */
    private var countries: ArrayList<Country>? = null
    private var selectedCountry: Country? = null
    /**
     * -1 means the caller passed no current country. While it is -1, onBackPressed and the back
     * button refuse to leave.
     */
    private var currentCountryId = 0
    private var currentCityId = 0
    /**
     * Passed in by the caller and forwarded unchanged to CitiesActivity together with cityLocation
     * and currentCityId.
     */
    private var myLocation: Location? = null
    private var cityLocation: ConfigCiudad? = null
    /**
     * String resource id of the banner message, or -1 for no banner. refreshBanner and its click
     * handler branch on this value each time they run.
     */
    private var bannerTextRes = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCountriesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Missing extras default to -1, which the rest of the class treats as "not set".
        currentCountryId = intent.getIntExtra(EXTRA_PREF_CURRENT_COUNTRY_ID, -1)
        currentCityId = intent.getIntExtra(EXTRA_PREF_CURRENT_CITY_ID, -1)
        myLocation = intent.getParcelableExtra(EXTRA_MY_LOCATION)
        cityLocation = intent.getParcelableExtra(EXTRA_CITY_LOCATION)
        bannerTextRes = intent.getIntExtra(SHOW_BANNER_TEXT, -1)
        countries = ArrayList()
        // Runs after all extras are read, because setupViews starts loading data whose callbacks
        // use these fields.
        setupViews()
    }

    private fun setupViews() {
        // Starts both the cache read and the download before the header is configured. Their
        // results arrive asynchronously, so views set up below are ready by then.
        loadCountriesData()
        binding.layoutSearchHeader.title.setText(R.string.choose_your_country)
        binding.layoutSearchHeader.searchView.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(v: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(v, info)
                info.text = getString(R.string.input_country_description)
            }
        }
        // Stays disabled until showCountries has an adapter to filter. showCountries enables it.
        binding.layoutSearchHeader.searchView.isEnabled = false
        binding.layoutSearchHeader.clearButton.setOnClickListener {
            binding.layoutSearchHeader.searchView.text?.clear()
            (binding.recyclerCountries.adapter as CountriesAdapter?)!!.getFilter().filter("")
        }
        setSupportActionBar(binding.layoutSearchHeader.toolbar)
        (findViewById<View>(R.id.button_back) as ImageView).setOnClickListener {
            // Without a current country there is nothing to return to, so the user must pick one
            // from the list first.
            if ((currentCountryId == -1)) {
                Toast.makeText(
                    this@CountriesActivity,
                    "Para continuar debe seleccionar uno de los paises de la lista",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Finishing with RESULT_OK but no data tells the caller to keep its existing
                // country.
                setResult(RESULT_OK)
                finish()
            }
        }
        binding.recyclerCountries.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    }

    private fun loadCountriesData() {
        // The cached list is shown only when the read succeeds and is non-empty. Otherwise
        // `countries` stays empty and the download path below decides what is shown.
        Country.loadCountriesSQLite(this).addOnCompleteListener { task ->
            val countries = if (task.isSuccessful) task.result else null
            if (countries != null && countries.isNotEmpty()) {
                this@CountriesActivity.countries = ArrayList(task.result!!)
                showCountries(this@CountriesActivity.countries)
            }
        }
        // Runs on the main thread so UI work after the await is safe. loadCountries itself moves
        // the network call to IO.
        GlobalScope.launch(Dispatchers.Main) {
            val newC = loadCountries()
            // The download can outlive the activity, so nothing is touched once it is finishing or
            // destroyed.
            if (isFinishing || isDestroyed) return@launch
            // The list changed if its size differs or any downloaded country is not cached yet.
            // A failed download counts as a change only when nothing cached is on screen.
            val hasChanges = if (newC == null) {
                // With no download, a change is reported only when nothing is cached.
                // showCountries(null) then shows a connection error and finishes.
                countries?.isEmpty() == true
            } else if (countries?.size == newC.size) {
                // Equal sizes count as a change only if some downloaded country is missing from
                // the cache. For example, 5 cached and 5 downloaded, all contained, gives false. A
                // 6th downloaded entry falls to the size branch and gives true.
                !(newC?.all { countries!!.contains(it) } ?: true)
            } else {
                true
            }
            if (hasChanges) {
                val deleteDone =
                    if (newC != null) Country.deleteCountriesSQLite(this@CountriesActivity) else null
                deleteDone?.addOnCompleteListener { task ->
                    val isSuccessful = task.result
                    // Inserting only after a successful delete avoids appending the new rows next
                    // to the old ones.
                    if (isSuccessful && newC != null) {
                        Country.insertCountriesSQLite(this@CountriesActivity, newC)
                    }
                }
                // When nothing is on screen yet, the downloaded list is shown directly. Otherwise
                // the user is asked first, so the list does not change under their finger.
                if (countries?.isEmpty() == true) {
                    showCountries(newC)
                } else {
                    val snackbar = findViewById<View>(android.R.id.content).let { view ->
                        AnalyticsLogger.makeSnackbar(
                            view,
                            R.string.countries_has_changes,
                            Snackbar.LENGTH_INDEFINITE
                        )
                    }
                    // The Snackbar is indefinite, so the list is swapped only if the user taps
                    // accept.
                    snackbar.setAction(R.string.accept) { showCountries(newC) }.show()
                }
            }
        }
        // Sorts by name whatever list is held at this moment. showCountries sorts again before
        // anything is displayed.
        if ((countries != null && countries!!.size > 1)) {
            countries!!.sortWith(Comparator { o1, o2 ->
                compareValues(
                    o1.name,
                    o2.name
                )
            })
        }
    }

    /**
     * POSTs an empty JSON body to the countries endpoint and parses the "result" array into a
     * Country list. Any failure is logged and returns null, which loadCountriesData treats as "no
     * download".
     */
    private suspend fun loadCountries(): ArrayList<Country>? {
        return withContext(Dispatchers.IO) {
            val tag = javaClass.name
            val apiName = "countries/getAll"
            val url = ApiClient.getBaseUrl() + apiName
            // A parameterized TypeToken is needed because a plain ArrayList class literal would
            // lose the element type, and Gson would not build Country objects.
            val type: Type =
                TypeToken.getParameterized(ArrayList::class.java, Country::class.java).type
            try {
                val postDataParams = JSONObject()
                val jsonCallResult =
                    ApiClient.request(url, postDataParams, "POST", BuildInfo.VERSION_CODE, null)
                val resultArray = jsonCallResult.getJSONArray("result")
                return@withContext Gson().fromJson<ArrayList<Country>>(
                    resultArray.toString(),
                    type
                )
            } catch (e: Exception) {
                Log.e(tag, e.toString())
                return@withContext null
            }
        }
    }

    private fun showCountries(countries: ArrayList<Country>?) {
        // An empty or missing list leaves nothing to choose, so the activity ends with a
        // connection error toast.
        if (countries == null || countries.isEmpty()) {
            Toast.makeText(this@CountriesActivity, R.string.connection_error, Toast.LENGTH_SHORT)
                .show()
            finish()
        } else {
            if (countries.size > 1) {
                // Safe-call access lets null entries sort without throwing. They are removed just
                // below.
                countries.sortWith(Comparator { o1, o2 ->
                    compareValues(
                        o1?.name,
                        o2?.name
                    )
                })
            }
            binding.progress.visibility = View.VISIBLE
            binding.layoutSearchHeader.searchView.isEnabled = true
            // Removes null entries through the iterator, since removing from the list while
            // looping over it would throw.
            val it = countries.iterator()
            while (it.hasNext()) {
                if (it.next() == null) {
                    it.remove()
                }
            }
            // Remote-config flag passed to the adapter. How the adapter uses it is decided there.
            val exNotAvailableEnabled =
                FirebaseRemoteConfig.getInstance().getBoolean("ex_city_not_available")
            binding.recyclerCountries.adapter = CountriesAdapter(
                this@CountriesActivity,
                countries,
                exNotAvailableEnabled
            ) { position: Int, item: Any? ->
                selectedCountry = item as Country
                // Looks up the Spanish name of the previously selected country for analytics. It
                // stays null when there was none or its id is no longer in the list.
                var currentCountryName: String? = null
                if (currentCountryId != -1) {
                    for (tmpCountry in countries) {
                        if (tmpCountry.id == currentCountryId) {
                            currentCountryName = tmpCountry.nameEs
                            break
                        }
                    }
                }
                val bundle = Bundle()
                // Appending "" only turns the id into a String. A missing previous country is
                // logged as "-1".
                bundle.putString("last_country_id", currentCountryId.toString() + "")
                bundle.putString("last_country_name", currentCountryName)
                bundle.putString("country_id", selectedCountry!!.id.toString() + "")
                bundle.putString("country_name", selectedCountry!!.nameEs)
                bundle.putString("user_id", UalabeeUser.getInstance().userId)
                bundle.putString("os", "android")
                // Latitude and longitude are logged only when the user object has a location.
                if (UalabeeUser.getInstance().location != null) {
                    bundle.putDouble("lat", UalabeeUser.getInstance().location!!.latitude)
                    bundle.putDouble("lng", UalabeeUser.getInstance().location!!.longitude)
                }
                bundle.putLong(
                    "user_birthday_timestamp",
                    UalabeeUser.getInstance().birthdayTimestamp
                )
                bundle.putString("user_gender", UalabeeUser.getInstance().gender)
                AnalyticsLogger.logEvent(this@CountriesActivity, "change_country", bundle)
                // The country preference is written only on first selection. Later changes are
                // left to whoever handles the result.
                if (preferences.getInt("pref-current-country", -1) == -1) {
                    preferences.edit().putInt("pref-current-country", selectedCountry!!.id).apply()
                }
                val intent = Intent(this@CountriesActivity, CitiesActivity::class.java)
                // Forwards the context this activity received, using the same extra keys it read
                // in onCreate.
                intent.putExtra("extra-pref-current-city-id", currentCityId)
                intent.putExtra("extra-city-location", cityLocation)
                intent.putExtra("extra-my-location", myLocation)
                intent.putExtra("extra-country", selectedCountry)
                // The result comes back in onActivityResult under CITIES_ACTIVITY_REQUEST.
                startActivityForResult(intent, CITIES_ACTIVITY_REQUEST)
            }
            // Attached only after the adapter exists, because setupSearchFilter does nothing
            // without one.
            setupSearchFilter()
            binding.progress.visibility = View.GONE
            // Shows any banner passed in through SHOW_BANNER_TEXT once the list is ready.
            refreshBanner()
        }
    }

    private fun fetchDeviceLocation() {
        // Returns silently when neither fine nor coarse location is granted. Either permission
        // alone is enough to continue.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        Awareness.getSnapshotClient(this).location
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Reads the current location from an Awareness snapshot and looks up the
                    // matching city config on the server.
                    val location = task.result!!.location

                    val lastCity =
                        LatLng(location.latitude, location.longitude)

                    // Iniciar una corrutina para obtener la configuración de la ciudad
                    GlobalScope.launch(Dispatchers.Main) {
                        // Suspends until the server lookup on IO finishes, then continues on the
                        // main thread.
                        val configCiudad = getConfigCiudadByLocation(lastCity)

                        // Después de obtener configCiudad en el hilo de fondo
                        if (configCiudad != null) {
                            val preferences =
                                PreferenceManager.getDefaultSharedPreferences(this@CountriesActivity)
                            // The city id and the full config JSON are stored together, under the
                            // same keys that onActivityResult writes.
                            preferences.edit().putInt("pref-current-city", configCiudad.cityId)
                                .apply()
                            preferences.edit()
                                .putString("last-city-config-v1", Gson().toJson(configCiudad))
                                .apply()

                            // Continuar con el flujo lógico después de obtener configCiudad
                            if (configCiudad.cityId > 0) {
                                // A positive city id means a supported city was found, so the
                                // activity finishes with a first-launch result.
                                returnFirstLaunchResult()
                            } else {
                                // A zero or negative id means the location is not in a known city.
                                // The banner says so and hides its button.
                                bannerTextRes = R.string.cities_couldnt_detect_city
                                refreshBanner()
                                findViewById<View>(R.id.location_progress).visibility = View.GONE
                            }
                        }
                    }
                } else {
                    // The location snapshot failed, so the same "couldn't detect" banner is shown.
                    bannerTextRes = R.string.cities_couldnt_detect_city
                    refreshBanner()
                    findViewById<View>(R.id.location_progress).visibility = View.GONE
                }
            }
    }

    // Función para obtener configCiudad en un hilo de fondo
    private suspend fun getConfigCiudadByLocation(lng: LatLng): ConfigCiudad? {
        // POSTs lat/lng to the lookup endpoint. It returns null when the response has no "result"
        // key or when any exception is thrown.
        return withContext(Dispatchers.IO) {
            val apiName = "cities/getByLatLng"
            val url = ApiClient.getBaseUrl() + apiName
            val configCiudadType: Type = object : TypeToken<ConfigCiudad>() {}.type
            try {
                val postDataParams = JSONObject()
                postDataParams.put("lat", lng.latitude)
                postDataParams.put("lng", lng.longitude)
                val jsonCallResult =
                    ApiClient.request(url, postDataParams, "POST", BuildInfo.VERSION_CODE, null)

                if (jsonCallResult.has("result")) {
                    // Re-serializes the "result" value and parses it with Gson into a
                    // ConfigCiudad.
                    val resultObject = jsonCallResult["result"].toString()
                    Gson().fromJson<ConfigCiudad>(resultObject, configCiudadType)
                } else null
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    private fun setupSearchFilter() {
        if (binding.recyclerCountries.adapter != null) {
            // Returning false lets the field still handle the touch normally (focus, keyboard).
            // The listener only logs the click.
            binding.layoutSearchHeader.searchView.setOnTouchListener { _, event ->
                if (MotionEvent.ACTION_UP == event.action) {
                    val bundle = ActivityNavigator.getAnalyticsBundle(CityData.getInstance().config)
                    AnalyticsLogger.logEvent(this, "countries_autocomplete_click", bundle)
                }
                false
            }
            binding.layoutSearchHeader.searchView.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable) {
                    // The clear button is shown only while there is text to clear.
                    binding.layoutSearchHeader.clearButton.visibility =
                        if (s.toString().isEmpty()) View.GONE else View.VISIBLE
                    // NFD splits accented letters into base letter plus combining mark, and the
                    // regex then drops the marks. For example, "Perú" becomes "Peru" before it
                    // reaches the adapter filter.
                    val temp = Normalizer.normalize(s.toString(), Normalizer.Form.NFD)
                    val accentRemoved = Regex("[\\p{InCombiningDiacriticalMarks}]").replace(temp, "")
                    val adapter = binding.recyclerCountries.adapter as CountriesAdapter?
                    adapter?.getFilter()?.filter(accentRemoved)
                }
            })
        }
    }

    private fun requestLocationSettings() {
        // Describes a high-accuracy request at 10 s intervals (5 s fastest) so the settings check
        // can ask whether the device allows that accuracy.
        val mLocationRequest = LocationRequest.create()
        mLocationRequest.interval = 10000 //10 seconds
        mLocationRequest.fastestInterval = 5000 //5 seconds
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(mLocationRequest)
        val client = LocationServices.getSettingsClient(this)
        val task = client.checkLocationSettings(builder.build())
        val banner = findViewById<RelativeLayout>(R.id.banner)
        val locationProgress = banner.findViewById<View>(R.id.location_progress)
        // Puts the banner into a "detecting" state while the settings check and location lookup
        // run.
        locationProgress.visibility = View.VISIBLE
        val detectText = banner.findViewById<TextView>(R.id.banner_text)
        detectText.setText(R.string.detecting_location)
        // Listeners registered with the activity are removed when it stops, so no callback runs on
        // a stopped screen.
        task.addOnSuccessListener(this) { fetchDeviceLocation() }
        task.addOnFailureListener(this) { e ->
            if (e is ResolvableApiException) {
                try {
                    val bundle = ActivityNavigator.getAnalyticsBundle(
                        CityData.getInstance().config
                    )
                    AnalyticsLogger.logEvent(
                        this@CountriesActivity,
                        "GLS_dialog_open",
                        bundle
                    )
                    e.startResolutionForResult(this@CountriesActivity, LOCATION_REQUEST_CODE)
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
            // The lambda returns Unit explicitly so both branches yield the same type.
            Unit
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Handles the answer to the location-settings dialog opened in
            // requestLocationSettings.
            LOCATION_REQUEST_CODE -> {
                when (resultCode) {
                    RESULT_OK -> {
                        val bundle = ActivityNavigator.getAnalyticsBundle(
                            CityData.getInstance().config
                        )
                        AnalyticsLogger.logEvent(
                            this@CountriesActivity,
                            "accept_action_on_GLS_dialog",
                            bundle
                        )
                        // The user turned location on, so the device location is fetched again.
                        fetchDeviceLocation()
                    }

                    RESULT_CANCELED -> {
                        val bundle2 = ActivityNavigator.getAnalyticsBundle(
                            CityData.getInstance().config
                        )
                        AnalyticsLogger.logEvent(
                            this@CountriesActivity,
                            "cancel_action_on_GLS_dialog",
                            bundle2
                        )
                    }

                    else -> {}
                }
                // Only a result that carries a city config is forwarded to the caller. The
                // handling matches the CITIES_ACTIVITY_REQUEST branch.
                if (resultCode == RESULT_OK && data?.hasExtra("extra-config-ciudad") == true) {
                    try {
                        val cc = data?.getParcelableExtra<ConfigCiudad>("extra-config-ciudad")
                        val ciudad = data?.getParcelableExtra<City>("extra-city")
                        val resultData = Intent()
                        resultData.putExtra("extra-country", selectedCountry)
                        resultData.putExtra("extra-city", ciudad)
                        resultData.putExtra("extra-config-ciudad", cc)
                        // The data URI is copied only when it has a scheme.
                        if (data?.data != null && data.scheme != null) {
                            resultData.data = data.data
                        }
                        // City preferences are written only if none are stored yet, so an existing
                        // choice is not overwritten here.
                        if (preferences.getInt("pref-current-city", -1) == -1) {
                            if (cc != null) {
                                preferences.edit().putInt("pref-current-city", cc.cityId).apply()
                            }
                            preferences.edit()
                                .putString("last-city-config-v1", Gson().toJson(cc)).apply()
                        }
                        setResult(Activity.RESULT_OK, resultData)
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (resultCode != RESULT_OK) {
                    val detectText =
                        binding.bannerText.findViewById<TextView>(R.id.banner_text)
                    if (detectText != null) {
                        detectText.setText(R.string.location_disabled)
                    }
                    val locationProgress =
                        findViewById<View>(R.id.location_progress)
                    if (locationProgress != null) {
                        locationProgress.visibility = View.GONE
                    }
                }
            }

            // Handles the result of the CitiesActivity started from the adapter click.
            CITIES_ACTIVITY_REQUEST -> {
                if (resultCode == RESULT_OK) {
                    try {
                        val cc = data?.getParcelableExtra<ConfigCiudad>("extra-config-ciudad")
                        val ciudad = data?.getParcelableExtra<City>("extra-city")
                        val resultData = Intent()
                        // Combines the country chosen here with the city and config chosen in
                        // CitiesActivity into one result for the caller.
                        resultData.putExtra("extra-country", selectedCountry)
                        resultData.putExtra("extra-city", ciudad)
                        resultData.putExtra("extra-config-ciudad", cc)
                        if (data?.data != null && data.scheme != null) {
                            resultData.data = data.data
                        }
                        if (preferences.getInt("pref-current-city", -1) == -1) {
                            if (cc != null) {
                                preferences.edit().putInt("pref-current-city", cc.cityId).apply()
                            }
                            preferences.edit()
                                .putString("last-city-config-v1", Gson().toJson(cc)).apply()
                        }
                        setResult(Activity.RESULT_OK, resultData)
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (preferences.getInt("pref-current-city", -1) == -1) {
                    Toast.makeText(
                        this@CountriesActivity,
                        R.string.connection_error,
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val out =
            "requestCode = [$requestCode], permissions = [$permissions], grantResults = [$grantResults]"
        println(out)
        when (requestCode) {
            // REQUEST_LOCATION is 0, the same request code refreshBanner passes to
            // requestPermissions. Both fine and coarse permission must be granted to go on.
            REQUEST_LOCATION -> if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                UalabeeUser.getInstance()
                    .setUserProperty(this, "location_perm_granted", "true")
                // With permission granted, the banner switches to "location disabled" and the
                // settings check starts right away.
                bannerTextRes = R.string.location_disabled
                refreshBanner()
                requestLocationSettings()
            } else {
                UalabeeUser.getInstance()
                    .setUserProperty(this, "location_perm_granted", "false")
            }
        }
    }

    /**
     * The "first-launch" extra tells the caller the city was found from the device location rather
     * than picked from the list.
     */
    private fun returnFirstLaunchResult() {
        val resultData = Intent()
        resultData.putExtra("first-launch", true)
        setResult(Activity.RESULT_OK, resultData)
        finish()
    }

    override fun onBackPressed() {
        // Same rule as the back button: the user cannot leave until a current country exists.
        if ((currentCountryId == -1)) {
            Toast.makeText(
                this@CountriesActivity,
                "Para continuar debe seleccionar uno de los paises de la lista",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            super.onBackPressed()
        }
    }

    private fun refreshBanner() {
        // -1 means the caller asked for no banner.
        if (bannerTextRes == -1) {
            return
        }
        binding.bannerText.visibility = View.VISIBLE
        binding.bannerButton.visibility = View.VISIBLE
        binding.bannerText.setText(bannerTextRes)
        // Nothing can be done for an undetected city, so the banner shows no button.
        if (bannerTextRes == R.string.cities_couldnt_detect_city) {
            binding.bannerButton.visibility = View.GONE
            return
        } else if (bannerTextRes == R.string.location_disabled) {
            binding.bannerButton.setText(R.string.detect_location)
        }
        // The handler reads bannerTextRes when clicked, not when attached, so later banner changes
        // pick the matching action. For other messages the click does nothing.
        binding.bannerButton.setOnClickListener {
            val bundle = ActivityNavigator.getAnalyticsBundle(CityData.getInstance().config)
            if (bannerTextRes == R.string.cities_permissions_not_granted) {
                AnalyticsLogger.logEvent(this@CountriesActivity, "grant_permission_button_click", bundle)
                // Request code 0 brings the answer back to onRequestPermissionsResult under
                // REQUEST_LOCATION.
                ActivityCompat.requestPermissions(
                    this@CountriesActivity, arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), 0
                )
            } else if (bannerTextRes == R.string.location_disabled) {
                AnalyticsLogger.logEvent(this@CountriesActivity, "detect_location_button_click", bundle)
                requestLocationSettings()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Unlike back, the toolbar home button finishes even when no current country is set.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Extra keys read in onCreate. Callers must use the same strings.
         */
        private const val EXTRA_PREF_CURRENT_COUNTRY_ID = "extra-pref-current-country-id"
        private const val EXTRA_PREF_CURRENT_CITY_ID = "extra-pref-current-city-id"
        private const val EXTRA_MY_LOCATION = "extra-my-location"
        private const val EXTRA_CITY_LOCATION = "extra-city-location"
        /**
         * Request codes 1, 18 and 0 are distinct, so onActivityResult and
         * onRequestPermissionsResult can tell each flow apart.
         */
        private const val LOCATION_REQUEST_CODE = 1
        private const val CITIES_ACTIVITY_REQUEST = 18
        private const val REQUEST_LOCATION = 0
        private const val SHOW_BANNER_TEXT = "show-banner-text"
    }
}
