/*
 * Lets the user pick a point on a map and returns it to the caller as result extras. onCreate
 * reads the city configuration and place type from the intent, wires the search field, suggestion
 * list, confirm button and location buttons, and then sets up the map once it is ready. The
 * selection is filled in one of three ways: pressing search on typed text, tapping an autocomplete
 * suggestion, or letting the camera settle, which looks up the address of the map centre. The
 * callbacks share the fields placeSelected, isSavedPlace, placeType, placeAddress,
 * selectedLocation, remoteId and pickedPlace, and finishWithResult copies them into the result
 * intent. In routine mode, confirming may first ask what kind of place to save the point as.
 */
package com.fenrevo.fenrevo.activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.Spanned
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.GeoPoint
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.N4.N0
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.F
import com.microsoft.clarity.Q4.o0
import com.microsoft.clarity.T4.c
import com.microsoft.clarity.c5.n
import com.microsoft.clarity.c5.t
import com.microsoft.clarity.c5.x
import com.microsoft.clarity.d5.l0

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import pe.treep.app.R

/**
 * The result goes back through setResult: RESULT_OK from finishWithResult and RESULT_CANCELED from
 * the up button.
 */
class PlacePickerActivity : b() {

    /**
     * Inflated at the start of onCreate, before any listener that reads views is attached.
     */
    private lateinit var binding: F

    /**
     * Taken from the intent, where the placeholder value becomes null. A suggestion or the place
     * type dialog can change it, and in routine mode a camera idle clears it. It is returned as
     * EXTRA_PLACE_TYPE.
     */
    private var placeType: String? = null
    /**
     * True selects the A title and marker, and anything else the B ones. It is false when the
     * extra is missing.
     */
    private var fromPlaces: Boolean? = null
    /**
     * Set when a suggestion is picked, so the camera idle that follows the animation keeps the
     * suggestion instead of running a reverse geocode. That idle clears the flag again.
     */
    private var placeSelected = false
    /**
     * Built from a search result or a reverse geocode and returned as EXTRA_PICKED_PLACE. It stays
     * null until one of those succeeds.
     */
    private var pickedPlace: PlaceAutocomplete? = null
    private var placeAddress: String? = null
    /**
     * True when the caller passes a saved place or a picked suggestion's category contains
     * saved_place (case ignored). A camera idle with placeSelected false resets it to false.
     */
    private var isSavedPlace: Boolean = false
    /**
     * Filled only from a suggestion in routine mode, and cleared by a camera idle in that mode.
     */
    private var remoteId: String? = null

    /**
     * True when placeType is routine_start_point or routine_arrival_point. It changes the confirm
     * flow and which fields a camera idle clears.
     */
    private var isRoutinePicker: Boolean = false
    /**
     * Read from EXTRA_PLACE in routine mode. When set, the map starts there and the device
     * location does not move the camera.
     */
    private var initialPosition: LatLng? = null

    private var cityConfig: ConfigCiudad? = null
    private var map: GoogleMap? = null
    /**
     * The allowed area for the camera target. It is null when neither corner order forms valid
     * bounds, and then every position counts as inside.
     */
    private var cameraBounds: LatLngBounds? = null
    /**
     * Returned as EXTRA_LOCATION_POSITION. In routine mode it can be null after a camera idle
     * clears it.
     */
    private var selectedLocation: LatLng? = null

    /**
     * The city's stored places. The list is replaced each time a load completes.
     */
    private var favPlaces: List<c> = emptyList()

    /**
     * The suggestion adapter of the search field. It is detached around programmatic setText calls
     * so that putting text into the field does not start filtering or open the drop-down.
     */
    private var adapter: N0? = null

    /**
     * Plain pickers, and routine pickers holding a saved place, finish at once. Other routine
     * pickers first load the stored places and then ask what to save the point as. The options are
     * home, work and a favorite place. The favorite entry has no id, so choosing it yields a null
     * placeType.
     */
    private fun onConfirmClicked(view: View) {
        if (!isRoutinePicker || isSavedPlace) {
            finishWithResult()
            return
        }
        val placeTypes = arrayListOf(
            hashMapOf("id" to "home", "name" to getString(R.string.routine_dialog_option_prefix, getString(R.string.home))),
            hashMapOf("id" to "work", "name" to getString(R.string.routine_dialog_option_prefix, getString(R.string.work))),
            hashMapOf("name" to getString(R.string.a_favorite_place_routine_dialog_option))
        )
        // cityConfig is dereferenced with !! here, so routine mode needs the config extra.
        MapsActivity.loadPlaceAsync(cityConfig!!.cityId, this).addOnCompleteListener {
            showPlaceTypeDialog(placeTypes, it)
        }

    }

