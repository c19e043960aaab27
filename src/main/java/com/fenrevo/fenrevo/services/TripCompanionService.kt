package com.fenrevo.fenrevo.services

import android.Manifest
import android.app.Notification
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.location.Location
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.os.ResultReceiver
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.gms.awareness.Awareness
import com.google.android.gms.awareness.snapshot.DetectedActivityResponse
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity.LegNotifStep
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity.WaitNotifStep
import com.fenrevo.fenrevo.objects.CityBikesStation
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.NotifStep
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.GeofenceReceiver
import com.fenrevo.fenrevo.receivers.NotificationDismissReceiver
import com.fenrevo.fenrevo.receivers.TripModeReceiver
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.G
import com.microsoft.clarity.d5.O
import com.microsoft.clarity.d5.l0
import com.microsoft.clarity.e5.l

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.json.JSONObject

import pe.treep.app.R

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Runs as a started and bound service. As TripModeReceiver.ResultCallback it gets onResult calls
 * from the TripModeReceiver created in onCreate and stored in l0.v, which lets a screen hand over
 * a new ResultReceiver mid-trip.
 */
class TripCompanionService : Service(), TripModeReceiver.ResultCallback {
    /**
     * Bound clients get the LocalBinder and call getService() to reach this instance directly, for
     * example to call requireSearchResult(). Binding does not start location tracking, which
     * begins in onStartCommand.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    // With Google Location Services
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    /**
     * Configured in onCreate from remote-config intervals with high-accuracy priority, then passed
     * to requestLocationUpdates in onStartCommand together with locationCallback.
     */
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback

    /**
     * Bundle taken from the start intent's trip_bundle extra and handed back unchanged in the
     * notification's activity intent.
     */
    private var tripBundle: Bundle? = null
    private var liveTripReceiver: BroadcastReceiver? = null
    private var providersChangedReceiver: BroadcastReceiver? = null
    private var stopReceiver: BroadcastReceiver? = null
    private var searchStepReceiver: BroadcastReceiver? = null
    private var startAddress: String? = null
    private var endAddress: String? = null
    /**
     * Sorted by stopOrder in onStartCommand. For transport type 0 the main stops are appended
     * after that sort, so the tail keeps main-stop order. l0.m0 picks l0.u from this list, and
     * onDestroy uses l0.u's index in it for the survey rule.
     */
    private lateinit var stops: ArrayList<Stop>
    /**
     * Split in onStartCommand into upcomingStops (even indices) and passedStops (odd indices).
     */
    private lateinit var mainStops: ArrayList<Stop>
    /**
     * Per-heartbeat waypoint map. It is cleared at the start of each heartbeat cycle and filled by
     * buildRealtimeMap when the user moved. The Awareness listener then adds user_activity and
     * pushes it.
     */
    private var realtimeData: MutableMap<String, Any?>? = null
    /**
     * Inverse of the key-preference-geofence-activo preference, re-read on every location fix.
     * When true, the callback runs its own proximity check against endLocation.
     */
    private var geofenceDisabled: Boolean = false

    private lateinit var defaultPrefs : SharedPreferences
    private lateinit var secondaryLegs : ArrayList<Leg>
    /**
     * Set when the closest leg moves forward onto a non-walking leg. Cleared once l0.E returns
     * true and l0.f1 has been called, so that call happens at most once per such leg change.
     */
    private var startProximityCheck = false
    private var startedAtMillis: Long = 0
    private var commonResult: CommonResult? = null
    /**
     * Comes from the start intent. Together with the remote-config flag
     * background_tracking_enabled it decides whether the background-tracking action is added. When
     * true, the sharing branches of buildNotification skip the custom sticky view and the share
     * actions.
     */
    private var showBackgroundTrackingButton = false
    /**
     * True when the start intent carries no ResultReceiver. It routes notifications to the
     * low-importance channel without sound, and it enables the self-stop once accumulatedTimeMs
     * reaches the forgotten-stop limit.
     */
    private var silentNotifications = false
    /**
     * Set by advanceNotifStep after a manual step change. The next sound decision in the location
     * callback then keeps soundEnabled false and clears this flag, and the fix after that may
     * sound again. Example: tap next, fix 1 stays silent, fix 2 sets soundEnabled true.
     */
    private var stopAlertPending = false

    private var resultReceiver: ResultReceiver? = null
    /**
     * Position read from UalabeeUser when a waypoint write succeeds. The next waypoint is built
     * before the listener only when l0.Q of this point and the new fix exceeds 5. It is null until
     * the first successful write, so the first sharing heartbeat builds a waypoint.
     */
    private var lastUploadedLocation: LatLng? = null
    private lateinit var searchResult: SearchResult
    private var startedFrom: String? = null
    private var startLocation: LatLng? = null
    private var endLocation: LatLng? = null
    /**
     * Sum of the gaps between heartbeat cycles. It grows only when a heartbeat cycle runs, is
     * reset to 0 whenever the closest leg changes, and is compared with possibleForgetStopTimeMs
     * in silent mode.
     */
    private var accumulatedTimeMs: Long = 0
    private var waypoints: String? = null
    private var totalDistance: Double = 0.0
    private var totalDuration: Double = 0.0
    private var startBikeStation: CityBikesStation? = null
    private var endBikeStation: CityBikesStation? = null
    private lateinit var mNotificationManager: NotificationManager
    /**
     * Battery percentage copied from the last successfully written waypoint map and reported in
     * the live_trip_finished event.
     */
    private var batteryLevel: Float = 0f
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var connectivityReceiver: BroadcastReceiver? = null
    /**
     * Trip kind from the result_type extra. 0 enables the leg and stop tracking paths and the
     * transit heartbeat fields, while 1, 2 and 5 add waypoints and bike stations to the activity
     * intent. In stopSharing a non-zero type without an end bike station is reported as taxi when
     * 1 and remis otherwise.
     */
    private var transportType: Int = 0
    private var destinationIcon: Bitmap? = null
    private var originIcon: Bitmap? = null
    private lateinit var configCiudad: ConfigCiudad
    /**
     * Main-looper handler used to show toasts from callbacks on other threads. Its pending posts
     * are dropped in onDestroy.
     */
    private var mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Points of successful waypoint writes, in order. They are passed to l0.S, whose result is
     * logged as user_waypoint when sharing stops.
     */
    private val visitedLocations: ArrayList<LatLng> = ArrayList()

    /**
     * Set when the service object is created. Example: with a 15000 ms interval, a fix 2 s after
     * creation sees a gap of about 18000 ms and sends a heartbeat at once. With an interval above
     * that initial offset, the first heartbeat waits.
     */
    private var lastUpdateMillis: Long = Date(System.currentTimeMillis()).time - 16000 //Inicial para realizar el request 1er llamado
    /**
     * Steps from the notification_steps extra. l0.w is kept pointing at one of them, and its index
     * here is the currentStepIndex sent to the UI and put in the activity intent.
     */
    private var notifSteps = arrayListOf<NotifStep>()

    //TIP: utilizar SDF lo más simple posible. Lo usamos para obtener la hora en 24:00, sin considerar am/pm
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Threshold for the fallback geofence check. It is compared with l0.Q of the fix and
     * endLocation when geofencing is off in preferences.
     */
    private val geofenceRadius: Int = 700
    /**
     * Read by applyNotificationSound. Silent reposts (icon loads, card refreshes, manual step
     * changes, the ride update) set it false first. The location callback sets it true again
     * unless stopAlertPending is set.
     */
    private var soundEnabled: Boolean = true
    /**
     * Trip start captured when the object is created. buildTripBundle reports trip_duration_ms as
     * now minus this, while onDestroy's survey rule uses startedAtMillis from onCreate.
     */
    private val tripStartMillis: Long = Date().time

    // Main stops at odd positions
    private val passedStops = mutableListOf<Stop>()

    /** Binder returned by onBind(). */
    private val binder = LocalBinder()

    /** Current UI state of the foreground notification. */
    private var sharingState: SharingState = SharingState.STOP_SHARING

    /** Current UI state of the background-tracking action in the trip-mode notification. */
    private var bgTrackingState: BgTrackingState = BgTrackingState.DISABLE_BACKGROUND_TRACKING

    /**
     * Kind of the currently active notification.
     * Set to SATISFACTION_NOTIFICATION before showing the survey and reset to
     * SERVICE_NOTIFICATION automatically after buildNotification() consumes it.
     */
    private var notificationKind: NotificationKind = NotificationKind.SERVICE_NOTIFICATION

    // Main stops at even positions
    private val upcomingStops = ArrayList<Stop>()

    /**
     * Trip start time last reported to the UI; it is -1 before the first refresh. C.Companion.t
     * compares it with searchResult.startTime, and a false result triggers updateNotificationSteps
     * and updateWaitStepCard=true. After that it takes the current start time.
     */
    private var waitStartMillis: Long = -1L

