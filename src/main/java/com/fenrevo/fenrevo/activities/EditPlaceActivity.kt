/*
 * Lets the user change where a saved place sits on a map, and optionally rename it. On save the
 * place is written to Firestore and a local DAO, and on delete it is removed, with the outcome
 * returned to the caller. The intent extras fill `config`, `place` and `location`, and these set
 * up the camera bounds, the initial marker and the toolbar. Every way of choosing a point ends by
 * updating `selectedLatLng` and, when a place exists, `place.location`: typed search, a picked
 * suggestion, the locate button, the geocode button or simply letting the camera settle. Save
 * reads `place.location` and the address text. While a forward or reverse lookup runs, the save
 * button and address box are disabled, and `applyLatLng` or the reverse-geocode callback
 * re-enables them.
 */
package com.fenrevo.fenrevo.activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.GeoPoint
import com.microsoft.clarity.databinding.ActivityEditPlaceBinding
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import com.microsoft.clarity.adapters.PlaceSuggestionAdapter
import com.microsoft.clarity.O4.b as BaseActivity
import com.microsoft.clarity.geocoding.HereMapsSearch
import com.microsoft.clarity.geocoding.PlaceAddressSearch
import com.microsoft.clarity.geocoding.ReverseGeocoder
import com.microsoft.clarity.utils.AnalyticsLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import pe.treep.app.R

class EditPlaceActivity : BaseActivity() {
    lateinit var binding: ActivityEditPlaceBinding
    var map: GoogleMap? = null
    var adapter: PlaceSuggestionAdapter? = null
    var config: ConfigCiudad? = null
    /**
     * Last point chosen by any path (search, GPS, camera idle, `applyLatLng`). Save does not read
     * it; it uses `place.location`, which the same paths keep in step.
     */
    var selectedLatLng: LatLng? = null
    var placeType: String? = null
    var place: FavPlace? = null
    var bounds: LatLngBounds? = null
    /**
     * Set when a suggestion is picked, so that the next camera-idle event skips reverse geocoding
     * and keeps the suggestion's text in the box. That event then clears it.
     */
    var userSelectedPlace: Boolean = false
    /**
     * Starting point taken from the place; read once the map is ready to center the camera and
     * place the marker.
     */
    var location: GeoPoint? = null

    /**
     * Assigned only when the intent carries a place, before any edit mutates it. Save and delete
     * both put these original values into the result extras next to the edited place.
     */
    lateinit var oldPlaceName: String
    lateinit var oldPlaceLatLng: LatLng
    private val TAG = "EditPLaceActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEditPlaceBinding.inflate(layoutInflater)

        val view: View = binding.root
        setContentView(view)

        // Either extra may be absent. Every later use of `config` and `place` is guarded with `?.`
        // or a null check, apart from the save and delete results.
        config = intent.getParcelableExtra("extra-config-ciudad")
        place = intent.getParcelableExtra("extra-place")
        if (place != null) {
            oldPlaceLatLng = place!!.latLng
            oldPlaceName = place!!.name
        }
        // `placeType` decides whether the name and rename button are shown and which Firestore
        // collection save writes to.
        placeType = place?.type
        location = place?.location

        binding.deleteButton.setOnClickListener { view ->
            showDeleteDialog(this, view)
        }

        // Fallback camera limits used when no config is passed; a config replaces them with its
        // own southwest/northeast corners. These bounds are only applied to the map at the end of
        // `onMapReady`.
        val southWest = LatLng(-31.470431, -64.259811)
        val northEast = LatLng(-31.355707, -64.122155)
        var cameraBounds: LatLngBounds = LatLngBounds(southWest, northEast)
        if (config != null) {
            cameraBounds = LatLngBounds(
                LatLng(config!!.mapConf.mapSouthwestLat, config!!.mapConf.mapSouthwestLng),
                LatLng(config!!.mapConf.mapNortheastLat, config!!.mapConf.mapNortheastLng)
            )
        }

        setSupportActionBar(binding.toolbarBinding.toolbar)
        val toolbarTitle = binding.toolbarBinding.titleText

