/*
 * Shows a map with a trip's start and end markers beside a list of trip results, lets the user
 * pick trips and returns the picked list to the caller. The companion's start packs routine data
 * into the intent. n reads it back, seeds the view model with the preselected trips, builds the
 * list adapter and asks for the map. onMapReady then places markers A and B and requests the trips
 * between them. User actions and lifecycle events send d values through (H() as o).a().t, and
 * states come back through g into renderState, which toggles views, draws the chosen result and,
 * on the confirming state, finishes with RESULT_OK. The drawn result lives in polylines, markers
 * and boundsBuilder, which showSearchResult and resetMapOverlays clear and rebuild while keeping
 * markers A and B.
 */
package com.fenrevo.fenrevo.activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.SensorManager
import android.net.Uri
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.N4.z1
import com.microsoft.clarity.O4.c
import com.microsoft.clarity.Q4.K
import com.microsoft.clarity.Q4.u0
import com.microsoft.clarity.X4.d
import com.microsoft.clarity.d5.G
import com.microsoft.clarity.d5.l0
import com.microsoft.clarity.e5.l
import com.microsoft.clarity.e5.o
import kotlinx.coroutines.launch
import pe.treep.app.R

class RoutinesTripsPickerActivity : c<o>() {

    private lateinit var binding: K

    /**
     * Read from the launching intent in n and copied unchanged into the result intent, so the
     * caller gets back the same flag it sent.
     */
    var setTripToArrivalPoint: Boolean = false

    /**
     * Replaced rather than cleared whenever overlays are reset, since LatLngBounds.Builder has no
     * clear method; drawLegPolyline adds every drawn point to whichever builder is current.
     */
    private var boundsBuilder = LatLngBounds.Builder()
    /**
     * Polylines and leg markers of the result now on screen, kept so they can be removed later;
     * markers A and B are never added here, so they survive a reset.
     */
    private val polylines = ArrayList<Polyline>()
    private val markers = ArrayList<Marker>()

    private lateinit var googleMap: GoogleMap
    /**
     * Area the camera target is held inside; assigned in n before the map callback can read it.
     */
    private lateinit var bounds: LatLngBounds

    /**
     * Start and end markers, created once in onMapReady when the intent carries their locations
     * and null otherwise; every use goes through ?., so absent markers are skipped.
     */
    private var markerA: Marker? = null
        private set
    private var markerB: Marker? = null
        private set

    /**
     * Assigned only inside the map-loaded callback in onMapReady.
     */
    private lateinit var cameraUpdate: CameraUpdate

