/*
 * Lets the user choose one end of a trip (origin or destination) inside a configured city, then
 * either hands that choice back to the caller or opens SearchPreviewActivity with the full trip
 * state. Typing in binding.e.g filters placesAdapter, while stored search history, favourites, the
 * current GPS fix, a place picked on a map and a search-key lookup through fetchPhoton or
 * fetchHere are the other sources. Each source ends in setLocation, which checks the point against
 * the city bounds and writes origin or destination depending on autocompleteMode. The intent must
 * carry a ConfigCiudad, and both result launchers are registered during onCreate. Whatever
 * SearchPreviewActivity returns is stored back into the trip fields for the next launch.
 */
package com.fenrevo.fenrevo.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.microsoft.clarity.N4.P0
import com.microsoft.clarity.N4.g0
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.G
import com.microsoft.clarity.S4.a
import com.microsoft.clarity.T4.d
import com.microsoft.clarity.c5.W
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.M
import com.microsoft.clarity.d5.c
import com.microsoft.clarity.d5.l0
import com.fenrevo.fenrevo.activities.PlacesActivity.Companion.Autocomplete
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.PlaceAutocomplete
import com.fenrevo.fenrevo.objects.UalabeeUser
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.math.BigDecimal
import java.text.Normalizer
import java.util.Locale
import pe.treep.app.R

class PlacesActivity : b(), P0.d {
    private lateinit var binding: G

    /**
     * Origin and destination stay paired by address and position, and openSearchPreview and
     * returnResultToCaller forward all four. setLocation overwrites only the pair selected by
     * autocompleteMode.
     */
    private var originAddress: String? = null
    private var originPosition: LatLng? = null

    private var destinationAddress: String? = null
    private var destinationPosition: LatLng? = null

    // Extras received from SearchPreviewActivity when it returns a result (so we can re-open it)
    private var userEnteredText: String? = null
    /**
     * Filled only from SearchPreviewActivity's result and passed back unchanged on the next
     * openSearchPreview, so a filter chosen there survives a round trip through this screen.
     */
    private var transportTypes: ArrayList<Parcelable?>? = null
    /**
     * Null means no radius was returned. The result callback turns the -1f default into null.
     */
    private var radius: Float? = null
    /**
     * Like radius, -1 from getIntExtra is turned into null, so any non-null value is an int that
     * really came back in the result.
     */
    private var fromToTransfer: Int? = null

    /**
     * Replaced as a whole list by loadHistoryAsync on a background dispatcher and read on the main
     * thread by displayRecentPlaces and the text watcher. Entries built here have fromHistory set,
     * which the adapter comparator uses.
     */
    private var recentPlaces = java.util.ArrayList<PlaceAutocomplete?>()

    private lateinit var placesAdapter: P0

    private var cityConfig: ConfigCiudad? = null
    private var favoriteStops: ArrayList<FavPlace?>? = null

    private lateinit var favPlaces: ArrayList<FavPlace?>
    private var searchPreviewLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Chooses which end setLocation fills and which hint the text field shows. It stays TO unless
     * the intent carries "extra-autocomplete".
     */
    private var autocompleteMode = Autocomplete.TO

    /**
     * Built once in onCreate from the city's map corners and passed to C.Companion.H in
     * setLocation each time a place is chosen.
     */
    private lateinit var bounds: LatLngBounds

    private lateinit var pickPlaceOnMapActivityResultLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(R.style.UalabeeThemeBaseAlter)
        binding = G.c(getLayoutInflater())
        setContentView(binding.getRoot())
        // Reading the extra twice keeps favPlaces non-null: a missing list becomes an empty one,
        // which setupViews treats as "no favourites" and hides binding.g.
        favPlaces =
            if (getIntent().getParcelableArrayListExtra<FavPlace?>("extra-fav-places") != null)
                getIntent().getParcelableArrayListExtra("extra-fav-places")!!
            else ArrayList<FavPlace?>()

        val extras = getIntent()
        cityConfig = extras.getParcelableExtra<ConfigCiudad?>("extra-config-ciudad")
        originAddress = extras.getStringExtra("extra-start-location-address")
        originPosition = extras.getParcelableExtra<LatLng?>("position-a")
        destinationAddress = extras.getStringExtra("extra-end-location-address")
        destinationPosition = extras.getParcelableExtra<LatLng?>("position-b")
        userEnteredText = extras.getStringExtra("extra-user-entered-text")
        // favoriteStops also falls back to an empty list. setupViews reads an empty list as "not
        // loaded yet" and fetches it asynchronously.
        favoriteStops =
            if (extras.getParcelableArrayListExtra<FavPlace?>("extra-favorite_stops") != null)
                extras.getParcelableArrayListExtra("extra-favorite_stops")
            else ArrayList<FavPlace?>()

        // Every later step dereferences cityConfig with !!, so without a city the activity closes
        // before any launcher or view is set up.
        if (cityConfig == null) {
            finish()
            return
        }

        // The enum travels as a Parcelable through its own CREATOR, so the value read here is the
        // same constant that openSearchPreview writes under this key.
        autocompleteMode =
            if (extras.getParcelableExtra<Autocomplete>("extra-autocomplete") != null) extras.getParcelableExtra<Autocomplete>(
                "extra-autocomplete"
            )!! else Autocomplete.TO