    /**
     * Wires up everything that does not depend on the trip: the location callback, an initial
     * walking step, notification channels, the broadcast receivers and the location request.
     * Location updates start only in onStartCommand, once the trip fields exist.
     */
    override fun onCreate() {
        super.onCreate()
        l0.missionStep(this, "trip_started")
        // Both remote-config values are read once here and captured by the callback. Later
        // remote-config changes apply only to a new service instance.
        val REQUEST_UPDATE_INTERVAL_MS =
            FirebaseRemoteConfig.getInstance().getLong("location_sharing_update_interval_ms")

        val FINISH_RADIUS_MTS =
            FirebaseRemoteConfig.getInstance().getLong("trip_mode_finish_radius").toInt()

        // Delivered on the main looper. That is the same thread that runs the receivers, the
        // Awareness completion listener and the Fresco subscribers.
        locationCallback = object : LocationCallback() {
            // Deferred from an empty async block. The wait-card refresh runs on a fix only when
            // this is null or has completed, and each run replaces it with a new job.
            private var submitJob: Deferred<Unit>? = null

            // Order per fix: choose the current leg (type 0), report to the UI and check pickup
            // proximity, publish the location, send a heartbeat once the interval has passed, run
            // the geofence and finish checks, then pick the step and notification. Several
            // branches return early after posting their own notification.
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)

                //Main flow
                geofenceDisabled = !defaultPrefs.getBoolean("key-preference-geofence-activo", true)

                // updateTimeRate is the gap since the last heartbeat cycle, not since the last
                // fix, because lastUpdateMillis changes only when a heartbeat cycle runs.
                val timestampMillis = Date(System.currentTimeMillis())
                val updateTimeRate = timestampMillis.time - lastUpdateMillis
                // Null when the result has no location; it is still passed to the l0 helpers and
                // distance checks below.
                val latLngLocation: LatLng? = if (locationResult.lastLocation != null) {
                    LatLng(
                        locationResult.lastLocation!!.latitude,
                        locationResult.lastLocation!!.longitude
                    )
                } else {
                    null
                }
                // Before any leg has been chosen, the first leg of the search result becomes l0.r,
                // so the mode and duration reads below have a value.
                if (l0.r == null) {
                    l0.r = searchResult.legs[0]
                }
                // Starts empty. The refresh branch may replace it with a bundle holding the new
                // result, and the later branches add currentStepIndex to whichever bundle this is
                // before sending it.
                var bundle = Bundle()

                if (transportType == 0) {
                    // LegScope.ALL lets l0.d0 return walking legs as well as transit legs.
                    val closestLeg = l0.d0(secondaryLegs, latLngLocation, LegScope.ALL)

                    val ONE_HOUR_IN_MS = 3600000

                    // Para saber si me quedó subido, no llegué al punto donde iba a bajar, por eso seguí recibiendo locations
                    val possibleForgetStopTimeMs = if (l0.r.mode != "WALK") {(2 * (l0.r.duration * 1000)).toInt()} else ONE_HOUR_IN_MS

                    // The limit is twice (duration × 1000) for a non-walking leg, or one hour when
                    // walking. Example: duration 900 gives 1,800,000 ms. In silent mode, once
                    // accumulatedTimeMs reaches that without a leg change, the service stops
                    // itself.
                    if (silentNotifications) {
                        if (accumulatedTimeMs >= possibleForgetStopTimeMs) {
                            stopSelf()
                        }
                    }

                    // Any leg change restarts the forgotten-stop timer. Statuses change only when
                    // the new leg lies later in secondaryLegs: moving from index 1 to 3 marks leg
                    // 3 current and legs 0 to 2 done, and a later non-walking leg arms the pickup
                    // check. A move back keeps the statuses but still updates l0.r.
                    if (closestLeg != l0.r) {
                        accumulatedTimeMs = 0
                        val closestLegIndex = secondaryLegs.indexOf(closestLeg)
                        if (closestLegIndex > secondaryLegs.indexOf(l0.r)) {
                            // reiniciar todas las anteriores a done
                            secondaryLegs[secondaryLegs.indexOf(closestLeg)].status = "current"
                            for (i in 0 until closestLegIndex) {
                                secondaryLegs[i].status = "done"
                            }
                            if (closestLeg.mode != "WALK") {
                                startProximityCheck = true
                            }
                        }
                    }
                    l0.r = closestLeg

                    // Above 10 m/s the user is considered to be in a vehicle
                    if (locationResult.lastLocation != null && locationResult.lastLocation!!.speed > 10) {
                        // Location speed is in m/s. Each fast fix calls l0.j1(true) and l0.h1 with
                        // the current time and broadcasts user-is-in-vehicle with the search
                        // result; onDestroy later calls l0.j1(false).
                        l0.j1(true)
                        l0.h1(System.currentTimeMillis())
                        val liveTripIntent = Intent("user-is-in-vehicle")
                        liveTripIntent.putExtra("common_result", searchResult)
                        sendBroadcast(liveTripIntent)
                    }

                    // The refresh with wait-card recomputation runs while walking the first leg or
                    // when l0.A1() is false. Otherwise the else branch sends the result and step
                    // index without updateWaitStepCard.
                    if ((secondaryLegs.indexOf(l0.r) == 0 && l0.r.mode == "WALK") || !l0.A1()) {
                        // Walking the first leg or not in a vehicle: refresh the trip data
                        if (submitJob != null) {
                            // A refresh happens only once the previous job has completed. The
                            // first fix takes the else branch below, which does the same work with
                            // a fresh job.
                            if (submitJob!!.isCompleted) {
                                submitJob = GlobalScope.async(Dispatchers.Default) { }

                                val tripStartFilterTripMatchNotif =
                                    Calendar.getInstance()
                                tripStartFilterTripMatchNotif.timeInMillis =
                                    waitStartMillis

                                val searchResultStartTimeCalendar =
                                    Calendar.getInstance()
                                searchResultStartTimeCalendar.timeInMillis =
                                    searchResult.startTime

                                // updateWaitStepCard is true exactly when C.Companion.t returns
                                // false for the stored and current start times. In that case the
                                // wait-step descriptions and the notification are rebuilt first.
                                val updateCardTripMode =
                                    if (!C.Companion.t(
                                            tripStartFilterTripMatchNotif,
                                            searchResultStartTimeCalendar
                                        )
                                    ) {
                                        updateNotificationSteps()
                                        true

                                    } else {
                                        false
                                    }
                                // currentStepIndex is -1 when l0.w is not one of notifSteps, since
                                // indexOf finds steps by equality.
                                bundle = bundleOf(
                                    "newSearchResult" to searchResult,
                                    "updateWaitStepCard" to updateCardTripMode,
                                    "currentStepIndex" to notifSteps.indexOf(
                                        l0.w
                                    )
                                )
                                resultReceiver?.send(0, bundle)
                                // Storing the start time just reported means the next comparison
                                // is made against what the UI already shows.
                                waitStartMillis = searchResult.startTime
                            }
                        } else {
                            submitJob = GlobalScope.async(Dispatchers.Default) { }

                            val tripStartFilterTripMatchNotif = Calendar.getInstance()
                            tripStartFilterTripMatchNotif.timeInMillis = waitStartMillis

                            val searchResultStartTimeCalendar = Calendar.getInstance()
                            searchResultStartTimeCalendar.timeInMillis =
                                searchResult.startTime

                            val updateCardTripMode =
                                if (!C.Companion.t(
                                        tripStartFilterTripMatchNotif,
                                        searchResultStartTimeCalendar
                                    )
                                ) {
                                    updateNotificationSteps()
                                    true

                                } else {
                                    false
                                }
                            bundle = bundleOf(
                                "newSearchResult" to searchResult,
                                "updateWaitStepCard" to updateCardTripMode,
                                "currentStepIndex" to notifSteps.indexOf(
                                    l0.w
                                )
                            )
                            resultReceiver?.send(0, bundle)
                            waitStartMillis = searchResult.startTime
                        }
                    } else {
                        // In a vehicle past the first leg, the result and step index are sent
                        // without recomputing the wait cards.
                        bundle = bundleOf(
                            "newSearchResult" to searchResult,
                            "currentStepIndex" to notifSteps.indexOf(l0.w)
                        )
                        resultReceiver?.send(0, bundle)
                    }

                    // Pickup check armed by a forward move to a non-walking leg. Once l0.Q of the
                    // fix and that leg's start is above 500, l0.E decides. When it returns true,
                    // l0.f1 runs with the search result and startedFrom and the check is disarmed;
                    // a false result leaves it armed for the next fix.
                    if (startProximityCheck) {
                        val startDistanceToLeg = l0.Q(
                            latLngLocation,
                            LatLng(l0.r.from.lat, l0.r.from.lon)
                        )

                        if (startDistanceToLeg > 500) {
                            val notifOk: Boolean = l0.E(
                                l0.r,
                                applicationContext
                            )

                            if (notifOk) {
                                l0.f1(
                                    applicationContext,
                                    l0.r,
                                    searchResult as CommonResult,
                                    startedFrom
                                )
                                startProximityCheck = false
                            }
                        }
                    }
                }

                // Published before the heartbeat block because buildRealtimeMap and pushWaypoint
                // read UalabeeUser's location, not locationResult.
                UalabeeUser.getInstance().location = locationResult.lastLocation

                // Montamos información para mandar pings.
                if (updateTimeRate > REQUEST_UPDATE_INTERVAL_MS) {

                    // The content is filled now, but it is wrapped under trip_heartbeat and sent
                    // only inside the Awareness listener, after detected_activity is added. Each
                    // heartbeat therefore waits for the activity snapshot, whether that succeeds
                    // or fails.
                    val tripHeartbeatInput = JSONObject()
                    val tripHeartbeatContent = JSONObject()
                    try {
                        tripHeartbeatContent.put("city_id", configCiudad.cityId) // Siempre

                        if (locationResult.lastLocation != null) { // Intentamos enviar siempre
                            tripHeartbeatContent.put("lng", locationResult.lastLocation!!.longitude)
                        }

                        if (locationResult.lastLocation != null) { // Intentamos enviar siempre
                            tripHeartbeatContent.put("lat", locationResult.lastLocation!!.latitude)
                        }

                        // Stop fields default to null; for type 0 they are overwritten from l0.u
                        // when it is set.
                        tripHeartbeatContent.put("closest_stop_code", null)
                        tripHeartbeatContent.put("closest_stop_id", null)
                        tripHeartbeatContent.put("search_uuid", UalabeeUser.getInstance().userId + "_" + UalabeeUser.getInstance().lastSearchTimestamp)

                        if (transportType == 0) { //Si en el caso que el transporte sea un bus.
                            // Transit legs report their trip, shape, route, stop arrival and
                            // transport type. A walking or missing leg sends nulls and cancels
                            // notification 2001.
                            val leg = l0.r
                            if (leg != null && leg.mode != "WALK") {
                                tripHeartbeatContent.put("trip_id", leg.tripId)
                                tripHeartbeatContent.put("shape_id", leg.shapeId )
                                tripHeartbeatContent.put("route_id", leg.routeId )
                                tripHeartbeatContent.put("time_arrival_stop", leg.from.arrival)
                                tripHeartbeatContent.put("transport_type_id", leg.transportTypeId)
                            } else {
                                mNotificationManager.cancel(2001)
                                tripHeartbeatContent.put("trip_id", null)
                                tripHeartbeatContent.put("shape_id", null)
                                tripHeartbeatContent.put("shape_id",null )
                                tripHeartbeatContent.put("route_id", null)
                            }
                            // l0.u's stopId is written under both closest_stop_code and
                            // closest_stop_id.
                            l0.u?.let {
                                tripHeartbeatContent.put("closest_stop_code", it.stopId)
                                tripHeartbeatContent.put("closest_stop_id", l0.u.stopId)
                            }
                        } else {//Si el transporte fuera taxi o bus-flota.
                            tripHeartbeatContent.put("trip_id", null)
                            tripHeartbeatContent.put("shape_id", null)
                            tripHeartbeatContent.put("route_id", null)
                            // Non-transit trips report the transport type of the first leg, with
                            // null trip, shape and route.
                            tripHeartbeatContent.put("transport_type_id", searchResult.legs[0].transportTypeId)
                        }

                        if (locationResult.lastLocation != null) { // Intentamos enviar siempre
                            tripHeartbeatContent.put("speed", locationResult.lastLocation!!.speed)
                        }
                        if (locationResult.lastLocation != null) { // Intentamos enviar siempre
                            tripHeartbeatContent.put("timestamp", locationResult.lastLocation!!.time)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Cleared each cycle so the Awareness listener can tell whether a waypoint map
                    // was built for this cycle.
                    realtimeData = null
                    if (l0.o_2) {
                        // Only add a waypoint when the user moved more than 5 m
                        if (lastUploadedLocation == null || l0.Q(
                                lastUploadedLocation,
                                latLngLocation
                            ) > 5
                        ) {
                            // While sharing, if the user moved or nothing has been uploaded yet, a
                            // waypoint is added now without user_activity. The listener below adds
                            // the same map again with user_activity, which Firestore stores as a
                            // second document.
                            realtimeData = buildRealtimeMap()
                            pushWaypoint(realtimeData!!)
                        }
                    }

                    // Check the user activity detection
                    Awareness
                        .getSnapshotClient(applicationContext).detectedActivity
                        .addOnCompleteListener(
                            OnCompleteListener<DetectedActivityResponse> { task ->
                                var detectedActivityType: String? = null
                                // On failure the activity stays null and the error goes to
                                // Crashlytics. The waypoint and heartbeat below still go out, with
                                // a null detected_activity.
                                if (task.isSuccessful) {
                                    if (task.result != null) {
                                        val probableActivity: ActivityRecognitionResult =
                                            task.result!!.activityRecognitionResult
                                        detectedActivityType =
                                            activityTypeName(probableActivity.mostProbableActivity.type)
                                        UalabeeUser.getInstance().currentActivity =
                                            detectedActivityType
                                    }
                                } else {
                                    Log.e("TripCompanionService", task.exception.toString(), task.exception)
                                    FirebaseCrashlytics.getInstance()
                                        .log(
                                            "E/" + javaClass.name
                                                    + "TripCompanionService.onLocationResult:Line: " + l0.k0()
                                        )
                                    FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                                }

                                // While sharing, a waypoint is written from here on every
                                // heartbeat cycle, built now if the user had not moved enough
                                // above.
                                if (l0.o_2) {
                                    if (realtimeData == null) {
                                        realtimeData = buildRealtimeMap()
                                    }

                                    realtimeData!!["user_activity"] = detectedActivityType
                                    pushWaypoint(realtimeData!!)
                                }

                                try {
                                    tripHeartbeatContent.put("detected_activity", detectedActivityType) // Siempre
                                    tripHeartbeatInput.put("trip_heartbeat", tripHeartbeatContent)
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                }

                                // The heartbeat upload runs on Dispatchers.IO in GlobalScope, so
                                // it is not cancelled when the service is destroyed.
                                launchTripHeartbeat(tripHeartbeatInput)
                            })

                    // Updated right away, before the Awareness result arrives, so the next fix
                    // measures its gap from this cycle even while the heartbeat is still pending.
                    lastUpdateMillis = timestampMillis.time
                    accumulatedTimeMs += updateTimeRate

                }

                // Fallback arrival trigger when geofencing is off. Within geofenceRadius of
                // endLocation it broadcasts the geofence action to GeofenceReceiver and sets the
                // preference back to true, which makes geofenceDisabled false from the next fix
                // on.
                if (geofenceDisabled &&
                    l0.Q(latLngLocation, endLocation) <= geofenceRadius
                ) {
                    val i = Intent(this@TripCompanionService, GeofenceReceiver::class.java)
                    i.action = "miatobus-geofence-trigger-action"
                    sendBroadcast(i)
                    defaultPrefs.edit().putBoolean("key-preference-geofence-activo", true).apply()
                }

                // Finishing rule: on the last secondary leg and within FINISH_RADIUS_MTS of
                // endLocation, the service stops itself. The rest of this fix still runs.
                val secondaryLegIndex = secondaryLegs.indexOf(l0.r)
                if(secondaryLegIndex == secondaryLegs.size - 1 &&
                    l0.Q(
                        latLngLocation,
                        endLocation
                    ) <= FINISH_RADIUS_MTS
                ) {
                    stopSelf()
                }
                // The current step is the leg step of the current leg. Non-zero transport types
                // stop here. Type 0 refreshes l0.u from the stops and decides between a silent
                // stop-count update and falling through to the nearby-stop logic.
                if (l0.w is LegNotifStep && (l0.w as LegNotifStep).leg == l0.r) {
                    if (transportType != 0) {
                        return
                    }

                    // With no stops this stays -1 and l0.u keeps its earlier value.
                    var distancePointAndStop = -1
                    if (stops.size > 0) {
                        l0.u = l0.m0(stops, latLngLocation)
                        distancePointAndStop =
                            l0.Q(l0.u.getLatLng(), latLngLocation)
                    }

                    // On a non-walking leg and not within 50 of an upcoming main stop, the
                    // notification is refreshed silently with the stop-count text and the step
                    // index is sent. Example: the nearest stop is upcoming but l0.Q gives 120, so
                    // this branch runs.
                    if (l0.r.mode != "WALK" && (!upcomingStops.contains(l0.u) || distancePointAndStop >= 50)) {
                        soundEnabled = false
                        mNotificationManager.notify(
                            2000,
                            buildNotification(
                                l0.w.title,
                                buildStopsDescription(),
                                l0.w.stepHeaderBitmap,
                                l0.w.stepBitmap
                            )
                        )
                        bundle.putInt("currentStepIndex", notifSteps.indexOf(l0.w))
                        resultReceiver?.send(0, bundle)
                        return
                    } else if (upcomingStops.contains(l0.u) && distancePointAndStop > 50) {
                        return
                    } else if (l0.w is LegNotifStep && (l0.w as LegNotifStep).leg == l0.r && (!upcomingStops.contains(l0.u) || distancePointAndStop >= 50)) {
                        return
                    }
                } else if (transportType == 0 && stops.size > 0) {
                    l0.u = l0.m0(stops, latLngLocation)
                    if ((l0.w is WaitNotifStep) && (l0.w as WaitNotifStep).stop == l0.u && l0.Q(
                            l0.u.getLatLng(),
                            latLngLocation
                        ) < 50) {
                        return
                    }
                }

                // Nearby-stop rule: under 50 from an upcoming main stop, the step switches to that
                // stop's step, or to the first step when none matches. The notification is
                // reposted, with sound unless a manual change is pending, and the index is sent.
                if (transportType == 0 && stops.size > 0) {
                    l0.u = l0.m0(stops, latLngLocation)
                    val distancePointAndStop =
                        l0.Q(l0.u.getLatLng(), latLngLocation)
                    if (upcomingStops.contains(l0.u) && distancePointAndStop < 50) {
                        if (l0.w is WaitNotifStep && (l0.w as WaitNotifStep).stop == l0.u) {
                            return
                        } else {
                            // Sound is re-enabled here, except right after a manual step change,
                            // which consumes the pending flag instead.
                            if (!stopAlertPending) soundEnabled = true else stopAlertPending = false
                            val nearbyStepWaitStop =
                                findStepForObject(l0.u)
                            if (nearbyStepWaitStop != null) {
                                l0.w = nearbyStepWaitStop
                                broadcastCurrentStep()
                            }
                            mNotificationManager.notify(
                                2000,
                                buildNotification(
                                    l0.w.title,
                                    l0.w.desc,
                                    l0.w.stepHeaderBitmap,
                                    l0.w.stepBitmap
                                )
                            )
                            bundle.putInt(
                                "currentStepIndex",
                                notifSteps.indexOf(l0.w)
                            )

                            resultReceiver?.send(0, bundle)
                            return
                        }
                    }
                }

                if (!stopAlertPending) soundEnabled = true else stopAlertPending = false
                // No leg notification while walking, unless the current step is the leg step of a
                // different leg. Example: walking with a wait step current hides it, while a
                // non-walking leg always shows.
                val showNotification =
                    !(l0.r.mode == "WALK" && ((l0.w !is LegNotifStep) || (l0.w as LegNotifStep).leg == l0.r))
                if (showNotification) {
                    // findStepForObject looks the leg up among the steps and falls back to the
                    // first step.
                    val nearbyStep = findStepForObject(l0.r)
                    if (nearbyStep != null) {
                        l0.w = nearbyStep
                        broadcastCurrentStep()
                    }
                    // Legs with details get the stop-count text from buildStopsDescription; others
                    // keep the step's own description.
                    if (l0.r.details != null) {
                        mNotificationManager.notify(
                            2000,
                            buildNotification(
                                l0.w.title,
                                buildStopsDescription(),
                                l0.w.stepHeaderBitmap,
                                l0.w.stepBitmap
                            )
                        )
                    } else {
                        mNotificationManager.notify(
                            2000,
                            buildNotification(
                                l0.w.title,
                                l0.w.desc,
                                l0.w.stepHeaderBitmap,
                                l0.w.stepBitmap
                            )
                        )
                    }
                }
                // Every fix that reaches the end sends the step index, even when no notification
                // was posted.
                bundle.putInt("currentStepIndex", notifSteps.indexOf(l0.w))
                resultReceiver?.send(0, bundle)
            }
        }

        // Capture the start of the trip
        startedAtMillis = System.currentTimeMillis()

        // Placeholder walking step, shown until onStartCommand replaces l0.w with the first of
        // notifSteps.
        val stepType: StepType = StepType.INIT_WALK
        l0.w = LegNotifStep(
            getString(R.string.walk_to),
            getString(R.string.approximate_minutes_distance), //Texto inicial de búsqueda para una caminata inicial en trip companion mode.
            l0.a0(
                applicationContext,
                R.drawable.ic_round_directions_walk_24px
            ),
            l0.s0(stepType, null, applicationContext),
            null
        )

        broadcastCurrentStep()

        // Notification channels for the trip
        mNotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val tripGroupId: String = getString(R.string.trip_group_id)
        val tripGroupName: String = getString(R.string.trip_group_name)

        // Two channels in one group: the low-importance id used by silent updates and the
        // important id used when a sound plays. l0.L receives the ids, names, importance and two
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannelGroup(
                NotificationChannelGroup(tripGroupId, tripGroupName)
            )

            l0.L(
                getString(R.string.trip_low_importance_channel_id),
                getString(R.string.notif_low_importance_channel_trip_companion_name),
                NotificationManager.IMPORTANCE_LOW,
                true,
                false,
                applicationContext,
                mNotificationManager,
                tripGroupId
            )

            l0.L(
                getString(R.string.trip_important_channel_id),
                getString(R.string.notif_important_channel_trip_companion_name),
                NotificationManager.IMPORTANCE_DEFAULT,
                false,
                true,
                applicationContext,
                mNotificationManager,
                tripGroupId
            )
        }