    companion object {
        /** Opens the picker on the trips of the user's departure routine (its points, time and trips). */
        fun start(context: android.content.Context) {
            // The intent is filled from this object once, at start time, so later changes to it do
            // not reach a picker that is already open.
            val routine = l.i()
            val intent = Intent(context, RoutinesTripsPickerActivity::class.java)
                .putExtra("set-trip-to-arrival-point", true)
                .putExtra("selected-trips", ArrayList(routine.routineItineraries))
                .putExtra("extra-arrive-at", routine.arriveBy)
            // Locations, name and time are added only when both names are non-empty; without them
            // n finds no start_location, so onMapReady places no markers and requests no trips.
            if (routine.fromName.isNotEmpty() && routine.toName.isNotEmpty()) {
                // Calendar keeps today's date and the current seconds; only the hour and minute
                // are replaced.
                val time = java.util.Calendar.getInstance()
                // routine.time is split on a colon. For "07:45" the parts are ["07","45"], giving
                // hour 7 and minute 45. For "" or "x" the hour falls back to 8 and the minute to
                // 0, because toIntOrNull and getOrNull return null instead of throwing.
                val parts = routine.time.split(":")
                time.set(java.util.Calendar.HOUR_OF_DAY, parts[0].toIntOrNull() ?: 8)
                time.set(java.util.Calendar.MINUTE, parts.getOrNull(1)?.toIntOrNull() ?: 0)
                // The time goes out as a string of epoch milliseconds, which onMapReady reads back
                // with getStringExtra("time").
                intent.putExtra("start_location", LatLng(routine.latFromPoint, routine.lngFromPoint))
                    .putExtra("end_location", LatLng(routine.latToPoint, routine.lngToPoint))
                    .putExtra("end_name", routine.toName)
                    .putExtra("time", time.timeInMillis.toString())
            }
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Asks before leaving the picker; both the exit button and the cancel button lead here.
         */
        fun showExitConfirmDialog(activity: Activity) {
            val dialog = Dialog(activity)
            val b = u0.c(LayoutInflater.from(activity))
            dialog.setContentView(b.root)

            // A transparent window background lets the layout's own shape show in place of the
            // default dialog frame.
            dialog.window?.setBackgroundDrawable(
                ColorDrawable(
                    activity.resources.getColor(R.color.transparent)
                )
            )

            b.i.text = activity.getString(R.string.are_you_sure)
            b.h.text = activity.getString(R.string.routine_exit_confirm_desc)
            b.g.text = activity.getString(R.string.yes)
            b.f.text = activity.getString(R.string.no)

            // Confirming ends the picker with RESULT_CANCELED and an intent carrying skip=true, so
            // no selected trips are returned.
            b.g.setOnClickListener {
                val intent = Intent()
                intent.putExtra("skip", true)
                activity.setResult(Activity.RESULT_CANCELED, intent)
                activity.finish()
            }

            // Declining only closes the dialog, and the picker keeps its current state.
            b.f.setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }
    }

    /**
     * Stores the inflated binding in the field that every other method reads; reading that
     * lateinit field before this runs would throw.
     */
    override fun G(): ViewBinding {
        binding = K.c(layoutInflater)
        return binding
    }

    /**
     * viewModels() looks the instance up in the activity's ViewModelStore, so repeated calls and
     * configuration changes get the same view model.
     */
    override fun F(): o {
        val viewModel: o by viewModels()
        return viewModel
    }

    /**
     * Any state that is not a g5.d fails this cast with ClassCastException.
     */
    override fun g(state: com.microsoft.clarity.O4.g) {
        renderState(state as com.microsoft.clarity.g5.d)
    }

    /**
     * Reads the intent, seeds the view model with the preselected trips, prepares the result list
     * and asks for the map; the map work continues in onMapReady once getMapAsync calls back.
     */
    override fun n() {
        binding.o.g.visibility = View.GONE
        // This listener is replaced at the end of n by onBackArrowClick; both call onBackPressed.
        binding.o.f.setOnClickListener { onToolbarBackClick(this, it) }

        // Map limits come from the city config when present and from these fixed coordinates
        // otherwise; each of the four values falls back on its own.
        val northeastMapLat = CityData.instance.config?.mapConf?.mapNortheastLat ?: -31.355707
        val northeastMapLng = CityData.instance.config?.mapConf?.mapNortheastLng ?: -64.122155
        val northeast = LatLng(northeastMapLat, northeastMapLng)

        val southwestMapLat = CityData.instance.config?.mapConf?.mapSouthwestLat ?: -31.470431
        val southwestMapLng = CityData.instance.config?.mapConf?.mapSouthwestLng ?: -64.259811
        val southwest = LatLng(southwestMapLat, southwestMapLng)

        println("southwest = $southwest")
        println("northeast = $northeast")

        // LatLngBounds throws IllegalArgumentException when the southwest latitude is above the
        // northeast latitude, so on failure the corners are tried again swapped, which covers a
        // config with its two corners reversed.
        try {
            bounds = LatLngBounds(southwest, northeast)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                bounds = LatLngBounds(northeast, southwest)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Either location is null when start did not add it; onMapReady checks for that.
        val markerALocation = intent.getParcelableExtra<LatLng>("start_location")
        val markerBLocation = intent.getParcelableExtra<LatLng>("end_location")
        val markerBLabel = intent.getStringExtra("end_name")
        setTripToArrivalPoint =
            intent.getBooleanExtra("set-trip-to-arrival-point", false)

        // Trips already chosen, held as a list of itineraries, each itself a list of steps.
        var selectedTrips = ArrayList<ArrayList<ItinerarySteps>>()

        try {
            // When the extra is absent, getParcelableArrayListExtra returns null and casting it to
            // a non-null type throws, which sends control to the fallback below.
            selectedTrips = intent.getParcelableArrayListExtra<Parcelable>("selected-trips")
                    as ArrayList<ArrayList<ItinerarySteps>>
        } catch (e: Exception) {
            // Without trips in the intent, fall back to the stored routines
            selectedTrips = ArrayList<ArrayList<ItinerarySteps>>()

            // The stored routines list is read at index 0 for the arrival-point case and at index
            // 1 otherwise.
            if (UalabeeUser.getInstance().routines.isNotEmpty()) {
                if (setTripToArrivalPoint) {
                    selectedTrips.addAll(UalabeeUser.getInstance().routines[0].routineItineraries)
                } else {
                    selectedTrips.addAll(UalabeeUser.getInstance().routines[1].routineItineraries)
                }
            }

            // A non-empty routineItineraries from l.i() or l.j() replaces whatever was copied from
            // the stored routines above; an empty one leaves that copy in place.
            if (setTripToArrivalPoint) {
                if (l.i().routineItineraries.isNotEmpty()) {
                    val itineraries = ArrayList<ArrayList<ItinerarySteps>>()
                    selectedTrips = itineraries
                    itineraries.addAll(l.i().routineItineraries)
                }
            } else {
                if (l.j().routineItineraries.isNotEmpty()) {
                    val itineraries = ArrayList<ArrayList<ItinerarySteps>>()
                    selectedTrips = itineraries
                    itineraries.addAll(l.j().routineItineraries)
                }
            }
        }

        // Sent from a coroutine tied to the activity's lifecycle, so it is cancelled if the
        // activity is destroyed first.
        lifecycleScope.launch {
            (H() as o).a().t(d.d_2(selectedTrips))
        }

        // Without an end name the toolbar title keeps its layout text.
        if (markerBLabel != null) {
            binding.o.h.text = getString(R.string.trip_picker_title, markerBLabel)
        }

        // Declared as vars because the callbacks handed to onMapReady write the downloaded bitmaps
        // back into them.
        var markerABitmapIcon =
            l0.a0(this, R.drawable.marker_a)
        var markerBBitmapIcon =
            l0.a0(this, R.drawable.marker_b)

        // Index 0 configures marker A and index 1 configures marker B. A null property list leaves
        // both URLs null, so the drawable icons stay, and sizes and anchors fall back to 0.
        val urlMarkerA = CityData.instance.customMarkersProperties?.get(0)?.uri
        val urlMarkerB = CityData.instance.customMarkersProperties?.get(1)?.uri

        val heightMarkerA = CityData.instance.customMarkersProperties?.get(0)?.height ?: 0
        val widthMarkerA = CityData.instance.customMarkersProperties?.get(0)?.width ?: 0

        val heightMarkerB = CityData.instance.customMarkersProperties?.get(1)?.height ?: 0
        val widthMarkerB = CityData.instance.customMarkersProperties?.get(1)?.width ?: 0

        val anchorXMarkerA = CityData.instance.customMarkersProperties?.get(0)?.anchorX ?: 0.0f
        val anchorYMarkerA = CityData.instance.customMarkersProperties?.get(0)?.anchorY ?: 0.0f

        val anchorXMarkerB = CityData.instance.customMarkersProperties?.get(1)?.anchorX ?: 0.0f
        val anchorYMarkerB = CityData.instance.customMarkersProperties?.get(1)?.anchorY ?: 0.0f

        // Null when the layout has no fragment with this id; the map is then never set up and
        // onMapReady never runs.
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync { googleMap ->
            onMapReady(
                googleMap,
                markerALocation,
                markerABitmapIcon,
                markerBLocation,
                markerBBitmapIcon,
                urlMarkerA,
                urlMarkerB,
                widthMarkerA,
                heightMarkerA,
                anchorXMarkerA,
                anchorYMarkerA,
                widthMarkerB,
                heightMarkerB,
                anchorXMarkerB,
                anchorYMarkerB,
                { bitmap -> markerABitmapIcon = bitmap }
            ) { bitmap ->
                markerBBitmapIcon = bitmap
            }
        }

        // Starts empty; rows reach the adapter later, through renderState.
        val arrivals = ArrayList<SearchResult>()

        // A tap on a row sends the tapped object through d.e. It must be a SearchResult, or the
        // cast throws inside the coroutine.
        val listener = object : l0.R<Any?> {
            override fun a(position: Int, `object`: Any?) {
                lifecycleScope.launch {
                    (H() as o).a().t(d.e(`object` as SearchResult))
                }
            }

            override fun b(`object`: Any?) {
            }
        }

        // Remote Config returns false for a key that has no value, so the list keeps its older
        // look until the flag is set.
        val showNewInterface =
            FirebaseRemoteConfig.getInstance().getBoolean("show_arrivals_new_interface")
        val adapter = z1(
            arrivals,
            null,
            this,
            listener,
            false,
            false,
            showNewInterface,
        )
        adapter.n()
        adapter.l()
        adapter.j(CityData.instance.config)

        binding.k.adapter = adapter

        // Setting a click listener replaces the one set on binding.o.f earlier in n.
        binding.o.f.setOnClickListener { onBackArrowClick(this, it) }
        // The exit and cancel buttons lead to the same confirmation dialog.
        binding.m.setOnClickListener { onExitButtonClick(this, it) }
        binding.n.setOnClickListener { onCancelButtonClick(this, it) }
    }

    /**
     * Configures the map, places markers A and B, asks for the trips between them and swaps in
     * remote marker icons when both URLs are set. It runs once, from the getMapAsync callback in
     * n.
     */
    private fun onMapReady(
        googleMap: GoogleMap,
        markerALocation: LatLng?,
        markerABitmapIcon: Bitmap,
        markerBLocation: LatLng?,
        markerBBitmapIcon: Bitmap,
        urlMarkerA: String?,
        urlMarkerB: String?,
        widthMarkerA: Int,
        heightMarkerA: Int,
        anchorXMarkerA: Float,
        anchorYMarkerA: Float,
        widthMarkerB: Int,
        heightMarkerB: Int,
        anchorXMarkerB: Float,
        anchorYMarkerB: Float,
        updateMarkerABitmapIcon: (Bitmap) -> Unit,
        updateMarkerBBitmapIcon: (Bitmap) -> Unit
    ) {
        // Stored in the field first, because the camera listener and every other map method read
        // the field rather than this parameter.
        this.googleMap = googleMap

        val defaultMapZoom = CityData.instance.config?.mapConf?.mapZoomLevel
        val defaultMapLat = CityData.instance.config?.mapConf?.mapCenterLat
        val defaultMapLng = CityData.instance.config?.mapConf?.mapCenterLng
        // The default camera position and the snap-back listener are set up only when center and
        // zoom are all configured.
        if (defaultMapLat != null && defaultMapLng != null) {
            val defaultMapCenter = LatLng(defaultMapLat, defaultMapLng)
            if (defaultMapZoom != null) {
                googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(defaultMapCenter, defaultMapZoom.toFloat())
                )

                // Snap the camera back to the city center when it leaves the allowed area
                googleMap.setOnCameraMoveListener {
                    // Checks bounds on every camera move. Each time the target leaves it, the
                    // camera jumps straight back to the configured center and zoom, not to the
                    // nearest edge.
                    if (!bounds.contains(this@RoutinesTripsPickerActivity.googleMap.cameraPosition.target)) {
                        this@RoutinesTripsPickerActivity.googleMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(defaultMapCenter, defaultMapZoom.toFloat())
                        )
                    }
                }
            }
        }

        MapsActivity.applyMapStyle(this@RoutinesTripsPickerActivity.googleMap, this)

        // The map itself also keeps the camera target inside the same bounds.
        this@RoutinesTripsPickerActivity.googleMap.setLatLngBoundsForCameraTarget(bounds)

        this@RoutinesTripsPickerActivity.googleMap.setBuildingsEnabled(true)
        this@RoutinesTripsPickerActivity.googleMap.isIndoorEnabled = true
        this@RoutinesTripsPickerActivity.googleMap.uiSettings.isMapToolbarEnabled = false
        this@RoutinesTripsPickerActivity.googleMap.uiSettings.isCompassEnabled = false
        this@RoutinesTripsPickerActivity.googleMap.uiSettings.setAllGesturesEnabled(true)
        this@RoutinesTripsPickerActivity.googleMap.uiSettings.isIndoorLevelPickerEnabled = true
        this@RoutinesTripsPickerActivity.googleMap.uiSettings.isTiltGesturesEnabled = true
        this@RoutinesTripsPickerActivity.googleMap.uiSettings.isScrollGesturesEnabled = true
        this@RoutinesTripsPickerActivity.googleMap.uiSettings.isMyLocationButtonEnabled = false

        // G.o is called only when both fine and coarse location permissions are already granted;
        // nothing here asks for them.
        if ((ContextCompat.checkSelfPermission(
                this@RoutinesTripsPickerActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
                    == PackageManager.PERMISSION_GRANTED) &&
            ContextCompat.checkSelfPermission(
                this@RoutinesTripsPickerActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            G.o(
                this@RoutinesTripsPickerActivity.googleMap,
                this@RoutinesTripsPickerActivity
            )
        }

        // Without a start location no markers are placed, no trips are requested and the camera is
        // never fitted.
        if (markerALocation != null) {
            markerA = this@RoutinesTripsPickerActivity.googleMap.addMarker(
                MarkerOptions()
                    .position(markerALocation)
                    .icon(BitmapDescriptorFactory.fromBitmap(markerABitmapIcon))
            )

            val arriveAt = intent.getBooleanExtra("extra-arrive-at", false)
            // A missing time is sent as "-1.0" rather than null.
            val tripTime = intent.getStringExtra("time") ?: "-1.0"
            // Request the trips between the start point and the end point
            if (markerBLocation != null) {
                // The trip request goes out only when both ends are known.
                lifecycleScope.launch {
                    (H() as o).a().t(d.c(markerALocation, markerBLocation, tripTime, arriveAt))
                }

                markerB = this@RoutinesTripsPickerActivity.googleMap.addMarker(
                    MarkerOptions()
                        .position(markerBLocation)
                        .icon(BitmapDescriptorFactory.fromBitmap(markerBBitmapIcon))
                )

                // Remote icons are fetched only when both URLs exist; if either is missing, both
                // markers keep their drawable icons.
                if (urlMarkerA != null && urlMarkerB != null) {
                    val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(urlMarkerA))
                        .build()

                    val dataSource =
                        Fresco.getImagePipeline().fetchDecodedImage(imageRequest, baseContext)

                    // CallerThreadExecutor runs these callbacks on whatever thread delivers the
                    // result. That is why the marker update below is posted to the UI thread, the
                    // only thread that may touch map objects.
                    dataSource.subscribe(
                        object : BaseBitmapDataSubscriber() {
                            override fun onNewResultImpl(bitmap: Bitmap?) {
                                // isFinished skips intermediate results, so the icon is set once,
                                // from the final image.
                                if (dataSource.isFinished && bitmap != null) {
                                    Log.d(
                                        "RoutineTripsPicker",
                                        "initComponents / onNewResultImpl, URL: $urlMarkerA"
                                    )
                                    runOnUiThread {
                                        // The configured width and height pass through l0.o0
                                        // before scaling. A width or height of 0 or less makes
                                        // createScaledBitmap throw IllegalArgumentException; the
                                        // catch records it and the marker keeps its previous icon.
                                        try {
                                            markerA?.setIcon(
                                                BitmapDescriptorFactory.fromBitmap(
                                                    Bitmap.createScaledBitmap(
                                                        bitmap,
                                                        l0.o0(
                                                            widthMarkerA.toFloat(),
                                                            baseContext
                                                        ),
                                                        l0.o0(
                                                            heightMarkerA.toFloat(),
                                                            baseContext
                                                        ),
                                                        true
                                                    )
                                                )
                                            )

                                            // The anchor is the fraction of the icon placed on the
                                            // marker's position; the fallback 0,0 puts the icon's
                                            // top-left corner there.
                                            markerA?.setAnchor(
                                                anchorXMarkerA,
                                                anchorYMarkerA
                                            )
                                            // Hands the unscaled bitmap back to the local variable
                                            // in n.
                                            updateMarkerABitmapIcon(bitmap)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            FirebaseCrashlytics.getInstance().recordException(e)
                                        }

                                        // Closing the data source once the icon is set releases
                                        // the pipeline's reference to the image.
                                        dataSource.close()
                                    }
                                }
                            }

                            // On failure the source is closed and the marker keeps its drawable
                            // icon.
                            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                                dataSource.close()
                            }
                        },
                        CallerThreadExecutor.getInstance()
                    )

                    // Same steps as for marker A, using marker B's URL, size and anchor.
                    val imageRequest2 =
                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(urlMarkerB)).build()
                    val dataSource2 =
                        Fresco.getImagePipeline().fetchDecodedImage(imageRequest2, baseContext)

                    dataSource2.subscribe(
                        object : BaseBitmapDataSubscriber() {
                            override fun onNewResultImpl(bitmap: Bitmap?) {
                                if (dataSource2.isFinished && bitmap != null) {
                                    Log.d(
                                        "RoutineTripsPicker",
                                        "initComponents / onNewResultImpl, URL: ${imageRequest2.sourceUri}"
                                    )
                                    runOnUiThread {
                                        try {
                                            markerB?.setIcon(
                                                BitmapDescriptorFactory.fromBitmap(
                                                    Bitmap.createScaledBitmap(
                                                        bitmap,
                                                        l0.o0(
                                                            widthMarkerB.toFloat(),
                                                            baseContext
                                                        ),
                                                        l0.o0(
                                                            heightMarkerB.toFloat(),
                                                            baseContext
                                                        ),
                                                        true
                                                    )
                                                )
                                            )

                                            markerB?.setAnchor(
                                                anchorXMarkerB,
                                                anchorYMarkerB
                                            )
                                            updateMarkerBBitmapIcon(bitmap)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            FirebaseCrashlytics.getInstance().recordException(e)
                                        }

                                        dataSource2.close()
                                    }
                                }
                            }

                            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                                dataSource.close()
                            }
                        },
                        CallerThreadExecutor.getInstance()
                    )
                }

                // The camera fit starts from the two end markers; drawLegPolyline adds the drawn
                // legs later.
                markerA?.position?.let { boundsBuilder.include(it) }
                markerB?.position?.let { boundsBuilder.include(it) }

                // newLatLngBounds with padding needs a map that has been laid out, so the fit
                // waits for the load callback. The padding is 65 passed through l0.I, and the
                // animation lasts 750 ms.
                this@RoutinesTripsPickerActivity.googleMap.setOnMapLoadedCallback {
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                        boundsBuilder.build(),
                        l0.I(65f, this@RoutinesTripsPickerActivity)
                            .toInt()
                    )
                    this@RoutinesTripsPickerActivity.googleMap.animateCamera(cameraUpdate, 750, null)
                }
            }
        }
    }

    /**
     * Removes the drawn result but keeps markers A and B, then fits the camera to those two alone.
     * If neither marker exists, the empty builder makes build() throw IllegalStateException.
     */
    private fun resetMapOverlays() {
        for (polyline in polylines) polyline.remove()
        polylines.clear()

        for (marker in markers) marker.remove()
        markers.clear()

        boundsBuilder = LatLngBounds.builder()

        markerA?.position?.let { boundsBuilder.include(it) }
        markerB?.position?.let { boundsBuilder.include(it) }

        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(
            boundsBuilder.build(),
            l0.I(65f, this).toInt()
        )
        googleMap.animateCamera(cameraUpdate, 750, null)
    }

    /**
     * Adds a boarding marker at the leg's start and an alighting marker at its end, and records
     * both in markers for later removal. The first non-walking leg of result.legs gets marker_1
     * and marker_2, and every other leg gets marker_3 and marker_4. The match uses ==, so Leg's
     * equals decides it. If every leg is a walk, firstNonWalkingLeg is null and no leg matches.
     */
    fun addLegMarkers(result: CommonResult, leg: Leg) {
        val firstNonWalkingLeg = result.legs.stream()
            .filter { l -> l.mode != "WALK" }
            .findFirst()
            .orElse(null)

        val markerOptions = MarkerOptions()
        // Anchor 1,1 pins the icon's bottom-right corner to the stop, and zIndex 100 keeps these
        // markers above the polylines, whose zIndex is at most 10.
        markerOptions.anchor(1f, 1f)
        markerOptions.zIndex(100f)
        val drawable =
            if (firstNonWalkingLeg == leg) R.drawable.marker_1 else R.drawable.marker_3
        // The same options object is reused for the second marker. addMarker takes the values at
        // call time, so changing position and icon afterwards does not move this first marker.
        val fromMarker = googleMap.addMarker(
            markerOptions.visible(true)
                .position(LatLng(leg.from.lat, leg.from.lon))
                .snippet(leg.from.name)
                .title("Subir en")
                .icon(BitmapDescriptorFactory.fromBitmap(l0.a0(this, drawable)))
        )
        // addMarker can return null, so only markers that were actually created are kept.
        if (fromMarker != null) {
            markers.add(fromMarker)
        }

        val drawable2 =
            if (firstNonWalkingLeg == leg) R.drawable.marker_2 else R.drawable.marker_4
        val toMarker = googleMap.addMarker(
            markerOptions.visible(true)
                .position(LatLng(leg.to.lat, leg.to.lon))
                .snippet(leg.to.name)
                .title("Bajar en")
                .icon(BitmapDescriptorFactory.fromBitmap(l0.a0(this, drawable2)))
        )

        if (toMarker != null) {
            markers.add(toMarker)
        }
    }

    /**
     * Draws one leg and adds each of its points to boundsBuilder, so the next camera fit covers
     * the leg. Walking legs get a dotted line with gaps, width l0.I(8f) and zIndex 10. Other legs
     * get a solid line of width l0.I(5f) at the default zIndex. Any input other than a list or a
     * String fails the cast.
     */
    fun drawLegPolyline(
        `object`: Any?,
        isWalkingArea: Boolean,
        color: Int
    ) {
        // Points come either as a list or as an encoded polyline string
        val points: Iterable<LatLng> = if (`object` is ArrayList<*>) {
            `object` as ArrayList<LatLng>
        } else {
            l0.N(`object` as String)!!
        }

        val polylineOptions = PolylineOptions()

        if (isWalkingArea) {
            val gap = l0.I(10f, this).toInt()
            polylineOptions.pattern(listOf(Dot(), Gap(gap.toFloat())))
                .width(l0.I(8f, this))
                .zIndex(10f)
                .color(color)
        } else {
            polylineOptions.width(l0.I(5f, this))
                .color(color)
        }

        // Round caps and joints apply to both line styles; geodesic draws each segment along the
        // earth's curve.
        polylineOptions.startCap(RoundCap())
            .endCap(RoundCap())
            .jointType(JointType.ROUND)
            .geodesic(true)
            .addAll(points)

        polylines.add(googleMap.addPolyline(polylineOptions))

        for (p in points) {
            boundsBuilder.include(p)
        }
    }

    /**
     * Clears the previous result and draws each of result.secondaryLegs, then fits the camera to
     * markers A and B plus every drawn point. Walking legs are drawn dotted in the shadow color
     * with no stop markers, and other legs get stop markers and their route color.
     */
    fun showSearchResult(result: CommonResult) {
        for (polyline in polylines) polyline.remove()
        polylines.clear()
        for (marker in markers) marker.remove()
        markers.clear()

        boundsBuilder = LatLngBounds.builder()
        markerA?.position?.let { boundsBuilder.include(it) }
        markerB?.position?.let { boundsBuilder.include(it) }

        result.secondaryLegs.map { l ->
            val color: Int
            if (l.mode == "WALK") {
                color = resources.getColor(R.color.markers_shadow_color)
            } else {
                addLegMarkers(result, l)
                // routeColor is a hex value without the leading "#". Color.parseColor throws
                // IllegalArgumentException on an empty or malformed value, so black is used then.
                color = try {
                    // For example, a routeColor of "1A73E8" is parsed as "#1A73E8".
                    Color.parseColor("#" + l.routeColor)
                } catch (e: IllegalArgumentException) {
                    Color.BLACK
                }
            }

            drawLegPolyline(l.points, l.mode == "WALK", color)
        }

        // Padding and duration match the other camera fits: 65 passed through l0.I, and 750 ms.
        val cu = CameraUpdateFactory.newLatLngBounds(
            boundsBuilder.build(),
            l0.I(65f, this).toInt()
        )
        googleMap.animateCamera(cu, 750, null)
    }

    /**
     * Maps each state onto view visibility, the list contents and the map. Branches without is
     * compare against single objects by equality; branches with is match states that carry data.
     */
    fun renderState(state: com.microsoft.clarity.g5.d) {
        when (state) {
            // Hides binding.k, the view holding the result adapter, while h and e stay visible.
            com.microsoft.clarity.g5.d.e -> {
                binding.k.visibility = View.GONE
                binding.h.visibility = View.VISIBLE
                binding.e.visibility = View.VISIBLE
            }

            is com.microsoft.clarity.g5.d.g -> {
                // state.b() is handed to the adapter through k, and state.a() is drawn on the map
                // when it is not null. The refresh listener is set again on each such state,
                // replacing the previous one.
                val adapter = binding.k.adapter as z1
                adapter.k(state.b() as ArrayList<SearchResult>)

                (binding.k.adapter as z1).notifyDataSetChanged()

                binding.k.visibility = View.VISIBLE
                binding.h.visibility = View.VISIBLE
                binding.e.visibility = View.VISIBLE

                state.a()?.let { showSearchResult(it as CommonResult) }

                binding.l.setOnClickListener { onRefreshClick(this, it) }
            }

            // Hides e and h and shows i, whose back button leaves through onBackPressed.
            com.microsoft.clarity.g5.d.f -> {
                binding.e.visibility = View.GONE
                binding.i.visibility = View.VISIBLE
                binding.h.visibility = View.GONE

                binding.f.setOnClickListener { onFooterBackClick(this, it) }
            }

            // Shows the limit message and redraws every row through notifyDataSetChanged.
            com.microsoft.clarity.g5.d.d_2 -> {
                Toast.makeText(
                    this,
                    getString(R.string.routines_itineraries_limit), Toast.LENGTH_SHORT
                ).show()
                binding.k.adapter?.notifyDataSetChanged()

                binding.e.visibility = View.VISIBLE
                binding.h.visibility = View.VISIBLE
                binding.i.visibility = View.GONE
            }

            // Only shows a message; the views stay as they are.
            com.microsoft.clarity.g5.d.h -> {
                Toast.makeText(
                    this,
                    getString(R.string.routines_trips_must_be_greater_than_zero), Toast.LENGTH_SHORT
                ).show()
            }

            // Return the selected trips to the caller
            com.microsoft.clarity.g5.d.c -> {
                // Uses the same extra keys that start writes, so the caller reads the flag and the
                // list from (H() as o).f() under the names it sent them.
                val intent = Intent()
                intent.putExtra("set-trip-to-arrival-point", setTripToArrivalPoint)
                intent.putExtra("selected-trips", (H() as o).f())
                setResult(RESULT_OK, intent)
                finish()
            }

            is com.microsoft.clarity.g5.d.b -> {
                // Draws state.a() when present and leaves the list untouched.
                state.a()?.let { showSearchResult(it as CommonResult) }
            }

            // Clears the drawn result and keeps markers A and B.
            com.microsoft.clarity.g5.d.a -> {
                resetMapOverlays()
            }
        }
    }

    /**
     * Every back handler goes through onBackPressedDispatcher, so any registered back callback
     * runs before the default finish.
     */
    private fun onBackArrowClick(activity: RoutinesTripsPickerActivity, view: View) {
        activity.onBackPressedDispatcher.onBackPressed()
    }

    private fun onExitButtonClick(activity: RoutinesTripsPickerActivity, v: View) {
        showExitConfirmDialog(activity)
    }

    private fun onCancelButtonClick(activity: RoutinesTripsPickerActivity, v: View) {
        showExitConfirmDialog(activity)
    }

    private fun onToolbarBackClick(activity: RoutinesTripsPickerActivity, v: View) {
        activity.onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Sends d.a; the resulting states arrive through g.
     */
    private fun onRefreshClick(activity: RoutinesTripsPickerActivity, v: View) {
        activity.lifecycleScope.launch {
            (activity.H() as o).a().t(d.a)
        }
    }

    private fun onFooterBackClick(activity: RoutinesTripsPickerActivity, v: View) {
        activity.onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Each pause and each resume sends the SensorManager through d.f and d.b respectively.
     */
    override fun onPause() {
        super.onPause()

        lifecycleScope.launch {
            (H() as o).a().t(
                d.f(getSystemService(SENSOR_SERVICE) as SensorManager)
            )
        }
    }

    /**
     * googleMap is lateinit and set only in onMapReady. Checking isInitialized avoids
     * UninitializedPropertyAccessException when resume runs before the map callback, and null is
     * sent instead.
     */
    override fun onResume() {
        super.onResume()

        lifecycleScope.launch {
            (H() as o).a().t(
                d.b(
                    getSystemService(SENSOR_SERVICE) as SensorManager,
                    if (this@RoutinesTripsPickerActivity::googleMap.isInitialized) googleMap else null
                )
            )
        }
    }
}