    /**
     * Drops options that are already used. A stored home removes the home option, a stored work
     * removes work, and the type passed as EXTRA_SELECTED_PLACE_TYPE is removed too. The favorite
     * entry has no id, so it is never removed. For example, with a stored home and a selected type
     * of work, only the favorite remains, and the method finishes at once with placeType null and
     * shows no dialog.
     */
    private fun showPlaceTypeDialog(
        placeTypes: java.util.ArrayList<HashMap<String, String>>,
        it: Task<MutableList<c>>
    ) {
        // The field is overwritten with the freshly loaded list.
        favPlaces = it.result
        favPlaces.forEach {
            when (it.j) {
                "saved_place_home" -> {
                    placeTypes.removeIf { placeType ->
                        placeType["id"] == "home"
                    }
                }
                "saved_place_work" -> {
                    placeTypes.removeIf { placeType ->
                        placeType["id"] == "work"
                    }
                }
            }
        }
        if (intent.getStringExtra(EXTRA_SELECTED_PLACE_TYPE) != null) {
            val selectedType = intent.getStringExtra(EXTRA_SELECTED_PLACE_TYPE)
            placeTypes.removeIf { placeType ->
                placeType["id"] == selectedType
            }
        }
        // One entry left means only the id-less favorite option remains, so there is nothing to
        // choose.
        if (placeTypes.size == 1) {
            placeType = null
            finishWithResult()
        } else {

            val dialog = Dialog(this)
            val root = o0.c(LayoutInflater.from(this))
            dialog.setContentView(root.root)
            // A transparent window background lets only the inflated layout be drawn.
            dialog.window?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))

            root.e.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