        binding.toolbarBinding.backButton.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }


        // Rename dialog: Save, the keyboard Done action and Cancel all dismiss it, and only
        // `saveName` changes the name.
        binding.toolbarBinding.nameButton.setOnClickListener { v ->
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.dialog_set_place_name)
            dialog.getWindow()
                ?.setBackgroundDrawable(ColorDrawable(this.resources.getColor(R.color.transparent)))
            dialog.show()

            val btnGuardar = dialog.findViewById<MaterialButton>(R.id.btnGuardar)
            val btnCancelar = dialog.findViewById<MaterialButton>(R.id.btnCancelar)

            val etNombre = dialog.findViewById<EditText>(R.id.etNombre)
            etNombre.setOnEditorActionListener { v, actionId, event ->
                var handled = false
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveName(etNombre, dialog)
                    handled = true
                }
                handled
            }
            // The field is prefilled with the current name and selects all on focus, so typing
            // replaces the whole name.
            etNombre.setText(place?.name)
            etNombre.setSelectAllOnFocus(true)
            btnGuardar.setOnClickListener { v ->
                saveName(etNombre, dialog)
            }
            btnCancelar.setOnClickListener { v ->
                dialog.dismiss()
            }

        }

        // Only the "saved_place" type shows the place name as the title and exposes renaming;
        // other types keep the layout's default title.
        if (placeType == "saved_place") {
            toolbarTitle.text = place?.name
            binding.toolbarBinding.nameButton.visibility = View.VISIBLE
        }

        // The suggestion adapter is built from `config` and feeds the autocomplete dropdown on the
        // address box.
        adapter = PlaceSuggestionAdapter(this, config)
        binding.addressInput.setAdapter(adapter)

        adapter = PlaceSuggestionAdapter(this, config)
        binding.addressInput.setAdapter(adapter)


        // Keyboard search action. When the stored count is under the limit, `HereMapsSearch` is
        // used and its JSON result moves the map directly. Otherwise the box and save are disabled
        // and `PlaceAddressSearch` resolves the text, with `applyLatLng` handling the answer.
        binding.addressInput.setOnEditorActionListener { v, actionId, event ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val s = v.text.toString()
                val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
                // HERE Maps is only queried while the stored request count is under its limit
                var normalRequests: Boolean =
                    sp.getLong("here-maps-request-count", 0) < sp.getLong("here-maps-request-limit", 0)
                GlobalScope.launch(Dispatchers.Main) {
                    HereMapsSearch.search(config, s, normalRequests, this@EditPlaceActivity)
                        .addOnCompleteListener(object : OnCompleteListener<JSONObject?> {
                            override fun onComplete(task: Task<JSONObject?>) {
                                if (task.isSuccessful) {
                                    val place: JSONObject? = task.result
                                    if (normalRequests) {
                                        if (place == null) {
                                            Toast.makeText(
                                                this@EditPlaceActivity,
                                                "No se pudo encontrar la ubicación",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                            // This early return also skips the adapter reset and
                                            // dropdown dismissal below, so the suggestion list
                                            // stays as it was.
                                            return
                                        }
                                        // Index 0 of "position" is used as latitude and index 1 as
                                        // longitude. A result without "position" is still logged
                                        // as a request but leaves the map and selection unchanged.
                                        if (place.has("position")) {
                                            selectedLatLng = LatLng(
                                                place.getJSONArray("position")
                                                    .getDouble(0),
                                                place.getJSONArray("position").getDouble(1)
                                            )
                                            // Keeping `place.location` in step matters because
                                            // save writes `place.location`, not `selectedLatLng`.
                                            if (this@EditPlaceActivity.place != null) {
                                                this@EditPlaceActivity.place!!.location =
                                                    if (selectedLatLng != null) GeoPoint(
                                                        selectedLatLng!!.latitude,
                                                        selectedLatLng!!.longitude
                                                    ) else null
                                            }
                                            if (selectedLatLng != null) map?.animateCamera(
                                                CameraUpdateFactory.newLatLngZoom(
                                                    selectedLatLng!!,
                                                    18f
                                                ), 750, null
                                            )
                                        }
                                        // The analytics event is logged for every successful
                                        // `HereMapsSearch` task that returns a non-null result,
                                        // whether or not it had a position.
                                        AnalyticsLogger.logEvent(
                                            this@EditPlaceActivity,
                                            "here_maps_request_single",
                                            Bundle()
                                        )
                                    } else {
                                        // Inputs stay disabled until `applyLatLng` runs from the
                                        // completion listener, for both success and failure.
                                        binding.saveButton.isEnabled = false
                                        binding.addressInput.setEnabled(false)
                                        GlobalScope.launch(Dispatchers.Main) {
                                            PlaceAddressSearch.search(
                                                config,
                                                s,
                                                this@EditPlaceActivity
                                            ).addOnCompleteListener(object :
                                                    OnCompleteListener<LatLng?> {
                                                    override fun onComplete(task: Task<LatLng?>) {
                                                        applyLatLng(if (task.isSuccessful) task.result else null)
                                                    }
                                                })
                                        }
                                    }
                                }
                                // Runs after any completed `HereMapsSearch` task, failed ones
                                // included. The same adapter is detached and reattached, then the
                                // dropdown is closed, so the suggestion list left over from typing
                                // is hidden.
                                binding.addressInput.setAdapter(null)
                                binding.addressInput.setAdapter(adapter)
                                binding.addressInput.dismissDropDown()
                            }
                        })
                }
                // The action is always reported as unhandled, so the platform's default handling
                // of the search key still runs.
                handled = false
            }
            handled
        } //address search

        val locationProviderClient =
            LocationServices.getFusedLocationProviderClient(this);

        // If neither fine nor coarse location is granted, both are requested with code 0 and the
        // tap ends there. Nothing in this class reacts to the permission result, so the user has
        // to tap again.
        binding.locateButton.setOnClickListener { v: View? ->
            if (ContextCompat.checkSelfPermission(
                    this@EditPlaceActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    this@EditPlaceActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this@EditPlaceActivity, arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), 0
                );
            } else {
                // `lastLocation` can complete successfully with a null result when the device has
                // no cached fix, which is why there are separate null and failure branches.
                val locationTask = locationProviderClient.lastLocation
                locationTask.addOnCompleteListener(object : OnCompleteListener<Location?> {
                    override fun onComplete(task: Task<Location?>) {
                        if (task.isSuccessful) {
                            if (task.result != null) {
                                val location: Location? = task.result
                                if (map != null) {
                                    // `newLatLng` keeps the current zoom. The camera-idle listener
                                    // later overwrites `selectedLatLng` and `place.location` with
                                    // the settled target.
                                    map!!.animateCamera(
                                        com.google.android.gms.maps.CameraUpdateFactory.newLatLng(
                                            LatLng(
                                                location!!.latitude,
                                                location.longitude
                                            )
                                        ),
                                        750, null
                                    );
                                }
                                selectedLatLng = LatLng(location!!.latitude, location.longitude)
                            } else {
                                // Null fix: a breadcrumb is logged to Crashlytics, any exception
                                // is recorded and the user gets a toast.
                                FirebaseCrashlytics.getInstance().log(
                                    "E/" + javaClass.name + "PlacePickerActivity.onComplete:" + "Line: " + AnalyticsLogger.getLineNumber()
                                )
                                val exception = task.exception
                                if (exception != null) {
                                    FirebaseCrashlytics.getInstance().recordException(exception)
                                }
                                Toast.makeText(
                                    this@EditPlaceActivity,
                                    R.string.unable_to_get_location,
                                    Toast.LENGTH_SHORT
                                ).show();
                            }
                        } else {
                            // A failed task is only logged to logcat and Crashlytics; no toast is
                            // shown on this branch.
                            Log.e(
                                "PlacePickerActivity",
                                task.exception.toString(),
                                task.exception
                            );


                            FirebaseCrashlytics.getInstance().log(
                                "E/" + javaClass.name + "PlacePickerActivity.onComplete:" + "Line: " + AnalyticsLogger.getLineNumber()
                            )
                            val exception = task.exception
                            if (exception != null) {
                                FirebaseCrashlytics.getInstance().recordException(exception)
                            }
                        }
                    }
                })
            }
        }

        // Explicit geocode of the typed address. Inputs are disabled here and re-enabled by
        // `applyLatLng` whatever the task's outcome.
        binding.geocodeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                disableInputs()
                GlobalScope.launch(Dispatchers.Main) {
                    PlaceAddressSearch.search(
                        config,
                        binding.addressInput.text.toString(),
                        this@EditPlaceActivity
                    ).addOnCompleteListener(object : OnCompleteListener<LatLng?> {
                        override fun onComplete(task: Task<LatLng?>) {
                            applyLatLng(if (task.isSuccessful) task.result else null)
                        }
                    })
                }
            }
        })

        // The same config corners are read again here to build `bounds`. The camera-idle listener
        // uses `bounds` to detect a drifted camera, while `cameraBounds` is what the map itself
        // enforces.
        var northeastLat = -31.355707
        var northeastLng = -64.122155
        if (config?.mapConf != null) {
            northeastLat = config!!.mapConf.mapNortheastLat
        }
        if (config?.mapConf != null) {
            northeastLng = config!!.mapConf.mapNortheastLng
        }
        //COORDENADAS LIMITES
        val ne = LatLng(northeastLat, northeastLng)
        val southwestLat: Double = config?.mapConf?.mapSouthwestLat ?: -31.470431
        val southwestLng: Double = config?.mapConf?.mapSouthwestLng ?: -64.259811
        val sw = LatLng(southwestLat, southwestLng)
        println("southwest = $sw")
        println("northeast = $ne")
        // `LatLngBounds` throws when the southwest latitude is north of the northeast one. For
        // example, sw lat -31.35 with ne lat -31.47 fails, and the swapped pair then succeeds. If
        // both attempts throw, `bounds` stays null and the idle listener skips its range check.
        try {
            bounds = LatLngBounds(sw, ne)
        } catch (ex: Exception) {
            ex.printStackTrace()
            try {
                bounds = LatLngBounds(ne, sw)
            } catch (ex1: Exception) {
                ex1.printStackTrace()
            }
        }

        // Without the map fragment, `map` stays null and every `map?.` call in the class does
        // nothing.
        val mapFragment: SupportMapFragment? =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        if (mapFragment != null) {
            mapFragment.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(googleMap: GoogleMap) {
                    map = googleMap
                    // The 75dp bottom padding moves the map's logical center, which is the camera
                    // target read as the chosen point, up by that space.
                    map?.setPadding(0, 0, 0, AnalyticsLogger.dpToPx(75f, this@EditPlaceActivity).toInt())
                    map?.setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(
                            this@EditPlaceActivity,
                            R.raw.day_map_style
                        )
                    );
                    // A single marker is added. It gets a position only when the place had a
                    // location, and the 0.5/0.5 anchor centers the generated dot bitmap on that
                    // point.
                    val markerOptions = MarkerOptions()
                    if (location != null) {
                        map?.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(
                                    location!!.latitude,
                                    location!!.longitude
                                ), 18f
                            )
                        )
                        markerOptions.position(LatLng(location!!.latitude, location!!.longitude))
                    }
                    markerOptions.anchor(0.5f, 0.5f)
                    markerOptions.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            AnalyticsLogger.createMarkerBitmap(
                                this@EditPlaceActivity,
                                resources.getColor(R.color.colorPrimary), 16.0f
                            )
                        )
                    )
                    map?.addMarker(markerOptions)
                    // Runs each time the camera stops. A target outside `bounds` is sent back to
                    // the config center, if there is a config, and the selection is not updated.
                    // Otherwise the address box is filled by reverse geocoding, unless a
                    // suggestion was just picked, and the target becomes the selected point.
                    map?.setOnCameraIdleListener(
                        GoogleMap.OnCameraIdleListener {
                            if (map != null && bounds != null) {
                                if (!bounds!!.contains(map!!.cameraPosition.target)) {
                                    if (config != null) {
                                        map?.animateCamera(
                                            CameraUpdateFactory.newLatLngZoom(
                                                LatLng(
                                                    config!!.mapConf.mapCenterLat,
                                                    config!!.mapConf.mapCenterLng
                                                ), 18f
                                            ), 750, null
                                        )
                                    }
                                    return@OnCameraIdleListener
                                }
                            }
                            // The first idle after a suggestion click skips the lookup, so the
                            // suggestion text stays, and resets the flag. Later pans geocode
                            // again.
                            if (!userSelectedPlace) {
                                if (config != null) {
                                    if (map != null) {
                                        binding.saveButton.isEnabled = false
                                        binding.addressInput.setEnabled(false)
                                        GlobalScope.launch(Dispatchers.Main) {
                                            ReverseGeocoder.geocode(
                                                config!!,
                                                map!!.cameraPosition.target,
                                                this@EditPlaceActivity, null
                                            ).addOnCompleteListener { task ->
                                                enableInputs()
                                                if (task.isSuccessful && task.result != null) {
                                                    val result: JSONObject? = task.result
                                                    if (result!!.has("address")) {
                                                        // The adapter is detached while the text is set, so
                                                        // the programmatic text change does not filter and
                                                        // open the suggestion dropdown. It is reattached
                                                        // afterwards.
                                                        binding.addressInput.setAdapter(null)
                                                        binding.addressInput.setText(
                                                            result.getString(
                                                                "address"
                                                            )
                                                        )
                                                        binding.addressInput.setAdapter(adapter)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                userSelectedPlace = false
                            }
                            selectedLatLng = map?.cameraPosition?.target
                            if (place != null) {
                                place!!.location = if (selectedLatLng != null) GeoPoint(
                                    selectedLatLng!!.latitude,
                                    selectedLatLng!!.longitude
                                ) else null
                            }
                        }
                    )
                    // Applied after the listeners are set. It keeps the camera target inside
                    // `cameraBounds`, the fallback rectangle or the config's corners.
                    map?.setLatLngBoundsForCameraTarget(cameraBounds)

                }
            });
        }

        // Picking a suggestion with a location animates to it and flags `userSelectedPlace`. The
        // point itself is recorded by the camera-idle listener when the animation ends. The
        // keyboard is hidden whether or not the item had a location.
        binding.addressInput.setOnItemClickListener { parent, view, position, id ->
            val item: PlaceAutocomplete? = adapter?.getItem(position)
            if (item != null) {
                val latLng: LatLng? = item.location
                if (latLng != null) {
                    map?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f), 750, null)
                    userSelectedPlace = true
                    if (config != null) {
                        AnalyticsLogger.logPlaceSelected(
                            this@EditPlaceActivity,
                            item,
                            "edit_place", config!!.cityId
                        )
                    }
                }
            }
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                binding.addressInput.windowToken, 0
            )
        }

        // Only location, name and address are sent. Documents default to
        // "/global/users/saved_places/<id>"; the "saved_place" type uses the signed-in user's
        // "places" collection instead. With no place the reference stays null and the tap does
        // nothing.
        binding.saveButton.setOnClickListener {
            val map: MutableMap<String, Any> = HashMap()
            var reference: DocumentReference? = null

            if (place != null) {
                map["location"] = place!!.location!!
                map["name"] = place!!.name
                map["address"] = binding.addressInput.text.toString()

                reference = AnalyticsLogger.getFirestore().collection("/global/users/saved_places")
                    .document(place!!.id)
                if (placeType == "saved_place") {
                    reference = AnalyticsLogger.getFirestore().collection(
                        "users/" + FirebaseAuth.getInstance().currentUser?.uid + "/places"
                    ).document(
                        place!!.id
                    )
                }
            }
            // Firestore's `update` only changes the listed fields and fails when the document does
            // not exist. In that case the failure listener shows a toast and the activity stays
            // open.
            reference?.update(map)
                ?.addOnSuccessListener {
                    Toast.makeText(this@EditPlaceActivity, R.string.successfully_update, 1)
                        .show()
                    // The local DAO write runs off the main thread. The result is set and the
                    // activity finished from that same thread once the write returns.
                    Thread {
                        if (place != null) {
                            val placeLocation = place!!.location
                            if (placeLocation != null) {
                                AnalyticsLogger.getDatabase(this@EditPlaceActivity).savedPlaceDao().updatePlace(
                                    place?.id, place?.name,
                                    placeLocation.latitude, placeLocation.longitude
                                )
                            }
                        }
                        // The caller receives the place type, the name and position captured in
                        // `onCreate` before any edit, and the edited place.
                        val intent = Intent()
                        intent.putExtra("extra-place-type", place?.type)
                        intent.putExtra("location-name", oldPlaceName)
                        intent.putExtra("location-position", oldPlaceLatLng)
                        intent.putExtra("extra-place", place)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }.start()
                }
                ?.addOnFailureListener {
                    it.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(it)
                    Toast.makeText(this@EditPlaceActivity, R.string.failure_update, 0)
                        .show()
                }
        }
    }

    /**
     * The home/up item finishes with `RESULT_CANCELED`, so nothing saved or deleted is reported.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    fun enableInputs() {
        binding.saveButton.isEnabled = true
        binding.addressInput.isEnabled = true
    }

    fun disableInputs() {
        binding.saveButton.isEnabled = false
        binding.addressInput.isEnabled = false
    }

    /**
     * An empty field dismisses the dialog but still runs the rest. The loop trims every character
     * with code ≤ 32 from both ends. For "  Casa  " (length 8), `st` stops at 2 and `end` falls
     * from 7 to 5, giving "Casa". For "   ", `st` passes `end` and the result is empty.
     */
    fun saveName(etNombre: EditText, dialog: Dialog): Unit {
        if (etNombre.text.toString().length == 0) {
            dialog.dismiss()
        }
        var newText = etNombre.text.toString()
        val value = newText
        var end = value.length - 1
        var st = 0

        // trims leading and trailing characters up to and including the space
        var skipLeadingChars = true
        while (st <= end) {
            val c = value[if (skipLeadingChars) st else end]
            val match = c.code <= 32
            if (skipLeadingChars) {
                if (!match) {
                    skipLeadingChars = false
                } else {
                    st++
                }
            } else {
                if (!match) break
                end--
            }
        }
        val result = value.subSequence(st, end + 1).toString()
        etNombre.setText(result)
        // A non-empty name only changes the in-memory place and the title; it reaches Firestore
        // when the user presses save.
        if (etNombre.text.toString() != "") {
            if (place != null) {
                place!!.name = etNombre.text.toString()
            }
            binding.toolbarBinding.titleText.text = place?.name
        } else {
            dialog.dismiss()
        }
        dialog.dismiss()
    }

    /**
     * Shared completion step for both `PlaceAddressSearch` paths. It always re-enables inputs
     * first. A null result only shows a toast; otherwise the point becomes the selection and
     * `place.location`, and the camera zooms to 18 over 750 ms.
     */
    private fun applyLatLng(result: LatLng?) {
        enableInputs()
        if (result == null) {
            Toast.makeText(
                this@EditPlaceActivity,
                R.string.unable_to_get_location,
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }

        selectedLatLng = result
        if (place != null) {
            place!!.location = GeoPoint(result.latitude, result.longitude)
        }

        if (map != null) {
            map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(result, 18f), 750, null)
        }
    }
}

