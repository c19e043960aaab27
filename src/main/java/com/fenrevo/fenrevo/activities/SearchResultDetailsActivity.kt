/*
 * Shows one trip search result in detail: a map with the trip's lines, stops and endpoints, an
 * itinerary with one TripView per ride, and step cards, and it can hand the trip to a foreground
 * service that follows it. onCreate reads the intent extras into fields. For result type 9 it then
 * follows a moto-taxi ride through local broadcasts and a timer; for any other type it loads the
 * itinerary and the rides' details in a lifecycle coroutine. Drawing needs two things that can
 * arrive in either order: the map (onMapReady, which also completes mapReady) and the details
 * (detailsLoaded). Whichever comes second calls initTripMode, which launches drawTrip once, and
 * onMapRefresh then fits the camera. Trip-mode state is shared with the trip service through l0
 * fields, the static tripStatus and tripModeReceiver, whose onResult updates the result and the
 * selected step.
 */
package com.fenrevo.fenrevo.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.ViewPager
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.fragments.AdSliderFragmentNew
import com.fenrevo.fenrevo.objects.BikeServiceStation
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.services.MotoTaxiTripService
import com.fenrevo.fenrevo.views.TripView
import com.microsoft.clarity.N4.c
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import kotlinx.coroutines.Deferred
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.drawee.backends.pipeline.Fresco
import com.fenrevo.fenrevo.adapters.TripStepCardAdapter
import com.fenrevo.fenrevo.objects.Ad
import com.fenrevo.fenrevo.objects.CityBikesStation
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.MotoTaxiDriver
import com.fenrevo.fenrevo.objects.NotifStep
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.TripDetail
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.TripModeReceiver
import com.fenrevo.fenrevo.services.TripCompanionService
import com.fenrevo.fenrevo.tasks.TripDetailsFetcher
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.firestore.FieldValue
import com.microsoft.clarity.d5.O
import com.microsoft.clarity.databinding.ActivitySearchResultDetailsBinding
import com.microsoft.clarity.network.SearchResultDetails
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import pe.treep.app.R

/**
 * Receives the map through onMapReady and the trip service's updates through onResult. Both run on
 * the main thread: the Maps SDK calls onMapReady there, and tripModeReceiver is built on a
 * main-looper Handler.
 */
class SearchResultDetailsActivity : AppCompatActivity(), OnMapReadyCallback, TripModeReceiver.ResultCallback {

    lateinit var binding: ActivitySearchResultDetailsBinding

    /** The result shown; a CommonResult for a public transport trip (result type 0). */
    lateinit var result: SearchResult
    /**
     * Cast view of result for public transport. loadSearchResult tests result !is CommonResult
     * before the code that reads it; for any other result kind the cast throws ClassCastException.
     */
    val searchResult: CommonResult
        get() = result as CommonResult
    var configCiudad: ConfigCiudad? = null
    val cityConfig: ConfigCiudad?
        get() = configCiudad
    lateinit var mMap: GoogleMap
    val googleMap: GoogleMap
        get() = mMap

    /** The trip step shown; boundsBuilders holds the map box of each step, boundsBuilder the whole trip's. */
    var currentStepIndex = 0
    /**
     * Holds one entry per notifSteps entry and is rebuilt by showSteps. A null entry marks a step
     * with no point, and selectStep then leaves the camera where it is.
     */
    val boundsBuilders = ArrayList<LatLngBounds.Builder?>()
    /**
     * Grows with every point that drawTrip, drawEndpoints and drawBikeStations include and is
     * never reset, so fitCamera frames everything drawn so far.
     */
    val boundsBuilder = LatLngBounds.Builder()

    /** Data sources (providers) of the rides' lines, and the lines. */
    val tripPoints = ArrayList<String>()
    val routeList = ArrayList<Route>()

    /** Transport type of each ride, in order. */
    val routeMarkers = ArrayList<TransportType>()

    /** Bike stations closest to the origin and to the destination of a bike trip; the first is the selected one. */
    val routePoints = ArrayList<CityBikesStation>()
    /**
     * Set to the start station whenever readExtras receives both closest stations.
     */
    var cityBikesStation: CityBikesStation? = null

    /** Details (shape, stops) of the rides, fetched when the result came without them. */
    var mapOverlayController: Deferred<ArrayList<TripDetail>?>? = null

    /** The loading of the rides' details; JobTimeoutTimer cancels it when it takes too long. */
    var tripSession: Deferred<Any?>? = null

    /** Boarding and alighting stops of the rides, the stops on the way, and their markers. */
    val mainStops = ArrayList<Stop>()
    /**
     * legSteps and mainStops go to the trip service through createArguments, which copies them
     * into new lists.
     */
    val legSteps = ArrayList<Stop>()
    val markers = ArrayList<Stop>()
    val busMarkers = ArrayList<Marker>()
    val stopMarkers = ArrayList<Marker>()

    /** Destination marker; a custom icon for it is drawn lastZoom2 x dropIndex dp, anchored at (lastZoom, cachedZoom). */
    var startMarker: Marker? = null
    var lastZoom2: Float? = null
    var dropIndex: Float? = null
    var lastZoom: Float? = null
    var cachedZoom: Float? = null

    /** The moto-taxi driver's marker. */
    var endMarker: Marker? = null
    /**
     * Main-thread handler for the ad rotation and the StepAdapterNotifier posts. onDestroy clears
     * every callback on it.
     */
    val uiHandler = Handler(Looper.getMainLooper())

    /** Refreshes the driver card while a moto-taxi ride is followed. */
    var markerTimer: CountDownTimer? = null