            root.f.text = getString(R.string.save_place_when_dialog_title)
            // Each tap on a row passes that row's map, including its id if it has one, to
            // onPlaceTypeSelected together with this dialog.
            root.e.adapter =
                com.microsoft.clarity.N4.b(placeTypes) { item ->
                    onPlaceTypeSelected(
                        dialog,
                        item
                    )
                }
            dialog.show()
        }
    }

    /**
     * Stores the chosen id (home, work, or null for the favorite entry) and finishes with the
     * result before dismissing the dialog.
     */
    private fun onPlaceTypeSelected(dialog: Dialog, item: Map<String, String>) {
        placeType = item["id"]
        finishWithResult()
        dialog.dismiss()
    }

    /**
     * Blocks the confirm button and the search field while a lookup runs. Lookups started from
     * search, from the search-text button and from a camera idle call this, and their result
     * handlers re-enable the inputs.
     */
    private fun disableInputs() {
        binding.f.isEnabled = false
        binding.j.f.isEnabled = false
    }

    private fun enableInputs() {
        binding.f.isEnabled = true
        binding.j.f.isEnabled = true
    }

    /**
     * Re-enables the inputs first, so the controls come back even when nothing was found. A null
     * position only shows a toast and leaves selectedLocation unchanged. Otherwise the position
     * becomes the selection and the camera flies there at zoom 18 over 750 ms.
     */
    private fun animateToLocation(it: LatLng?) {
        enableInputs()
        if (it == null) {
            Toast.makeText(this@PlacePickerActivity, R.string.unable_to_get_location, Toast.LENGTH_SHORT).show()
            return
        }
        selectedLocation = it
        map?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                it,
                18f
            ), 750, null
        )
    }

    /**
     * Only the IME search action starts a lookup. Returning false in every case leaves the key
     * event unconsumed.
     */
    private fun onSearchAction(v: TextView, i: Int, event: KeyEvent?): Boolean {
        if (i == EditorInfo.IME_ACTION_SEARCH) {
            val locationName: String = v.text.toString()

            val sp = PreferenceManager.getDefaultSharedPreferences(this)
            // True while the stored request count is below the stored limit. For example, a count
            // of 3 and a limit of 10 gives true. When neither value is stored, both default to 0
            // and the result is false.
            val hereMapsAvailable = sp.getLong("here-maps-request-count", 0) < sp.getLong("here-maps-request-limit", 0)

            // Launched on the main dispatcher, so the lookup is started from the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                t.b(cityConfig, locationName, hereMapsAvailable, this@PlacePickerActivity).addOnCompleteListener {
                    onSearchResult(hereMapsAvailable, locationName, it)
                }
            }
        }
        return false
    }

    /**
     * When the flag was true, the JSON result is used directly: a null result shows a toast and
     * returns before the suggestion reset at the end. Otherwise pickedPlace is built from the
     * result, and its title and position become the address, the selection and the camera target.
     * When the flag was false, a second lookup by name follows and its LatLng goes through
     * onLocationResult. A failed task does neither and only resets the suggestion list.
     */
    private fun onSearchResult(
        hereMapsAvailable: Boolean,
        locationName: String,
        str: Task<JSONObject>
    ) {
        if (str.isSuccessful) {
            val result: JSONObject? = str.result
            if (hereMapsAvailable) {
                if (result == null) {
                    Toast.makeText(this@PlacePickerActivity, "No se pudo encontrar la ubicaci\u00f3n", Toast.LENGTH_SHORT).show()
                    return
                }

                val sessionId = com.microsoft.clarity.d5.c.g(this@PlacePickerActivity)
                pickedPlace = PlaceAutocomplete(result, true, sessionId)

                // A missing key or a bad array is caught here. This leaves the earlier address or
                // selection in place, while pickedPlace has already been replaced above.
                try {
                    this.placeAddress =
                        result?.getString("title")
                    // Index 0 of the position array is read as latitude and index 1 as longitude.
                    this.selectedLocation = LatLng(
                        result!!.getJSONArray("position").getDouble(0),
                        result!!.getJSONArray("position").getDouble(1)
                    )
                    this.selectedLocation?.let {
                        map?.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                it,
                                18f
                            ), 750, null
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }



                // Called after every non-null result on this branch, even when parsing above
                // threw.
                l0.O0(
                    this@PlacePickerActivity,
                    "here_maps_request_single",
                    Bundle()
                )
            } else {
                // Inputs stay disabled until onLocationResult passes through animateToLocation.
                disableInputs()
                GlobalScope.launch(Dispatchers.Main) {
                    n.b(cityConfig, locationName, this@PlacePickerActivity).addOnCompleteListener {
                        onLocationResult(it)
                    }
                }
            }
        }
        // Detaching and reattaching the adapter and then dismissing the drop-down keeps
        // suggestions from opening after a search.
        binding.j.f.setAdapter(null)
        binding.j.f.setAdapter(this@PlacePickerActivity.adapter)
        binding.j.f.dismissDropDown()
    }

    /**
     * A failed task is treated like a null position, so the user sees the unable-to-get-location
     * toast.
     */
    private fun onLocationResult(t: Task<LatLng?>) {
        animateToLocation(if (t.isSuccessful) t.result else null)
    }

    /**
     * Stores the loaded places, rewrites the saved_place_home and saved_place_work categories to
     * home and work, and builds FavPlace copies to check for a home or work entry. The
     * autocomplete tooltip appears only when such an entry exists and the preference is either
     * absent or true.
     */
    private fun onFavPlacesLoaded(task: Task<MutableList<c>>) {
        favPlaces = task.result
        // This local list shadows the field. The field keeps the loaded elements, and those see
        // the category rewrite below because the same objects are changed.
        val favPlaces = ArrayList<FavPlace>()
        task.result.forEach {
            when(it.j) {
                "saved_place_work" -> {
                    it.j = "work"
                }
                "saved_place_home" -> {
                    it.j = "home"
                }
            }
            favPlaces.add(
                FavPlace(it.l, it.b, GeoPoint(it.e, it.f), it.i, it.j, it.c)
            )
        }
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        // For example, a first launch with a stored work place shows the tooltip. Once the
        // preference has been written as false, it never shows again, even with both home and work
        // stored.
        if (
            (!sp.contains("show-autocomplete-tooltip") || sp.getBoolean("show-autocomplete-tooltip", false))
            && (
                MapsActivity.findFavPlaceByType("home", favPlaces) != null
                || MapsActivity.findFavPlaceByType("work", favPlaces) != null
            )
        ) {

            val toolTipsBuilder = com.appenguin.onboarding.ToolTip()
                .withText(getString(R.string.add_place_autocomplete_search_hint))
                .withColor(resources.getColor(R.color.holo_orange_light))
                .withShadow()
                .withoutShadow()
                .withTextColor(resources.getColor(R.color.white))
                .withAnimationType(com.appenguin.onboarding.ToolTip.AnimationType.FROM_TOP)
            val toolTip = binding.e.showToolTipForView(
                toolTipsBuilder, binding.j.f
            )
            // Tapping the tooltip clears the overlay container and stores false, so the tooltip is
            // not shown on later launches.
            toolTip.setOnToolTipViewClickedListener {
                binding.e.removeAllViews()
                sp.edit().putBoolean("show-autocomplete-tooltip", false).apply()

            }
            binding.e.addView(toolTip)
            // After 8000 ms, the tooltip's children are removed and false is stored, whether or
            // not the user tapped it.
            Handler().postDelayed({
                toolTip.removeAllViews()
                sp.edit().putBoolean("show-autocomplete-tooltip", false).apply()
            }, 8000)
        }
    }

    /**
     * Stores a successful, non-null location on the shared user instance. The button is shown only
     * if that point lies inside cameraBounds or no bounds exist. A failed or empty task leaves the
     * button as it was.
     */
    private fun updateMyLocationButton(
        myLocation: View,
        task: Task<Location?>
    ) {
        if (task.isSuccessful && task.result != null) {
            UalabeeUser.getInstance().location = task.result

            val location = LatLng(UalabeeUser.getInstance().location.latitude, UalabeeUser.getInstance().location.longitude)
            val cameraBounds = cameraBounds
            if (cameraBounds == null || (cameraBounds.contains(location))) {
                myLocation.visibility = View.VISIBLE
            } else {
                myLocation.visibility = View.GONE
            }
        }
    }

    /**
     * With either location permission granted, it pans to the last known location at the current
     * zoom and selects it. A null location is logged to Crashlytics and shown as a toast, and a
     * failed task is only logged. Without permission, it requests both permissions with request
     * code 0 and does nothing more.
     */
    private fun onMyLocationClicked(fusedLocationProviderClient: FusedLocationProviderClient, it: View) {
        if (ContextCompat.checkSelfPermission(this@PlacePickerActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this@PlacePickerActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationProviderClient.getLastLocation().addOnCompleteListener(object : OnCompleteListener<Location> {
                override fun onComplete(task: Task<Location>) {
                    if (task.isSuccessful) {
                        val location: Location? = task.result
                        if (location != null) {
                            map?.animateCamera(CameraUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude)), 750, null)
                            selectedLocation = LatLng(location.latitude, location.longitude)
                        } else {
                            FirebaseCrashlytics.getInstance().log("E/" + javaClass.name + "PlacePickerActivity.onComplete:Line: " + l0.k0())
                            task.exception?.let { e -> FirebaseCrashlytics.getInstance().recordException(e) }
                            Toast.makeText(this@PlacePickerActivity, R.string.unable_to_get_location, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Log.e("PlacePickerActivity", task.exception.toString(), task.exception)
                        FirebaseCrashlytics.getInstance().log("E/" + javaClass.name + "PlacePickerActivity.onComplete:Line: " + l0.k0())
                        task.exception?.let { e -> FirebaseCrashlytics.getInstance().recordException(e) }
                    }
                }
            })
        } else {
            ActivityCompat.requestPermissions(
                this@PlacePickerActivity, arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), 0
            )
        }
    }

    /**
     * Looks up the text currently in the search field and flies to the position found, through
     * onCenterAddressResult. The inputs stay disabled until then.
     */
    private fun onUseCenterClicked(it: View) {
        disableInputs()
        GlobalScope.launch(Dispatchers.Main) {
            n.b(cityConfig, binding.j.f.text.toString(), this@PlacePickerActivity).addOnCompleteListener {
                onCenterAddressResult(it)
            }
        }
    }

    /**
     * A failed task is treated like a null position, the same as onLocationResult.
     */
    private fun onCenterAddressResult(t: Task<LatLng?>) {
        animateToLocation(if (t.isSuccessful) t.result else null)
    }

    /**
     * Asks for full details of the tapped suggestion. A null adapter or item ends the chain with
     * no effect.
     */
    private fun onSuggestionClicked(position: Int) {
        val placeAutocomplete = adapter?.getItem(position)
        val autocompletePlace = placeAutocomplete?.completePlaceDetails(this)
        autocompletePlace?.addOnCompleteListener({ task ->
            onSuggestionDetailsLoaded(
                placeAutocomplete,
                task
            )
        })
    }

    /**
     * Works from the fields of the suggestion passed in; the task argument is not read.
     * placeSelected is set so that the camera idle after the animation keeps this choice. In
     * routine mode, the type, street, location and remote id are copied into the result fields. In
     * plain mode, selectedLocation is instead taken from the camera target at that idle.
     */
    private fun onSuggestionDetailsLoaded(
        placeAutocomplete: PlaceAutocomplete,
        task: Task<PlaceAutocomplete>
    ) {
            val position = placeAutocomplete.location
            if (position != null) {
                map?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        position
                        , 18F
                    ), 750, null
                )
            }
            placeSelected = true
            // Skipped without a city config, since l0.R0 is given its city id.
            if (cityConfig != null) {
                l0.R0(
                    this,
                    placeAutocomplete,
                    "place_picker",
                    cityConfig!!.cityId
                )
            }
            // Hides the keyboard opened by the search field, so the map is visible again.
            val imm: InputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.j.f.windowToken, 0)

            // A missing category counts as not saved.
            isSavedPlace = placeAutocomplete.category?.contains("saved_place", ignoreCase = true) ?: false

            if (isRoutinePicker) {
                this.placeType = placeAutocomplete.category
                this.placeAddress = placeAutocomplete.street
                this.selectedLocation = placeAutocomplete.location
                this.remoteId = placeAutocomplete.remoteId
            }
    }

    /**
     * Applies the day style from raw resources. It has no effect while map is still null, before
     * the map is ready.
     */
    fun applyMapStyle() {
        map?.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(
                this,
                R.raw.day_map_style
            )
        )
    }

    /**
     * Puts every selection field into the result, null ones included, and ends with RESULT_OK. The
     * search field's current text becomes the location name.
     */
    fun finishWithResult() {
        val intent = Intent()
            .putExtra(EXTRA_LOCATION_NAME, binding.j.f.text.toString())
            .putExtra(EXTRA_LOCATION_POSITION, selectedLocation)
            .putExtra(EXTRA_PLACE_TYPE, placeType)
            .putExtra(EXTRA_PLACE_ADDRESS, placeAddress)
            .putExtra(EXTRA_IS_SAVED_PLACE, isSavedPlace)
            .putExtra(EXTRA_PLACE_REMOTE_ID, remoteId)
            .putExtra(EXTRA_PICKED_PLACE, pickedPlace)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Makes the whole title bold. An empty title gives a zero-length span, and a missing action
     * bar leaves the title unchanged.
     */
    fun setBoldTitle(title: String) {
        // Specify the start and end position of the span (bold text)
        var result = SpannableString(title)
        val boldSpan: StyleSpan = StyleSpan(Typeface.BOLD)
        result.setSpan(boldSpan, 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        supportActionBar?.setTitle(result)
    }



    /**
     * The steps run in this order: the binding is created before any view is used, the adapter is
     * attached before text is put into the field, and cameraBounds is computed before the map
     * callback that reads it can run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = F.c(layoutInflater)
        setContentView(binding.root)

        // If this extra is missing, cityConfig stays null and the fallback corners below are used.
        cityConfig = intent.getParcelableExtra(EXTRA_CONFIG_CIUDAD)
        placeType = intent.getStringExtra(EXTRA_PLACE_TYPE)
        fromPlaces = intent.getBooleanExtra(EXTRA_FROM_PLACES, false)
        // A caller passing the placeholder value is treated as having no place type.
        if (placeType ==EXTRA_ADD_PLACE_PLACEHOLDER) {
            placeType = null
        }
        // Each corner coordinate falls back to a built-in value when the config or its map
        // settings are missing.
        val southwest = LatLng(
            cityConfig?.mapConf?.mapSouthwestLat ?: -31.470431,
            cityConfig?.mapConf?.mapSouthwestLng ?: -64.259811
        )
        val northeast = LatLng(
            cityConfig?.mapConf?.mapNortheastLat ?: -31.355707,
            cityConfig?.mapConf?.mapNortheastLng ?: -64.122155
        )
        // LatLngBounds rejects a southwest latitude above the northeast one. In that case this
        // becomes null, and setting it later leaves the camera target unrestricted.
        val bounds = try {
            LatLngBounds(southwest, northeast)
        } catch (e: Exception) {
            null
        }

        setSupportActionBar(binding.j.e)

        if (fromPlaces == true) {
            setBoldTitle(getString(R.string.hint_location_A))
            binding.j.g.setImageResource(R.drawable.new_marker_a)
            binding.i.setImageResource(R.drawable.new_marker_a)
        } else {
            setBoldTitle(getString(R.string.hint_location_B))
            binding.j.g.setImageResource(R.drawable.new_marker_b)
            binding.i.setImageResource(R.drawable.new_marker_b)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black)
        adapter = N0(this, cityConfig)
        binding.j.f.setAdapter(adapter)

        binding.j.f.setOnEditorActionListener { v, i, event -> onSearchAction(v, i, event) }

        binding.f.setOnClickListener(View.OnClickListener {
            onConfirmClicked(it)
        })

        // Routine mode starts loading stored places for the tooltip and takes the initial
        // position, saved flag and address from the intent. The address is shown without opening
        // suggestions. placeSelected copies isSavedPlace so that a saved place survives the first
        // camera idle.
        if (placeType == "routine_start_point" || placeType == "routine_arrival_point") {
            binding.f.setText(R.string.save_and_continue)
            MapsActivity.loadPlaceAsync(cityConfig!!.cityId, this).addOnCompleteListener { task ->
                onFavPlacesLoaded(
                    task
                )
            }
            isRoutinePicker = true
            initialPosition = intent.getParcelableExtra(EXTRA_PLACE)
            isSavedPlace = intent.getBooleanExtra(EXTRA_IS_SAVED_PLACE, false)
            placeAddress = intent.getStringExtra(EXTRA_LOCATION_NAME)
            binding.j.f.setAdapter(null)
            binding.j.f.setText(placeAddress)
            binding.j.f.setAdapter(adapter)
            placeSelected = isSavedPlace
        }

        // For home, work and routine types, this replaces the bold title set above with a plain
        // one.
        if (placeType == "home" || placeType == "routine_start_point") {
            setTitle(R.string.select_start_point_address)
        } else if (placeType == "work" || placeType == "routine_arrival_point") {
            setTitle(R.string.select_arrival_point_address)
        }
        // The inputs stay disabled until the first reverse geocode re-enables them. A saved
        // routine place skips that geocode, so it starts with the inputs enabled.
        if (!isSavedPlace) {
            disableInputs()
        }

        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)

        val myLocation = findViewById<View>(R.id.my_location_button)

        // Both permissions are required here, while the other checks in this class accept either
        // one.
        if (ContextCompat.checkSelfPermission(
            this@PlacePickerActivity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(
            this@PlacePickerActivity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {
            // The task from l0.j0 decides whether the location button is visible, through
            // updateMyLocationButton.
            l0.j0(
                this
            ).addOnCompleteListener(
                    { task ->
                        updateMyLocationButton(
                            myLocation,
                            task
                        )
                    }
                )
        }

        myLocation.setOnClickListener { onMyLocationClicked(fusedLocationProviderClient, it) }
        binding.j.i.setOnClickListener { onUseCenterClicked(it) }

        println("southwest = $southwest")
        println("northeast = $northeast")
        // First tries the corners as given. If LatLngBounds rejects them, it retries with the
        // corners swapped, and if that also fails, cameraBounds stays null. For example, a config
        // giving -31.355707 as the southwest latitude and -31.470431 as the northeast one fails
        // the first try and succeeds the second.
        try {
            cameraBounds = LatLngBounds(southwest, northeast)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                cameraBounds = LatLngBounds(northeast, southwest)
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }

        // Gets the map fragment from the layout and sets the map up once it is ready
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.let { mapFragment ->
            mapFragment.getMapAsync { googleMap ->
                map = googleMap
                // The bottom padding moves the camera centre that the map reports up from the
                // bottom edge.
                googleMap.setPadding(
                    0,
                    0,
                    0,
                    l0.I(
                        75f,
                        this
                    ).toInt()
                )

                val activity = this
                applyMapStyle()

                // With either permission granted, the last known location draws a marker and, when
                // no initial position was given, becomes the starting selection and view.
                if (ContextCompat.checkSelfPermission(
                    this@PlacePickerActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    this@PlacePickerActivity, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                ) {
                    fusedLocationProviderClient.getLastLocation().addOnCompleteListener(object : OnCompleteListener<Location> {
                        override fun onComplete(task: Task<Location>) {
                            val location: Location?
                            if (task.isSuccessful) {
                                location = task.result
                                if (location != null) {
                                    // An initial position passed by the caller wins; the device
                                    // location only sets the selection and moves the camera when
                                    // none was given.
                                    if (initialPosition == null) {
                                        selectedLocation = LatLng(location.latitude, location.longitude)
                                        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 18f))
                                    }
                                    // The marker is added once at the device position and stays
                                    // there; later selections do not move it.
                                    val locationBubble = MarkerOptions()
                                    locationBubble.position(LatLng(location.latitude, location.longitude))
                                    locationBubble.anchor(0.5f, 0.5f)
                                    locationBubble.icon(
                                        BitmapDescriptorFactory.fromBitmap(
                                            l0.y(
                                                activity,
                                                activity.resources.getColor(R.color.colorPrimary),
                                                16f
                                            )
                                        )
                                    )
                                    map?.addMarker(locationBubble)
                                } else {
                                    FirebaseCrashlytics.getInstance().log("E/" + javaClass.name + "PlacePickerActivity.onComplete:Line: " + l0.k0())
                                    task.exception?.let { e -> FirebaseCrashlytics.getInstance().recordException(e) }
                                    Toast.makeText(this@PlacePickerActivity, R.string.unable_to_get_location, Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                Log.e("PlacePickerActivity", task.exception.toString(), task.exception)
                                FirebaseCrashlytics.getInstance().log("E/" + javaClass.name + "PlacePickerActivity.onComplete:Line: " + 172)
                                task.exception?.let { e -> FirebaseCrashlytics.getInstance().recordException(e) }
                            }
                        }
                    })
                } else {
                    // Without permission, it requests both permissions with request code 0, and
                    // the map opens at its default view.
                    ActivityCompat.requestPermissions(
                        this@PlacePickerActivity, arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ), 0
                    )
                }

                // Each time the camera stops inside the bounds, or when no bounds exist, this
                // reverse-geocodes the centre unless a suggestion was just picked. Routine mode
                // first clears the type, remote id, address and selection. When the camera stops
                // outside the bounds, it flies back to the city centre instead. That next idle
                // lands inside and runs this branch again.
                googleMap.setOnCameraIdleListener {
                    val cameraBounds = cameraBounds
                    if (cameraBounds == null || (cameraBounds.contains(googleMap.cameraPosition.target))) {
                        if (!placeSelected) {
                            isSavedPlace = false
                            if (isRoutinePicker) {
                                placeType = null
                                remoteId = null
                                placeAddress = null
                                selectedLocation = null
                            }
                            // Without a city config or a ready map, no lookup starts, and the
                            // inputs keep their current state.
                            if (cityConfig != null && map != null) {
                                disableInputs()
                                GlobalScope.launch(Dispatchers.Main) {
                                    x.b(cityConfig!!, map!!.cameraPosition.target, this@PlacePickerActivity, null).addOnCompleteListener {
                                        // The same task is passed as both arguments.
                                        onReverseGeocodeResult(it, it)
                                    }
                                }
                            }
                        } else {
                            // This idle was caused by the animation to a picked suggestion, so
                            // only the flag is cleared.
                            placeSelected = false
                        }
                        // The selection follows the camera target in plain mode. In routine mode
                        // it does so only when no saved place is held, so a saved place's stored
                        // position survives panning.
                        if (!isRoutinePicker) {
                            selectedLocation = googleMap.cameraPosition.target
                        } else if (!isSavedPlace) {
                            selectedLocation = googleMap.cameraPosition.target
                        }
                    } else {
                        // Nothing happens when cityConfig is null, and the camera then stays where
                        // the user left it.
                        cityConfig?.let { cityConfig ->
                            googleMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(
                                        cityConfig.mapConf!!.mapCenterLat,
                                        cityConfig.mapConf!!.mapCenterLng
                                    )
                                    , 18F
                                ), 750, null
                            )
                        }
                    }
                }

                // This uses the unswapped bounds built from the same corners, or none when they
                // could not be built.
                googleMap.setLatLngBoundsForCameraTarget(bounds)

                // Applied last and without animation. This gives the selection and the view at
                // zoom 18 to the caller's position.
                initialPosition?.let {
                    selectedLocation = LatLng(it.latitude, it.longitude)
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 18f))
                }
            }
        }

        // Tapping a suggestion row leads to its details through onSuggestionClicked.
        binding.j.f.setOnItemClickListener(AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            onSuggestionClicked(
                position
            )
        })
    }

    /**
     * Re-enables the inputs. On success, it shows the address in the field without opening
     * suggestions and wraps the raw result as the properties of a new JSON object. That object's
     * geometry is the camera target as [longitude, latitude]. The name, category, place id and
     * location are then filled in from the result where they were empty.
     */
    private fun onReverseGeocodeResult(
        t: Task<JSONObject>,
        r: Task<JSONObject>
    ) {
        enableInputs()
        if (r.isSuccessful && r.result != null) {
            val result = t.result
            if (result.has("address")) {
                placeAddress =
                    result.getString("address")
                binding.j.f.setAdapter(null)
                binding.j.f.setText(placeAddress)
                binding.j.f.setAdapter(adapter)
            }

            val photonResponse = JSONObject()
            photonResponse.put("properties", result)
            val coordinates = JSONArray()
            coordinates.put(map?.cameraPosition?.target?.longitude)
            coordinates.put(map?.cameraPosition?.target?.latitude)
            photonResponse.put("geometry", JSONObject().put("coordinates", coordinates))
            pickedPlace = PlaceAutocomplete(photonResponse, false, "photon_ualabee")
            if (result.has("address")) {
                pickedPlace!!.name = result.getString("address")
            }
            // The category comes from the type key, but only when an osm_type key is present.
            if (pickedPlace!!.category.isNullOrEmpty() && result.has("osm_type")) {
                pickedPlace!!.category = result.opt("type")?.toString()
            }
            if (pickedPlace!!.placeId.isNullOrEmpty() && result.has("place_id")) {
                pickedPlace!!.placeId = result.opt("place_id")?.toString()
            }
            if (result.has("lat") && result.has("lon")) {
                // Values are converted to strings and then parsed, so both numeric and text JSON
                // values work. For example, "-31.41" becomes -31.41.
                val lat = result.opt("lat")?.toString()?.toDouble()
                val lng = result.opt("lon")?.toString()?.toDouble()
                pickedPlace?.let {
                    it.location = if (lat != null && lng != null) LatLng(lat, lng) else null
                }
            }
        }
    }

    /**
     * The up button cancels the pick. The item is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Intent keys for the request and the result. The private ones cannot be referenced from
     * outside this class.
     */
    companion object {
        const val EXTRA_CONFIG_CIUDAD: String = "extra-config-ciudad"
        const val EXTRA_LOCATION_NAME = "location-name"
        const val EXTRA_LOCATION_POSITION = "location-position"
        const val EXTRA_PLACE_TYPE = "extra-place-type"
        const val EXTRA_PLACE_ADDRESS = "extra-place-address"
        const val EXTRA_PICKED_PLACE = "picked-place"
        /**
         * A place type equal to this value is turned into null in onCreate.
         */
        const val EXTRA_ADD_PLACE_PLACEHOLDER = "add_place_placeholder"
        private const val EXTRA_FROM_PLACES: String = "extra-from-places"
        private const val EXTRA_SELECTED_PLACE_TYPE: String = "extra-selected-place-type"
        const val EXTRA_IS_SAVED_PLACE: String = "is-saved-place"
        /**
         * Carries the initial position, which is read only in routine mode.
         */
        private const val EXTRA_PLACE = "extra-place"
        const val EXTRA_PLACE_REMOTE_ID = "place-remote-id"
    }
}