        // Initial Setup for our custom Trip Mode notification
        sharingState = if (l0.o_2) {
            SharingState.STOP_SHARING
        } else {
            SharingState.START_SHARING
        }

        // Para detener el servicio desde cualquier UI
        stopReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                stopForeground(true)
                stopSelf()
            }
        }
        ContextCompat.registerReceiver(
            this,
            stopReceiver,
            IntentFilter("live_trip-service-stopped"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Para hacer start y stop de compartir tu viaje
        liveTripReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.getStringExtra("request")) {
                    "start" -> startSharing()
                    "stop" -> stopSharing()
                }
            }
        }
        ContextCompat.registerReceiver(
            this,
            liveTripReceiver,
            IntentFilter("live-trip"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Para habilitar o inhabilitar el background tracking desde notificación de Trip Mode
        bgTrackingReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getStringExtra("type") == "routines_notif_action_click_bg_tracking") {
                    // The action shown names what a tap does, and the tap flips the state so the
                    // next build offers the opposite. Example: state ENABLE shows the enable
                    // action with extra true; the tap stores true in both routines and switches
                    // the state to DISABLE.
                    bgTrackingState = when (bgTrackingState) {
                        BgTrackingState.ENABLE_BACKGROUND_TRACKING -> BgTrackingState.DISABLE_BACKGROUND_TRACKING
                        BgTrackingState.DISABLE_BACKGROUND_TRACKING -> BgTrackingState.ENABLE_BACKGROUND_TRACKING
                    }

                    val enable_tracking = intent.getBooleanExtra("enable_background_tracking", false)

                    // Writes the choice to the user's first two routines and passes them to
                    // l.Companion.l together with the routine-notification preference.
                    UalabeeUser.getInstance().routines[0].startTripMode = enable_tracking
                    UalabeeUser.getInstance().routines[1].startTripMode = enable_tracking

                    val routinesAreEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                        context.getString(R.string.pref_key_routine_notif_enable),false)

                    l.Companion.l(
                        routinesAreEnabled,
                        UalabeeUser.getInstance().routines[0],
                        UalabeeUser.getInstance().routines[1],
                        false,
                        context,
                        false
                    )

                    Companion.logBackgroundTrackingToggle(context,configCiudad,enable_tracking, "routineNotification")

                    //updatea la notificación
                    mNotificationManager.notify(
                        2000,
                        buildNotification(
                            l0.w.title,
                            l0.w.desc,
                            l0.w.stepHeaderBitmap,
                            l0.w.stepBitmap,
                        )
                    )
                }
            }
        }
        ContextCompat.registerReceiver(
            this,
            bgTrackingReceiver,
            IntentFilter("action-bg-tracking"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Para monitorear el status de GPS en el celular
        providersChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Acts only on PROVIDERS_CHANGED. With both GPS and network providers off, the
                // notification switches to a location-disabled message. Its ENABLED_GPS branch
                // adds a re-enable action that opens SearchResultDetailsActivity with
                // show_enable_gps_dialog.
                if ("android.location.PROVIDERS_CHANGED" == intent.action) {
                    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                    if (!isGpsEnabled && !isNetworkEnabled) {
                        sharingState = SharingState.ENABLED_GPS
                        mNotificationManager.notify(
                            2000,
                            buildNotification(
                                getString(R.string.location_disabled_title),
                                getString(R.string.location_disabled_desc),
                                null,
                                null,
                            )
                        )
                        return
                    } else { //Cuando se activa el GPS nuevamente
                        // Providers are back: sharingState returns to the action matching l0.o_2,
                        // and the step notification is rebuilt, with the stop-count text for
                        // transit legs.
                        sharingState = if (l0.o_2) {
                            SharingState.STOP_SHARING
                        } else {
                            SharingState.START_SHARING
                        }

                        val stepLeg = (l0.w as? LegNotifStep)?.leg
                        if (stepLeg != null && stepLeg.mode != "WALK") {
                            mNotificationManager.notify(
                                2000,
                                buildNotification(
                                    l0.w.title,
                                    buildStopsDescription(),
                                    l0.w.stepHeaderBitmap,
                                    l0.w.stepBitmap
                                )
                            )
                        } else {
                            mNotificationManager.notify(
                                2000,
                                buildNotification(
                                    l0.w.title,
                                    l0.w.desc,
                                    l0.w.stepHeaderBitmap,
                                    l0.w.stepBitmap,
                                )
                            )
                        } // Si se reactiva el status de GPS
                        updateForegroundNotification()
                    }
                }
            }
        }

        // Intent.ACTION_PROVIDER_CHANGED is added to the filter, but onReceive acts only on the
        // PROVIDERS_CHANGED action.
        val intentFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        intentFilter.addAction(Intent.ACTION_PROVIDER_CHANGED)

        ContextCompat.registerReceiver(
            this,
            providersChangedReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Monitor connectivity
        connectivityReceiver = object : BroadcastReceiver() {
            // When online, the sharing state follows l0.o_2. When offline it switches to
            // ENABLED_CONNECTION with a no-connection message. buildNotification also checks
            // connectivity itself on every build.
            override fun onReceive(context: Context, intent: Intent) {
                if (isNetworkConnected()) {
                    sharingState = if (l0.o_2) {
                        SharingState.STOP_SHARING
                    } else {
                        SharingState.START_SHARING
                    }
                    updateForegroundNotification()
                } else {
                    sharingState = SharingState.ENABLED_CONNECTION
                    mNotificationManager.notify(
                        2000,
                        buildNotification(
                            getString(R.string.no_internet_connection),
                            getString(R.string.no_connection_desc),
                            null,
                            null,
                        )
                    )
                }
            }
        }
        registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))

        // Para pasar de step en search y subsecuentes notificaciones
        searchStepReceiver = object : BroadcastReceiver() {
            // Step navigation from the custom view's arrows: next sends search_next_step=true,
            // previous sends no extra and reads false. advanceNotifStep clamps at both ends and
            // marks the change as manual. The repost here uses the new step's own description.
            override fun onReceive(context: Context, intent: Intent) {
                val nextStep = intent.getBooleanExtra("search_next_step", false)
                val newStep = advanceNotifStep(nextStep)
                if (newStep != null) {
                    l0.w = newStep
                }

                mNotificationManager.notify(
                    2000,
                    buildNotification(
                        l0.w.title,
                        l0.w.desc,
                        l0.w.stepHeaderBitmap,
                        l0.w.stepBitmap,
                    )
                )
            }
        }
        ContextCompat.registerReceiver(
            this,
            searchStepReceiver,
            IntentFilter("trip-companion-search-step"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        locationRequest = LocationRequest()

        locationRequest.setInterval(FirebaseRemoteConfig.getInstance().getLong("service_location_request_interval_ms"))
        locationRequest.fastestInterval = FirebaseRemoteConfig.getInstance().getLong("service_location_request_fastest_interval_ms")
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Must be set here, before updates start, because the callback reads the geofence
        // preference through it on every fix.
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        geofenceDisabled = !defaultPrefs.getBoolean("key-preference-geofence-activo", true)

        // Handler() binds to the current, main looper. The TripModeReceiver stored in l0.v calls
        // back into onResult.
        val handler = Handler()
        val tripModeReceiver = TripModeReceiver(handler)
        l0.v = tripModeReceiver
        tripModeReceiver.setCallback(this)
    }


    /**
     * Reads the trip from the intent, prepares stop lists and steps, resumes sharing if a
     * live-trip id exists, requests location updates and goes foreground. START_REDELIVER_INTENT
     * makes the system deliver the same intent again if the process is killed. Each call on one
     * instance appends to stops, upcomingStops and passedStops again.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        startedFrom = intent.getStringExtra("extra-started-from")

        transportType = intent.getIntExtra("result_type", 0)
        startLocation = intent.getParcelableExtra("start_location")
        startAddress = intent.getStringExtra("start_address")
        endLocation = intent.getParcelableExtra("end_location")
        endAddress = intent.getStringExtra("end_address")
        destinationIcon = intent.getParcelableExtra("bitmap_icon_B")
        originIcon = intent.getParcelableExtra("bitmap_icon_A")
        endLocation = intent.getParcelableExtra("end_location")
        endLocation = intent.getParcelableExtra("end_location")
        tripBundle = intent.getBundleExtra("trip_bundle")
        // Distance and duration default to 1.2 when missing; they are reported only in the
        // live_trip_finished event.
        totalDistance = intent.getDoubleExtra("distance", 1.2)
        totalDuration = intent.getDoubleExtra("duration", 1.2)
        waypoints = intent.getStringExtra("waypoints")
        stops = intent.getParcelableArrayListExtra("stops") ?: ArrayList()
        showBackgroundTrackingButton = intent.getBooleanExtra("extra-show_background_tracking_button", false)
        commonResult = intent.getParcelableExtra("common_result") as CommonResult?
        mainStops = intent.getParcelableArrayListExtra("main_stops") ?: ArrayList()

        // Sorts by stopOrder through StopOrderComparator, before any main stops are appended.
        stops.sortWith { o1: Stop, o2: Stop -> StopOrderComparator.compare(o1, o2) }

        if (intent.getParcelableExtra<Parcelable>("config_ciudad") != null) {
            configCiudad = intent.getParcelableExtra("config_ciudad")!!
        } else {
            stopSelf()
        }
        l0.d_3 = configCiudad.cityId
        if (intent.getParcelableExtra<Parcelable>("search_result") != null) {
            searchResult = intent.getParcelableExtra("search_result")!!
        } else {
            stopSelf()
        }

        // Without a ResultReceiver the service runs in silent mode. onResult can supply a receiver
        // later, but silentNotifications stays true.
        if (intent.getParcelableExtra<Parcelable>("receiver") != null) {
            resultReceiver = intent.getParcelableExtra("receiver")!!
        } else {
            silentNotifications = true
        }

        // Marks that a trip-mode stop event is still owed. onDestroy sends it only while this is
        // true and then clears it.
        l0.q = true

        if (transportType == 0) {
            // subList(0, size) covers every main stop, so all of them are appended to stops.
            val kyberNextMethodMainStops = mainStops.subList(0, mainStops.size)
            stops.addAll(kyberNextMethodMainStops)

            // Split by index parity: with main stops [A, B, C, D], upcomingStops gets A and C and
            // passedStops gets B and D. The callback's nearby-stop rules test upcomingStops.
            mainStops.indices.forEach { stop ->
                if (stop % 2 == 0) {
                    upcomingStops.add(mainStops[stop])
                } else {
                    passedStops.add(mainStops[stop])
                }
            }

            // The first stop becomes the initial l0.u; onLastLocationForStops refines it once the
            // last known location arrives.
            if (stops.size > 0) {
                l0.u = stops[0]
            }

            if ((ContextCompat.checkSelfPermission(
                    this@TripCompanionService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                ContextCompat.checkSelfPermission(this@TripCompanionService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                l0.j0(applicationContext)
                    .addOnCompleteListener(
                        OnCompleteListener<Location> { task -> onLastLocationForStops(task) }
                    )
            }

            // l0.s and secondaryLegs are set only for transport type 0.
            l0.s = searchResult as CommonResult
            secondaryLegs = (searchResult as CommonResult).secondaryLegs
        }

        // The first step becomes current. Icons load on a separate thread, and their subscribers
        // may replace l0.w once a bitmap arrives for the current leg or stop.
        notifSteps = intent.getParcelableArrayListExtra("notification_steps") ?: ArrayList()
        l0.w = notifSteps[0]
        startStepIconLoader()

        startBikeStation = intent.getParcelableExtra("closest_bike_station_to_starting_point")
        endBikeStation = intent.getParcelableExtra("closest_bike_station_to_ending_point")

        // A live-trip id already present in l0.n, which this file uses as the Firestore document
        // id, resumes sharing.
        if (l0.n != null) {
            startSharing()
        }

        l0.U()
        if (ContextCompat.checkSelfPermission(this@TripCompanionService,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this@TripCompanionService,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates are delivered on the main looper. Without both location permissions no
            // updates are requested, and the service just shows its notification.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        }

        startForegroundNotification()
        return START_REDELIVER_INTENT
    }

    /**
     * A screen that returns mid-trip sends a new ResultReceiver here. It immediately gets the
     * result, the step index and updateWaitStepCard computed as in the callback, although the
     * wait-step descriptions are not rebuilt here.
     */
    override fun onResult(resultCode: Int, resultData: Bundle?) {
        if (resultData != null && resultData.containsKey("receiver")) {
            resultReceiver = resultData.getParcelable<ResultReceiver>("receiver")!!

            val filterTripMatchNotif = Calendar.getInstance()
            filterTripMatchNotif.timeInMillis = waitStartMillis

            val searchResultStartTimeCalendar = Calendar.getInstance()
            searchResultStartTimeCalendar.timeInMillis = searchResult.startTime

            val showWaitCards = C.Companion.t(
                filterTripMatchNotif,
                searchResultStartTimeCalendar
            )
            val bundle = bundleOf(
                "newSearchResult" to searchResult,
                "updateWaitStepCard" to (showWaitCards == false),
                "currentStepIndex" to notifSteps.indexOf(l0.w)
            )
            resultReceiver?.send(0, bundle)
        }
    }

    /**
     * For bound clients. It throws UninitializedPropertyAccessException if called before
     * onStartCommand has set searchResult.
     */
    fun requireSearchResult(): CommonResult {
        return searchResult as CommonResult
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun launchTripHeartbeat(tripHeartbeatInput: JSONObject): Job =
        GlobalScope.launch(Dispatchers.IO) {
            putTripHeartbeat(tripHeartbeatInput)
        }

    /**
     * Adds b as a new document under the live-trip path for l0.n. On success it records the
     * current UalabeeUser position (which may be newer than b's), the battery level and the
     * visited point. On failure the error is logged, and the failure listener shows a toast.
     */
    private fun pushWaypoint(b: Map<String, Any?>) {
        l0.h0().collection(
            "global/users/live_trip_share/" + l0.n + "/waypoints/"
        ).add(b)
            .addOnCompleteListener(object : OnCompleteListener<DocumentReference> {
                override fun onComplete(task: Task<DocumentReference>) {
                    if (task.isSuccessful) {
                        lastUploadedLocation = LatLng(
                            UalabeeUser.getInstance().location.latitude,
                            UalabeeUser.getInstance().location.longitude
                        )
                        // The cast holds for maps from buildRealtimeMap, which stores
                        // battery_level as a Float.
                        batteryLevel = b["battery_level"] as Float
                        visitedLocations.add(lastUploadedLocation!!)
                    } else {
                        Log.e("TripCompanionService", task.exception.toString(), task.exception)
                        FirebaseCrashlytics.getInstance().log(
                            "E/" + javaClass.name
                                    + "TripCompanionService.onComplete:Route: " + l0.k0()
                        )
                        FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                    }
                }
            })
            .addOnFailureListener { e: Exception -> onCityDetectFailure(e) }
    }

    /**
     * The exception is not inspected; every waypoint failure shows the same message.
     */
    private fun onCityDetectFailure(exception: Exception) {
        showToastMessage(getString(R.string.cities_couldnt_detect_city))
    }

    /**
     * Posts to the main handler so it can be called from background callbacks.
     */
    fun showToastMessage(message: String) {
        mainHandler.post { showToast(message) }
    }

    private fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Receivers are unregistered first. stopSharing runs while l0.n still names the document and
     * before the cancels, then location updates end. The survey and stop events use the stops,
     * config and result the service still holds.
     */
    @OptIn(DelicateCoroutinesApi::class)
    override fun onDestroy() {
        val elapsedMillis = System.currentTimeMillis() - startedAtMillis

        unregisterReceiver(connectivityReceiver)
        unregisterReceiver(liveTripReceiver)
        unregisterReceiver(stopReceiver)
        unregisterReceiver(providersChangedReceiver)
        unregisterReceiver(bgTrackingReceiver)

        mainHandler.removeCallbacksAndMessages(null)

        // stopSharing posts notification 2000 again, so the cancels below must come after it.
        if (l0.o_2) {
            // Si canceló el viaje con el live trip activo
            stopSharing()
        }
        fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        mNotificationManager.cancel(2000)
        mNotificationManager.cancel(2001)

        // Solo si recorrio bastante mas de la mitad de las paradas mostrar la encuesta como si hubiéramos arribado al destino
        if (stops.size != 0 && this::configCiudad.isInitialized && this::searchResult.isInitialized) {
            // Survey rule: the nearest stop's index divided by the stop count must exceed 0.5, and
            // the trip must have run over 5 minutes. Example: 20 stops with l0.u at index 12 gives
            // 0.6. A stop missing from the list gives -1 and no survey.
            if (stops.indexOf(l0.u).toFloat() / stops.size > 0.5 && elapsedMillis > 5 * 60 * 1000) {
                // Set before building so buildNotification takes the survey branch, which resets
                // the kind. The survey uses id 2002, which the cancels above do not touch.
                notificationKind = NotificationKind.SATISFACTION_NOTIFICATION

                mNotificationManager.notify(
                    2002,
                        buildNotification(
                            getString(R.string.satisfaction_survey_notif_title),
                            getString(R.string.satisfaction_survey_notif_text),
                            null,
                            null,
                        )
                    )

                // The survey event reports the origin under trip_mode_started_from instead of
                // started_from.
                val surveyBundle = buildTripBundle()
                surveyBundle.remove("started_from")
                surveyBundle.putString("trip_mode_started_from", startedFrom)

                l0.O0(applicationContext, "trip_quality_survey_ask", surveyBundle)
            }
        }
        // Sent once per trip: l0.q is set in onStartCommand and cleared right after this block.
        if(l0.q) {

            l0.O0(this,"trip_mode_stop", buildTripBundle())

            val pushDataObject = JSONObject()

            val paramsObj = JSONObject()
            // Each buildTripBundle call rebuilds the bundle. lat and lng read 0.0 when no location
            // was stored, because Bundle.getDouble defaults to 0.0.
            paramsObj.put("city_id", buildTripBundle().getString("city_id"))
            paramsObj.put("search_uuid", buildTripBundle().getString("search_uuid"))
            paramsObj.put("lat", buildTripBundle().getDouble("lat"))
            paramsObj.put("lng", buildTripBundle().getDouble("lng"))
            paramsObj.put("trip_duration_ms", buildTripBundle().getLong("trip_duration_ms"))

            val userObj = JSONObject()
            userObj.put("userId", UalabeeUser.getInstance().userId)

            val userPropertiesObj = JSONObject()
            val loggedObj = JSONObject()
            val variantObj = JSONObject()

            variantObj.put("value", resources.getInteger(R.integer.variant_id).toString())

            // logged is true only for a signed-in, non-anonymous Firebase user.
            loggedObj.put("value", FirebaseAuth.getInstance().currentUser != null && !FirebaseAuth.getInstance().currentUser!!.isAnonymous)

            userPropertiesObj.put("logged", loggedObj)
            userPropertiesObj.put("variant_id",variantObj)

            userObj.put("userProperties",userPropertiesObj)

            userObj.put("appInfo", JSONObject().put("appVersion", "master-700"))

            pushDataObject.put("params", paramsObj)
            pushDataObject.put("user", userObj);

            val url = "https://cloud-functions.example/tripModeStopHttp"
            println("url = $url")
            // Runs in GlobalScope on the default dispatcher, so the request continues after the
            // service is gone.
            GlobalScope.launch { postTripHeartbeat(url, pushDataObject) }
        }
        l0.q = false
        // Avisarle a la ui que la info no es relevante.
        val backToNormalUi = Intent("trip-companion-service")
        backToNormalUi.putExtra("request", "return_to_normal_ui")
        LocalBroadcastManager.getInstance(this).sendBroadcast(backToNormalUi)

        if (searchStepReceiver != null) {
            unregisterReceiver(searchStepReceiver)
        }
        // Puts the geofence preference back to on for the next trip.
        defaultPrefs.edit().putBoolean("key-preference-geofence-activo", true).apply()

        C.Companion.C0(applicationContext, "starting-in-vehicle")

        l0.j1(false)

        // Clears the result this service stored in l0.s, and l0.t.
        l0.s = null
        l0.t = null

        G.Companion.z("SearchResultDetailsAct")

        super.onDestroy()
    }

    /**
     * Sends a local broadcast with the current l0.w under extra-current_trip_step.
     */
    private fun broadcastCurrentStep() {
        val intent = Intent("new_trip_step")
        intent.putExtra("extra-current_trip_step", l0.w)
        LocalBroadcastManager.getInstance(
            applicationContext
        ).sendBroadcast(intent)
    }

    /**
     * Matches by equals: a wait step whose stop equals obj, or a leg step whose leg equals obj,
     * and the first match wins. Returns null only for an empty step list.
     */
    private fun findStepForObject(obj: Any): NotifStep? {
        var nearbyStepWaitStop: NotifStep? =
            null // Devuelve la primera StepCard si no encuentra el obj.

        if (notifSteps.size == 0) {
            return null
        }

        for (notifStep in notifSteps) {
            if (notifStep is WaitNotifStep && notifStep.stop == obj) {
                nearbyStepWaitStop = notifStep
                break
            } else if (notifStep is LegNotifStep && notifStep.leg == obj) {
                nearbyStepWaitStop = notifStep
                break
            }
        }

        return nearbyStepWaitStop ?: notifSteps[0]
    }

    /**
     * Builds the analytics bundle used by the stop event, the survey event, the survey dismiss
     * intent and the stop request. The city and location are left out when the service does not
     * have them.
     */
    fun buildTripBundle(): Bundle {
        val bundle: Bundle = Bundle()

        //Datos de usuario
        bundle.putLong(
            "user_birthday_timestamp",
            UalabeeUser.getInstance().birthdayTimestamp
        )
        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        if (this::configCiudad.isInitialized) {
            bundle.putString("city_id", configCiudad.cityId.toString())
        }
        bundle.putString("os", "android")
        bundle.putString("search_uuid", UalabeeUser.getInstance().userId + "_" + UalabeeUser.getInstance().lastSearchTimestamp)
        //Datos del viaje
        val tripDuration = Date().time - tripStartMillis
        bundle.putLong("trip_duration_ms", tripDuration)

        // i counts transit legs, so keys start at 1: legs WALK, BUS, WALK, BUS give trip_id_1 and
        // trip_id_2.
        var i = 0
        var stopCodes: String = ""
        var missingStops = false
        if (this::searchResult.isInitialized) {
            searchResult.legs.forEach {
                if (it.mode != "WALK") {
                    i++
                    bundle.putString("trip_id_$i", it.tripId)
                    bundle.putString("route_id_$i", it.routeId)
                    bundle.putString("route_name_$i", it.headsign)
                    bundle.putString("line_id_$i", it.shapeId)
                    bundle.putString("line_name_$i", it.route)
                    bundle.putInt("transportation_type_id_$i", it.transportTypeId)
                    if(it.affected != null){
                        bundle.putBoolean("trip_${i}_is_affected", it.affected!!)
                    }
                    // stop_codes lists each transit leg's from and to stop ids in order. Example:
                    // two buses 10→20 and 30→40 give 10,20,30,40. A missing id sets missingStops.
                    if (stopCodes == "") {
                        if(it.from.stopId != null) {
                            stopCodes = it.from.stopId.toString()
                        }else{
                            missingStops = true
                        }
                    } else {
                        if(it.from.stopId != null) {
                            stopCodes += "," + it.from.stopId
                        }else{
                            missingStops = true
                        }
                    }
                    if(it.to.stopId == null){
                        missingStops = true
                    }else{
                        stopCodes += if (stopCodes == "") it.to.stopId.toString() else "," + it.to.stopId
                    }
                }
            }
            // Any missing id rebuilds the list from the secondary legs, replacing what was
            // already collected.
            if(missingStops){
                // The rebuild from secondaryLegs writes a missing id as the text null, which the
                // next check catches.
                if (this::secondaryLegs.isInitialized) {
                    stopCodes = ""
                    secondaryLegs.forEach {
                        if (it.mode != "WALK") {
                            if (stopCodes == "") {
                                stopCodes = it.from.stopId.toString()
                            } else {
                                stopCodes += "," + it.from.stopId
                            }
                            stopCodes += "," + it.to.stopId
                        }
                    }
                }
            }
            // Any null text left triggers a third rebuild from the legs of l0.s. When l0.s is
            // null, the codes end up empty.
            if(stopCodes.contains("null", ignoreCase = true)){
                stopCodes = ""
                val tripSearchResult = l0.s
                if (tripSearchResult != null) {
                    tripSearchResult.legs.forEach {
                        if (it.mode != "WALK") {
                            if (stopCodes == "") {
                                stopCodes = it.from.stopId.toString()
                            } else {
                                stopCodes += "," + it.from.stopId
                            }
                            stopCodes += "," + it.to.stopId
                        }
                    }
                }
            }
        }
        //Datos de ubicación
        if (UalabeeUser.getInstance().location != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
            bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        bundle.putString("stop_codes", stopCodes)
        bundle.putString("started_from", startedFrom)
        return bundle
    }

    /**
     * Reads UalabeeUser's location, which the callback sets just before a heartbeat cycle, and the
     * battery level. The battery comes from the sticky ACTION_BATTERY_CHANGED intent returned by
     * registerReceiver with a null receiver, so no receiver stays registered.
     */
    private fun buildRealtimeMap(): MutableMap<String, Any?> {

        val realTimeUserLocation = LatLng(
            UalabeeUser.getInstance().location.latitude,
            UalabeeUser.getInstance().location.longitude
        )
        val realtimeData: MutableMap<String, Any?> = HashMap()
        realtimeData["realtime_user_location"] = realTimeUserLocation
        realtimeData["latest_update_timestamp"] =
            UalabeeUser.getInstance().location.time // Timestamp nativo Unix
        realtimeData["speed"] =
            UalabeeUser.getInstance().location.speed // Velocidad

        val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus = registerReceiver(null, iFilter)
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Percentage as a Float: level 45 with scale 100 gives 45.0.
        realtimeData["battery_level"] = (level.toFloat() / scale) * 100

        return realtimeData
    }

    /**
     * Re-points steps at the legs of the current searchResult.secondaryLegs, found by equals, and
     * recomputes each wait step's description from the leg step after it. It then reposts the
     * current step silently. Each wait step must be followed by a leg step.
     */
    private fun updateNotificationSteps() {
        for (notif in notifSteps) {
            if (notif is LegNotifStep && notif.leg?.mode == "WALK") {
                val originalLegIndex = notifSteps.indexOf(notif)
                val yomatcha = (notifSteps[originalLegIndex] as LegNotifStep)
                val originalLeg = yomatcha.leg
                val currentLegIndex = searchResult.secondaryLegs.indexOf(originalLeg)
                if (currentLegIndex != -1) {
                    notif.leg = searchResult.secondaryLegs[currentLegIndex]
                }
            }

            if (notif is WaitNotifStep) {
                val legIndex = notifSteps.indexOf(notif)
                // The leg step follows its wait step
                val originalLeg: Leg? = (notifSteps[legIndex + 1] as LegNotifStep).leg
                val originalLegIndex: Int = searchResult.secondaryLegs.indexOf(originalLeg)
                val newLeg: Leg = searchResult.secondaryLegs[originalLegIndex]

                val yomatcha2 = (notifSteps[legIndex + 1] as LegNotifStep)
                yomatcha2.leg = newLeg

                // Description for the leg after a wait step: realtime with an arrival uses
                // O.Companion.t on that arrival; realtime with only text shortens it, so 5 min.
                // becomes 5'; realtime with neither stays --. Scheduled legs format startTime as
                // HH:mm, replaced by realStartTime when that exists.
                var newDesc: String? = "--" // Valor por default para notifWaitStep
                if (newLeg.isRealtime) {
                    if (newLeg.realtimeArrival == null || newLeg.realtimeArrival == "") {
                        if (newLeg.realtimeText != null && newLeg.realtimeText != "") {
                            newDesc = newLeg.realtimeText!!.replace(" min.", "'")
                        }
                    } else {
                        newDesc = O.Companion.t(newLeg.realtimeArrival, true, true).toString()
                    }
                } else if (newDesc != null) {
                    val locale = Locale.getDefault()
                    val formatTime: DateFormat = SimpleDateFormat("HH:mm", locale)

                    run {
                        newDesc = O.Companion.t(formatTime.format(Date(newLeg.startTime)), true, false).toString()
                    }

                    if (newLeg.realStartTime != null) {
                        newDesc = O.Companion.t(formatTime.format(Date(newLeg.realStartTime!!)), true, false).toString()
                    }
                }

                notif.desc = newDesc
            }
        }

        // Silent, so a background refresh does not ring.
        soundEnabled = false
        mNotificationManager.notify(
            2000,
            buildNotification(
                l0.w.title,
                l0.w.desc,
                l0.w.stepHeaderBitmap,
                l0.w.stepBitmap
            )
        )
    }

    /**
     * Picks the description for the current step: the stop-count text for a non-walking leg step,
     * otherwise the step's own text.
     */
    private fun updateForegroundNotification() {
        val leg = (l0.w as? LegNotifStep)?.leg

        if (leg != null && leg.mode != "WALK") {
            mNotificationManager.notify(
                2000,
                buildNotification(
                    l0.w.title,
                    buildStopsDescription(),
                    l0.w.stepHeaderBitmap,
                    l0.w.stepBitmap
                )
            )
        } else mNotificationManager.notify(
            2000,
            buildNotification(
                l0.w.title,
                l0.w.desc,
                l0.w.stepHeaderBitmap,
                l0.w.stepBitmap,
            )
        )
    }

    /**
     * Every call creates a new builder and keeps it in notificationBuilder, because the sound and
     * channel helpers change the builder last built. The step icons' subscribers build on the
     * main thread too, and one build finishes before the next starts.
     */
    @Synchronized private fun buildNotification(
        title: String?,
        description: String?,
        iconBitmap: Bitmap?,
        iconStepBitmap: Bitmap?,
    ): Notification {
        // Setup the single line tray notification (title, description, icon)
        notificationBuilder = NotificationCompat.Builder(
            this,
            getString(R.string.trip_important_channel_id)
        )
        notificationBuilder!!
            .setSmallIcon(R.drawable.ic_notif_trip_mode)
            .setAutoCancel(true)
            .setColor(resources.getColor(R.color.colorPrimary))
            .setColorized(false)

        // Status and title/description personalization when there is connection or not
        if (isNetworkConnected()) {
            notificationBuilder!!
                .setContentTitle(title)
                .setContentText(description)
        } else {
            // Offline, the title and text become the no-connection message, and sharingState
            // becomes ENABLED_CONNECTION as a side effect, so this same build adds the reconnect
            // action. The survey keeps its own text.
            if (notificationKind != NotificationKind.SATISFACTION_NOTIFICATION) {
                sharingState = SharingState.ENABLED_CONNECTION
                notificationBuilder!!
                    .setContentTitle(getString(R.string.no_internet_connection))
                    .setContentText(getString(R.string.no_connection_desc))
            } else {
                notificationBuilder!!
                    .setContentTitle(title)
                    .setContentText(description)
            }
        }

        val resultIntent = Intent(
            this,
            SearchResultDetailsActivity::class.java
        )
        // l0.x keeps the activity intent; the per-state intents below copy its extras with
        // putExtras(l0.x).
        l0.x = resultIntent

        l0.x.putExtra("extra-config-ciudad", configCiudad)
        l0.x.putExtra("start_address", startAddress)
        l0.x.putExtra("end_address", endAddress)
        l0.x.putExtra("start_location", startLocation)
        l0.x.putExtra("end_location", endLocation)
        l0.x.putExtra("liveTripDocId", l0.n)
        l0.x.putExtra("transportType", transportType)
        l0.x.putExtra("bitmap_icon_B", destinationIcon)
        l0.x.putExtra("bitmap_icon_A", originIcon)
        l0.x.putExtra("trip_bundle", tripBundle)
        l0.x.putExtra("search_result", searchResult)
        l0.x.putExtra("start_live_trip", false)
        l0.x.putExtra("current_step_index", notifSteps.indexOf(l0.w))
        l0.x.putExtra("key-is-opened-from-notification-or-deeplink", true)

        // Types 1, 2 and 5 add the route waypoints; the bike stations are added only when an end
        // station exists.
        if (transportType == 1
            || transportType == 2
            || transportType == 5
        ) {
            l0.x.putExtra("waypoints", waypoints)
            if (endBikeStation != null) {
                l0.x.putExtra(
                    "closest_bike_station_to_starting_point",
                    startBikeStation
                )
                l0.x.putExtra(
                    "closest_bike_station_to_ending_point",
                    endBikeStation
                )
            }
        }

        // Para no abrir 2 activities nuevas para la misma ruta
        l0.x.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        l0.x.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        l0.x.putExtra("extra-started-from", startedFrom)

        when(notificationKind) {

            // Render Trip Mode as ongoing notification status
            NotificationKind.SERVICE_NOTIFICATION ->  {
                // Service notification: max priority, ongoing, and a stop action whose broadcast
                // reaches stopReceiver.
                notificationBuilder!!.setPriority(NotificationCompat.PRIORITY_MAX)
                notificationBuilder!!.setOngoing(true)

                val stopTripModeAction = Intent("live_trip-service-stopped")
                val stopPendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    stopTripModeAction,
                    if (Build.VERSION.SDK_INT >= 30) PendingIntent.FLAG_IMMUTABLE else 0
                )
                notificationBuilder!!.addAction(
                    R.drawable.ic_cancel_24px,
                    resources.getString(R.string.stop_service),
                    stopPendingIntent
                )

                val flags = if (Build.VERSION.SDK_INT >= 30) {
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }

                l0.U()
                val remoteConfig = FirebaseRemoteConfig.getInstance()
                val isBackTrackingButtonEnabled = remoteConfig.getBoolean("background_tracking_enabled")

                // The background-tracking action needs both the intent flag and the remote-config
                // flag.
                if (showBackgroundTrackingButton && isBackTrackingButtonEnabled) {
                    when (bgTrackingState)  {
                        BgTrackingState.ENABLE_BACKGROUND_TRACKING -> {
                            val bgTrackingIntent = Intent("action-bg-tracking").apply {
                                putExtra("type", "routines_notif_action_click_bg_tracking")
                                putExtra("enable_background_tracking", true)
                                putExtra("common_result", commonResult)
                                putExtra("config_ciudad", configCiudad)
                            }

                            val pendingTrackingIntent = PendingIntent.getBroadcast(this, 0,
                                bgTrackingIntent, flags)

                            notificationBuilder?.addAction(
                                R.drawable.ic_notifications_24px,
                                getString(R.string.enable_automatic_tracking),
                                pendingTrackingIntent
                            )
                        }
                        BgTrackingState.DISABLE_BACKGROUND_TRACKING -> {
                            val bgTrackingIntent = Intent("action-bg-tracking").apply {
                                putExtra("type", "routines_notif_action_click_bg_tracking")
                                putExtra("enable_background_tracking", false)
                                putExtra("common_result", commonResult)
                                putExtra("config_ciudad", configCiudad)
                            }

                            val pendingTrackingIntent = PendingIntent.getBroadcast(this, 0,
                                bgTrackingIntent, flags)

                            notificationBuilder?.addAction(
                                R.drawable.ic_notifications_24px,
                                getString(R.string.disable_automatic_tracking),
                                pendingTrackingIntent
                            )
                        }
                    }
                }

                // One main action per state: re-enable for GPS or connection problems, otherwise
                // stop or share when no background-tracking button is shown.
                when (sharingState) {
                    // Si el Service está en modo sin GPS, abre una tarjeta de permiso en SRDActivity
                    SharingState.ENABLED_GPS -> {
                        val resultIntentGPS = Intent(this@TripCompanionService,
                            SearchResultDetailsActivity::class.java)
                        resultIntentGPS.putExtras(l0.x)
                        resultIntentGPS.putExtra("show_enable_gps_dialog", true)
                        resultIntentGPS.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        resultIntentGPS.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val attachedGPS = PendingIntent.getActivity(this@TripCompanionService, 2,
                            resultIntentGPS, flags)

                        notificationBuilder!!
                            .setColor(resources.getColor(R.color.colorPrimary))
                            .addAction(R.drawable.ic_round_my_location_24px,
                                resources.getString(R.string.re_enabled),
                                attachedGPS)
                        // Outside silent mode nothing here changes channel or sound, so the build
                        // keeps the important channel chosen when the builder was created.
                        if (silentNotifications) applySilentChannel()
                    }

                    // Sin conexión: abre SRDActivity desde la acción de la notificación
                    SharingState.ENABLED_CONNECTION -> {
                        val resultIntentWIFI = Intent(this@TripCompanionService,
                            SearchResultDetailsActivity::class.java)
                        resultIntentWIFI.putExtras(l0.x)
                        // The connection case also opens the activity with show_enable_gps_dialog,
                        // under request code 3, so it does not replace the GPS intent (code 2).
                        resultIntentWIFI.putExtra("show_enable_gps_dialog", true)
                        resultIntentWIFI.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        resultIntentWIFI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val attachedWIFI = PendingIntent.getActivity(this@TripCompanionService, 3,
                            resultIntentWIFI, flags)

                        notificationBuilder!!
                            .setColor(resources.getColor(R.color.colorPrimary))
                            .addAction(R.drawable.ic_round_my_location_24px,
                                resources.getString(R.string.re_enabled), attachedWIFI)

                        applyNotificationSound()
                    }

                    // Al iniciar el Trip Mode, con la sharingState en STOP_SHARING
                    SharingState.STOP_SHARING -> {
                        // With the background-tracking button shown, neither sharing branch adds
                        // anything, and the notification keeps the plain title, text and the
                        // actions added above.
                        if (!showBackgroundTrackingButton) {
                            notificationBuilder!!.setContentTitle(getString(R.string.live_trip_notif_title))
                            notificationBuilder!!.setContentText(getString(R.string.live_trip_notif_description))

                            val sharingIntent = Intent("live-trip")
                            sharingIntent.putExtra("request", "stop")
                            // Request code 0 is also used by the stop broadcast, but the actions
                            // differ, so the two PendingIntents stay distinct.
                            val pendingSharing = PendingIntent.getBroadcast(this@TripCompanionService, 0,
                                sharingIntent, if (Build.VERSION.SDK_INT >= 30) PendingIntent.FLAG_IMMUTABLE else 0) // REQUEST_CODE: 0
                            notificationBuilder!!.addAction(R.drawable.ic_cancel_24px,
                                getString(R.string.stop_share), pendingSharing) //cambia dependiendo si se está compartiendo o no

                            // Se aumentó el RemoteViews para sticky de la notif de Trip Mode
                            val customStickyTripView = buildRemoteViews(title, description, iconBitmap, iconStepBitmap, pendingSharing!!)

                            // The header bitmap also becomes the small icon when it converts to an
                            // IconCompat.
                            if (iconBitmap != null) {
                                val i = IconCompat.createFromIcon(applicationContext, Icon.createWithBitmap(iconBitmap))
                                if (i != null) {
                                    notificationBuilder!!.setSmallIcon(i)
                                }
                            }

                            notificationBuilder!!.setShowWhen(false)
                                .setCustomContentView(customStickyTripView)
                                .setCustomBigContentView(customStickyTripView)

                            applyNotificationSound()
                        }
                    }

                    // Al iniciar el Trip Mode, con la sharingState en START_SHARING
                    SharingState.START_SHARING -> {
                        // Tapping share opens the activity with start_live_trip=true under request
                        // code 1, separate from the content intent (code 0).
                        if (!showBackgroundTrackingButton) {
                            val resultIntentShare = Intent(
                                this@TripCompanionService,
                                SearchResultDetailsActivity::class.java
                            )
                            resultIntentShare.putExtras(l0.x)
                            resultIntentShare.putExtra("start_live_trip", true)

                            // Estos 2 flags evitan múltiples pantallas SRDA de la misma búsqueda
                            resultIntentShare.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            resultIntentShare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                            val pendingShare = PendingIntent.getActivity(
                                this@TripCompanionService, 1,
                                resultIntentShare, flags // REQUEST_CODE: 1
                            )

                            notificationBuilder!!.addAction(
                                R.drawable.ic_round_share_24px,
                                resources.getString(R.string.share),
                                pendingShare
                            )

                            // Se aumentó el RemoteViews para sticky de la notif de Trip Mode
                            val customStickyTripView = buildRemoteViews(title, description, iconBitmap, iconStepBitmap, pendingShare!!)

                            if (iconBitmap != null) {
                                val i = IconCompat.createFromIcon(
                                    applicationContext,
                                    Icon.createWithBitmap(iconBitmap)
                                )
                                if (i != null) {
                                    notificationBuilder!!.setSmallIcon(i)
                                }
                            }
                            notificationBuilder!!.setShowWhen(false)
                                .setCustomContentView(customStickyTripView)
                                .setCustomBigContentView(customStickyTripView)

                            applyNotificationSound()
                        }
                    }
                }
            }

            // Notificación de la encuesta de satisfacción al terminar el viaje
            NotificationKind.SATISFACTION_NOTIFICATION -> {
                // Survey content: the activity opens with show_satisfaction_survey and the search
                // id, and dismissing the notification sends the trip bundle to
                // NotificationDismissReceiver.
                l0.x.putExtra("show_satisfaction_survey", true)
                l0.x.putExtra("search_uuid", UalabeeUser.getInstance().userId + "_" + UalabeeUser.getInstance().lastSearchTimestamp)
                val notificationDismissIntent = Intent(this, NotificationDismissReceiver::class.java)
                notificationDismissIntent.putExtras(buildTripBundle())
                notificationDismissIntent.putExtra("trip_mode_started_from", startedFrom)
                notificationDismissIntent.putExtra("type", "satisfaction_survey_notif_dismiss")

                val notificationDismissPendingIntent = PendingIntent.getBroadcast(
                    this, 1, notificationDismissIntent,
                    if (Build.VERSION.SDK_INT >= 30) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)

                notificationBuilder!!
                    .setColor(resources.getColor(R.color.colorPrimary))
                    .setDeleteIntent(notificationDismissPendingIntent)

                // Las siguientes notificaciones vuelven a ser del servicio
                notificationKind = NotificationKind.SERVICE_NOTIFICATION

                // No sound call here, so outside silent mode the survey stays on the important
                // channel set at the builder's creation.
                if (silentNotifications) applySilentChannel()
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of the existing
        // PendingIntent, so a tap opens the activity with the latest step index.
        val resultPendingIntent = PendingIntent.getActivity(
            this@TripCompanionService, 0, l0.x,
            if (Build.VERSION.SDK_INT >= 30) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        )

        notificationBuilder!!.setContentIntent(resultPendingIntent)
        return notificationBuilder!!.build()
    }


    /**
     * Se aumentó el RemoteViews para sticky de la notif de Trip Mode
     * Se cargan los iconos, etc en la Notification
     */
    fun buildRemoteViews(title: String?, description: String?,
                         iconBitmap: Bitmap?, iconStepBitmap: Bitmap?, pendingShare: PendingIntent?): RemoteViews {
        // Se aumentó el RemoteViews para sticky de la notif de Trip Mode
        val customStickyTripView = RemoteViews(
         packageName,
            R.layout.trip_mode_notification
        )
        customStickyTripView.setTextViewText(R.id.title, title)
        customStickyTripView.setTextViewText(R.id.description, description)
        customStickyTripView.setImageViewBitmap(R.id.step_img, iconStepBitmap)

        // action1's label follows sharingState; in the GPS and connection states it keeps the
        // layout's text.
        when (sharingState) {
            SharingState.STOP_SHARING -> customStickyTripView.setTextViewText(R.id.action1, getString(R.string.stop_share))
            SharingState.START_SHARING -> customStickyTripView.setTextViewText(R.id.action1, getString(R.string.share))
            else -> { }
        }

        // The step arrows appear only when there is more than one step.
        if (notifSteps.size > 1) {
            customStickyTripView.setViewVisibility(R.id.previous_step, View.VISIBLE)
            customStickyTripView.setViewVisibility(R.id.next_step, View.VISIBLE)

            customStickyTripView.setImageViewBitmap(
                R.id.previous_step, l0.x1(
                    l0.a0(
                        applicationContext,
                        R.drawable.ic_round_keyboard_arrow_up_24px
                    ), resources.getColor(R.color.gray_dark)
                )
            )
            customStickyTripView.setImageViewBitmap(
                R.id.next_step, l0.x1(
                    l0.a0(
                        applicationContext,
                        R.drawable.ic_round_keyboard_arrow_down_24px
                    ), resources.getColor(R.color.gray_dark)
                )
            )
        } else {
            customStickyTripView.setViewVisibility(R.id.previous_step, View.GONE)
            customStickyTripView.setViewVisibility(R.id.next_step, View.GONE)
        }

        if (iconBitmap != null) {
            customStickyTripView.setImageViewBitmap(
                R.id.header_icon, l0.x1(
                    iconBitmap,
                    resources.getColor(R.color.colorPrimary)
                )
            )
        }

        val custom1IntentFlags: Int =
            if (Build.VERSION.SDK_INT >= 30) PendingIntent.FLAG_IMMUTABLE else 0
        val custom0IntentFlags: Int =
            if (Build.VERSION.SDK_INT >= 30) PendingIntent.FLAG_IMMUTABLE else 0

        // Previous and next use the same action with request codes 1 and 0. Extras are not part of
        // PendingIntent identity, so the distinct request codes keep the two apart.
        val previousStepIntent = Intent("trip-companion-search-step")
        val previousStepPendingIntent = PendingIntent.getBroadcast(applicationContext, 1, previousStepIntent, custom1IntentFlags)
        customStickyTripView.setOnClickPendingIntent(R.id.previous_step, previousStepPendingIntent)

        val nextStepIntent = Intent("trip-companion-search-step")
        nextStepIntent.putExtra("search_next_step", true)
        val nextStepPendingIntent = PendingIntent.getBroadcast(applicationContext, 0, nextStepIntent, custom1IntentFlags)
        customStickyTripView.setOnClickPendingIntent(R.id.next_step, nextStepPendingIntent)

        // Arrival line built from searchResult.endTime in 24-hour HH:mm.
        val summaryText =
            getString(
                R.string.arrives_destination_at,
                timeFormat.format(Date(searchResult.endTime))
            )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            customStickyTripView.setTextViewText(R.id.notif_header, summaryText)

            // On Android 12 and later, the arrival line goes into the style's summary and the
            // layout header is hidden. The style is written onto notificationBuilder, the builder
            // that buildNotification is currently filling.
            notificationBuilder!!.setStyle(NotificationCompat.BigTextStyle(notificationBuilder!!).setSummaryText(summaryText))
            customStickyTripView.setViewVisibility(R.id.notif_header, View.GONE)
        } else {
            // Before Android 12 the layout draws its own header: the app name plus the arrival
            // text, with extra padding on the step description.
            val headerText = getString(
                R.string.stop_alert_nick_and_date,
                getString(R.string.app_name),
                summaryText
            )
            customStickyTripView.setViewVisibility(R.id.header_icon, View.VISIBLE)
            customStickyTripView.setViewPadding(
                R.id.trip_step_desc,
                l0.o0(15f, applicationContext), l0.o0(15f, applicationContext),
                l0.o0(5f, applicationContext), 0
            )

            val spannable: Spannable = SpannableString(headerText)
            val colorSpan = ForegroundColorSpan(resources.getColor(R.color.colorPrimary))
            // Colors the first app_name.length characters of the header.
            spannable.setSpan(
                colorSpan, 0,
                getString(R.string.app_name).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            customStickyTripView.setTextViewText(R.id.notif_header, spannable)
        }

        // action0 stops the service; action1 runs the share or stop-share intent passed in.
        val stopPendingIntent = PendingIntent.getBroadcast(
            this, 0, Intent("live_trip-service-stopped"),
            custom0IntentFlags
        )
        customStickyTripView.setOnClickPendingIntent(R.id.action1, pendingShare)
        customStickyTripView.setOnClickPendingIntent(R.id.action0, stopPendingIntent)

        return customStickyTripView
    }

    /**
     * Moves the current builder to the low-importance channel with no sound and no vibration. It
     * must be called after buildNotification has created notificationBuilder.
     */
    fun applySilentChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder!!.setChannelId(getString(R.string.trip_low_importance_channel_id))
        }
        notificationBuilder!!.setSound(null)
        notificationBuilder!!.setVibrate(null)
    }

    /**
     * Ends live sharing: switches the notification action back to share, clears l0.o_2, merges
     * trip_finished_at with the server time into the live-trip document, logs live_trip_finished
     * and clears l0.n. The document path is built before l0.n is cleared.
     */
    fun stopSharing() {
        sharingState = SharingState.START_SHARING
        l0.o_2 = false

        val liveTrip = HashMap<String, Any>()
        liveTrip["trip_finished_at"] = FieldValue.serverTimestamp()

        l0.h0().document("global/users/live_trip_share/" + l0.n)
            .set(liveTrip, SetOptions.merge())

        val bundle = Bundle()

        //Datos de usuario
        if (UalabeeUser.getInstance().location != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().location.latitude)
            bundle.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        bundle.putLong(
            "user_birthday_timestamp",
            UalabeeUser.getInstance().birthdayTimestamp
        )
        bundle.putString("user_gender", UalabeeUser.getInstance().gender)
        bundle.putString("user_id", UalabeeUser.getInstance().userId)
        bundle.putString("os", "android")

        bundle.putDouble("distance", totalDistance)
        bundle.putDouble("duration", totalDuration)

        // Transit trips take the second leg and the second-to-last leg, so the result needs at
        // least two legs. Example: for WALK, BUS1, WALK, BUS2, WALK, a is BUS1's start and b is
        // BUS2's end; with transfers, b becomes BUS1's end, c BUS2's start and d BUS2's end.
        if (transportType == 0) {
            val leg1 = searchResult.legs[1]
            // componentN reads the leg's data-class properties by position.
            val lineA = leg1.component10()
            val routeIdLegA = leg1.component11()
            val fromA = leg1.component20()
            val toB = leg1.component21()
            val leg2 = searchResult.legs[searchResult.legs.size - 2]
            val lineB = leg2.component10()
            val routeIdLegB = leg2.component11()
            val fromC = leg2.component20()
            val toD = leg2.component21()
            bundle.putString("stop_address_a", fromA.name)
            bundle.putDouble("stop_address_a_lat", fromA.lat)
            bundle.putDouble("stop_address_a_lng", fromA.lon)
            bundle.putString("stop_address_b", toD.name)
            bundle.putDouble("stop_address_b_lat", toD.lat)
            bundle.putDouble("stop_address_b_lng", toD.lon)

            if (routeIdLegA != null) bundle.putString("route_id_a", routeIdLegA)
            bundle.putString("line_a", lineA)
            bundle.putBoolean(
                "combination",
                (searchResult as CommonResult).transfers > 0
            )
            if ((searchResult as CommonResult).transfers > 0) {
                bundle.putString("stop_address_b", toB.name)
                bundle.putDouble("stop_address_b_lat", toB.lat)
                bundle.putDouble("stop_address_b_lng", toB.lon)
                bundle.putString("stop_address_c", fromC.name)
                bundle.putDouble("stop_address_c_lat", fromC.lat)
                bundle.putDouble("stop_address_c_lng", fromC.lon)
                bundle.putString("stop_address_d", toD.name)
                bundle.putDouble("stop_address_d_lat", toD.lat)
                bundle.putDouble("stop_address_d_lng", toD.lon)
                if (routeIdLegB != null) bundle.putString(
                    "route_id_b",
                    routeIdLegB
                )
                bundle.putString("line_b", lineB)
            }
        } else {
            // Bike trips report bikes at the start station and docks at the end station; other
            // trips report fares and car type.
            if (endBikeStation != null) {
                bundle.putInt("bike_availables_to_point_a", startBikeStation!!.bikesAvailable)
                bundle.putInt("docks_availables_to_point_b", endBikeStation!!.docksAvailable)
            } else {
                // price_normal and price_night both come from fare.cents times 1000.
                searchResult.fare?.cents?.let { cents ->
                    bundle.putFloat("price_normal",
                        (cents * 1000).toFloat()
                    )
                }
                searchResult.fare?.cents?.let { cents ->
                    bundle.putFloat("price_night",
                        (cents * 1000).toFloat()
                    )
                }

                bundle.putString("car_type",
                    if (transportType == 1) "taxi" else "remis")
            }
        }

        bundle.putFloat("battery_level", batteryLevel)
        val userWaypoint = l0.S(visitedLocations)
        bundle.putString("user_waypoint", userWaypoint)
        l0.O0(applicationContext, "live_trip_finished", bundle)

        l0.n = null
        updateForegroundNotification()

        // Avisarle a la ui que el live trip ha sido terminado.
        val stopLiveTripIntent = Intent("trip-companion-service")
        stopLiveTripIntent.putExtra("request", "start_sharing")
        LocalBroadcastManager.getInstance(this).sendBroadcast(stopLiveTripIntent)
    }

    /**
     * Uses id 2000, the same id as every later update, so the notify calls replace this first
     * notification.
     */
    fun startForegroundNotification() {
        println("LiveTripService.startForeground")
        startForeground(
            2000,
            buildNotification(
                getString(R.string.trip_mode_notif_title),
                getString(R.string.trip_mode_notif_text),
                null,
                null,
            )
        )
    }

    /**
     * Starts sharing locally only: the flag makes later heartbeat cycles write waypoints under
     * l0.n, and the notification switches to the stop-sharing action.
     */
    fun startSharing() {
        sharingState = SharingState.STOP_SHARING
        l0.o_2 = true
        updateForegroundNotification()

        // Avisarle a la ui que el live trip ha sido iniciado.
        val startLiveTripIntent = Intent("trip-companion-service")
        startLiveTripIntent.putExtra("request", "start_sharing")
        LocalBroadcastManager.getInstance(this).sendBroadcast(startLiveTripIntent)
    }

    /**
     * Uses the list C.Companion.M returns for the current leg: with two or more entries, the first
     * two fill stops_notif_desc; otherwise the prepare-to-descend text is used.
     */
    private fun buildStopsDescription(): String {
        val stops = C.Companion.M(l0.r)
        return (if (stops.size > 1) {
            getString(
                R.string.stops_notif_desc,
                stops[0],
                stops[1]
            )
        } else {
            getString(R.string.prepare_to_descend)
        })
    }

    /**
     * Runs on the loader thread. Walking legs get their icons directly, while transit legs and
     * wait steps fetch the transport type's flatIcon through Fresco, and the subscribers fill the
     * bitmaps on the main thread.
     */
    private fun loadStepIcons() {
        var index = 0
        for (step in notifSteps) {
            if (step is LegNotifStep) {
                if (step.leg != null && step.leg!!.mode == "WALK") {
                    // index counts walking steps only, so the first walking step gets INIT_WALK
                    // wherever it sits, and later walking steps get WALK.
                    val stepType = if (index == 0) StepType.INIT_WALK else StepType.WALK
                    step.stepHeaderBitmap = l0.a0(
                        applicationContext, R.drawable.ic_round_directions_walk_24px
                    )
                    step.stepBitmap = l0.s0(stepType, null, applicationContext)
                    index++
                    continue
                }
                // The transport type is looked up by the leg's transportTypeId among the city
                // config's types; a leg with no match keeps no icon.
                val type : TransportType?= if (step.leg != null) {
                    l0.t0(
                        configCiudad.transportTypes,
                        step.leg!!.transportTypeId
                    )
                } else {
                    null
                }

                // A non-walking leg without a leg or a matching transport type keeps no icon.
                if (type == null) continue
                val iconUri = Uri.parse(type.flatIcon)
                val request = ImageRequestBuilder.newBuilderWithSource(iconUri)
                    .build()

                val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, applicationContext)
                dataSource.subscribe(
                    OnTripBitmapSubscriber(dataSource, request, step, type, this),
                    UiThreadImmediateExecutorService.getInstance()
                )
            } else {
                // Any step that is not a LegNotifStep is treated as a WaitNotifStep.
                val waitStep = step as WaitNotifStep
                val tripType = if (waitStep.stop.transportType != null) {
                    l0.t0(
                        configCiudad.transportTypes,
                        waitStep.stop.transportType!!.transportTypeId
                    )
                } else {
                    null
                }
                val stepIconURL = tripType?.flatIcon ?: ""

                val iconUri = Uri.parse(stepIconURL)
                val request = ImageRequestBuilder.newBuilderWithSource(iconUri).build()

                val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, applicationContext)
                dataSource.subscribe(
                    WaitBitmapSubscriber(dataSource, request, waitStep, tripType, this),
                    UiThreadImmediateExecutorService.getInstance()
                )
            }
        }
    }

    /**
     * Refines l0.u from the last known location, using the same l0.m0 choice the callback uses
     * later.
     */
    private fun onLastLocationForStops(task: Task<Location>) {
        if (task.isSuccessful && task.result != null) {
            if (stops.size > 0) {
                l0.u = l0.m0(
                    stops, LatLng(
                        task.result!!.latitude,
                        task.result!!.longitude
                    )
                )
            }
        }
    }

    /**
     * Returns the neighbouring step, clamped at both ends, or null for an empty list. Example:
     * with 3 steps and l0.w at index 2, next stays on index 2. If l0.w is not in the list, next
     * gives index 0 and previous stays.
     */
    private fun advanceNotifStep(next: Boolean): NotifStep? {
        if (notifSteps.size == 0) {
            return null
        }

        // Marks the change as manual, so the repost in the receiver and the next fix stay silent.
        soundEnabled = false
        stopAlertPending = true

        return if (next) {
            val index = notifSteps.indexOf(l0.w) + 1
            if (index == notifSteps.size) l0.w else notifSteps[index]
        } else {
            val index = notifSteps.indexOf(l0.w) - 1
            if (index < 0) l0.w else notifSteps[index]
        }
    }

    /**
     * Names for the DetectedActivity constants plus codes 16 to 19; any other code is sent as its
     * number.
     */
    private fun activityTypeName(type: Int): String {
        return when (type) {
            DetectedActivity.IN_VEHICLE -> "IN_VEHICLE"
            DetectedActivity.ON_BICYCLE -> "ON_BICYCLE"
            DetectedActivity.ON_FOOT -> "ON_FOOT"
            DetectedActivity.STILL -> "STILL"
            DetectedActivity.UNKNOWN -> "UNKNOWN"
            DetectedActivity.TILTING -> "TILTING"
            DetectedActivity.WALKING -> "WALKING"
            DetectedActivity.RUNNING -> "RUNNING"
            16 -> "IN_ROAD_VEHICLE"
            17 -> "IN_RAIL_VEHICLE"
            18 -> "IN_TWO_WHEELER_VEHICLE"
            19 -> "IN_FOUR_WHEELER_VEHICLE"
            else -> type.toString()
        }
    }

    /**
     * The sound path uses the ringtone preference, or the system default when unset, on the
     * important channel. Otherwise the low-importance channel is used with no sound or vibration.
     * On Android 8 and later the channel's own settings decide the sound, so the channel choice is
     * what counts there.
     */
    fun applyNotificationSound() {
        if (soundEnabled && !silentNotifications) {
            val defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val soundUri = defaultPrefs.getString(
                getString(R.string.pref_key_notification_ringtone), defaultRingtone.toString()
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder!!.setChannelId(getString(R.string.trip_important_channel_id))
            }

            notificationBuilder!!.setSound(Uri.parse(soundUri))
            notificationBuilder!!.setLights(resources.getColor(R.color.slide_blue), 3000, 3000)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder!!.setChannelId(getString(R.string.trip_low_importance_channel_id))
            }
            notificationBuilder!!.setSound(null)
            notificationBuilder!!.setVibrate(null)
        }
    }

    /**
     * Uses activeNetworkInfo; a network that exists but is not connected counts as offline.
     */
    fun isNetworkConnected(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    fun startStepIconLoader() {
        // Icon loading runs off the main thread; the Fresco callbacks then run on the main thread
        // and post notifications from it.
        Thread(
            Runnable { this.loadStepIcons() }
        ).start()
    }

    companion object {
        /**
         * Held in the companion, so it is shared across instances. onCreate sets it, and onDestroy
         * unregisters whichever receiver it holds.
         */
        var bgTrackingReceiver: BroadcastReceiver? = null
        /**
         * Logs background_tracking_toggle with the city bundle from C.Companion.G, the source and
         * the choice; a null choice is logged as false.
         */
        fun logBackgroundTrackingToggle(
            context: Context,
            configCiudad: ConfigCiudad,
            bgTrackingIsEnabled: Boolean?,
            from: String
        ) {
            val bundle = C.Companion.G(configCiudad)
            bundle.putString("from", from)
            bundle.putBoolean(
                "is_background_tracking_enabled",
                bgTrackingIsEnabled == true
            )
            l0.O0(context, "background_tracking_toggle", bundle)
        }

        // The routine summary screen (start) and the routine notification (startTrip) log the
        // background-tracking choice under these names.
        fun start(context: Context, configCiudad: ConfigCiudad, bgTrackingIsEnabled: Boolean?, from: String) =
            logBackgroundTrackingToggle(context, configCiudad, bgTrackingIsEnabled, from)

        fun startTrip(context: Context, configCiudad: ConfigCiudad, bgTrackingIsEnabled: Boolean?, from: String) =
            logBackgroundTrackingToggle(context, configCiudad, bgTrackingIsEnabled, from)

        private const val tag = "TripCompanionService"

        // Posts the heartbeat body to the given endpoint and prints the server result.
        private fun postTripHeartbeat(url: String, body: JSONObject) {
            try {
                val response = h.r(url, body, "POST", com.microsoft.clarity.L4.a.a.toInt(), null)
                if (response != null) {
                    println("pushTripHeartbeat = " + response.get("result"))
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }

        // Sends the heartbeat body with PUT to the tripMode endpoint and prints the server result.
        private fun putTripHeartbeat(body: JSONObject) {
            // The base URL comes from h.g(); a null response returns without printing.
            val url = h.g() + "tripMode/pushTripHeartbeat"
            println("url = " + url)
            try {
                val response = h.r(url, body, "PUT", com.microsoft.clarity.L4.a.a.toInt(), null)
                    ?: return
                println("pushTripHeartbeat = " + response.get("result"))
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
    }

    /**
     * Tipo de step a mostrar en notificación
     */
    enum class StepType {
        /**
         * Passed to l0.s0 when step bitmaps are built: INIT_WALK for the first walking step, WALK
         * for later ones, ON_TRIP for transit headers and STOP_WAIT for wait steps.
         */
        WALK, STOP_WAIT, ON_TRIP, INIT_WALK
    }

    /**
     * Para setear el ícono de tripStep conforme sea el Intent
     */
    class OnTripBitmapSubscriber(private val dataSource: DataSource<CloseableReference<CloseableImage>>,
                                 private val request: ImageRequest,
                                 private val step: LegNotifStep,
                                 private val type: TransportType?,
                                 private val tripCompanionService: TripCompanionService) : BaseBitmapDataSubscriber() {

        /**
         * Acts only once the data source has finished. The bitmap is copied, l0.x1 is applied to
         * the copy with colorPrimary for stepBitmap, and the copy is recycled. When the step's leg
         * is l0.r, the step becomes current and is posted silently with its own description.
         */
        override fun onNewResultImpl(bitmap: Bitmap?) {
            if (dataSource.isFinished) {
                if (bitmap == null) return
                val clonedBitmap = bitmap.copy(bitmap.config, true)
                step.stepHeaderBitmap = l0.s0(
                    StepType.ON_TRIP,
                    null,
                    tripCompanionService.applicationContext
                )
                step.stepBitmap = l0.x1(
                    clonedBitmap,
                    tripCompanionService.resources.getColor(R.color.colorPrimary)
                )
                clonedBitmap.recycle()

                if (step.leg == l0.r) {
                    tripCompanionService.soundEnabled = false
                    l0.w = step
                    tripCompanionService.broadcastCurrentStep()
                    tripCompanionService.mNotificationManager.notify(
                        2000,
                        tripCompanionService.buildNotification(
                            l0.w.title,
                            step.desc,
                            l0.w.stepHeaderBitmap,
                            l0.w.stepBitmap
                        )
                    )
                }
            }
        }

        /**
         * A failed load leaves the step without a transit icon.
         */
        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        }
    }

    /**
     * Para setear el ícono de waitStep conforme sea el Intent
     */
    class WaitBitmapSubscriber(private val dataSource: DataSource<CloseableReference<CloseableImage>>,
                               private val request: ImageRequest,
                               private val step: WaitNotifStep,
                               private val type: TransportType?,
                               private val tripCompanionService: TripCompanionService) : BaseBitmapDataSubscriber() {
        /**
         * Same flow for wait steps: the fetched icon becomes the header and l0.s0 builds the step
         * bitmap from the stop. The step becomes current when its stop is l0.u.
         */
        override fun onNewResultImpl(bitmap: Bitmap?) {
            if (dataSource.isFinished) {
                if (bitmap == null) return
                val clonedBitmap = bitmap.copy(bitmap.config, true)
                step.stepHeaderBitmap = l0.x1(
                    clonedBitmap,
                    tripCompanionService.resources.getColor(R.color.colorPrimary)
                )
                step.stepBitmap = l0.s0(
                    StepType.STOP_WAIT,
                    step.stop,
                    tripCompanionService.applicationContext
                )
                clonedBitmap.recycle()
                if (step.stop == l0.u) {
                    tripCompanionService.soundEnabled = false
                    l0.w = step
                    tripCompanionService.broadcastCurrentStep()
                    tripCompanionService.mNotificationManager.notify(
                        2000,
                        tripCompanionService.buildNotification(
                            l0.w.title,
                            l0.w.desc,
                            l0.w.stepHeaderBitmap,
                            l0.w.stepBitmap
                        )
                    )
                }
            }
        }

        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        }
    }

    /**
     * Named after the action the notification offers: STOP_SHARING while sharing, START_SHARING
     * while not. ENABLED_GPS and ENABLED_CONNECTION replace them while location or connectivity is
     * missing.
     */
    enum class SharingState {
        STOP_SHARING, START_SHARING, ENABLED_GPS, ENABLED_CONNECTION
    }

    /**
     * Names the background-tracking action the notification shows; bgTrackingReceiver flips it on
     * each tap.
     */
    enum class BgTrackingState {
        ENABLE_BACKGROUND_TRACKING, DISABLE_BACKGROUND_TRACKING
    }

    /**
     * Gives bound clients in the same process direct access to the service instance.
     */
    inner class LocalBinder : Binder() {
        fun getService(): TripCompanionService = this@TripCompanionService
    }

    /**
     * Distingue notificaciones ongoing de servicio vs. notificación de encuesta de satisfacción.
     */
    enum class NotificationKind {
        SERVICE_NOTIFICATION,
        SATISFACTION_NOTIFICATION
    }

    /**
     * Determina si se consideran todos los legs o solo los de transporte al buscar el leg más
     * cercano
     */
    enum class LegScope {
        ONLY_TRIPS,
        ALL
    }

    private suspend fun submitSearchResult() {
        O.w(configCiudad, searchResult as CommonResult)
    }

    /**
     * Ascending by stopOrder. Example: orders 3 and 7 compare as -4, so 3 sorts first.
     */
    object StopOrderComparator : Comparator<Stop> {
        override fun compare(first: Stop, second: Stop): Int {
            return first.stopOrder - second.stopOrder
        }
    }
}