/**
 * Builds the delete confirmation dialog. Delete starts the delayed removal, and Cancel just closes
 * the dialog.
 */
private fun showDeleteDialog(activity: EditPlaceActivity, view: View) {
    val dialog = Dialog(activity)
    dialog.setContentView(R.layout.dialog_delete_fav_place)
    dialog.setCancelable(true)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
    val btnDelete = dialog.findViewById<Button>(R.id.btnDelete)
    btnDelete.setOnClickListener { v: View? -> confirmDelete(dialog, activity, view) }
    btnCancel.setOnClickListener { v: View? -> cancelDialog(dialog, view) }
    dialog.show()
}

/**
 * The one-element array acts as a mutable flag shared by the snackbar's undo action and the
 * delayed handler. Snackbar's -1 is the short-duration constant, and `setDuration(3000)` overrides
 * it so the undo window matches the 3000 ms delay.
 */
private fun confirmDelete(
    dialog: Dialog,
    activity: EditPlaceActivity,
    view: View
) {
    dialog.dismiss()
    val delete = arrayOf<Boolean>(true)
    val rootView: View = activity.window.decorView.findViewById(android.R.id.content)
    val snackbar: Snackbar = Snackbar.make(
        rootView, "Favorito (${activity.place?.name}) eliminado",
        -1
    )
    snackbar.setAction(
        activity.getString(R.string.undo),
    ) { v: View? -> undoDelete(delete, v) }
    snackbar.setDuration(3000)
    snackbar.show()
    // `Handler()` binds to the calling thread's looper, here the main thread, so `finishDelete`
    // runs on it after three seconds.
    val handler = Handler()
    handler.postDelayed({
        finishDelete(delete, activity)
    }, 3000)
}

/**
 * Undo only clears the flag. The place is not deleted and the activity stays open when the timer
 * fires.
 */
private fun undoDelete(
    delete: Array<Boolean>,
    v: View?
) {
    delete[0] = false
}

/**
 * Acts only if undo was not pressed. It deletes through `AnalyticsLogger.deletePlace`, then
 * returns the same extras as a save, with `RESULT_OK`, and finishes.
 */
private fun finishDelete(
    delete: Array<Boolean>,
    activity: EditPlaceActivity
) {
    if (delete[0] == true) {
        val intent = Intent()
        intent.putExtra("extra-place-type", activity.place?.type)
        intent.putExtra("location-name", activity.oldPlaceName)
        intent.putExtra("location-position", activity.oldPlaceLatLng)
        intent.putExtra("extra-place", activity.place)
        AnalyticsLogger.deletePlace(
            activity,
            activity.place
        )
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }
}

/**
 * Only dismisses the dialog; no state changes, so the place stays untouched.
 */
private fun cancelDialog(
    dialog: Dialog,
    view: View
) {
    dialog.dismiss()
}
