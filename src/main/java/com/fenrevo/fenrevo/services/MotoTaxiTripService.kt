/*
 * Keeps a moto-taxi trip running as a foreground service: it polls the trip's status on a timer,
 * moves the shared trip state forward, and shows that state in one ongoing notification and in
 * local broadcasts. onStartCommand stores the addresses, search result, driver and ride id from
 * its intent and posts the notification, while onCreate starts the DriverPositionTimer, and each
 * tick of that timer launches startTripStatusJob. Each job refreshes the driver's position, may
 * advance SearchResultDetailsActivity.tripStatus, recomputes the arrival time, broadcasts
 * "mototaxi" and reposts notification 2003 through buildTripNotification. The notification's
 * action sends "live-service-stopped", which the service's own receiver turns into TRIP_CANCELED
 * or TRIP_FINISHED before stopping the service.
 */
package com.fenrevo.fenrevo.services

import android.app.Notification
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.MotoTaxiDriver
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.network.SearchResultDetails
import com.microsoft.clarity.utils.ActivityNavigator
import com.microsoft.clarity.utils.AnalyticsLogger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import pe.treep.app.R
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class MotoTaxiTripService : Service() {

    private lateinit var mNotificationManager: NotificationManager

    private var rideId: String? = null

    private var searchResult: SearchResult? = null

    private var receiver: BroadcastReceiver? = null

    /**
     * Read once from remote config when the service is created. It is compared with the result of
     * AnalyticsLogger.distanceBetween, so both must use the same unit.
     */
    private var proximityThreshold = FirebaseRemoteConfig.getInstance().getLong("driver_proximity_threshold")

    private val binder = LocalBinder()

    /**
     * Status seen by the previous status job. Comparing it with the current tripStatus tells a job
     * whether the state has just changed, and only a change gets the high-importance channel.
     */
    private var tripState = SearchResultDetailsActivity.TripState.ASSIGNED_DRIVER

    // The count down timer has 60 minutes length
    private lateinit var motoTaxiCountDownTimer: CountDownTimer

    /**
     * Requests the trip status on every tick
     */
    private class DriverPositionTimer(
        millisInFuture: Long,
        countDownInterval: Long,
        private val service: MotoTaxiTripService
    ) : CountDownTimer(millisInFuture, countDownInterval) {

        /**
         * Handle to the most recent status request. Each tick replaces it, so at most the newest
         * request is referenced here.
         */
        private var job: Deferred<Unit>? = null

        override fun onTick(millisUntilFinished: Long) {
            // A new request is launched whether or not the previous one has completed
            if (job?.isCompleted == true)
                job = service.startTripStatusJob()
            else
                job = service.startTripStatusJob()
        }

        override fun onFinish() {}
    }

    /**
     * Carries no members, so a bound client only receives a handle and cannot call into the
     * service through it.
     */
    inner class LocalBinder : Binder()

    // Parent of the status requests, so that those still running end with the service
    private val statusJobs = SupervisorJob()

    /**
     * Runs on Dispatchers.Default as a child of statusJobs, so onDestroy cancels any request still
     * in flight. Nothing awaits the returned Deferred, and it needs rideId and searchResult from
     * onStartCommand as well as a city config.
     */
    private fun startTripStatusJob() = GlobalScope.async(Dispatchers.Default + statusJobs) {
        /**
         * A null trip leaves the driver's last known position and pickup duration unchanged, and
         * the rest of the job still runs on the old values.
         */
        val trip = SearchResultDetails.fetchMotoTaxiTripStatus(CityData.instance.config?.cityId!!, rideId!!)
        trip?.let {
            // Get current driver's position
            currentDriver?.driverLat = it.lat
            currentDriver?.driverLng = it.lng

            // Update the driver's time to reach the pickup point
            currentDriver?.driverToPickupDuration = it.distanceToStartPointMs

        }

        /**
         * Despite its name, this holds a notification channel id, and the channel decides how
         * loudly the notification alerts. Low is the default for every tick that sees no change of
         * state.
         */
        var importance = "low-notifications-during-moto-taxi-trip-channel-id"
        if (SearchResultDetailsActivity.tripStatus == SearchResultDetailsActivity.TripState.ASSIGNED_DRIVER) {
            val userPos = LatLng(UalabeeUser.getInstance().location.latitude, UalabeeUser.getInstance().location.longitude)
            // The driver's position has just been refreshed above, so the distance is measured
            // against the latest fix.
            val driverPos = LatLng(currentDriver!!.driverLat, currentDriver!!.driverLng)
            val distToDriver = AnalyticsLogger.distanceBetween(userPos, driverPos)
            // The first tick that finds the driver within the threshold flips the status to
            // DRIVER_ARRIVED and alerts on the important channel. Later ticks see DRIVER_ARRIVED,
            // which matches none of the branches here, so they stay low.
            if (distToDriver <= proximityThreshold) {
                if (SearchResultDetailsActivity.tripStatus == SearchResultDetailsActivity.TripState.ASSIGNED_DRIVER) {
                    importance = "important-notifications-during-moto-taxi-trip-channel-id"
                    SearchResultDetailsActivity.tripStatus =
                        SearchResultDetailsActivity.TripState.DRIVER_ARRIVED
                    // In simulation mode the rest of the trip is played on the main thread: 10 s
                    // after arrival the trip starts, but only if the status is still
                    // DRIVER_ARRIVED, and 10 s after that it finishes.
                    if (SearchResultDetails.isTripSimulationEnabled()) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (SearchResultDetailsActivity.tripStatus == SearchResultDetailsActivity.TripState.DRIVER_ARRIVED) {
                                // Trip started and is currently heading to destination
                                SearchResultDetailsActivity.tripStatus =
                                    SearchResultDetailsActivity.TripState.TRIP_STARTED
                                importance = "important-notifications-during-moto-taxi-trip-channel-id"

                                Handler(Looper.getMainLooper()).postDelayed({
                                    // Driver has arrived to destination point
                                    SearchResultDetailsActivity.tripStatus =
                                        SearchResultDetailsActivity.TripState.TRIP_FINISHED

                                    importance = "important-notifications-during-moto-taxi-trip-channel-id"
                                }, 10000)
                            }
                        }, 10000)
                    }
                } else {
                    importance = "low-notifications-during-moto-taxi-trip-channel-id"
                }
            }
        } else if (SearchResultDetailsActivity.tripStatus == SearchResultDetailsActivity.TripState.TRIP_STARTED) {
            // Alerts only on the first tick after the move from DRIVER_ARRIVED. For example, tick
            // N sees TRIP_STARTED while tripState is DRIVER_ARRIVED and gets the important
            // channel, tripState then becomes TRIP_STARTED, and tick N+1 gets the low channel.
            importance =
                if (tripState == SearchResultDetailsActivity.TripState.DRIVER_ARRIVED)
                    "important-notifications-during-moto-taxi-trip-channel-id"
                else
                    "low-notifications-during-moto-taxi-trip-channel-id"
        } else if (SearchResultDetailsActivity.tripStatus == SearchResultDetailsActivity.TripState.TRIP_FINISHED) {
            // Same first-tick rule for the move from TRIP_STARTED to TRIP_FINISHED.
            importance =
                if (tripState == SearchResultDetailsActivity.TripState.TRIP_STARTED)
                    "important-notifications-during-moto-taxi-trip-channel-id"
                else
                    "low-notifications-during-moto-taxi-trip-channel-id"
        }
        /**
         * Recorded only after the channel is chosen, so the next tick can detect a change. A null
         * shared status counts as ASSIGNED_DRIVER.
         */
        tripState = SearchResultDetailsActivity.tripStatus ?: SearchResultDetailsActivity.TripState.ASSIGNED_DRIVER

        // Compute arrivalTime until the trip starts; from then on it stays at the start plus the duration
        if (arrivalTime == null || tripState < SearchResultDetailsActivity.TripState.TRIP_STARTED) {
            // Now plus the trip duration in seconds, shown as 24-hour HH:mm. For example, at 14:50
            // with a duration of 1500 s the value is "15:15".
            val c = Calendar.getInstance()
            c.add(Calendar.SECOND, searchResult!!.duration.toInt())
            val hour = c.get(Calendar.HOUR_OF_DAY)
            val minute = c.get(Calendar.MINUTE)
            arrivalTime = String.format("%02d:%02d", hour, minute)
        }

        // Notify all interested parties in MotoTaxiTripService's data
        val localIntent = Intent("mototaxi").apply {
            // Receivers get the refreshed driver position and the arrival time.
            putExtra("moto-taxi-driver", currentDriver)
            putExtra("arrival-time-to-destination", arrivalTime)
        }
        LocalBroadcastManager
            .getInstance(this@MotoTaxiTripService)
            .sendBroadcast(localIntent)
        /**
         * Uses the same id as startForeground, so each job replaces the foreground notification
         * instead of adding another one.
         */
        mNotificationManager.notify(
            2003,
            buildTripNotification(this@MotoTaxiTripService, importance)
        )
    }

    /**
     * Builds the service's foreground notification
     */
    private fun buildTripNotification(
        context: Context,
        importance: String
    ): Notification {
        // Prepare data to be shown in the notification
        var notificationTitle =
            "Inicio de viaje en ${(currentDriver!!.driverToPickupDuration / 60_000.0f).roundToInt()} min"
        var notificationContent = "Espera en $startAddress"
        var cancelTitle = context.getString(R.string.cancel)

        // The defaults apply before the driver arrives and in any state not listed below. The
        // title turns driverToPickupDuration from milliseconds into whole minutes, so 200000 ms /
        // 60000 = 3.33 rounds to 3.
        when (SearchResultDetailsActivity.tripStatus) {
            SearchResultDetailsActivity.TripState.DRIVER_ARRIVED -> {
                notificationTitle = context.getString(R.string.driver_arrived_title)
                notificationContent = context.getString(
                    R.string.driver_arrived_desc,
                    currentDriver?.displayName,
                    currentDriver?.vehiclePlate,
                    startAddress
                )
            }

            SearchResultDetailsActivity.TripState.TRIP_STARTED -> {
                notificationTitle = context.getString(R.string.trip_started_title, arrivalTime)
                notificationContent = context.getString(R.string.trip_started_desc, endAddress)
            }

            SearchResultDetailsActivity.TripState.TRIP_FINISHED -> {
                notificationTitle = context.getString(R.string.trip_finished_title)
                notificationContent = context.getString(R.string.trip_finished_desc, endAddress)

                // Trip has finished so it is safe to stop our position count down timer
                motoTaxiCountDownTimer.cancel()
                // This label no longer matches R.string.cancel, so the action's broadcast carries
                // is_canceled = false and the receiver marks the trip finished rather than
                // canceled.
                cancelTitle = context.getString(R.string.finish_routine_setup)
            }

            else -> {}
        }

        // Build a pending intent that opens SearchResultDetailsActivity
        val resultDetailsActivity =
            Intent(context, SearchResultDetailsActivity::class.java).apply {
                // Tapping the notification reopens the details screen with the full trip context,
                // including the current driver and arrival time.
                putExtra("extra-result", searchResult)
                putExtra("extra-config-ciudad", CityData.instance.config)
                putExtra("result-type", 9)
                putExtra("extra-start-location-address", startAddress)
                putExtra("extra-end-location-address", endAddress)
                putExtra("arrival-time-to-destination", arrivalTime)
                putExtra("moto-taxi-driver", currentDriver)
                putExtra("moto-taxi-ride-id", rideId)
                // Both ends come from the first leg of searchResult only.
                putExtra(
                    "position-a",
                    LatLng(searchResult!!.legs[0].from.lat, searchResult!!.legs[0].from.lon)
                )
                putExtra(
                    "position-b",
                    LatLng(searchResult!!.legs[0].to.lat, searchResult!!.legs[0].to.lon)
                )
            }

        val pendingIntentFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                // FLAG_UPDATE_CURRENT with request code 0 makes each rebuild replace the extras of
                // the earlier pending intent instead of creating a new one.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT

        val resultDetailsPendingIntent = PendingIntent.getActivity(
            context,
            0,
            resultDetailsActivity,
            pendingIntentFlags
        )
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

        // Notification channel groups exist from Android 8.0 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannelGroup(
                NotificationChannelGroup(
                    "trip-in-moto-taxi-group-id",
                    "Notificaciones durante un viaje en MotoTaxi"
                )
            )
        }
        // Both channels are set up on every build, because the importance argument can choose
        // either of them for this notification.
        AnalyticsLogger.createNotificationChannel(
            "important-notifications-during-moto-taxi-trip-channel-id",
            "Notificaciones importantes durante un viaje en MotoTaxi",
            NotificationManager.IMPORTANCE_HIGH,
            false,
            true,
            context,
            notificationManager,
            "trip-in-moto-taxi-group-id"
        )
        AnalyticsLogger.createNotificationChannel(
            "low-notifications-during-moto-taxi-trip-channel-id",
            "Notificaciones de baja importancia durante un viaje en MotoTaxi",
            NotificationManager.IMPORTANCE_LOW,
            false,
            true,
            context,
            notificationManager,
            "trip-in-moto-taxi-group-id"
        )

        // Build a pending intent that is sent when the notification's action is tapped
        val serviceStopIntent = Intent("live-service-stopped").apply {
            // True in every state except TRIP_FINISHED, because only that branch changes
            // cancelTitle.
            putExtra(
                "is_canceled",
                cancelTitle == context.getString(R.string.cancel)
            )
        }
        // Targets the "live-service-stopped" action that onCreate registers the receiver for.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            serviceStopIntent,
            pendingIntentFlags
        )
        val action =
            NotificationCompat.Action.Builder(
                R.drawable.ic_cancel,
                cancelTitle,
                pendingIntent
            ).build()

        // The channel passed in decides the alert level. setOngoing keeps the notification from
        // being swiped away while the service runs.
        return NotificationCompat.Builder(context, importance)
            .setSmallIcon(R.drawable.ic_small_icon_transparent_drawable)
            .setContentTitle(notificationTitle)
            .setContentText(notificationContent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(resultDetailsPendingIntent)
            .setColor(context.resources.getColor(R.color.colorPrimary))
            .setColorized(false)
            .setAutoCancel(true)
            .setOngoing(true)
            .addAction(action)
            .build()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        // Runs for 60 minutes with a tick interval from remote config. onFinish does nothing, so
        // polling simply stops when the hour is over.
        motoTaxiCountDownTimer = DriverPositionTimer(
            TimeUnit.MINUTES.toMillis(60),
            FirebaseRemoteConfig.getInstance().getLong("driver_position_count_down_interval"),
            this
        )
        motoTaxiCountDownTimer.start()

        // Handles the notification's action. It stops the service first, which leads to onDestroy
        // unregistering this receiver and cancelling the timer and pending jobs.
        receiver = object: BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                stopForeground(true)
                stopSelf()

                // Check whether the trip was canceled from the notification
                SearchResultDetailsActivity.tripStatus = if (intent.getBooleanExtra(
                        "is_canceled",
                        false
                    )
                ) {
                    // Logs the cancellation with the city's data and marks its origin as the
                    // notification.
                    val log = ActivityNavigator.getCityBundle(
                        CityData.instance.config
                    ).apply {
                        putString("taxi_ride_id", rideId)
                        putString("from", "notification")
                    }
                    AnalyticsLogger.logEvent(context, "moto_taxi_canceled", log)
                    // Launched on GlobalScope rather than under statusJobs, so onDestroy's cancel
                    // does not stop the server-side cancellation.
                    GlobalScope.launch {
                        SearchResultDetails.cancelMotoTaxiTrip(
                            CityData.instance.config!!.cityId,
                            rideId!!,
                            userId = null,
                            localizator = null
                        )
                    }
                    SearchResultDetailsActivity.TripState.TRIP_CANCELED
                } else {
                    SearchResultDetailsActivity.TripState.TRIP_FINISHED
                }

                // Carries no extras, so receivers learn only that tripStatus has changed, not the
                // driver or arrival time.
                val localIntent = Intent("mototaxi")
                LocalBroadcastManager
                    .getInstance(this@MotoTaxiTripService)
                    .sendBroadcast(localIntent)
            }
        }
        // Both paths register the receiver as not exported, so the intent filter matches only
        // broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, IntentFilter(
                "live-service-stopped"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else
            ContextCompat.registerReceiver(this, receiver, IntentFilter(
                "live-service-stopped"), ContextCompat.RECEIVER_NOT_EXPORTED
            )
    }

    /**
     * Undoes what onCreate set up: the receiver, the polling timer, and any status requests still
     * running under statusJobs.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        motoTaxiCountDownTimer.cancel()
        statusJobs.cancel()
    }

    /**
     * Arrival time at the destination as HH:mm. It is null until the first status job runs, and it
     * stays fixed once the trip has started.
     */
    private var arrivalTime: String? = null

    /**
     * Overwrites the shared addresses and driver on each start. Missing addresses fall back to the
     * generic origin and destination strings.
     */
    override fun onStartCommand(
        intent: Intent,
        flags: Int,
        startId: Int
    ): Int {
        // Try to get startLocation's human-readable address
        startAddress =
            intent.getStringExtra("start-address") ?:
            resources.getString(R.string.origin)

        // Try to get endLocation's human-readable address
        endAddress =
            intent.getStringExtra("end-address") ?:
            resources.getString(R.string.destination)

        searchResult =
            intent.getParcelableExtra<SearchResult>("extra-result")
        currentDriver =
            intent.getParcelableExtra<MotoTaxiDriver>("moto-taxi-driver")
        rideId =
            intent.getStringExtra("moto-taxi-ride-id")

        // A driver and a search result are both required, because buildTripNotification
        // dereferences them. Without either one the service stops at once.
        return if (currentDriver != null && searchResult != null) {
            startTripForeground()
            // If the process is killed, the system redelivers this same intent, so the trip extras
            // are read again on restart.
            START_REDELIVER_INTENT
        } else {
            // Just destroy the service
            stopSelf()
            START_NOT_STICKY
        }
    }

    /**
     * Always uses the important channel, so the first notification of a trip alerts before any
     * status job has run.
     */
    fun startTripForeground() {
        val notification = buildTripNotification(
            this,
            "important-notifications-during-moto-taxi-trip-channel-id"
        )
        startForeground(
            2003,
            notification
        )
    }

    /**
     * Other components can read these, but only this service writes them. They are not cleared in
     * onDestroy, so they keep the last trip's values after the service stops.
     */
    companion object {
        // Trip data shared with other components
        var startAddress: String? = null
            private set
        var endAddress: String? = null
            private set
        var currentDriver: MotoTaxiDriver? = null
            private set
    }
}