        // registerForActivityResult has to be called before the activity reaches STARTED, which is
        // why this registration sits in onCreate rather than next to openSearchPreview.
        searchPreviewLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.getResultCode() == RESULT_OK) {
                    val data = result.getData()
                    originAddress =
                        data?.getStringExtra("extra-start-location-address") ?: ""
                    originPosition = data?.getParcelableExtra<LatLng>("position-a")
                    // A missing position falls back to the city's origin marker coordinates so
                    // both LatLng fields are non-null after a successful return. Missing addresses
                    // become empty strings.
                    if (originPosition == null) {
                        originPosition = LatLng(
                            cityConfig!!.mapConf.originMarkerLat,
                            cityConfig!!.mapConf.originMarkerLng
                        )
                    }

                    destinationAddress =
                        data?.getStringExtra("extra-end-location-address") ?: ""
                    destinationPosition = data?.getParcelableExtra<LatLng>("position-b")
                    if (destinationPosition == null) {
                        destinationPosition = LatLng(
                            cityConfig!!.mapConf.originMarkerLat,
                            cityConfig!!.mapConf.originMarkerLng
                        )
                    }
                    userEnteredText =
                        data?.getStringExtra("extra-user-entered-text") ?: ""
                    transportTypes =
                        if (data != null) data.getParcelableArrayListExtra<Parcelable?>("search-transport-type-select") else null
                    // Absent extras come back as -1f from getFloatExtra. The next line turns that
                    // sentinel into null, so a returned radius of 3.5 is kept while an absent one
                    // is cleared.
                    radius = if (data != null) data.getFloatExtra("radius", -1f) else null
                    if (radius == -1f) radius = null
                    fromToTransfer =
                        if (data != null) data.getIntExtra("from-to-transfer", -1) else null
                    if (fromToTransfer != null && fromToTransfer == -1) fromToTransfer = null
                }
            }

        val northeastLatLng: LatLng =
            LatLng(cityConfig!!.mapConf.mapNortheastLat, cityConfig!!.mapConf.mapNortheastLng)
        val southwestLatLng: LatLng =
            LatLng(cityConfig!!.mapConf.mapSouthwestLat, cityConfig!!.mapConf.mapSouthwestLng)

        // The LatLngBounds constructor rejects a southwest corner whose latitude is north of the
        // northeast corner. If the config lists the corners the other way round, the second
        // attempt swaps them. If both attempts throw, bounds is left unset.
        try {
            bounds = LatLngBounds(southwestLatLng, northeastLatLng)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                bounds = LatLngBounds(northeastLatLng, southwestLatLng)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // setupViews registers the map-picker launcher, so it also has to run here in onCreate.
        setupViews()
    }

    /**
     * History can change while another screen is open, since SearchPreviewActivity or a pick saved
     * through saveToHistory may add entries. This refreshes recentPlaces each time the activity
     * resumes. The list is shown on screen at the next displayRecentPlaces call.
     */
    override fun onResume() {
        super.onResume()
        // Reload the recent places from history
        GlobalScope.launch {
            loadHistoryAsync().await()
        }
    }

    /**
     * Runs buildRecentPlaces on Dispatchers.Default so the database query stays off the main
     * thread, stores the list in recentPlaces and also returns it through the Deferred.
     */
    private fun loadHistoryAsync(): Deferred<ArrayList<PlaceAutocomplete?>> {
        return GlobalScope.async(Dispatchers.Default) {
            recentPlaces = buildRecentPlaces()
            recentPlaces
        }
    }

    private fun setupViews() {
        // A place picked on the map goes through l, the same path as a tap in the list, so it gets
        // its details completed and is saved to history the same way.
        pickPlaceOnMapActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.getResultCode() == RESULT_OK) {
                    val data = result.getData()
                    // From API 33 the class-typed getParcelableExtra overload is used. Older
                    // releases only have the untyped one.
                    val place = if (Build.VERSION.SDK_INT >= 33) {
                        data?.getParcelableExtra<PlaceAutocomplete?>(
                            "picked-place",
                            PlaceAutocomplete::class.java
                        )
                    } else {
                        data?.getParcelableExtra<PlaceAutocomplete?>("picked-place")
                    }
                    // A cancelled pick or a result without "picked-place" leaves the screen
                    // unchanged.
                    place?.let {
                        l(it)
                    }
                }
            }
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The fused client is created once here and reused by every tap on binding.m.
        binding.m.setOnClickListener { view: View ->
            onLocationButtonClick(
                fusedLocationClient,
                view
            )
        }
        binding.r.setOnClickListener { view: View -> openPickPlaceOnMap(view) }
        binding.l.e.setOnClickListener { view: View ->
            onSwitchSuperMode(
                view
            )
        }

        // The hint follows autocompleteMode, so the same layout serves both the origin and the
        // destination prompt.
        binding.e.g.setHint(
            if (autocompleteMode == Autocomplete.FROM)
                getString(R.string.select_where_depart_from)
            else
                getString(R.string.select_where_want_go)
        )

        binding.e.g.requestFocus()

        // Every accessibility node built for the text field gets its text replaced with
        // description_location_B, whatever has been typed.
        val accessibilityDelegateCompat: View.AccessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.setText(getString(R.string.description_location_B))
            }
        }

        binding.e.g.setAccessibilityDelegate(accessibilityDelegateCompat)

        // Only actionId 3 does anything in onSearchEditorAction. It returns false, so the editor's
        // default handling still runs afterwards.
        binding.e.g.setOnEditorActionListener(TextView.OnEditorActionListener { view: TextView, actionId: Int, event: KeyEvent? ->
            onSearchEditorAction(
                view,
                actionId,
                event
            )
        })

        // Routed through the back dispatcher so that any registered back callbacks run exactly as
        // they would for the system back button.
        binding.e.e.setOnClickListener { view: View -> onBackPressedDispatcher.onBackPressed() }

        // Favourites have three cases: none, so the list is hidden; stops not loaded yet (an empty
        // favoriteStops), so they are fetched through C.Companion.S and the list is built in
        // onFavPlacesLoaded; or stops already passed in, so the list is built right away.
        if (favPlaces.size == 0) {
            binding.g.setVisibility(View.GONE)
        } else {
            if (favoriteStops != null && favoriteStops!!.isEmpty()) {
                if (cityConfig != null) {
                    C.Companion.S(cityConfig!!)
                        .addOnCompleteListener { res ->
                            onFavPlacesLoaded(res)
                        }
                }
            } else {
                setupFavoritesList()
            }
        }

        // The popup is built once and reused by every tap on binding.s. Its only handled item is
        // delete_history_option.
        val menu = PopupMenu(this, binding.s)
        menu.getMenuInflater().inflate(R.menu.history_menu, menu.getMenu())
        menu.setOnMenuItemClickListener { item: MenuItem -> onHistoryMenuItemClick(item) }
        binding.s.setOnClickListener { view: View -> showHistoryMenu(menu, view) }

        // Places from history sort before the others
        placesAdapter = P0(Comparator<PlaceAutocomplete> { p, q ->
            if (p.fromHistory != q.fromHistory) (if (p.fromHistory) -1 else 1) else p.compareTo(q)
        }, cityConfig!!, this, this)
        binding.v.setAdapter(placesAdapter)

        binding.e.f.setOnClickListener { view: View -> clearSearchText(view) }

        // handler and runnable are captured by the TextWatcher below and give each edit a 300 ms
        // debounce.
        val handler = Handler()
        var runnable: Runnable? = null

        // Accents are removed before filtering: NFD splits "Córdoba" into a base letter plus a
        // combining mark, and the regex strips the mark, so the adapter receives "Cordoba".
        fun loadResults(editable: Editable?) {
            val value = editable.toString()
            val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            val pattern = "[\\p{InCombiningDiacriticalMarks}]".toRegex()
            val finalString = pattern.replace(normalized, "")

            placesAdapter.j(finalString)
        }

        binding.e.g.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // The clear button binding.e.f shows only when the text has something other than
                // whitespace or control characters. A field holding only spaces hides it.
                if (editable.toString().trim { it <= ' ' }.length > 0) {
                    binding.e.f.setVisibility(View.VISIBLE)
                } else {
                    binding.e.f.setVisibility(View.GONE)
                }

                // Favourites show only while the field is empty and at least one favourite exists.
                binding.g.setVisibility(if (editable.toString().length == 0 && favPlaces.size != 0) View.VISIBLE else View.GONE)

                // Empty field with history: the history list is shown and the method returns
                // early, so no filtering and no debounced call happen. Empty field without history
                // falls into the else branch and ends with binding.q and binding.f visible.
                if (editable.toString().length == 0 && recentPlaces.size != 0) {
                    binding.l.f.setVisibility(View.GONE)
                    binding.q.setVisibility(View.GONE)
                    binding.f.setVisibility(View.GONE)

                    binding.v.setVisibility(View.VISIBLE)
                    binding.t.setVisibility(View.VISIBLE)
                    displayRecentPlaces()
                    return
                } else {
                    // This branch first sets the "nothing typed" layout and then, if text is
                    // present, switches to the results layout. Either way binding.l.e's sibling
                    // binding.l.f is visible only while text is present.
                    binding.l.f.setVisibility(View.GONE)
                    binding.q.setVisibility(View.VISIBLE)
                    binding.f.setVisibility(View.VISIBLE)

                    binding.v.setVisibility(View.GONE)
                    binding.t.setVisibility(View.GONE)

                    if (editable.toString().length > 0) {
                        binding.l.f.setVisibility(View.VISIBLE)
                        binding.v.setVisibility(View.VISIBLE)
                        binding.q.setVisibility(View.GONE)
                        binding.f.setVisibility(View.GONE)
                    }
                }

                // Filtering runs on every change. The call below is debounced instead.
                loadResults(editable)

                // Removing the pending runnable before posting a new one means only the last edit
                // within a 300 ms burst reaches c.Companion.c. For example, typing "abc" quickly
                // runs it once, 300 ms after the "c".
                if (runnable != null) handler.removeCallbacks(runnable!!)
                runnable = Runnable {
                    c.Companion.c(
                        binding.v,
                        this@PlacesActivity
                    )
                }
                handler.postDelayed(runnable!!, 300)
            }
        })

        // The watcher is already attached here, so restoring text that came back from
        // SearchPreviewActivity runs the same filtering and visibility logic as typing it.
        if (userEnteredText != null && !userEnteredText!!.isEmpty()) {
            binding.e.g.setText(userEnteredText)
        }

        // Runs on Main so the view changes after the await happen on the UI thread. Only the
        // history load itself runs on Dispatchers.Default.
        GlobalScope.launch(Dispatchers.Main) {
            loadHistoryAsync().await()

            // With no history, the "nothing typed" layout is forced even if restored text had
            // chosen another layout above.
            if (recentPlaces.size == 0) {
                binding.l.f.setVisibility(View.GONE)
                binding.v.setVisibility(View.GONE)
                binding.t.setVisibility(View.GONE)
                binding.q.setVisibility(View.VISIBLE)
                binding.f.setVisibility(View.VISIBLE)
            } else {
                displayRecentPlaces()
            }
        }
    }

    private fun setupFavoritesList() {
        // If cityConfig or favoriteStops is null the adapter is null, and setAdapter(null) leaves
        // binding.g with no rows.
        val adapter =
            if (cityConfig != null && favoriteStops != null) g0(
                favPlaces,
                l0.G { place, _ ->
                    val ll = LatLng(place.location.latitude, place.location.longitude)
                    // The label depends on the favourite's type: "saved_place" uses the stored
                    // name, "home" uses the home string, and any other type gets the work string.
                    if (place.type == "saved_place") {
                        setLocation(place.name, ll)
                    } else if (place.type == "home") {
                        setLocation(getString(R.string.home), ll)
                    } else {
                        setLocation(getString(R.string.work), ll)
                    }
                },
                favoriteStops!!,
                false,
                cityConfig!!,
                this,
                FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")
            ) else null
        // This is also the completion path for the asynchronous stop load, so it can run after
        // setupViews has already returned.
        binding.g.setAdapter(adapter)
    }

    /**
     * The location button acts only once fine or coarse location has been granted. Otherwise this
     * call just requests both permissions with request code 0 and reads no location.
     */
    fun onLocationButtonClick(fusedLocationProviderClient: FusedLocationProviderClient, view: View?) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), 0
            )
        } else {
            // getLastLocation may succeed with a null result. The elvis defaults then build
            // LatLng(0.0, 0.0), which normally falls outside the city and is rejected by
            // setLocation.
            fusedLocationProviderClient.getLastLocation()
                .addOnCompleteListener(object : OnCompleteListener<Location> {
                    override fun onComplete(task: Task<Location>) {
                        if (task.isSuccessful) {
                            val ll = LatLng(
                                task.result?.latitude ?: 0.0,
                                task.result?.longitude ?: 0.0
                            )

                            // Reverse geocoding asks for a single result in the device locale.
                            val geocoder = Geocoder(this@PlacesActivity, Locale.getDefault())

                            try {
                                val result =
                                    geocoder.getFromLocation(ll.latitude, ll.longitude, 1)
                                // Only the first comma-separated part of the first address line is
                                // kept. For example, "Calle 10 123, Centro, Ciudad" becomes "Calle
                                // 10 123". An empty or null result throws here and ends in the
                                // toast below.
                                var address = result!![0].getAddressLine(0)!!
                                address = address.split(",")[0]

                                setLocation(address, ll)
                            } catch (e: Exception) {
                                Toast.makeText(
                                    this@PlacesActivity,
                                    R.string.unable_to_get_location,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            // A failed task with no exception attached is ignored silently.
                            // Otherwise it is logged to logcat and recorded in Crashlytics
                            // together with a breadcrumb message.
                            val e = task.exception
                            if (e != null) {
                                Log.e(
                                    "PlacesActivity",
                                    e.toString(),
                                    task.exception
                                )
                                FirebaseCrashlytics.getInstance().log(
                                    "E/" + javaClass.getName()
                                            + "PlacesActivity.onComplete:Route: " + l0.k0()
                                )
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        }
                    }
                })
        }
    }

    /**
     * The popup is anchored to binding.s when it is created, so the view argument is not needed
     * here.
     */
    private fun showHistoryMenu(popupMenu: PopupMenu, view: View) {
        popupMenu.show()
    }

    /**
     * Every menu click is reported as handled by returning true, even for item ids other than
     * delete_history_option.
     */
    private fun onHistoryMenuItemClick(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.delete_history_option) {
            // The DAO call runs on Dispatchers.Default, while the in-memory list and the views are
            // reset right away on the calling thread without waiting for it.
            GlobalScope.launch(Dispatchers.Default) {
                l0.Y(this@PlacesActivity).searchHistoryDao().a()
            }
            recentPlaces = ArrayList()
            binding.t.setVisibility(View.GONE)
            binding.v.setVisibility(View.GONE)
            binding.f.setVisibility(View.VISIBLE)
            binding.q.setVisibility(View.VISIBLE)
        }
        return true
    }

    /**
     * Setting empty text goes through the TextWatcher, which switches back to the history or
     * "nothing typed" layout.
     */
    private fun clearSearchText(view: View) {
        binding.e.g.setText("")
    }

    /**
     * The picker receives the city config and a placeholder place type. Its result comes back
     * through pickPlaceOnMapActivityResultLauncher, which calls l.
     */
    private fun openPickPlaceOnMap(view: View?) {
        val extras = Intent(this, PlacePickerActivity::class.java)

        extras.putExtra("extra-config-ciudad", cityConfig)
        extras.putExtra("extra-place-type", "add_place_placeholder")
        extras.putExtra("extra-from-places", true)
        extras.putExtra("extra-from-places", autocompleteMode == Autocomplete.FROM)

        pickPlaceOnMapActivityResultLauncher.launch(extras)
    }

    /**
     * activeJob is read here but never assigned in this class. The completion hook is attached
     * only if some other code has stored a job.
     */
    private fun onSwitchSuperMode(view: View?) {
        binding.l.f.setVisibility(View.GONE)

        println("SWITCH TO SUPER MODE!")
        // P0.Companion.e(true) is paired with P0.Companion.e(false) in the completion hook below,
        // so the flag is cleared only when activeJob finishes.
        P0.Companion.e(true)
        c.Companion.c(binding.v, this)

        if (activeJob != null) {
            activeJob!!.invokeOnCompletion {
                P0.Companion.e(false)
                val bundle = Bundle()
                l0.O0(
                    this@PlacesActivity,
                    "here_maps_request",
                    bundle
                )
            }
        }
    }

    /**
     * actionId 3 is EditorInfo.IME_ACTION_SEARCH. Other actions are ignored, and false is always
     * returned so the editor's default handling still runs.
     */
    private fun onSearchEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == 3) {
            // This boolean chooses the lookup service: false uses fetchPhoton, true uses
            // fetchHere.
            val partner = c.Companion.m(this@PlacesActivity)
            GlobalScope.launch(Dispatchers.Main) {
                if (!partner) {
                    val editText = v.getText().toString()

                    // The field shows the loading text while fetchPhoton suspends and is then
                    // restored. Both setText calls go through the TextWatcher, so the list is
                    // filtered on the loading text and then on the query again.
                    binding.e.g.setText(R.string.loading_directions)
                    val result = fetchPhoton(editText)
                    binding.e.g.setText(editText)

                    // A missing "location" key means the lookup failed or found nothing. A
                    // location without an address is dropped without any message.
                    if (!result.containsKey("location")) {
                        l0.U0(
                            binding.k, R.string.could_not_find_results, -1
                        ).show()
                        return@launch
                    }
                    if (result.containsKey("address")) {
                        setLocation(result["address"].toString(), result["location"] as LatLng)
                    }
                } else {
                    // This branch does not show the loading text. fetchHere also hides the
                    // keyboard and writes a history record itself.
                    val editText = v.getText().toString()
                    val result = fetchHere(editText)

                    if (!result.containsKey("location")) {
                        l0.U0(
                            binding.k, R.string.could_not_find_results, -1
                        ).show()
                        return@launch
                    }
                    if (result.containsKey("address")) {
                        setLocation(result["address"].toString(), result["location"] as LatLng)
                    }
                }
            }

            // This runs right after the coroutine is launched, before the lookup finishes, so the
            // list shows history while the search is still running.
            displayRecentPlaces()
        }
        return false
    }

    /**
     * Completion callback of C.Companion.S. The task result is cast unchecked to the favourites
     * list type, and the list is then built from it.
     */
    private fun onFavPlacesLoaded(res: Task<*>) {
        favoriteStops = res.result as ArrayList<FavPlace?>?

        setupFavoritesList()
    }

    /**
     * Single-result lookup on Dispatchers.IO. It returns an empty map on any failure, {location}
     * when there is no title, or {location, address} once a history record has been written.
     */
    private suspend fun fetchHere(str: String?): HashMap<String, Any?> {
        return withContext(Dispatchers.IO) {
            val returnMap = HashMap<String, Any?>()
            val client = OkHttpClient()
            var location: LatLng? = null
            var address: String? = null
            var category: String? = null

            try {
                // A fresh OkHttpClient is created per call, and the request goes through
                // FirebasePerfOkHttpClient.execute so it is traced for performance monitoring.
                val hereMapsUrl = "https://places.api.here.com/places/v1/autosuggest".toHttpUrlOrNull()
                val hereMapsUrlBuilder = hereMapsUrl?.newBuilder()

                hereMapsUrlBuilder?.addQueryParameter("q", str)
                hereMapsUrlBuilder?.addQueryParameter(
                    "at",
                    cityConfig!!.mapConf.mapCenterLat.toString() + "," + cityConfig!!.mapConf.mapCenterLng
                )

                // Despite its name, nwPoint is the map centre. l0.Q receives the centre and the
                // northeast corner, and its result is used as the r= value of the "in" parameter.
                val nwPoint: LatLng? = if (cityConfig != null) LatLng(
                    cityConfig!!.mapConf.mapCenterLat,
                    cityConfig!!.mapConf.mapCenterLng
                ) else null
                val sePoint: LatLng? =
                    if (cityConfig != null) LatLng(
                        cityConfig!!.mapConf.mapNortheastLat,
                        cityConfig!!.mapConf.mapNortheastLng
                    ) else null
                val radius = l0.Q(nwPoint, sePoint)

                hereMapsUrlBuilder?.addQueryParameter(
                    "in", (if (cityConfig != null) (cityConfig!!.mapConf.mapCenterLat.toString() + "," + cityConfig!!.mapConf.mapCenterLng).toString() + ";r=" + radius else null)
                )
                hereMapsUrlBuilder?.addQueryParameter("app_id", getString(R.string.here_maps_app_id))
                hereMapsUrlBuilder?.addQueryParameter("app_code", getString(R.string.here_maps_app_token))
                // size=1 means at most one result comes back, so only element 0 is ever read.
                hereMapsUrlBuilder?.addQueryParameter("size", "1")

                val hereMapsRequestUrl = java.lang.String.valueOf(hereMapsUrlBuilder?.build())

                val response = FirebasePerfOkHttpClient.execute(client.newCall(Request.Builder().url(hereMapsRequestUrl).build()))

                val responseBody = response.body

                val responseJSON = responseBody?.string() ?: "{}"

                val jSONObject = JSONObject(responseJSON)
                // A body without a "results" array throws here. The catch below only prints the
                // stack trace, so location stays null and the caller gets an empty map.
                val jSONArray = jSONObject.getJSONArray("results")

                if (jSONArray.length() > 0) {
                    val jSONResult = jSONArray.getJSONObject(0)
                    address = jSONResult.getString("title")
                    category = jSONResult.getString("category")
                    // Unlike the photon response, this position array is latitude first.
                    val jSONLocation = jSONResult.getJSONArray("position") // => [LAT, LNG]
                    location = LatLng(jSONLocation.getDouble(0), jSONLocation.getDouble(1))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Returning early skips the history write, the l0.O0 call and the keyboard hiding.
            if (location == null) {
                return@withContext returnMap
            }

            returnMap.put("location", location)

            // The history record is written only when a non-empty title came back. The typed query
            // goes into the record through record.C, next to the resolved name and position.
            if (address != null && address.length > 0) {
                returnMap.put("address", address)

                val record = d()
                record.A(address)
                record.t(1)
                record.x(System.currentTimeMillis())
                record.w(location.latitude)
                record.y(location.longitude)
                record.q(category)
                record.r(cityConfig!!.cityName)
                record.s(cityConfig!!.cityId)
                record.C(str)
                c.Companion.n(record, cityConfig!!, this@PlacesActivity)
            }

            // l0.O0 is called with "here_maps_request_single" and an empty Bundle on every lookup
            // that found a location.
            val bundle = Bundle()
            l0.O0(
                this@PlacesActivity,
                "here_maps_request_single",
                bundle
            )

            // This step touches the focused view and the input method from the IO context, and any
            // exception it throws is only printed, so the result map is still returned.
            try {
                // Hide keyboard
                val view = this@PlacesActivity.getCurrentFocus()
                if (view != null) {
                    val keyboardManager =
                        this@PlacesActivity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    keyboardManager.hideSoftInputFromWindow(view.getWindowToken(), 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            returnMap
        }
    }

    /**
     * Looks up one place for the typed text on Dispatchers.IO and returns {location, address} or
     * an empty map. Unlike fetchHere, it writes no history.
     */
    private suspend fun fetchPhoton(str: String?): HashMap<String, Any?> {
        return withContext(Dispatchers.IO) {
            val returnMap =
                HashMap<String, Any?>()
            val client = OkHttpClient()
            var location: LatLng? = null

            try {
                // The default endpoint is built from the ualabee_host string and gets lang=es.
                // Cities whose country id is 4 use the public photon endpoint instead, without a
                // lang parameter.
                val photonUrl = "https://places.${getString(R.string.ualabee_host)}/api".toHttpUrlOrNull()
                var photonUrlBuilder = photonUrl?.newBuilder()

                if (cityConfig?.country != null && cityConfig!!.country!!.id == 4) {
                    val photonUrlWs = "https://photon.komoot.io/api".toHttpUrlOrNull()

                    photonUrlBuilder = photonUrlWs?.newBuilder()
                } else {
                    photonUrlBuilder?.addQueryParameter("lang", "es")
                }

                // The city name is appended to bias the text match. For example, the query "plaza"
                // in a city named X is sent as "plaza, X". The lat/lon of the map centre and
                // location_bias_scale bias the result by distance.
                photonUrlBuilder?.addQueryParameter("q", "$str, ${cityConfig!!.cityName}")
                photonUrlBuilder?.addQueryParameter("lat", cityConfig!!.mapConf.mapCenterLat.toString())
                photonUrlBuilder?.addQueryParameter("lon", cityConfig!!.mapConf.mapCenterLng.toString())
                photonUrlBuilder?.addQueryParameter("location_bias_scale", "2")
                photonUrlBuilder?.addQueryParameter("limit", "1")

                val photonRequestUrl = java.lang.String.valueOf(photonUrlBuilder?.build())

                // The Firebase ID token of the current user is sent as a Bearer token with the
                // request, whichever endpoint was chosen.
                val request = Request.Builder()
                    .url(photonRequestUrl)
                    .addHeader("Authorization", "Bearer ${UalabeeUser.getInstance().firebaseIdToken}").build()

                val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
                val responseBody = response.body
                val responseJSON = responseBody?.string() ?: "{}"

                val jSONObject = JSONObject(responseJSON)
                val jSONArray = jSONObject.getJSONArray("features")

                if (jSONArray.length() > 0) {
                    val jSONResult = jSONArray.getJSONObject(0)
                    // Photon answers in GeoJSON, where coordinates are [longitude, latitude], so
                    // index 1 becomes the latitude and index 0 the longitude.
                    val jSONLocation =
                        jSONResult.getJSONObject("geometry").getJSONArray("coordinates")
                    location = LatLng(
                        jSONLocation.getDouble(1),
                        jSONLocation.getDouble(0)
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (location == null) {
                return@withContext returnMap
            }

            returnMap.put("location", location)
            // The address placed in the map is whatever M.Companion.a returns for the found
            // location. The "address" key is always present once a location exists.
            val address = M.Companion.a(location, cityConfig!!, this@PlacesActivity)
            returnMap.put("address", address)
            returnMap
        }
    }

    /**
     * Runs on a background dispatcher through loadHistoryAsync. The DAO query gets the city id as
     * a string and 10, and each returned row is turned into a PlaceAutocomplete marked as coming
     * from history.
     */
    private fun buildRecentPlaces(): ArrayList<PlaceAutocomplete?> {
        val recentPlacesList = java.util.ArrayList<PlaceAutocomplete?>()
        val dao: a = l0.Y(this).searchHistoryDao()
        val recent = dao.b(cityConfig!!.cityId.toString(), 10)

        // A null query result gives an empty list, which the callers treat as "no history".
        if (recent == null) {
            return recentPlacesList
        }

        for (place in recent) {
            val placeAutocomplete = PlaceAutocomplete()
            placeAutocomplete.moreButton = false
            placeAutocomplete.name = place.k()

            placeAutocomplete.location = LatLng(place.g(), place.i())

            placeAutocomplete.category = place.a()
            placeAutocomplete.street = place.o()
            placeAutocomplete.state = place.n()
            placeAutocomplete.housenumber = place.f()
            placeAutocomplete.city = place.b()
            placeAutocomplete.placeId = place.j()
            // fromHistory drives the adapter comparator, which places these entries before live
            // suggestions.
            placeAutocomplete.fromHistory = true
            placeAutocomplete.provider = place.l()

            // The distance uses the user's location as last stored in UalabeeUser. Without one, -1
            // is stored as a "distance unknown" marker.
            val usrLocation: Location? = UalabeeUser.getInstance().location

            if (usrLocation != null) {
                val location = Location("")
                location.latitude = place.g()
                location.longitude = place.i()
                location.altitude = 0.0

                // distanceTo returns metres, converted to kilometres and rounded half-up to two
                // decimals. For example, 1534.6 m becomes 1.5346, which is stored as 1.53. Going
                // through String.valueOf makes BigDecimal start from the printed float value
                // rather than its binary expansion.
                val distance = location.distanceTo(usrLocation)
                // get two decimal spaces from distance
                placeAutocomplete.distance =
                    BigDecimal(java.lang.String.valueOf(distance / 1000)).setScale(
                        2,
                        BigDecimal.ROUND_HALF_UP
                    )
                        .toFloat()
            } else {
                placeAutocomplete.distance = (-1).toFloat()
            }

            recentPlacesList.add(placeAutocomplete)
        }

        return recentPlacesList
    }

    /**
     * Runs on Dispatchers.Default. It requires placeAutocomplete.location to be non-null, which l
     * checks before calling it.
     */
    private fun saveToHistory(placeAutocomplete: PlaceAutocomplete, enteredText: String) {
        GlobalScope.launch(Dispatchers.Default) {
            // Saved places take a separate path: savedPlaceDao().g is called with the name and no
            // search-history record is written.
            if (placeAutocomplete.category != null && placeAutocomplete.category!!.contains(
                    "saved_place"
                )
            ) {
                l0.Y(this@PlacesActivity).savedPlaceDao().g(placeAutocomplete.name)
                return@launch
            }

            // The record stores the place's display string, position, address parts and provider
            // ids together with the text the user had typed, and is then handed to c.Companion.n
            // along with the city config.
            val record = d()
            record.A(placeAutocomplete.toString())
            record.t(1)
            record.x(System.currentTimeMillis())
            record.w(placeAutocomplete.location!!.latitude)
            record.y(placeAutocomplete.location!!.longitude)
            record.q(placeAutocomplete.category)
            record.r(placeAutocomplete.city)
            record.s(cityConfig!!.cityId)
            record.D(placeAutocomplete.state)
            record.E(placeAutocomplete.street)
            record.v(placeAutocomplete.housenumber)
            record.z(placeAutocomplete.placeId?.toString())
            record.B(placeAutocomplete.provider?.toString())
            record.C(enteredText)
            c.Companion.n(
                record,
                cityConfig!!,
                this@PlacesActivity
            )
        }
    }

    /**
     * Shared handler for a place tapped in the adapter or returned by the map picker. Details are
     * completed asynchronously first, and only a place with a location is saved, passed to l0.R0
     * and W.b, and sent to setLocation.
     */
    override fun l(tempPlaceAutocomplete: PlaceAutocomplete) {
        tempPlaceAutocomplete.completePlaceDetails(this@PlacesActivity)
            .addOnCompleteListener {
                val placeAutocomplete = it.result as PlaceAutocomplete
                val locationName: String?

                print("PLACE CLICKED!")

                if (placeAutocomplete.location != null) {
                    locationName = placeAutocomplete.name

                    // A missing name is rebuilt from the address parts. For example, street "Main
                    // St" with number "120" becomes "Main St 120".
                    if (locationName == null || locationName.isEmpty()) {
                        placeAutocomplete.name = placeAutocomplete.street + " " + placeAutocomplete.housenumber
                    }

                    // The text currently in the field is stored with the pick, so the record keeps
                    // both the query and what it resolved to.
                    saveToHistory(placeAutocomplete, java.lang.String.valueOf(binding.e.g.getText()))

                    // W.b is called only when the place has a non-empty provider.
                    if (placeAutocomplete.provider != null && placeAutocomplete.provider!!
                            .length > 0
                    ) {
                        W.b(placeAutocomplete, cityConfig?.cityId)
                    }

                    l0.R0(
                        this@PlacesActivity,
                        placeAutocomplete,
                        "destination",
                        cityConfig!!.cityId
                    )
                    // setLocation receives the place's toString() as the address, the same string
                    // saved to history above.
                    setLocation(placeAutocomplete.toString(), placeAutocomplete.location!!)
                } else {
                    Toast.makeText(
                        this@PlacesActivity,
                        "Error al buscar direccion. Por favor, reintente nuevamente",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }

    /**
     * Hands the current recentPlaces list to the adapter through placesAdapter.i. Whether the list
     * is visible is decided by the callers.
     */
    private fun displayRecentPlaces() {
        placesAdapter.i(recentPlaces)
    }

    /**
     * Every selection path ends here. A point outside the city clears the field and stores
     * nothing. An accepted point fills origin or destination and then either returns to the caller
     * or opens the preview.
     */
    private fun setLocation(address: String, location: LatLng) {
        if (cityConfig == null) return
        // The containment check uses the LatLngBounds returned by C.Companion.H for the city
        // config and the bounds built in onCreate.
        val latLngBounds: LatLngBounds? = C.Companion.H(
            cityConfig!!,
            bounds
        )

        if (!latLngBounds!!.contains(location)) {
            l0.V0(
                binding.k,
                "El destino debe estar dentro de " + cityConfig!!.cityName + "!", 0
            ).show()
            // Clearing the text goes through the TextWatcher, which brings back the history or
            // "nothing typed" layout after the out-of-city message.
            binding.e.g.setText("")
            return
        }

        // A job still running when a new location is accepted is cancelled before the new choice
        // is stored.
        if (activeJob != null && activeJob!!.isActive) {
            activeJob!!.cancel()
        }

        if (autocompleteMode == Autocomplete.FROM) {
            originAddress = address
            originPosition = location
        } else {
            destinationAddress = address
            destinationPosition = location
        }

        // "extra-from-search-preview" marks the case where SearchPreviewActivity started this
        // screen. Then the choice is returned as a result instead of starting a second preview.
        if (intent.getBooleanExtra("extra-from-search-preview", false)) {
            // If the intent of PlacesActivity comes from SearchPreviewActivity,
            // finish the activity and return the selected place as a result
            returnResultToCaller()
        } else {
            openSearchPreview(address, location)
        }
    }

    /**
     * The address and location parameters are not read here. The preview gets the stored origin
     * and destination fields, which setLocation has just updated.
     */
    private fun openSearchPreview(address: String, location: LatLng) {
        val intent = Intent(this, SearchPreviewActivity::class.java)
        val extras = getIntent().extras
        // The original extras are copied first so that every putExtra below overrides the copied
        // value for the same key, while keys this class never touches are passed through
        // unchanged.
        if (extras != null) {
            intent.putExtras(extras)
        }
        intent.putExtra("extra-config-ciudad", cityConfig)

        intent.putExtra("extra-fav-places", favPlaces)
        intent.putExtra("extra-autocomplete", autocompleteMode as Parcelable)

        intent.putExtra("extra-user-entered-text", userEnteredText)
        intent.putExtra("extra-start-location-address", originAddress)
        intent.putExtra("position-a", originPosition)
        intent.putExtra("extra-end-location-address", destinationAddress)
        intent.putExtra("position-b", destinationPosition)
        intent.putExtra("search-transport-type-select", transportTypes)
        intent.putExtra("radius", radius)
        intent.putExtra("from-to-transfer", fromToTransfer)

        // The preview's answer comes back in the callback registered in onCreate, which refreshes
        // the trip fields used by the next launch.
        searchPreviewLauncher?.launch(intent)
    }

    /**
     * Writes the same keys the searchPreviewLauncher callback reads, so the caller can read this
     * result the same way. The text field's current content is sent instead of userEnteredText.
     */
    private fun returnResultToCaller() {
        val intent = Intent()

        intent.putExtra("extra-start-location-address", originAddress)
        intent.putExtra("extra-end-location-address", destinationAddress)
        intent.putExtra("extra-user-entered-text", binding.e.g.getText().toString())
        intent.putExtra("position-a", originPosition)
        intent.putExtra("position-b", destinationPosition)

        intent.putExtra("extra-config-ciudad", cityConfig)

        intent.putExtra("extra-fav-places", favPlaces)

        // setResult has to come before finish so the result is delivered when the activity closes.
        setResult(RESULT_OK, intent)
        finish()
    }

    companion object {
        /**
         * Kept in the companion, so one job is shared by every instance of this activity. This
         * class only reads, observes and cancels it.
         */
        var activeJob: Job? = null

        /**
         * Parcelled by constant name: writeToParcel writes "FROM" or "TO" and createFromParcel
         * calls valueOf on it, so a value that travels through an intent comes back as the same
         * constant.
         */
        enum class Autocomplete : Parcelable {
            FROM, TO;

            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeString(name)
            }

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Autocomplete> = object : Parcelable.Creator<Autocomplete> {
                    override fun createFromParcel(source: Parcel): Autocomplete {
                        return Autocomplete.valueOf(source.readString()!!)
                    }

                    // Gives back an array of nulls of the requested size, which the framework
                    // fills when it unparcels arrays of this type.
                    override fun newArray(size: Int): Array<Autocomplete?> {
                        return arrayOfNulls(size)
                    }
                }
            }
        }
    }
}