    /**
     * Only 9 changes the flow (moto-taxi timer, no itinerary), and drawTrip treats 0 differently
     * from every other value.
     */
    private var resultType = 0
    private var startedFrom: String? = null
    private var startAddress: String? = null
    private var endAddress: String? = null
    private var startLocation: LatLng? = null
    private var endLocation: LatLng? = null
    private var originMarker: Marker? = null
    private var iconAUri: String? = null
    private var iconBUri: String? = null
    /**
     * Read from int extras, with 0 when absent on first read. A width of 0 means drawEndpoints
     * doesn't fetch iconAUri.
     */
    private var iconAWidth = 0f
    private var iconAHeight = 0f
    private var iconAAnchorX: Float? = null
    private var iconAAnchorY: Float? = null
    private var bitmapIconA: Bitmap? = null
    private var bitmapIconB: Bitmap? = null
    private var stations = ArrayList<BikeServiceStation>()
    private val stationMarkers = ArrayList<Marker>()
    /**
     * Stays empty until showSteps runs. drawTrip builds steps only while it is empty, and
     * selectStep takes its indices as the valid range.
     */
    private var notifSteps = ArrayList<NotifStep>()
    /**
     * Holds one colour per ride, in TripView order. loadSearchResult fills it from the leg's
     * routeColor or from its transport type's colour.
     */
    private val transferColors = ArrayList<Int>()
    /**
     * Collects the jobs showTripStep launches, one per ride drawn.
     */
    private val routeJobs = ArrayList<Job>()
    /**
     * Completed with the map in onMapReady. Drawing coroutines await it, so drawing requested
     * before the map exists suspends until the map arrives instead of failing.
     */
    private val mapReady = CompletableDeferred<GoogleMap>()
    /**
     * The single drawTrip run. initTripMode starts it only while this is null, and it is never
     * reset.
     */
    private var drawJob: Job? = null
    /**
     * Becomes true once the details session ends, whatever its outcome, or at once for results
     * without rides. onMapReady draws only when it is set, so whichever of map and details comes
     * last starts the drawing.
     */
    private var detailsLoaded = false
    /**
     * Lets returnToNormalUi show the start button again only after the ride details were drawn.
     */
    private var liveTripAvailable = false
    private var refreshTimer: RefreshTimer? = null
    private var adsRotation: Runnable? = null
    /**
     * Delay between ad pages in milliseconds: 8000 unless the intent sets
     * "ads-rotation-time-stop-details".
     */
    private var adRotationMillis = 8000L
    private var driver: MotoTaxiDriver? = null
    private var rideId: String? = null
    private var arrivalTime: String? = null
    /**
     * Built on a main-looper Handler, so the trip service's results reach onResult on the main
     * thread.
     */
    private val tripModeReceiver = TripModeReceiver(Handler(Looper.getMainLooper()))
    /**
     * Registered during construction, as registerForActivityResult requires before the activity
     * starts. startTripMode is retried only when every requested permission was granted; a denial
     * does nothing.
     */
    private val locationPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.all { it }) startTripMode()
        }

    private val tripServiceReceiver = object : BroadcastReceiver() {
        // Registered with LocalBroadcastManager in onCreate for the trip service's messages. Other
        // "request" values are ignored.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getStringExtra("request")) {
                "return_to_normal_ui" -> returnToNormalUi()
                // Sent both when sharing starts and when it stops; l0.o_2 tells which.
                "start_sharing" -> updateShareButton()
            }
        }
    }

    private val motoTaxiReceiver = object : BroadcastReceiver() {
        // Keeps the previous driver and arrival time when an update lacks them, then redraws the
        // card. It stops following the driver once the shared tripStatus is finished or cancelled
        // by either side.
        override fun onReceive(context: Context, intent: Intent) {
            intent.getParcelableExtra<MotoTaxiDriver>("moto-taxi-driver")?.let { driver = it }
            intent.getStringExtra("arrival-time-to-destination")?.let { arrivalTime = it }
            onUiTick()
            if (tripStatus == TripState.TRIP_FINISHED || tripStatus == TripState.TRIP_CANCELED ||
                tripStatus == TripState.DRIVER_CANCELED_TRIP) stopTripTracking()
        }
    }

    /**
     * Extras are read before anything touches result. Because result is lateinit, the screen
     * finishes at once when no intent ever carried a result.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchResultDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        readExtras(intent)
        if (!::result.isInitialized) {
            finish()
            return
        }
        // Connects the receiver handed to the trip service to this screen, so onResult gets the
        // service's updates.
        tripModeReceiver.setCallback(this)

        binding.t.back.setOnClickListener { finish() }
        binding.t.origin.text = startAddress ?: getString(R.string.origin)
        binding.t.destination.text = endAddress ?: getString(R.string.destination)
        binding.startTripButton.setOnClickListener { startTripMode() }
        // Shows or hides all stop markers together: if the first is visible, all are hidden,
        // otherwise all are shown. With no markers nothing happens.
        binding.o.setOnClickListener {
            val show = stopMarkers.firstOrNull()?.isVisible != true
            stopMarkers.forEach { it.isVisible = show }
        }
        binding.stopTripButton.setOnClickListener {
            // setPackage limits this broadcast to the app's own package.
            sendBroadcast(Intent("live_trip-service-stopped").setPackage(packageName))
        }
        binding.shareTripButton.setOnClickListener {
            // Toggles sharing. While l0.o_2 is set the button asks the trip service to stop;
            // otherwise it starts sharing.
            if (l0.o_2) sendBroadcast(Intent("live-trip").setPackage(packageName).putExtra("request", "stop"))
            else startSharing()
        }
        binding.setAlarmButton.setOnClickListener {
            // Off, the preference arms the arrival alarm: the trip service raises it near the destination.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("key-preference-geofence-activo", false).apply()
            Toast.makeText(this, R.string.trip_arrival_alarm_set, Toast.LENGTH_SHORT).show()
        }
        binding.cancelTripButton.setOnClickListener { cancelRide() }
        binding.callDriverButton.setOnClickListener {
            driver?.phoneNumber?.let { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it"))) }
        }
        binding.stepList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync(this)
        showAds()

        // These registrations are paired with the unregister calls in onDestroy.
        LocalBroadcastManager.getInstance(this).apply {
            registerReceiver(tripServiceReceiver, IntentFilter("trip-companion-service"))
            registerReceiver(motoTaxiReceiver, IntentFilter("mototaxi"))
        }

        if (resultType == 9) {
            // The moto-taxi ride asked for: the ride's push and its service take it from here.
            l0.s = result
            // Ticks every 10 s for at most 60 minutes once started, redrawing the card. Its being
            // non-null is also what lets onUiTick place the driver's marker.
            markerTimer = object : CountDownTimer(TimeUnit.MINUTES.toMillis(60), 10_000) {
                override fun onTick(millisUntilFinished: Long) = onUiTick()
                override fun onFinish() {}
            }
            lifecycleScope.launch { startCountDownLambda() }
        } else {
            // Every other result loads in a lifecycle coroutine, which is cancelled when the
            // activity is destroyed.
            lifecycleScope.launch { initialLoad() }
        }
        // Runs after the loaders are launched, so a notification's requests (GPS dialog, live
        // sharing, survey) act on the fields readExtras just set.
        handleTripExtras(intent)
    }

    /**
     * setIntent makes later intent reads (isTosPending, showAds, drawTrip's polyline) see the new
     * intent. readExtras keeps earlier values for extras it lacks, and selectStep moves to a
     * carried "current_step_index", ignored while out of range.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readExtras(intent)
        handleTripExtras(intent)
        selectStep(currentStepIndex)
    }

    /**
     * Stops everything that would touch views after destruction: both receivers, both timers and
     * the pending handler posts, including the self-reposting ad rotation.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).apply {
            unregisterReceiver(tripServiceReceiver)
            unregisterReceiver(motoTaxiReceiver)
        }
        refreshTimer?.cancel()
        markerTimer?.cancel()
        uiHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Reads what the opening intent carries: from the results list, a notification or a routine. */
    private fun readExtras(intent: Intent) {
        // Each extra falls back to the value already held, so onNewIntent keeps whatever a new
        // intent omits. Two key spellings are read: the "extra-..." keys and the snake_case keys
        // that startTripMode writes for the trip service.
        configCiudad = intent.getParcelableExtra("extra-config-ciudad") ?: configCiudad ?: CityData.instance.config
        val shown: SearchResult? = intent.getParcelableExtra("extra-result") ?: intent.getParcelableExtra("search_result")
        // A new intent without a result keeps the old one. With none at all, result stays
        // uninitialised and onCreate finishes.
        if (shown != null) result = shown
        // Nested defaults: "result-type", else "transportType", else the type held before.
        resultType = intent.getIntExtra("result-type", intent.getIntExtra("transportType", resultType))
        startedFrom = intent.getStringExtra("extra-started-from") ?: startedFrom ?: "SearchResultDetailsActivity"
        startAddress = intent.getStringExtra("extra-start-location-address") ?: intent.getStringExtra("start_address") ?: startAddress
        endAddress = intent.getStringExtra("extra-end-location-address") ?: intent.getStringExtra("end_address") ?: endAddress
        startLocation = intent.getParcelableExtra("position-a") ?: intent.getParcelableExtra("start_location") ?: startLocation
        endLocation = intent.getParcelableExtra("position-b") ?: intent.getParcelableExtra("end_location") ?: endLocation
        iconAUri = intent.getStringExtra("extra-bitmap-icon-a") ?: iconAUri
        iconBUri = intent.getStringExtra("extra-bitmap-icon-b") ?: iconBUri
        iconAWidth = intent.getIntExtra("extra-icon-a-width", iconAWidth.toInt()).toFloat()
        iconAHeight = intent.getIntExtra("extra-icon-a-height", iconAHeight.toInt()).toFloat()
        // Icon B size, 0 when absent. A width of 0 keeps drawEndpoints from loading iconBUri.
        lastZoom2 = intent.getIntExtra("extra-icon-b-width", 0).toFloat()
        dropIndex = intent.getIntExtra("extra-icon-b-height", 0).toFloat()
        // Anchors are set only when present, so a missing extra leaves the held value (null on
        // first read) rather than the 0.5/1 defaults.
        if (intent.hasExtra("extra-icon-a-anchor-x")) iconAAnchorX = intent.getFloatExtra("extra-icon-a-anchor-x", 0.5f)
        if (intent.hasExtra("extra-icon-a-anchor-y")) iconAAnchorY = intent.getFloatExtra("extra-icon-a-anchor-y", 1f)
        if (intent.hasExtra("extra-icon-b-anchor-x")) lastZoom = intent.getFloatExtra("extra-icon-b-anchor-x", 0.5f)
        if (intent.hasExtra("extra-icon-b-anchor-y")) cachedZoom = intent.getFloatExtra("extra-icon-b-anchor-y", 1f)
        bitmapIconA = intent.getParcelableExtra("bitmap_icon_A") ?: bitmapIconA
        bitmapIconB = intent.getParcelableExtra("bitmap_icon_B") ?: bitmapIconB
        adRotationMillis = intent.getLongExtra("ads-rotation-time-stop-details", adRotationMillis)
        currentStepIndex = intent.getIntExtra("current_step_index", currentStepIndex)
        driver = intent.getParcelableExtra("moto-taxi-driver") ?: driver
        rideId = intent.getStringExtra("moto-taxi-ride-id") ?: rideId
        arrivalTime = intent.getStringExtra("arrival-time-to-destination") ?: arrivalTime
        val startStation = intent.getParcelableExtra<CityBikesStation>("closest_bike_station_to_starting_point")
        val endStation = intent.getParcelableExtra<CityBikesStation>("closest_bike_station_to_ending_point")
        // The pair replaces routePoints only when both stations come. Index 0 is the start station
        // and index 1 the end station, the order startTripMode sends them in.
        if (startStation != null && endStation != null) {
            routePoints.clear()
            routePoints.add(startStation)
            routePoints.add(endStation)
            cityBikesStation = startStation
        }
    }

    /** What a trip notification asks the screen to do when it opens it. */
    private fun handleTripExtras(intent: Intent) {
        if (intent.getBooleanExtra("show_enable_gps_dialog", false)) {
            // The settings check's success is ignored. A resolvable failure opens the system
            // dialog with REQUEST_LOCATION_SETTINGS, and any other failure is dropped.
            l0.c0(this).addOnSuccessListener(LocationSettingsIgnoreCallback).addOnFailureListener { e ->
                if (e is ResolvableApiException) e.startResolutionForResult(this, REQUEST_LOCATION_SETTINGS)
            }
        }
        // Skipped while l0.o_2 is already set.
        if (intent.getBooleanExtra("start_live_trip", false) && !l0.o_2) startSharing()
        if (intent.getBooleanExtra("show_satisfaction_survey", false)) showSatisfactionSurvey()
    }

    /**
     * For moto-taxi rides, only the endpoints and the driver are drawn, at once. Other results are
     * drawn here only if the details already finished; otherwise TripViewsUpdater or
     * loadSearchResult draws them later. Completing mapReady releases any drawing coroutine that
     * is already waiting.
     */
    override fun onMapReady(map: GoogleMap) {
        mMap = map
        mMap.uiSettings.isMapToolbarEnabled = false
        mapReady.complete(map)
        if (resultType == 9) {
            drawEndpoints()
            onUiTick()
            fitCamera()
        } else if (detailsLoaded) {
            initTripMode(this)
            onMapRefresh(this)
        }
    }

    /** Fills the itinerary (one TripView per ride) and loads the rides' details. */
    suspend fun loadSearchResult() {
        // Without a city config this returns early and leaves detailsLoaded false, so onMapReady
        // doesn't draw either.
        if (resultType == 9) return
        val config = configCiudad ?: return
        if (result !is CommonResult) {
            // No rides to detail (taxi, bike): only the map.
            detailsLoaded = true
            if (isMapInitialized(this)) {
                initTripMode(this)
                onMapRefresh(this)
            }
            return
        }
        val legsLy = binding.f.publicTransitLegsLy
        // Clears the itinerary and the per-ride lists together, keeping TripView index,
        // routeMarkers and transferColors aligned.
        legsLy.removeAllViews()
        routeMarkers.clear()
        transferColors.clear()
        // A walk is attached to the TripView of the next ride; of several walks in a row, only the
        // last is kept. For WALK, BUS, WALK, METRO, WALK: TripView 0 gets walk 0, TripView 1 gets
        // walk 2, and walk 4 goes to lastWalk below.
        var previousWalk: Leg? = null
        var order = 0
        for (leg in result.secondaryLegs) {
            if (leg.mode == "WALK") {
                previousWalk = leg
                continue
            }
            val tripView = TripView(this, null)
            tripView.setConfigCiudad(config)
            tripView.setOrder(order++)
            previousWalk?.let { tripView.setPreviousWalkLeg(it) }
            tripView.setTrip(leg)
            tripView.setStopClickListener(l0.d0 { stop, _ -> focusStop(stop) })
            legsLy.addView(tripView)
            previousWalk = null
            // Falls back to a transport type built from the leg's own id and mode when the city
            // config has no match.
            val type = l0.t0(config.transportTypes, leg.transportTypeId) ?: TransportType(leg.transportTypeId, leg.mode)
            routeMarkers.add(type)
            transferColors.add(parseColor(leg.routeColor ?: type.color))
        }
        // Empty when the trip ends on a ride.
        binding.f.lastWalk.text = previousWalk?.let { walkDescription(this, it) } ?: ""
        showResult(searchResult)

        // invokeOnCompletion runs once the session completes or is cancelled, by JobTimeoutTimer
        // among others. Either way it marks the details loaded and refreshes the TripViews through
        // TripViewsUpdater.
        val session = lifecycleScope.async { waitForDataLambda() }
        tripSession = session
        JobTimeoutTimer(TimeUnit.SECONDS.toMillis(30), session, this, 1000).start()
        val updater = TripViewsUpdater(this)
        session.invokeOnCompletion {
            detailsLoaded = true
            updater(it)
        }
        // Started once the itinerary shows, and cancelled in onDestroy.
        refreshTimer = RefreshTimer(TimeUnit.MINUTES.toMillis(30), this).also { it.start() }
    }

    /** Loads the rides' details (shape, stops) when the result came without them, and draws each ride. */
    suspend fun fetchTripSuspending() = coroutineScope {
        // Only the first ride is checked: if it has details, nothing is fetched. Without a city
        // config, mapOverlayController keeps its previous value.
        val rides = searchResult.secondaryLegs.filter { it.mode != "WALK" }
        if (rides.isNotEmpty() && rides[0].details == null) {
            mapOverlayController = cityConfig?.let { config ->
                TripDetailsFetcher(config.cityId, ArrayList(rides.map { it.shapeId })).fetchTripsDetails()
            }
        }
        // coroutineScope returns only after every coroutine started in it has finished, so
        // anything the loader launches in the scope it is given is waited for.
        RouteDetailsLoader(searchResult, this@SearchResultDetailsActivity, transferColors, routeJobs).load(this)
    }

    /** Shows the times of a (refreshed) result in the itinerary and the wait steps. */
    fun showResult(result: CommonResult) {
        // Stores the refreshed result, which later readers such as getTotalDistance and
        // startTripMode use.
        this.result = result
        // endTime is read as epoch milliseconds. duration is divided by 60 with integer division,
        // so 1870 shows as 31.
        val end = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(result.endTime))
        binding.f.summary.text = getString(R.string.trip_summary, (result.duration / 60).toString(), end)
        val rides = result.secondaryLegs.filter { it.mode != "WALK" }
        // Ride k maps to child k of the itinerary, the order loadSearchResult added them in. as?
        // skips a missing child.
        rides.forEachIndexed { index, leg ->
            (binding.f.publicTransitLegsLy.getChildAt(index) as? TripView)?.setTrip(leg)
            createWaitStep(leg)
        }
    }

    /** Called once the rides' details are in (and on each details refresh). */
    fun onRouteDetailsLoaded(result: CommonResult) {
        showResult(result)
    }

    /**
     * Draws a ride: its line in the line's colour, and its stops (routeStopsCoroutine); the job is
     * added to routeJobs so that the loader can wait for all rides.
     */
    fun showTripStep(scope: CoroutineScope, details: TripDetail, leg: Leg, routeColor: Int, color: String?, routeJobs: ArrayList<Job>?) {
        // Attaches the details to the leg so that later step building in getStepsList finds its
        // stops.
        leg.details = details
        // Every ride's provider is appended, duplicates included.
        details.route.provider?.let { tripPoints.add(it) }
        val job = scope.launch(Dispatchers.Main) {
            // Waits for the map, so details that arrive first are drawn once the map is ready.
            mapReady.await()
            // color is a line's hex colour, or a colour int written out in decimal (negative, opaque).
            val lineColor = if (color.isNullOrEmpty()) routeColor else color.toIntOrNull()?.takeIf { it < 0 } ?: parseColor(color)
            // For example, "-16777216" is used as is (0xFF000000); "1A2B3C" fails toIntOrNull and
            // goes to parseColor; "123456" parses but isn't negative, so it too is read as hex
            // #123456. The line is drawn solid and wide.
            fetchRouteSuspending(leg.points, true, lineColor, highQuality = true)
            routeStopsCoroutine(routeColor, details, leg)
        }
        // A null routeJobs means the caller doesn't track the job.
        routeJobs?.add(job)
    }

    /** The ride details are drawn: the trip can now be followed. */
    fun setLiveTripActive(active: Boolean) {
        liveTripAvailable = active
        // The button is shown only while l0.q is false.
        if (active && !l0.q) binding.startTripButton.show()
    }

    /**
     * Decodes a leg's points and draws them as a line (dotted unless highQuality), hidden when
     * isVisible is false; with showArrivals both ends get a dot. Returns the points.
     */
    suspend fun fetchRouteSuspending(
        encodedPoints: String,
        isVisible: Boolean,
        lazyColor: Int,
        showArrivals: Boolean = false,
        highQuality: Boolean = false,
    ): List<LatLng> {
        // Points are computed off the main thread. An empty result returns before waiting for the
        // map, so nothing is drawn.
        val points = withContext(Dispatchers.Default) { l0.N(encodedPoints) }
        if (points.isEmpty()) return points
        val map = mapReady.await()
        withContext(Dispatchers.Main) {
            val line = PolylineOptions().addAll(points).color(lazyColor).visible(isVisible)
                .width(l0.I(if (highQuality) 5f else 4f, this@SearchResultDetailsActivity))
            // Lower-quality lines get a dotted pattern; high-quality ones stay solid and slightly
            // wider.
            if (!highQuality) line.pattern(listOf(Dot(), Gap(l0.I(4f, this@SearchResultDetailsActivity))))
            map.addPolyline(line)
            if (showArrivals && isVisible) {
                for (end in listOf(points.first(), points.last())) {
                    // Circle radius is in metres, so the end dots scale with the map's zoom.
                    map.addCircle(CircleOptions().center(end).radius(4.0).fillColor(lazyColor).strokeColor(Color.WHITE))
                }
            }
        }
        return points
    }

    /** Draws the trip: the legs, origin and destination, the bike stations; then the steps. */
    private suspend fun drawTrip() {
        // Falls back to result.legs when there are no secondary legs.
        val legs = result.secondaryLegs.ifEmpty { result.legs }
        if (resultType == 0) {
            // LegPointsDrawer takes the colour of list[index / 2]: a walk and the ride after it share one.
            val colors = ArrayList(transferColors).apply { add(ContextCompat.getColor(this@SearchResultDetailsActivity, R.color.gray_dark)) }
            legs.forEachIndexed { index, leg ->
                @Suppress("UNCHECKED_CAST")
                (LegPointsDrawer(this, leg, colors, index).draw() as List<LatLng>).forEach { boundsBuilder.include(it) }
            }
        } else {
            // Other kinds draw every leg in colorPrimary, passed to fetchRoutePointsLambda through
            // an IntRef.
            val color = Ref.IntRef().apply { element = ContextCompat.getColor(this@SearchResultDetailsActivity, R.color.colorPrimary) }
            legs.forEach { leg -> fetchRoutePointsLambda(leg, color).forEach { boundsBuilder.include(it) } }
        }
        // Runs only when the current intent has a "polyline" extra.
        intent.extras?.takeIf { it.containsKey("polyline") }?.let { polylineBoundsLambda(it) }
        drawEndpoints()
        drawBikeStations()
        // Steps are built only the first time. getStepsList also shows them, since this activity
        // is its context.
        if (notifSteps.isEmpty()) getStepsList(createArguments(result, legSteps, getTotalDistance(), mainStops, isTosPending()), this)
    }

    private fun drawEndpoints() {
        // Endpoints come from the intent's locations, else from the first leg's start and the last
        // leg's end. With neither, nothing is drawn.
        val a = startLocation ?: result.legs.firstOrNull()?.let { LatLng(it.from.lat, it.from.lon) } ?: return
        val b = endLocation ?: result.legs.lastOrNull()?.let { LatLng(it.to.lat, it.to.lon) } ?: return
        // Removing the old markers lets this run again (moto-taxi onMapReady, drawTrip) without
        // duplicates. zIndex 6 places them above station markers (5) and below the driver (7).
        originMarker?.remove()
        startMarker?.remove()
        originMarker = mMap.addMarker(MarkerOptions().position(a).title(startAddress).zIndex(6f)
            .icon(bitmapIconA?.let { BitmapDescriptorFactory.fromBitmap(it) } ?: BitmapDescriptorFactory.fromResource(R.drawable.marker_a)))
        startMarker = mMap.addMarker(MarkerOptions().position(b).title(endAddress).zIndex(6f)
            .icon(bitmapIconB?.let { BitmapDescriptorFactory.fromBitmap(it) } ?: BitmapDescriptorFactory.fromResource(R.drawable.marker_b)))
        boundsBuilder.include(a)
        boundsBuilder.include(b)
        // Remote icon A is fetched only when no bitmap came with the intent and a width did.
        // MarkerBitmapSubscriber then scales it, sets the anchor and keeps the bitmap in
        // bitmapIconA, so a later redraw or startTripMode uses it directly.
        iconAUri?.takeIf { bitmapIconA == null && iconAWidth > 0 }?.let { uri ->
            val request = ImageRequest.fromUri(uri) ?: return@let
            val source = Fresco.getImagePipeline().fetchDecodedImage(request, this)
            source.subscribe(MarkerBitmapSubscriber(source, request, this), CallerThreadExecutor.getInstance())
        }
        // Icon B is handled the same way, gated on the width read from "extra-icon-b-width".
        iconBUri?.takeIf { bitmapIconB == null && (lastZoom2 ?: 0f) > 0 }?.let { uri ->
            val request = ImageRequest.fromUri(uri) ?: return@let
            val source = Fresco.getImagePipeline().fetchDecodedImage(request, this)
            source.subscribe(MarkerIconSubscriber(source, request, this), CallerThreadExecutor.getInstance())
        }
    }

    private fun drawBikeStations() {
        val iconUrl = configCiudad?.conf?.bikeIcon
        // Needs both the stations and the city's bike icon; without either, no station is drawn or
        // framed.
        if (routePoints.isEmpty() || iconUrl.isNullOrEmpty()) return
        // Stations are framed even if the icon request fails later.
        routePoints.forEach { boundsBuilder.include(LatLng(it.lat, it.lng)) }
        val request = ImageRequest.fromUri(iconUrl) ?: return
        val source = Fresco.getImagePipeline().fetchDecodedImage(request, this)
        // The two sizes, 36 and 48, pass through l0.o0 before the subscriber receives them.
        source.subscribe(
            BikeIconSubscriber(source, request, this, l0.o0(36f, this), l0.o0(48f, this)),
            CallerThreadExecutor.getInstance()
        )
    }

    /** Moves the camera over the whole trip. */
    private fun fitCamera() {
        if (!isMapInitialized(this)) return
        try {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), l0.o0(48f, this)))
        } catch (e: IllegalStateException) {
            // nothing drawn yet, or the map has no size yet
        }
    }

    private fun focusStop(stop: Stop) {
        // Stops without coordinates are ignored; otherwise the camera animates to zoom level 17 on
        // the stop.
        val position = stop.getLatLng() ?: return
        if (isMapInitialized(this)) mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 17f))
    }

    /** Shows a trip's steps as cards, and the map box of each step. */
    private fun showSteps(steps: ArrayList<NotifStep>) {
        // The new steps replace any previous list.
        notifSteps = steps
        boundsBuilders.clear()
        for (step in steps) {
            val box = LatLngBounds.Builder()
            var points = 0
            // A wait step is framed by its stop. A leg step is framed by its path, or by its two
            // ends when the leg has no points. A step whose leg is null gets no box.
            if (step is WaitNotifStep) {
                step.stop.getLatLng()?.let { box.include(it); points++ }
            } else (step as LegNotifStep).leg?.let { leg ->
                val path = l0.N(leg.points).ifEmpty { listOf(LatLng(leg.from.lat, leg.from.lon), LatLng(leg.to.lat, leg.to.lon)) }
                path.forEach { box.include(it); points++ }
            }
            // Keeps boundsBuilders aligned index for index with notifSteps.
            boundsBuilders.add(if (points > 0) box else null)
        }
        // The adapter reads currentStepIndex through a lambda, so notifying it is enough to move
        // the highlight. A tap calls selectStep.
        binding.stepList.adapter = TripStepCardAdapter(steps, { currentStepIndex }, { selectStep(it) })
        // An index kept from a longer step list resets to 0.
        if (currentStepIndex >= steps.size) currentStepIndex = 0
        binding.stepList.scrollToPosition(currentStepIndex)
    }

    private fun selectStep(index: Int) {
        // Out-of-range indices, including any given before steps exist, are ignored.
        if (index !in notifSteps.indices) return
        currentStepIndex = index
        // Refreshes the whole list so that both the old and the new highlighted card redraw.
        binding.stepList.adapter?.notifyDataSetChanged()
        binding.stepList.scrollToPosition(index)
        if (isMapInitialized(this) && boundsBuilders.getOrNull(index) != null) {
            // Posted to the map container so the fit runs after pending layout, with zero extra
            // padding and l0.o0(48f) passed along.
            binding.mapContainer.post(CameraBoundsFitter(binding.mapContainer, intArrayOf(0, 0, 0, 0), l0.o0(48f, this), this))
        }
    }

    /** Writes a ride's wait step again from its latest arrivals (GPS, realtime or timetable). */
    fun createWaitStep(leg: Leg) {
        // Walks have no wait step.
        if (leg.mode == "WALK") return
        // Finds the first wait step at the leg's boarding stop. When steps aren't built yet, or
        // none matches, nothing changes.
        val index = notifSteps.indexOfFirst { it is WaitNotifStep && it.stop.stopId == leg.from.stopId }
        if (index < 0) return
        notifSteps[index].desc = waitDescription(this, leg)
        binding.stepList.adapter?.notifyItemChanged(index)
    }

    /** Starts following the trip: the trip service with this result, its steps and this screen's receiver. */
    private fun startTripMode() {
        // Requests whichever of fine and coarse location is missing, then returns. The permission
        // callback calls this method again only if all were granted.
        val missing = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            locationPermissions.launch(missing.toTypedArray())
            return
        }
        // args and the trip intent carry the same result and stop lists that the screen shows.
        val args = createArguments(result, legSteps, getTotalDistance(), mainStops, isTosPending())
        // start is false so that the extras below are added before the service starts.
        val tripIntent = buildTripIntent(args, buildAnalyticsBundle(searchResult), this, tripModeReceiver, startedFrom ?: "", false, searchResult)
        // Replaces the 0 that buildTripIntent writes. The addresses and locations below likewise
        // replace those it takes from the legs, whenever the screen has them.
        tripIntent.putExtra("result_type", resultType)
        startAddress?.let { tripIntent.putExtra("start_address", it) }
        endAddress?.let { tripIntent.putExtra("end_address", it) }
        startLocation?.let { tripIntent.putExtra("start_location", it) }
        endLocation?.let { tripIntent.putExtra("end_location", it) }
        // Bitmaps are added even when null; the bike stations only as a pair.
        tripIntent.putExtra("bitmap_icon_A", bitmapIconA)
        tripIntent.putExtra("bitmap_icon_B", bitmapIconB)
        if (routePoints.size > 1) {
            tripIntent.putExtra("closest_bike_station_to_starting_point", routePoints[0])
            tripIntent.putExtra("closest_bike_station_to_ending_point", routePoints[1])
        }
        ContextCompat.startForegroundService(this, tripIntent)
        // Recorded in l0.s so that TripViewsUpdater recognises this result as the followed trip
        // when the screen reloads.
        l0.s = searchResult
        binding.t.m.showingTripModeResult = true
        // Switches the screen to trip mode: step cards, trip bar, share label and the current
        // step.
        updateTripStatus(this)
        hideSearchViews(this)
        l0.O0(this, "trip_mode_start", C.G(cityConfig).apply { putString("started_from", startedFrom) })
    }

    /** The trip service stopped: back to the itinerary. */
    private fun returnToNormalUi() {
        // Reverses updateTripStatus and hideSearchViews, except that the ads pager stays hidden.
        binding.t.m.showingTripModeResult = false
        binding.stepList.visibility = View.GONE
        binding.tripModeBar.visibility = View.GONE
        binding.t.searchViews.visibility = View.VISIBLE
        if (liveTripAvailable) binding.startTripButton.show()
    }

    private fun updateShareButton() {
        // The label follows the value of l0.o_2 at the moment the broadcast arrives.
        binding.shareTripButton.setText(if (l0.o_2) R.string.stop_share else R.string.share)
    }

    /** Shares the trip live: a live-trip document the trip service writes to, and a link to it. */
    private fun startSharing() {
        // A document is created only while l0.n is null. Its auto id becomes l0.n and is reused
        // for every later share. The write isn't awaited before the broadcast and the link below.
        if (l0.n == null) {
            val doc = l0.h0().collection("global/users/live_trip_share").document()
            l0.n = doc.id
            doc.set(hashMapOf(
                "user_id" to UalabeeUser.getInstance().userId,
                "city_id" to configCiudad?.cityId,
                "destination" to endAddress,
                "arrival_at" to result.endTime,
                "started_at" to FieldValue.serverTimestamp(),
                "traveling" to false
            ))
        }
        // Asks the trip service, within this app's package only, to start sharing.
        sendBroadcast(Intent("live-trip").setPackage(packageName).putExtra("request", "start"))
        // The shared link carries the document id.
        val link = "https://" + getString(R.string.deep_link_host) + "/live_trip/" + l0.n + "?logEvent=share_live_trip"
        l0.l1(link, getString(R.string.live_trip_notif_title), endAddress ?: "", getString(R.string.share),
            getString(R.string.trip_share_message), null, this, false, true)
    }

    private fun showSatisfactionSurvey() {
        AlertDialog.Builder(this)
            .setTitle(R.string.satisfaction_survey_notif_title)
            .setItems(resources.getStringArray(R.array.trip_survey_options)) { _, which ->
                l0.O0(this, "trip_quality_survey_response", C.G(cityConfig).apply {
                    // Ratings count from 1, so the first option sends 1.
                    putInt("rating", which + 1)
                    putString("search_uuid", intent.getStringExtra("search_uuid"))
                    putString("trip_mode_started_from", startedFrom)
                })
                Toast.makeText(this, R.string.thanks_answer_survey, Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    private fun showAds() {
        val ads = intent.getParcelableArrayListExtra<Ad>("ads-array")
        // With no ads extra, or an empty one, the pager stays hidden.
        if (ads.isNullOrEmpty()) return
        val fragments = ArrayList(ads.map { AdSliderFragmentNew.newInstance(it) })
        val adapter = c(supportFragmentManager, fragments)
        binding.g.adapter = adapter
        binding.g.visibility = View.VISIBLE
        // Each selected page initialises its ad view.
        binding.g.addOnPageChangeListener(PagerSelectionListener(fragments))
        val scroller = AdSliderAutoScroller(fragments, adapter, this)
        // Reposts itself after every run until onDestroy removes it through
        // removeCallbacksAndMessages.
        adsRotation = object : Runnable {
            override fun run() {
                scroller.run()
                uiHandler.postDelayed(this, adRotationMillis)
            }
        }
        // The first move comes one period after onCreate and goes to page 1.
        uiHandler.postDelayed(adsRotation!!, adRotationMillis)
    }

    // ---- Moto-taxi ride ----

    /** Shows the driver card in place of the itinerary. */
    suspend fun bottomSheetState() = withContext(Dispatchers.Main) {
        // Switches to Main so that callers can run on any dispatcher.
        binding.detailsSheet.visibility = View.GONE
        binding.driverCard.visibility = View.VISIBLE
        onUiTick()
    }

    /** Shows the ride's state, the driver and where the driver is. */
    fun onUiTick() {
        val current = driver
        // The null case covers the time before any state has been set.
        binding.driverStatus.text = when (tripStatus) {
            // Converts a duration in milliseconds to rounded minutes: 90 000 ms gives 1.5, shown
            // as 2. No driver gives 0.
            TripState.ASSIGNED_DRIVER -> getString(R.string.trip_driver_eta,
                ((current?.driverToPickupDuration ?: 0L) / 60_000.0).roundToInt().toString())
            TripState.DRIVER_ARRIVED -> getString(R.string.driver_arrived_title)
            TripState.TRIP_STARTED -> getString(R.string.trip_started_title, arrivalTime ?: "--:--")
            TripState.TRIP_FINISHED -> getString(R.string.trip_finished_title)
            TripState.TRIP_CANCELED, TripState.DRIVER_CANCELED_TRIP -> getString(R.string.trip_cancellation_content_title)
            null -> getString(R.string.trip_waiting_driver)
        }
        binding.driverName.text = current?.let { "${it.displayName} · ${it.vehiclePlate}" } ?: ""
        current?.photoUrl?.let { binding.driverPhoto.setImageURI(it) }
        binding.callDriverButton.visibility = if (current?.phoneNumber.isNullOrEmpty()) View.GONE else View.VISIBLE
        // A ride can be cancelled before it starts: with no state yet, a driver assigned or the
        // driver arrived. The button also needs a ride id.
        val cancellable = tripStatus == null || tripStatus == TripState.ASSIGNED_DRIVER || tripStatus == TripState.DRIVER_ARRIVED
        binding.cancelTripButton.visibility = if (cancellable && rideId != null) View.VISIBLE else View.GONE
        // The driver's marker moves only while markerTimer exists. After stopTripTracking the card
        // still updates, but the marker doesn't return.
        if (current != null && isMapInitialized(this) && markerTimer != null) {
            val position = LatLng(current.driverLat, current.driverLng)
            val marker = endMarker
            // Moved in place when it exists, else created at zIndex 7, above the endpoints.
            if (marker != null) marker.position = position
            else endMarker = mMap.addMarker(MarkerOptions().position(position).title(current.displayName).zIndex(7f))
        }
    }

    /** Stops following the driver. */
    fun stopTripTracking() {
        // Nulling the timer is also what stops onUiTick from drawing the marker again.
        markerTimer?.cancel()
        markerTimer = null
        endMarker?.remove()
        endMarker = null
    }

    private fun cancelRide() {
        // Needs both a ride id and a city id; otherwise the button does nothing.
        val ride = rideId ?: return
        val cityId = cityConfig?.cityId ?: return
        AlertDialog.Builder(this)
            .setMessage(R.string.trip_cancel_ride_confirm)
            .setPositiveButton(R.string.cancel) { _, _ ->
                lifecycleScope.launch {
                    // Runs in lifecycleScope, on the main thread, and passes the call's Boolean
                    // result to TripCancelCallback.
                    TripCancelCallback(this@SearchResultDetailsActivity)(SearchResultDetails.cancelMotoTaxiTrip(cityId, ride))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---- Members the screen's helpers read ----

    /** Length of the whole trip in metres, walks included. */
    fun getTotalDistance(): Double = result.secondaryLegs.sumOf { it.distance }

    /** Whether the trip notification offers the background tracking switch. */
    fun isTosPending(): Boolean = intent.getBooleanExtra("extra-show_background_tracking_button", false)

    /** Where the trip was opened from, for analytics. */
    fun getTripId(): String? = startedFrom

    /** Kind of result shown: 0 public transport, 9 moto-taxi. */
    fun getRouteIndex(): Int = resultType

    /** Id of the moto-taxi ride. */
    fun getTripStartTime(): String? = rideId

    /** Bike service stations shown, and their markers. */
    fun getLegs(): ArrayList<BikeServiceStation> = stations
    /**
     * Replacing the list leaves the markers in getStopPoints untouched; updateStationMarkers
     * handles those separately.
     */
    fun getStopPoints(): MutableList<Marker> = stationMarkers
    fun setDriverRoute(stations: ArrayList<BikeServiceStation>) {
        this.stations = stations
    }

    /** Loads a marker icon from url and sets it, size dp wide, on marker. */
    fun onMarkerUpdate(url: String, marker: Marker, size: Float, realtime: Boolean) {
        // The icon is set on the main thread by MarkerIconBitmapSubscriber. A URL that
        // ImageRequest can't build from is ignored.
        val request = ImageRequest.fromUri(url) ?: return
        val source = Fresco.getImagePipeline().fetchDecodedImage(request, this)
        source.subscribe(MarkerIconBitmapSubscriber(source, request, this, size, realtime, marker), CallerThreadExecutor.getInstance())
    }

    /** Origin marker; its custom icon is drawn getPickupIndex() x getPreviousZoom() dp, anchored at (getEstimatedFare(), getEstimatedDistance()). */
    fun getOriginMarker(): Marker? = originMarker
    fun getPickupIndex(): Float = iconAWidth
    fun getPreviousZoom(): Float = iconAHeight
    fun getEstimatedFare(): Float? = iconAAnchorX
    fun getEstimatedDistance(): Float? = iconAAnchorY

    /** The custom icons of origin and destination, handed to the trip notification. */
    fun setDropIcon(bitmap: Bitmap) {
        // Called by MarkerBitmapSubscriber once icon A is set. From then on, drawEndpoints and
        // startTripMode use this bitmap for the origin.
        bitmapIconA = bitmap
    }

    fun setPickupIcon(bitmap: Bitmap) {
        // Stores the destination's bitmap, which drawEndpoints and startTripMode then use
        // directly.
        bitmapIconB = bitmap
    }

    suspend fun detailsRefreshCoroutine() = DetailsRefreshCoroutine(this).refresh()

    override fun onResult(resultCode: Int, resultData: Bundle?) {
        val data = resultData ?: return
        // A newer result replaces the current one without redrawing the map. Wait cards are
        // refreshed only when "updateWaitStepCard" is set.
        data.getParcelable<SearchResult>("newSearchResult")?.let { result = it }
        if (data.getBoolean("updateWaitStepCard")) result.secondaryLegs.forEach { createWaitStep(it) }
        val index = data.getInt("currentStepIndex", -1)
        // The default -1 means no index was sent. A different index is selected; otherwise the
        // adapter is refreshed once through a posted StepAdapterNotifier.
        if (index >= 0 && index != currentStepIndex) selectStep(index)
        else if (binding.stepList.adapter != null) uiHandler.post(StepAdapterNotifier(this))
    }

    /**
     * Accepts hex with or without '#', so "1A2B3C" becomes "#1A2B3C". Null (through !!) or
     * anything Color.parseColor rejects gives colorPrimary.
     */
    private fun parseColor(hex: String?): Int = try {
        Color.parseColor(if (hex!!.startsWith("#")) hex else "#$hex")
    } catch (e: Exception) {
        ContextCompat.getColor(this, R.color.colorPrimary)
    }


    /**
     * Launched from onCreate for every result that isn't a moto-taxi ride.
     */
    private suspend fun initialLoad() {
        loadSearchResult()
    }

    private class PagerSelectionListener(private val fragments: ArrayList<AdSliderFragmentNew>) :
        ViewPager.OnPageChangeListener {

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int,
        ) {
        }

        override fun onPageSelected(position: Int) {
            try {
                // requireView throws while the page's fragment has no view yet. The exception is
                // printed and the ad stays uninitialised.
                fragments[position].initAdView(fragments[position].requireView())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    private class AdSliderAutoScroller(
        private val fragments: ArrayList<AdSliderFragmentNew>,
        private val activeViewPagerAdapter: c,
        private val activity: SearchResultDetailsActivity,
    ) : Runnable {
        /**
         * Starts at 1 because page 0 shows first, and wraps to 0 past the end. With 3 ads,
         * successive runs show 1, 2, 0, 1.
         */
        private var pageIndex = 1
        override fun run() {
            if (pageIndex >= fragments.size) pageIndex = 0
            // l0.d1 is called with the ad id only while the adapter has pages and the screen is
            // resumed, but the page advances in every state.
            if (activeViewPagerAdapter.count > 0 && activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
                val fragment = activeViewPagerAdapter.getItem(pageIndex) as AdSliderFragmentNew
                l0.d1(activity, fragment.ad.ad_id, "search_result_details")
            }
            activity.binding.g.setCurrentItem(pageIndex++, true)
        }
    }

    private class TripViewsUpdater(
        private val activity: SearchResultDetailsActivity,
    ) : (Throwable?) -> Unit {

        override fun invoke(it: Throwable?) {
            var index = -1
            var legTrip: Leg

            // Counts rides only, so index k matches the k-th TripView that loadSearchResult added.
            // elementAt throws if there are fewer views than rides.
            for (leg in activity.result.secondaryLegs) {
                if (leg.mode != "WALK") {
                    index += 1
                    legTrip = leg
                    val tripView =
                        activity.binding.f.publicTransitLegsLy.children.elementAt(index) as TripView

                    leg.details?.route?.let {
                        // Adds a leading '#' to the route colour in place when it lacks one, so
                        // "1A2B3C" becomes "#1A2B3C".
                        it.routeColor =
                            if (it.routeColor?.contains("#") == true) it.routeColor
                            else "#${it.routeColor}"

                        tripView.setRoute(it)
                    }

                    tripView.setTrip(legTrip)
                    tripView.resetDrawn()
                }

            }

            // Draws the trip now if the map came first.
            if (isMapInitialized(activity)) {
                initTripMode(activity)
            }

            // When this screen shows the trip already being followed (l0.q or l0.o_2 set, and the
            // same result as l0.s), the trip-mode views are restored and the steps rebuilt.
            // Otherwise, public transport results only frame the camera.
            if ((l0.q || l0.o_2) && activity.result == l0.s) {
                val tripSearchResult = activity.result
                getStepsList(
                    createArguments(
                        tripSearchResult,
                        activity.legSteps,
                        activity.getTotalDistance(),
                        activity.mainStops,
                        activity.isTosPending()
                    ), activity
                )

                updateTripStatus(activity)

                activity.binding.t.m.showingTripModeResult = true
                hideSearchViews(activity)
                l0.O0(
                    activity,
                    "trip_mode_foreground",
                    C.G(activity.cityConfig).apply {
                        putString("started_from", activity.getTripId())
                    }
                )
            }
            else if (activity.getRouteIndex() == 0) onMapRefresh(activity)
        }
    }

    private class MarkerFadeOutListener(
        private val marker: Marker,
        private val iterator: MutableIterator<Marker>,
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            try {
                marker.remove()
                iterator.remove()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
    }

    /**
     * When the snapshot differs, old markers fade out over 300 ms and MarkerFadeOutListener
     * removes each at the end. One hidden marker is then added per station at zIndex 5 and tagged
     * with its station; each shows once its icon loads.
     */
    private suspend fun updateStationMarkers(legs: Deferred<ArrayList<BikeServiceStation>>?, activity: SearchResultDetailsActivity, zoom: Float) {
        val stationsSnap = legs?.await()
        // A null snapshot, or one equal to the held list, leaves the markers as they are.
        if (stationsSnap != null && stationsSnap != activity.getLegs()) {
            val iterator = activity.getStopPoints().iterator()
            while (iterator.hasNext()) {
                val marker = iterator.next()
                ObjectAnimator.ofFloat(marker, "alpha", 1f, 0f).setDuration(300).apply {
                    addListener(MarkerFadeOutListener(marker, iterator))
                    start()
                }
            }
            activity.setDriverRoute(stationsSnap)
            stationsSnap.forEach { station ->
                val markerOptions = MarkerOptions().apply {
                    visible(false)
                    position(LatLng(station.lat, station.lng))
                    zIndex(5.0f)
                }
                // Size 15 at zoom 19 and above, else 10, before l0.I scales it in
                // updateMarkerIcon.
                val markerSize = if (zoom >= 19f) 15f else 10f
                val marker = activity.mMap.addMarker(markerOptions)
                marker?.let {
                    activity.onMarkerUpdate(station.typeIconUrl, it, markerSize, false)
                }
                marker?.let {
                    activity.getStopPoints().add(it)
                }
                marker?.tag = station
            }
        }
    }

    private class MarkerIconBitmapSubscriber(
        private val source: DataSource<CloseableReference<CloseableImage>?>,
        private val request: ImageRequest,
        private val activity: SearchResultDetailsActivity,
        private val markerSize: Float,
        private val isRealtime: Boolean,
        private val markerToBeUpdated: Marker
    ) : BaseBitmapDataSubscriber() {

        override fun onNewResultImpl(bitmap: Bitmap?) {
            // Acts only on the final image. Fresco's bitmap is valid only during this call, so it
            // is copied before the main-thread work, and the source is then closed.
            if (source.isFinished && bitmap != null) {
                Log.d(
                    "SearchResultDetailsAct",
                    "setMarkerOptionsIcon / url: ${request.sourceUri}"
                )
                val copy = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
                activity.runOnUiThread {
                    if (copy != null) updateMarkerIcon(markerSize, activity, isRealtime, copy, markerToBeUpdated)
                }
                source.close()
            }
        }

        override fun onFailureImpl(source: DataSource<CloseableReference<CloseableImage>?>) {
            source.close()
        }

        companion object {
            fun updateMarkerIcon(
                markerSize: Float,
                activity: SearchResultDetailsActivity,
                isRealtime: Boolean,
                bitmap: Bitmap,
                markerToBeUpdated: Marker
            ) {
                try {
                    val scaledSize = l0.I(markerSize, activity)
                    // Realtime markers get a square of side l0.o0(28f) + 2 × l0.o0(6f). The scaled
                    // icon is drawn offset by twice the border, then the indicator drawable on top
                    // from the corner.
                    if (isRealtime) {
                        val imageSize = l0.o0(28f, activity)
                        val borderWidth = l0.o0(6f, activity)
                        val scaledBitmap = Bitmap.createScaledBitmap(
                            bitmap, l0.o0(scaledSize, activity), l0.o0(scaledSize, activity), true
                        )
                        val drawable = l0.b0(activity, R.drawable.ic_realtime_marker, borderWidth, borderWidth)
                        val finalBitmap = Bitmap.createBitmap(
                            imageSize + (borderWidth * 2),
                            imageSize + (borderWidth * 2),
                            Bitmap.Config.ARGB_8888
                        )
                        val canvas = Canvas(finalBitmap)
                        canvas.drawBitmap(scaledBitmap, (borderWidth * 2).toFloat(), (borderWidth * 2).toFloat(), null) // "inner drawable"
                        canvas.drawBitmap(drawable, 0f, 0f, null) // realtime indicator

                        markerToBeUpdated.setIcon(BitmapDescriptorFactory.fromBitmap(finalBitmap))
                    } else {
                        markerToBeUpdated.setIcon(
                            BitmapDescriptorFactory.fromBitmap(
                                Bitmap.createScaledBitmap(
                                    bitmap, l0.o0(scaledSize, activity), l0.o0(scaledSize, activity), true
                                )
                            )
                        )
                    }

                    // Markers are added hidden, so the icon is in place before the 300 ms fade-in
                    // shows them.
                    markerToBeUpdated.isVisible = true

                    ObjectAnimator.ofFloat(
                        markerToBeUpdated, "alpha", 0f, 1f
                    ).setDuration(300).apply {
                        start()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

    private class TripCancelCallback(private val activity: SearchResultDetailsActivity) :
        (Boolean) -> Unit {

        fun onTripCancelResult(success: Boolean) {
            // Success stops tracking and the ride service, sets the shared state to cancelled and
            // redraws the card, which then hides the cancel button. Failure only shows a toast.
            if (success) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.trip_canceled_successfully),
                    Toast.LENGTH_SHORT
                ).show()
                activity.stopTripTracking()
                activity.stopService(Intent(activity, MotoTaxiTripService::class.java))
                setTripState(TripState.TRIP_CANCELED)
                activity.onUiTick()
                l0.O0(activity, "moto_taxi_canceled", C.G(activity.cityConfig).apply {
                    // getTripStartTime returns the ride id.
                    putString("taxi_ride_id", activity.getTripStartTime().toString())
                    putString("from", "activity")
                })
            } else {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.error_canceling_trip_please_try_again),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        override fun invoke(p1: Boolean) {
            onTripCancelResult(p1)
        }

    }

    private class MarkerBitmapSubscriber(
        private val source: DataSource<CloseableReference<CloseableImage>?>,
        private val request: ImageRequest,
        private val activity: SearchResultDetailsActivity
    ) : BaseBitmapDataSubscriber() {

        override fun onNewResultImpl(bitmap: Bitmap?) {
            // Uses the same copy-then-post pattern as MarkerIconBitmapSubscriber: copy during the
            // call, set the icon on the main thread, close the source.
            if (source.isFinished && bitmap != null) {
                Log.d(
                    "SearchResultDetailsAct",
                    "showSearchResult / onNewResultImpl, customMarkerUriA: ${request.sourceUri}"
                )
                val copy = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
                activity.runOnUiThread {
                    if (copy != null) applyCustomMarkerIcon(activity, copy)
                }
                source.close()
            }
        }

        override fun onFailureImpl(source: DataSource<CloseableReference<CloseableImage>?>) {
            source.close()
        }

        companion object {
            /**
             * Scales icon A to the size from the intent and sets its anchor, then keeps the
             * original bitmap through setDropIcon. An exception at any point stops the rest and is
             * reported to Crashlytics.
             */
            fun applyCustomMarkerIcon(activity: SearchResultDetailsActivity, bitmap: Bitmap) {
                try {
                    activity.getOriginMarker()?.setIcon(
                        BitmapDescriptorFactory.fromBitmap(
                            Bitmap.createScaledBitmap(
                                bitmap,
                                l0.o0(activity.getPickupIndex()!!, activity.baseContext),
                                l0.o0(activity.getPreviousZoom()!!, activity.baseContext),
                                true
                            )
                        )
                    )
                    activity.getOriginMarker()?.setAnchor(
                        activity.getEstimatedFare()!!,
                        activity.getEstimatedDistance()!!
                    )

                    activity.setDropIcon(bitmap)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

    /**
     * A successful location settings check needs no action.
     */
    private object LocationSettingsIgnoreCallback : (LocationSettingsResponse?) -> Unit {
        override fun invoke(p1: LocationSettingsResponse?) {
        }
    }

    /** State of a moto-taxi ride. */
    enum class TripState {
        /**
         * TRIP_FINISHED and both cancellations are terminal: motoTaxiReceiver stops tracking the
         * driver on any of them.
         */
        ASSIGNED_DRIVER, DRIVER_ARRIVED, TRIP_STARTED, TRIP_FINISHED, DRIVER_CANCELED_TRIP, TRIP_CANCELED
    }

    /** Step of walking or riding a leg. */
    @Parcelize
    class LegNotifStep(
        override var title: String,
        override var desc: String?,
        override var stepHeaderBitmap: Bitmap?,
        override var stepBitmap: Bitmap?,
        var leg: Leg?,
    ) : NotifStep()

    /** Step of waiting at a stop for a ride. */
    @Parcelize
    class WaitNotifStep(
        override var title: String,
        override var desc: String?,
        override var stepHeaderBitmap: Bitmap?,
        override var stepBitmap: Bitmap?,
        var stop: Stop,
    ) : NotifStep()

    companion object {
        /**
         * Request code for the location settings resolution in handleTripExtras.
         */
        private const val REQUEST_LOCATION_SETTINGS = 7

        /** State of the moto-taxi ride followed, set by the push messages and the ride service. */
        @JvmStatic
        var tripStatus: TripState? = null

        @JvmStatic
        fun setTripState(state: TripState) {
            // Held in the companion, so the state is shared by every instance of the screen and
            // outlives each one.
            tripStatus = state
        }

        /**
         * True from the first onMapReady on.
         */
        fun isMapInitialized(activity: SearchResultDetailsActivity) = activity::mMap.isInitialized

        /** Draws the trip on the map (once) and lays out its steps. */
        fun initTripMode(activity: SearchResultDetailsActivity) {
            // drawJob is never cleared, so every later call does nothing.
            if (activity.drawJob == null) activity.drawJob = activity.lifecycleScope.launch { activity.drawTrip() }
        }

        /** Moves the camera over the whole trip once it is drawn. */
        fun onMapRefresh(activity: SearchResultDetailsActivity) {
            activity.lifecycleScope.launch {
                // Waits for the drawing, if any, so the bounds include everything drawn. With no
                // draw job it fits at once.
                activity.drawJob?.join()
                activity.fitCamera()
            }
        }

        /** Shows the trip as followed: step cards, stop and share actions; the trip service sends its updates here. */
        fun updateTripStatus(activity: SearchResultDetailsActivity) {
            // Called from startTripMode and from TripViewsUpdater.
            activity.binding.startTripButton.hide()
            activity.binding.stepList.visibility = View.VISIBLE
            activity.binding.tripModeBar.visibility = View.VISIBLE
            activity.updateShareButton()
            activity.selectStep(activity.currentStepIndex)
            // Passes the screen's receiver on through l0.v, with code 0, when l0.v is set.
            l0.v?.send(0, bundleOf("receiver" to activity.tripModeReceiver))
        }

        fun hideSearchViews(activity: SearchResultDetailsActivity) {
            // Hides the ads pager along with the search views.
            activity.binding.t.searchViews.visibility = View.GONE
            activity.binding.g.visibility = View.GONE
        }

        /**
         * The extras a followed trip needs: the result, the stops on the way, the boarding and
         * alighting stops, the length and duration, and whether the notification offers the
         * background tracking switch.
         */
        @JvmStatic
        fun createArguments(
            result: SearchResult,
            stops: ArrayList<Stop>,
            totalDistance: Double,
            mainStops: List<Stop?>,
            showBackgroundTrackingButton: Boolean,
        ): Bundle = bundleOf(
            "search_result" to result,
            "common_result" to result,
            "stops" to ArrayList(stops),
            "main_stops" to ArrayList(mainStops.filterNotNull()),
            "distance" to totalDistance,
            "duration" to result.duration.toDouble(),
            "extra-show_background_tracking_button" to showBackgroundTrackingButton,
        )

        /** The trip's steps (walk, wait, ride), built from the result in args; shown on the screen when context is it. */
        @JvmStatic
        fun getStepsList(args: Bundle, context: Context): ArrayList<NotifStep> {
            // Each walk gives one step; each ride gives two, waiting at the boarding stop and then
            // riding. WALK, BUS, WALK therefore gives walk, wait, ride, walk: four steps.
            val steps = ArrayList<NotifStep>()
            // With no result in args, an empty list is returned and the screen's steps stay
            // untouched.
            val result = args.getParcelable<SearchResult>("search_result") ?: return steps
            // Uses the screen's city config when the context is this activity, else the shared
            // one.
            val config = (context as? SearchResultDetailsActivity)?.configCiudad ?: CityData.instance.config
            result.secondaryLegs.ifEmpty { result.legs }.forEachIndexed { index, leg ->
                if (leg.mode == "WALK") {
                    // Only a walk at index 0 gets the initial-walk step type.
                    steps.add(LegNotifStep(
                        context.getString(R.string.walk_to) + " " + leg.to.name,
                        walkDescription(context, leg),
                        l0.a0(context, R.drawable.ic_round_directions_walk_24px),
                        l0.s0(if (index == 0) TripCompanionService.StepType.INIT_WALK else TripCompanionService.StepType.WALK, null, context),
                        leg
                    ))
                } else {
                    val type = config?.let { l0.t0(it.transportTypes, leg.transportTypeId) }
                    // Uses the matching stop from the ride's details, else a Stop built from the
                    // leg itself.
                    val stop = leg.details?.stops?.firstOrNull { it.stopId == leg.from.stopId }
                        ?: Stop(leg, 0, type ?: TransportType(leg.transportTypeId, leg.mode))
                    steps.add(WaitNotifStep(
                        context.getString(R.string.trip_wait_at, leg.from.name),
                        waitDescription(context, leg),
                        null,
                        l0.s0(TripCompanionService.StepType.STOP_WAIT, stop, context),
                        stop
                    ))
                    steps.add(LegNotifStep(
                        context.getString(R.string.line_route, leg.getRouteName() ?: leg.route ?: "", leg.headsign ?: leg.to.name),
                        context.getString(R.string.trip_get_off_at, leg.to.name),
                        null,
                        l0.s0(TripCompanionService.StepType.ON_TRIP, null, context),
                        leg
                    ))
                }
            }
            (context as? SearchResultDetailsActivity)?.showSteps(steps)
            return steps
        }

        /** Analytics of a followed trip, sent with its events. */
        @JvmStatic
        fun buildAnalyticsBundle(result: CommonResult): Bundle = C.G(CityData.instance.config).apply {
            putLong("duration", result.duration)
            putInt("transfers", result.transfers)
            putDouble("walk_distance", result.walkDistance)
            // Joins the user id and the last search timestamp with '_'.
            putString("search_uuid", UalabeeUser.getInstance().userId + "_" + UalabeeUser.getInstance().lastSearchTimestamp)
        }

        /**
         * The intent of the trip service for result, with args, its steps, the city and the
         * analytics bundle; with start the service is started at once.
         */
        @JvmStatic
        fun buildTripIntent(
            args: Bundle,
            tripBundle: Bundle,
            context: Context,
            receiver: ResultReceiver?,
            startedFrom: String,
            start: Boolean,
            result: CommonResult,
        ): Intent {
            // args go in first, so the keys set after them, including result_type 0, replace any
            // copy in args.
            val intent = Intent(context, TripCompanionService::class.java).putExtras(args)
            intent.putExtra("trip_bundle", tripBundle)
            intent.putExtra("config_ciudad", (context as? SearchResultDetailsActivity)?.configCiudad ?: CityData.instance.config)
            intent.putExtra("extra-started-from", startedFrom)
            intent.putExtra("result_type", 0)
            if (receiver != null) intent.putExtra("receiver", receiver)
            // Endpoints and addresses come from the first and last legs; startTripMode replaces
            // them with the screen's own when it has them.
            result.legs.firstOrNull()?.let {
                intent.putExtra("start_location", LatLng(it.from.lat, it.from.lon))
                intent.putExtra("start_address", it.from.name)
            }
            result.legs.lastOrNull()?.let {
                intent.putExtra("end_location", LatLng(it.to.lat, it.to.lon))
                intent.putExtra("end_address", it.to.name)
            }
            // getStepsList also refreshes the screen's step cards when the context is this
            // activity.
            intent.putParcelableArrayListExtra("notification_steps", getStepsList(args, context))
            // With start false, the caller starts the service itself.
            if (start) ContextCompat.startForegroundService(context, intent)
            return intent
        }

        /** The stops of a line from the leg's boarding stop to its alighting stop, both included. */
        @JvmStatic
        fun getStopsBetween(stops: List<Stop>, leg: Leg): ArrayList<Stop> {
            // Empty input gives an empty list. A missing boarding stop starts at index 0, and a
            // missing alighting stop, or one before the boarding stop, runs to the end. For stops
            // A, B, C, D, boarding at C and alighting at B: from is 2, to is 1 < 2 so it becomes
            // 3, giving C, D.
            if (stops.isEmpty()) return ArrayList()
            val from = stops.indexOfFirst { it.stopId == leg.from.stopId }.coerceAtLeast(0)
            val to = stops.indexOfLast { it.stopId == leg.to.stopId }.let { if (it < from) stops.size - 1 else it }
            return ArrayList(stops.subList(from, to + 1))
        }

        /**
         * Minutes come from integer division of seconds, and metres are truncated: 125 s and 98.7
         * m show 2 and 98.
         */
        private fun walkDescription(context: Context, leg: Leg): String = context.getString(
            R.string.walk_leg_text, (leg.duration / 60).toString(), leg.distance.toInt().toString(),
            context.getString(R.string.meters_abbreviation)
        )

        /** When the ride comes: the nearest GPS arrival, else the realtime arrival, else the timetable. */
        private fun waitDescription(context: Context, leg: Leg): String {
            // The smallest GPS arrival wins: arrivals of 7 and 3 show 3.
            leg.gpsArrivals.minByOrNull { it.tiempo_minutos }?.let {
                return context.getString(R.string.minutes, it.tiempo_minutos.toString())
            }
            // Realtime legs with neither field set fall through to the timetable.
            if (leg.isRealtime) {
                if (!leg.realtimeArrival.isNullOrEmpty()) return O.t(leg.realtimeArrival, true, true).toString()
                // " 5 min." style text is shortened, so "5 min." becomes "5'".
                if (!leg.realtimeText.isNullOrEmpty()) return leg.realtimeText!!.replace(" min.", "'")
            }
            // Timetable fallback: realStartTime if present, else startTime, formatted as HH:mm.
            val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(leg.realStartTime ?: leg.startTime))
            return O.t(time, true, false).toString()
        }
    }
}
