package com.fenrevo.fenrevo.fragments

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.activities.RouteDetailsActivity
import com.fenrevo.fenrevo.activities.RouteFrequenciesActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.activities.StopTimesActivity
import com.fenrevo.fenrevo.activities.WebViewActivity
import com.fenrevo.fenrevo.behaviors.ExtendedFabScrollBehavior
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import com.fenrevo.fenrevo.objects.StopPicture
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.getkeepsafe.taptargetview.TapTarget as b
import com.getkeepsafe.taptargetview.TapTargetSequence as c
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.L4.i
import com.microsoft.clarity.N4.b2
import com.microsoft.clarity.N4.n
import com.microsoft.clarity.Q4.B0
import com.microsoft.clarity.Q4.R0
import com.microsoft.clarity.Q4.q0
import com.microsoft.clarity.c5.B
import com.microsoft.clarity.c5.F
import com.microsoft.clarity.c5.G
import com.microsoft.clarity.c5.H
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.L
import com.microsoft.clarity.d5.O
import com.microsoft.clarity.d5.l0
import java.io.File
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import pe.treep.app.R

class StopDetailsFragment : Fragment() {
    /**
     * Read in onAttach, before onCreate and onCreateView need it; it holds the first-open flag,
     * the showcase flag and the arrival-info flag, and is read for the ex_new_report_fab switch.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Set from the parcelable arguments in onCreate; its arrivals list is changed in place by
     * onCreateView (feedback placeholder) and by every arrival refresh, and the adapter is handed
     * that same list.
     */
    private lateinit var stop: Stop
    private lateinit var configCiudad: ConfigCiudad
    /**
     * Created in onCreateView only when stop.arrivals is non-null; onResume and refreshArrivals
     * both use it.
     */
    private lateinit var arrivalAdapter: n
    /**
     * Color of the stop's transport type, or null; it is logged as stop and line color, and
     * refreshStop logs its event only when it is non-null.
     */
    private var transportColor: String? = null
    private lateinit var showcaseSequence: c
    lateinit var binding: R0
    /**
     * Calls refreshPeriodically; built once in onCreateView and scheduled at a fixed 30-second
     * rate by each onResume.
     */
    private var refreshRunnable: Runnable? = null
    /**
     * Preference key that reads true only on the first onCreateView after the key was absent, and
     * false on every later one; see the toggle in onCreateView.
     */
    private val firstOpenKey: String = "stop_first_open"
    private var logTag: String = "StopDetailsFragment"
    /**
     * Created fresh in each onResume and shut down in onPause, because a shut-down executor
     * accepts no new tasks; onPause therefore relies on onResume having run first.
     */
    private lateinit var executor: ScheduledExecutorService
    private lateinit var stopPicturePagerAdapter: b2
    /**
     * Set by onActivityResult to the gallery or camera picture, and reused with pictureFromGallery
     * by onRequestPermissionsResult to retry the upload from the same source.
     */
    private var pictureUri: Uri? = null
    private var pictureFromGallery = false
    /**
     * Completed by requestPictures on behalf of the current fetch; fetchPictures replaces it with
     * a new source on each call, so a source already settled by an earlier fetch is not reused.
     */
    private var pictureSource = TaskCompletionSource<Any?>()

    /**
     * Preferences are obtained here so they exist before onCreate and onCreateView read them.
     */
    override fun onAttach(context: Activity) {
        super.onAttach(context)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both arguments must be present, as newInstance puts them; if either is missing, stop or
        // configCiudad stays uninitialized and the first access in onCreateView throws.
        if (arguments != null) {
            val arguments = requireArguments()
            arguments.getParcelable<Stop>("stop")?.let { stop = it }
            arguments.getParcelable<ConfigCiudad>("config-ciudad")?.let { configCiudad = it }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        binding = R0.c(inflater, container, false)

        transportColor = stop.transportType?.color

        // Toggles the first-open flag: an absent key becomes true, and any later visit writes
        // false. So only on the very first open does the flag read true in the branch below.
        if (!sharedPreferences.contains(firstOpenKey)) {
            sharedPreferences.edit().putBoolean(firstOpenKey, true).apply()
        } else {
            sharedPreferences.edit().putBoolean(firstOpenKey, false).apply()
        }

        binding.o.configCiudad = configCiudad
        binding.o.stop = stop
        binding.o.initialize()

        // Calendar.DAY_OF_WEEK gives 1 for Sunday through 7 for Saturday; the value is compared
        // with SATURDAY and SUNDAY by the weekend banner logic and logged as day_of_week.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        binding.x.setOnClickListener { showWeekendTimesInfo(this, today, it) }

        // With the new-interface flag on, a first open shows the arrival info dialog at once with
        // displayFaq true and skips the banner setup, while later opens set up the banner in
        // new-interface mode. With the flag off the banner is set up in old mode.
        if (FirebaseRemoteConfig.getInstance().getBoolean("show_arrivals_new_interface")) {
            if (sharedPreferences.getBoolean(firstOpenKey, true)) {
                showArrivalInfoDialog(true)
            } else {
                setupArrivalTimeInfo(today, true)
            }
        } else {
            setupArrivalTimeInfo(today, false)
        }

        binding.q.setPageTransformer(true, i())
        // Pictures are fetched only when the city config enables them and the stop has an id;
        // otherwise binding.q is hidden. The listener runs once the fetch settles: a failed task
        // hides binding.q, a detached fragment changes nothing, and a null result also hides it.
        if (configCiudad.conf.stopPicturesEnabled && stop.stopId != null) {
            stop.stopId?.let {
                fetchPictures(configCiudad.cityId, it).addOnCompleteListener { task: Task<Any?> ->
                    if (!task.isSuccessful) {
                        binding.q.visibility = View.GONE
                        return@addOnCompleteListener
                    }
                    if (!isAdded || activity == null) {
                        return@addOnCompleteListener
                    }
                    if (task.result != null) {
                        // The result replaces the companion-wide stopPictures list, which
                        // onActivityResult and onRequestPermissionsResult later add to at the
                        // front.
                        stopPictures = task.result as ArrayList<StopPicture>
                        // Hide pictures uploaded by blocked users
                        stopPictures.removeAll { picture ->
                            UalabeeUser.getInstance().blockedUsers.any { blockedUser ->
                                blockedUser.b() == picture.userId
                            }
                        }
                        // With no pictures left after filtering, binding.s is hidden but the
                        // adapter below is still attached with the empty list. Example: 3 pictures
                        // with 1 from a blocked user leave 2, so binding.s is set up with
                        // binding.q.
                        if (stopPictures.size == 0) {
                            binding.s.visibility = View.GONE
                        } else {
                            binding.s.setupWithViewPager(binding.q,true)
                        }

                        stopPicturePagerAdapter = b2(stopPictures, requireContext(), stop, configCiudad)
                        // The adapter is rebuilt whenever the picture list changes instead of
                        // being updated in place; the upload paths below follow the same pattern.
                        binding.q.adapter = stopPicturePagerAdapter

                    } else {
                        binding.q.visibility = View.GONE
                    }
                }
            }
            if (stop.stopId == null) {
                binding.q.visibility = View.GONE
            }
        } else {
            binding.q.visibility = View.GONE
        }

        binding.q.isEnabled = false
        val appCompatActivity = requireActivity()
        // Builds a one-target showcase on binding.u.w that is marked non-cancelable; both cancel
        // and finish save showcase-stop-arrival, which keeps the check further down from starting
        // it again.
        showcaseSequence = c(appCompatActivity).targets(
            b.forView(
                binding.u.w,
                getString(R.string.trip_details),
                getString(R.string.trip_details_showcase)
            ).outerCircleColor(R.color.black).targetCircleColor(R.color.holo_orange_light).titleTextColor(R.color.white).transparentTarget(true)
                .descriptionTextColor(R.color.white).cancelable(false).id(1)
        ).listener(object : c.Listener {
            override fun onSequenceStep(lastTarget: com.getkeepsafe.taptargetview.TapTarget, clicked: Boolean) {}
            override fun onSequenceCanceled(lastTarget: com.getkeepsafe.taptargetview.TapTarget) {
                sharedPreferences.edit().putBoolean("showcase-stop-arrival", true).apply()
            }
            override fun onSequenceFinish() {
                sharedPreferences.edit().putBoolean("showcase-stop-arrival", true).apply()
            }
        })

        binding.l.layoutManager = LinearLayoutManager(
            requireContext(), LinearLayoutManager.VERTICAL, false
        )
        // Uses R.drawable.divider when it resolves and otherwise keeps the decoration's default
        // divider.
        val dividerItemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        val divider = ContextCompat.getDrawable(requireContext(), R.drawable.divider)
        if (divider != null) {
            dividerItemDecoration.setDrawable(divider)
        }
        binding.l.addItemDecoration(dividerItemDecoration)


        refreshRunnable = Runnable {
            refreshPeriodically()
        }

        // With ex_new_report_fab off, a placeholder StopArrival flagged isFeedbackButton is
        // appended to stop.arrivals, the list later given to the adapter, and binding.n is hidden.
        // With it on, binding.n is shown with a scroll behavior and given the stop's feedback JSON
        // and city id instead. The placeholder is added before the adapter is built and stays in
        // the list through every refresh.
        if (!sharedPreferences.getBoolean("ex_new_report_fab", false)) {
            val stopArrival = StopArrival(HashMap<String, Any>())
            stopArrival.isFeedbackButton = true
            stop.arrivals?.add(stopArrival)
            binding.n.visibility = View.GONE
            binding.g.setPadding(0, 0, 0, 0)
        } else {
            binding.h.setPadding(0, 0, 0, 0)
            binding.n.visibility = View.VISIBLE
            val lp = binding.n.layoutParams as CoordinatorLayout.LayoutParams
            lp.behavior = ExtendedFabScrollBehavior(requireContext(), null)
            binding.n.layoutParams = lp
            binding.n.setStop(getStopFeedbackInfo())
            binding.n.setCityId(configCiudad.cityId)
        }

        // The adapter is built only when stop.arrivals is non-null. Of its callbacks, a shows an
        // occupancy dialog, b opens route details and logs a line click, and c logs a time click
        // and then routes to one of three screens.
        stop.arrivals?.let {
            arrivalAdapter = n(
                configCiudad.cityId, getStopFeedbackInfo(), it, requireContext(),
                object : l0.A {
                    // Occupancy text and icon come from l0.f0 and l0.e0 applied to the trip's
                    // crowdedAverage, with 0 used when that average is null.
                    override fun a(stopArrival: StopArrival) {
                        stopArrival.let {
                            val clickTripDialog = Dialog(requireContext())
                            clickTripDialog.setContentView(R.layout.dialog_average_occupancy)
                            clickTripDialog.window?.setBackgroundDrawableResource(R.color.transparent)
                            val occupancyStatus = clickTripDialog.findViewById<TextView>(R.id.online_users)
                            val occupancySubtitle = clickTripDialog.findViewById<TextView>(R.id.subtitle)
                            occupancySubtitle.setText(R.string.occupancy_dialog_desc_3)
                            val occupancyIcon = clickTripDialog.findViewById<ImageView>(R.id.occupancy_icon)
                            occupancyStatus.text = l0.f0(it.trip.crowdedAverage?:0)
                            occupancyIcon.setImageResource(l0.e0(it.trip.crowdedAverage?:0))

                            clickTripDialog.findViewById<Button>(R.id.btn_close).setOnClickListener{
                                clickTripDialog.dismiss()
                            }

                            clickTripDialog.show()
                        }
                    }
                    // Route details open first; the returned route supplies line_id, line_color
                    // and line_name, which are null when the trip has no route.
                    override fun b(stopArrival: StopArrival) {
                        val route = openRouteDetails(stopArrival)
                        val params = Bundle()
                        params.putString("user_id", UalabeeUser.getInstance().userId)
                        params.putString("os", "android")
                        // Location is added only when known, so lat and lng can be absent from the
                        // event.
                        UalabeeUser.getInstance().location?.let { location ->
                            params.putDouble("lat", location.latitude)
                            params.putDouble("lng", location.longitude)
                        }
                        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
                        params.putString("user_gender", UalabeeUser.getInstance().gender)
                        params.putString("city_id", configCiudad.cityId.toString())

                        params.putString("line_id",route?.routeId)
                        params.putString("line_color",route?.routeColor)
                        params.putString("line_name",route?.routeShortName)
                        params.putString("line_pathway","")

                        stop.stopLat?.let {stopLat-> params.putDouble("stop_lat",stopLat.toDouble())}
                        stop.stopLon?.let {stopLon-> params.putDouble("stop_lng",stopLon.toDouble())}
                        params.putString("stop_color",transportColor)

                        params.putString("stop_id",stop.stopId)

                        params.putString("arrival_freq","stopArrival.frecuencia")
                        params.putString("arrival_time",stopArrival.arrivalTime)
                        params.putString("trip_id",stopArrival.trip.tripId)
                        params.putString("trip_name",stopArrival.trip.tripHeadSign)
                        l0.O0(requireContext(), "stop_details_arrival_line_click", params)
                    }

                    override fun c(stopArrival: StopArrival) {
                        // Unlike b, this event starts from C.G(configCiudad) and adds is_realtime;
                        // the line color logged here is the stop's transport color, not the
                        // route's.
                        val params = C.G(configCiudad)
                        params.putString("line_id",stopArrival.trip.routeId)
                        params.putString("line_color",transportColor)
                        params.putString("line_name",stopArrival.trip.tripHeadSign)
                        params.putString("line_pathway","")

                        stop.stopLat?.let {stopLat-> params.putDouble("stop_lat",stopLat.toDouble())}
                        stop.stopLon?.let {stopLon-> params.putDouble("stop_lng",stopLon.toDouble())}
                        params.putString("stop_color",transportColor)

                        params.putString("stop_id",stop.stopId)

                        params.putString("arrival_freq","stopArrival.frecuencia")
                        params.putString("arrival_time",stopArrival.arrivalTime)
                        params.putString("trip_id",stopArrival.trip.tripId)
                        params.putString("trip_name",stopArrival.trip.tripHeadSign)
                        params.putBoolean("is_realtime",stopArrival.isRealtime)
                        l0.O0(requireContext(), "stop_details_arrival_time_click", params)

                        // Routing order: a realtime arrival in a city with the realtime hub opens
                        // route details and stops here. Otherwise a trip with at least one
                        // frequency entry opens the frequencies screen, and anything else opens
                        // the stop-times screen. Example: a non-realtime arrival whose trip has 2
                        // frequencies goes to RouteFrequenciesActivity; with a null or empty list
                        // it goes to StopTimesActivity.
                        if (stopArrival.isRealtime) {
                            val realtimeHubEnabled = configCiudad.conf.realtimeHubEnabled == true

                            if (realtimeHubEnabled) {
                                openRouteDetails(stopArrival)
                                return
                            }
                        }

                        if (stopArrival.trip.frequency != null
                            && (stopArrival.trip.frequency?.size ?: 0) > 0
                        ) {
                            val bus: Route? = stopArrival.trip.route
                            val intent = Intent(context, RouteFrequenciesActivity::class.java)
                            intent.putExtra("extra-route", bus)
                            intent.putExtra("extra-trip", stopArrival.trip)
                            intent.putExtra("extra-config-ciudad", configCiudad)
                            startActivity(intent)
                        } else {
                            val intent = Intent(requireContext(), StopTimesActivity::class.java)
                            intent.putExtra("extra-stop", stop)
                            intent.putExtra("extra-color", stopArrival.trip.route?.routeColor)
                            intent.putExtra("extra-config-ciudad", configCiudad)
                            intent.putExtra("extra-stop-arrival", stopArrival)
                            startActivity(intent)
                        }
                    }
                }, C.V(requireContext()),
                FirebaseRemoteConfig.getInstance().getBoolean(
                    "show_arrivals_new_interface"
                ), FirebaseRemoteConfig.getInstance().getBoolean(
                    "ex_routes_redesign"
                ), configCiudad, sharedPreferences.getBoolean("ex_new_report_fab",false)
            )
        }

        binding.l.adapter = arrivalAdapter
        // The showcase starts only while showcase-stop-arrival is unset or false and the
        // new-interface flag is off.
        if (!sharedPreferences.getBoolean(
                "showcase-stop-arrival",
                false
            ) && !FirebaseRemoteConfig.getInstance().getBoolean("show_arrivals_new_interface")
        ) {
            showcaseSequence.start()
        }
        // The refresh button runs a refresh outside the 30-second schedule and logs a refresh
        // event.
        binding.m.setOnClickListener { refreshStop(this, it) }

        return binding.root
    }

    /**
     * Starts a fresh picture fetch with a new pictureSource, status -1 and a retry count of 0, so
     * requestPictures begins with a request. The returned task mirrors pictureSource: success
     * passes the picture list through and failure passes its exception on.
     */
    fun fetchPictures(cityId: Int, stopId: String): Task<Any?> {
        pictureSource = TaskCompletionSource()
        val taskCompletionSource = TaskCompletionSource<Any?>()
        val status = AtomicInteger(-1)
        requestPictures(stopId, cityId, AtomicInteger(0), status).addOnCompleteListener { task: Task<Any?> ->
            if (task.isSuccessful) {
                taskCompletionSource.trySetResult(task.result)
            } else {
                task.exception?.let { taskCompletionSource.trySetException(it) }
            }
        }
        return taskCompletionSource.task
    }

    /**
     * Dispatches on status, which postPicturesRequest sets before calling back in: -1 and 2 start
     * a new request into pictureTask, 0 forwards pictureTask's result to pictureSource, 1 forwards
     * its exception, and any other value fails pictureSource. It always returns
     * pictureSource.task, so the caller sees one task across all retries.
     */
    fun requestPictures(
        stopId: String,
        cityId: Int,
        atomicNumberPost: AtomicInteger,
        status: AtomicInteger,
    ): Task<Any?> {
        when (status.get()) {
            -1 -> {
                pictureTask = startPictureRequest(stopId, cityId, atomicNumberPost, status)
            }

            0 -> {
                // pictureTask is the companion field, so this listens to whichever request was
                // stored last, shared by all instances.
                pictureTask?.addOnCompleteListener { task: Task<Any?> ->
                    pictureSource.trySetResult(task.result)
                }
            }

            1 -> {
                pictureTask?.addOnCompleteListener { task: Task<Any?> ->
                    task.exception?.let { pictureSource.trySetException(it) }
                }
            }

            2 -> {
                pictureTask = startPictureRequest(stopId, cityId, atomicNumberPost, status)
            }

            else -> {
                pictureSource.trySetException(Exception())
            }
        }
        return pictureSource.task
    }

    /**
     * Builds the JSON describing this stop and its distinct trips, which is handed to binding.n
     * and to the arrival adapter.
     */
    fun getStopFeedbackInfo(): JSONObject {
        val stopInfo = JSONObject()
        val stopTripsInfo = JSONArray()
        stopInfo.put("stop_id", stop.stopId)
        stopInfo.put("stop_code", stop.stopId)
        // Missing coordinates become 0.0; if converting to double throws, the catch stores the raw
        // values instead and reports the exception to Crashlytics.
        try {
            stopInfo.put(
                "stop_lat",
                if (stop.stopLat != null) stop.stopLat!!.toDouble() else 0.0
            )
            stopInfo.put(
                "stop_lon",
                if (stop.stopLon != null) stop.stopLon!!.toDouble() else 0.0
            )
        } catch (e: Exception) {
            stopInfo.put("stop_lat", stop.stopLat)
            stopInfo.put("stop_lon", stop.stopLon)
            e.printStackTrace()
            Log.e(logTag, e.toString(), e)
            FirebaseCrashlytics
                .getInstance()
                .log("E/" + logTag + "getStopFeedbackInfo:Line: " + l0.k0())
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        stopInfo.put("stop_name", stop.stopName)
        // Keeps only the first arrival for each shapeId, in list order, and a null shapeId counts
        // as one value. Example: shapeIds A, A, B, null, null keep three arrivals.
        stop.arrivals?.let { arrivals ->
            val seenShapeIds = HashSet<String?>()
            val filteredArrivals = ArrayList<StopArrival>()
            for (stopArrival in arrivals) {
                if (seenShapeIds.add(stopArrival.trip.shapeId)) {
                    filteredArrivals.add(stopArrival)
                }
            }
            for (stopArrival in filteredArrivals) {
                // Arrivals whose trip, route or shape id equals the literal string "null" are left
                // out of trips.
                if (stopArrival.trip.tripId != "null"
                    && stopArrival.trip.routeId != "null" && stopArrival.trip.shapeId != "null"
                ) {
                    val JSONObject = JSONObject()
                    JSONObject.put("trip_id", stopArrival.trip.tripId)
                    JSONObject.put("arrival_time", stopArrival.arrivalTime)
                    JSONObject.put("stop_sequence", stopArrival.stopSequence)
                    JSONObject.put("route_id", stopArrival.trip.routeId)
                    JSONObject.put("service_id", stopArrival.trip.serviceId.toString())
                    JSONObject.put("shape_id", stopArrival.trip.shapeId)
                    JSONObject.put("trip_headsign", stopArrival.trip.tripHeadSign)
                    JSONObject.put(
                        "route_short_name",
                        stopArrival.trip.route?.routeShortName
                    )
                    JSONObject.put(
                        "route_long_name", stopArrival.trip.route?.routeLongName
                    )
                    JSONObject.put("route_desc", stopArrival.trip.route?.routeDesc)
                    JSONObject.put("agency_id", stopArrival.trip.route?.agencyId)
                    JSONObject.put("route_type", stopArrival.trip.route?.routeType)
                    stopTripsInfo.put(JSONObject)
                }
            }
        }
        stopInfo.put("trips", stopTripsInfo)
        return stopInfo
    }

    /**
     * Handles picture results. Code 1 with RESULT_OK uploads the picked or captured picture behind
     * a non-cancelable loading dialog; code 1 with any result and code 2 then rebuild the picture
     * adapter from stopPictures at once, before any upload finishes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                val dialog = context?.let { Dialog(it) }
                val loadingBinding = B0.c(LayoutInflater.from(context))
                dialog?.setContentView(loadingBinding.root)
                dialog?.window?.setBackgroundDrawable(
                    context?.let { ColorDrawable(ContextCompat.getColor(it, R.color.transparent)) }
                )
                dialog?.setCancelable(false)
                dialog?.show()
                // A picture picked from the gallery comes as data; otherwise the captured image is used
                if (data != null && data.data != null) {
                    pictureUri = data.data
                    pictureFromGallery = true
                } else {
                    // The camera path gets a bitmap from L.b, writes it through l0.H to a
                    // timestamped .webp file in the app's external pictures directory, and uses
                    // that file's Uri.
                    pictureFromGallery = false
                    val bitmap = L.b(requireContext(), l0.p)
                    val picturesDir = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    val file = File(picturesDir, System.currentTimeMillis().toString() + "_original_tmp_stop_pic.webp")
                    l0.H(file, bitmap)
                    // From Android Q a content Uri from FileProvider is used, with an authority
                    // built from the package name twice, so package a.b gives a.b.a.b.provider;
                    // older versions use a plain file Uri. The authority must match a provider
                    // declared in the manifest or getUriForFile throws.
                    pictureUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        FileProvider.getUriForFile(
                            requireContext(),
                            activity?.packageName + "." + activity?.packageName + ".provider",
                            file
                        )
                    } else {
                        Uri.fromFile(file)
                    }
                }
                uploadStopPicture(requireContext(), pictureUri, configCiudad, stop, pictureFromGallery)
                    .addOnCompleteListener { task: Task<Any?> ->
                        if (task.isSuccessful && task.result != null && isAdded && activity != null) {
                            StopDetailsActivity.updateStopFirestoreId((task.result as StopPicture?)?.stopFirestoreId)
                            stopPictures.add(0, task.result as StopPicture)
                            binding.s.visibility = View.VISIBLE
                            stopPicturePagerAdapter = b2(stopPictures, requireContext(), stop, configCiudad)
                            binding.q.adapter = stopPicturePagerAdapter
                            binding.q.adapter?.notifyDataSetChanged()
                            binding.s.setupWithViewPager(binding.q, true)
                            dialog?.dismiss()
                        } else if (isAdded && activity != null) {
                            dialog?.dismiss()
                        }
                    }
            }
            // Runs for code 1 whatever the result code, rebuilding the adapter from the current
            // list; the upload listener above rebuilds it again if the upload succeeds.
            binding.s.visibility = View.VISIBLE
            stopPicturePagerAdapter = b2(stopPictures, requireContext(), stop, configCiudad)
            binding.q.adapter = stopPicturePagerAdapter
            binding.s.setupWithViewPager(binding.q, true)
        } else if (requestCode == 2) {
            binding.s.visibility = View.VISIBLE
            stopPicturePagerAdapter = b2(stopPictures, requireContext(), stop, configCiudad)
            binding.q.adapter = stopPicturePagerAdapter
            binding.s.setupWithViewPager(binding.q, true)
        }
    }

    /**
     * Request code 1 retries the upload with the Uri and source kept by the last onActivityResult,
     * with no loading dialog; a denial only shows a toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                uploadStopPicture(requireContext(), pictureUri, configCiudad, stop, pictureFromGallery)
                    .addOnCompleteListener { task: Task<Any?> ->
                        if (task.isSuccessful && task.result != null) {
                            StopDetailsActivity.updateStopFirestoreId((task.result as StopPicture?)?.stopFirestoreId)
                            stopPictures.add(0, task.result as StopPicture)
                            binding.s.visibility = View.VISIBLE
                            stopPicturePagerAdapter = b2(stopPictures, requireContext(), stop, configCiudad)
                            binding.q.adapter = stopPicturePagerAdapter
                            binding.s.setupWithViewPager(binding.q, true)
                        }
                    }
            } else {
                Toast.makeText(requireContext(), R.string.read_storage_permission_denied, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // shutdownNow stops further scheduled runs; a coroutine already launched in lifecycleScope
        // keeps running, because it is tied to the lifecycle and not to the executor.
        executor.shutdownNow()
    }

    /**
     * Redraws the list once, then starts a new executor that runs refreshRunnable immediately and
     * every 30 seconds. Example: resumed at t=0 and paused at t=65 s gives runs at 0, 30 and 60 s.
     */
    override fun onResume() {
        super.onResume()
        arrivalAdapter.notifyDataSetChanged()
        executor = Executors.newScheduledThreadPool(0)
        refreshRunnable?.let {
            executor.scheduleAtFixedRate(
                it,
                0, 30, TimeUnit.SECONDS
            )
        }
    }

    /**
     * Updates stop.arrivals in place on the IO dispatcher and returns nothing. With the realtime
     * hub enabled it uses only hub data; otherwise it uses per-city sources chosen by city id and
     * transport type id, and any other pair leaves arrivals unchanged.
     */
    private suspend fun loadArrivalTimes() {
        withContext(Dispatchers.IO) {
            val isRealtimeHubEnabled = configCiudad.conf.realtimeHubEnabled == true

            if (isRealtimeHubEnabled) {
                try {
                    // A null result from O.u ends the refresh with arrivals unchanged. Each item
                    // is read as a trip with routeId, directionId, realtimes and schedules, and is
                    // matched to the first arrival with the same route id and direction id;
                    // unmatched items are skipped.
                    val realtimeArrivals =
                        O.u(configCiudad.cityId, stop.stopId.orEmpty()) ?: return@withContext

                    for (j in 0 until realtimeArrivals.length()) {
                        val trip = realtimeArrivals.getJSONObject(j)
                        val realtimes = trip.getJSONArray("realtimes")
                        val schedules = trip.getJSONArray("schedules")

                        val stopArrival = stop.arrivals?.find {
                            it.trip.routeId == trip.getString("routeId")
                                    && it.trip.directionId == trip.getInt("directionId")
                        } ?: continue

                        // Both timestamp lists are sorted ascending, and isRealtime is true when
                        // the hub sent at least one realtime arrival.
                        val realtimesLongArray = LongArray(realtimes.length()) { index ->
                            realtimes.getJSONObject(index).getLong("realtimeArrival")
                        }.apply { sort() }

                        val schedulesLongArray = LongArray(schedules.length()) { index ->
                            schedules.getJSONObject(index).getLong("scheduledArrival")
                        }.apply { sort() }

                        stopArrival.isRealtime = realtimes.length() > 0
                        stopArrival.nextRealtimeArrivals = realtimesLongArray
                        // The first scheduled arrival is skipped
                        stopArrival.nextScheduledArrivals = when {
                            schedulesLongArray.size <= 1 -> longArrayOf()
                            else -> schedulesLongArray.copyOfRange(1, schedulesLongArray.size)
                        }

                    }

                } catch (e: Exception) {
                    // Any exception stops the loop, so trips handled before it keep their new
                    // values and later ones keep the old; it is logged and sent to Crashlytics.
                    e.printStackTrace()
                    Log.e(logTag, e.toString(), e)
                    FirebaseCrashlytics
                        .getInstance()
                        .log("E/" + logTag + "getArrivalTimes:Line: " + l0.k0())
                    FirebaseCrashlytics.getInstance().recordException(e)
                }

                // Hub cities never fall through to the per-city sources below.
                return@withContext
            }

            // Non-hub path: the stop id comes from the first arrival, or an empty id when there is
            // none, and without a transport type nothing is refreshed. Scheduled arrivals from G
            // are fetched before any city check.
            val stopId = stop.arrivals?.get(0)?.stopId ?: ""
            val transportType = stop.transportType ?: return@withContext
            val scheduledArrivals = G(stopId, transportType.transportTypeId, configCiudad.cityId).a()

            // Every branch follows one pattern: for each arrival, the first realtime item that
            // matches sets arrivalTime (when non-null) and isRealtime and skips the rest; failing
            // that, the first scheduled item matching the trip's shapeId does the same. Arrivals
            // matching neither keep their old values. Branches differ only in source and match
            // keys.
            when (configCiudad.cityId) {
                21 -> when (transportType.transportTypeId) {
                    1 -> {
                        // City 21, type 1: realtime match on route short name and headsign; the
                        // schedule fallback compares shapeId with the item's shapeId.
                        val realtimeArrivals = F(stopId).b()
                        stop.arrivals?.let { arrivals ->
                            for (arrival in arrivals) {
                                val match = realtimeArrivals?.firstOrNull {
                                    arrival.trip.route?.routeShortName == it.getString("routeShortName")
                                            && arrival.trip.tripHeadSign == it.getString("headsign")
                                }
                                if (match != null) {
                                    match.getString("arrivalTime")?.let { time -> arrival.arrivalTime = time }
                                    arrival.isRealtime = match.getBoolean("isRealtime")
                                    continue
                                }
                                val backup = scheduledArrivals?.firstOrNull {
                                    arrival.trip.shapeId == it.getString("shapeId")
                                }
                                if (backup != null) {
                                    backup.getString("arrivalTime")?.let { time -> arrival.arrivalTime = time }
                                    arrival.isRealtime = backup.getBoolean("isRealtime")
                                }
                            }
                        }
                    }

                    3 -> {
                        // City 21, type 3: realtime match on route id and direction id; the
                        // schedule fallback compares the trip's shapeId with the item's routeId.
                        val realtimeArrivals = B(stopId).a()
                        stop.arrivals?.let { arrivals ->
                            for (arrival in arrivals) {
                                // Route ids may carry a prefix separated by ':'
                                var routeId = arrival.trip.routeId
                                // Example: agency:42 gives 42; only the second segment is kept, so
                                // a:b:c gives b.
                                if (arrival.trip.routeId.contains(':')) {
                                    routeId = arrival.trip.routeId.split(':')[1]
                                }
                                val match = realtimeArrivals?.firstOrNull {
                                    routeId == it.getString("routeId")
                                            && arrival.trip.directionId == it.getInt("directionId")
                                }
                                if (match != null) {
                                    match.getString("arrivalTime")?.let { time -> arrival.arrivalTime = time }
                                    arrival.isRealtime = match.getBoolean("isRealtime")
                                    continue
                                }
                                val backup = scheduledArrivals?.firstOrNull {
                                    arrival.trip.shapeId == it.getString("routeId")
                                }
                                if (backup != null) {
                                    backup.getString("arrivalTime")?.let { time -> arrival.arrivalTime = time }
                                    arrival.isRealtime = backup.getBoolean("isRealtime")
                                }
                            }
                        }
                    }

                    4 -> {
                        // City 21, type 4: a realtime match needs both shapeId equal to the item's
                        // routeId and tripId equal to its tripId.
                        val realtimeArrivals = H(stopId).a()
                        stop.arrivals?.let { arrivals ->
                            for (arrival in arrivals) {
                                val match = realtimeArrivals?.firstOrNull {
                                    arrival.trip.shapeId == it.getString("routeId")
                                            && arrival.trip.tripId == it.getString("tripId")
                                }
                                if (match != null) {
                                    match.getString("arrivalTime")?.let { time -> arrival.arrivalTime = time }
                                    arrival.isRealtime = match.getBoolean("isRealtime")
                                    continue
                                }
                                val backup = scheduledArrivals?.firstOrNull {
                                    arrival.trip.shapeId == it.getString("routeId")
                                }
                                if (backup != null) {
                                    backup.getString("arrivalTime")?.let { time -> arrival.arrivalTime = time }
                                    arrival.isRealtime = backup.getBoolean("isRealtime")
                                }
                            }
                        }
                    }

                    else -> return@withContext
                }

                29 -> {
                    // City 29 refreshes only type 1 stops; realtime items are matched by the
                    // route's getRouteName() against routeId.
                    if (transportType.transportTypeId != 1) return@withContext
                    val realtimeArrivals = O.m(stopId)
                    stop.arrivals?.let { arrivals ->
                        for (arrival in arrivals) {
                            val match = realtimeArrivals?.firstOrNull {
                                arrival.trip.route?.getRouteName() == it.getString("routeId")
                            }
                            if (match != null) {
                                match.getString("arrivalTime")?.let { time -> arrival.arrivalTime = time }
                                arrival.isRealtime = match.getBoolean("isRealtime")
                                continue
                            }
                            val backup = scheduledArrivals?.firstOrNull {
                                arrival.trip.shapeId == it.getString("routeId")
                            }
                            if (backup != null) {
                                backup.getString("arrivalTime")?.let { time -> arrival.arrivalTime = time }
                                arrival.isRealtime = backup.getBoolean("isRealtime")
                            }
                        }
                    }
                }

                30 -> {
                    // City 30 refreshes only type 1 stops; a realtime match on shapeId also copies
                    // the rampa integer into wheelchairAccessible, which the schedule fallback
                    // leaves alone.
                    if (transportType.transportTypeId != 1) return@withContext
                    val realtimeArrivals = O.n(stopId)
                    stop.arrivals?.let { arrivals ->
                        for (arrival in arrivals) {
                            val match = realtimeArrivals?.firstOrNull {
                                arrival.trip.shapeId == it.getString("routeId")
                            }
                            if (match != null) {
                                match.getString("arrivalTime")?.let { time -> arrival.arrivalTime = time }
                                arrival.isRealtime = match.getBoolean("isRealtime")
                                arrival.trip.wheelchairAccessible = match.getInt("rampa")
                                continue
                            }
                            val backup = scheduledArrivals?.firstOrNull {
                                arrival.trip.shapeId == it.getString("routeId")
                            }
                            if (backup != null) {
                                backup.getString("arrivalTime")?.let { time -> arrival.arrivalTime = time }
                                arrival.isRealtime = backup.getBoolean("isRealtime")
                            }
                        }
                    }
                }

                else -> return@withContext
            }
        }
    }

    /**
     * Runs on Main, and a null or empty arrivals list skips all network work. loadArrivalTimes
     * switches to IO, and once it returns the adapter gets the same changed list and redraws.
     */
    private suspend fun refreshArrivals() {
        withContext(Dispatchers.Main) {
            if (stop.arrivals.isNullOrEmpty()) return@withContext
            loadArrivalTimes()
            stop.arrivals?.let { arrivals ->
                arrivalAdapter.i(arrivals)
                arrivalAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Exposes refreshArrivals as a public suspend function with the same behavior.
     */
    suspend fun refreshArrivalList() = refreshArrivals()

    /**
     * Called on the executor thread; it only launches a coroutine in lifecycleScope, whose work
     * then runs on the main dispatcher.
     */
    private fun refreshPeriodically() {
        lifecycleScope.launch {
            refreshArrivals()
        }
    }

    /**
     * Starts a refresh without waiting for it, then logs stop_details_refresh only when
     * transportColor is non-null; home is this fragment when called from the refresh button.
     */
    private fun refreshStop(home: StopDetailsFragment, view: View) {

        lifecycleScope.launch {
            home.refreshArrivals()
        }

        transportColor?.let {
            StopDetailsActivity.logStopEvent(configCiudad, stop, it,"stop_details_refresh",null,requireContext())
        }
    }

    /**
     * Passes the trip's route, shapeId, directionId as going and the city config to route details,
     * and returns the route, which may be null, for the callers' logging.
     */
    private fun openRouteDetails(arrival: StopArrival): Route? {
        val intent = Intent(requireContext(), RouteDetailsActivity::class.java)
        intent.putExtra("extra-route", arrival.trip.route)
        intent.putExtra("extra-shape-id", arrival.trip.shapeId)
        intent.putExtra("going", arrival.trip.directionId)
        intent.putExtra("extra-config-ciudad", configCiudad)
        startActivity(intent)
        return arrival.trip.route
    }

    /**
     * Starts one POST on a new thread and returns a task that postPicturesRequest settles; the
     * Gson type targets ArrayList<StopPicture>, and the URL is the string from h.g() followed by
     * stops/getPictures.
     */
    fun startPictureRequest(
        stopId: String,
        cityId: Int,
        atomicNumberPost: AtomicInteger,
        status: AtomicInteger,
    ): Task<Any?> {
        val taskCompletionSource = TaskCompletionSource<Any?>()
        val type = TypeToken.getParameterized(ArrayList::class.java, StopPicture::class.java).type
        val url = h.g() + "stops/getPictures"
        val thread = Thread {
            postPicturesRequest(
                cityId,
                stopId,
                url,
                taskCompletionSource,
                type,
                status,
                atomicNumberPost
            )
        }
        thread.start()
        return taskCompletionSource.task
    }

    /**
     * Runs on the worker thread. It posts city_id and stop_id through h.r and reads the result key
     * as a string; "403" takes the token-refresh path and anything else is parsed as the picture
     * list. Every path sets status and then calls requestPictures, which turns the status into the
     * next step.
     */
    private fun postPicturesRequest(
        cityId: Int,
        stopId: String,
        url: String,
        taskCompletionSource: TaskCompletionSource<Any?>,
        type: Type,
        status: AtomicInteger,
        atomicNumberPost: AtomicInteger,
    ) {
        try {
            val parameters = JSONObject()
            parameters.put("city_id", cityId)
            parameters.put("stop_id", stopId)
            val versionCode = com.microsoft.clarity.L4.a.a
            val result = h.r(url, parameters, "POST", versionCode.toInt(), null).get("result").toString()
            if (result == "403") {
                // The token expired: refresh it and retry a limited number of times
                UalabeeUser.getInstance().ensureValidToken(requireContext()).addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Retry limit: the count starts at 0 and rises on each 403, so a stop that
                        // keeps answering 403 gets the first POST plus four retries, five in all,
                        // before status 1 fails pictureSource. This request's own task fails
                        // either way; requestPictures decides what reaches the caller.
                        if (atomicNumberPost.get() < 4) {
                            atomicNumberPost.incrementAndGet()
                            status.set(2)
                        } else {
                            status.set(1)
                        }
                        taskCompletionSource.trySetException(Exception())
                    } else {
                        // A failed token refresh ends retrying at once.
                        task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                        task.exception?.let { taskCompletionSource.trySetException(it) }
                        status.set(1)
                    }
                    requestPictures(stopId, cityId, atomicNumberPost, status)
                }
            } else {
                // Status 0 then makes requestPictures pass this parsed list on to pictureSource.
                taskCompletionSource.trySetResult(Gson().fromJson<Any?>(result, type))
                status.set(0)
                requestPictures(stopId, cityId, atomicNumberPost, status)
            }
        } catch (e: Exception) {
            // Any exception, including a result Gson cannot parse, fails this request and, through
            // status 1, pictureSource.
            e.printStackTrace()
            taskCompletionSource.trySetException(e)
            status.set(1)
            requestPictures(stopId, cityId, atomicNumberPost, status)
        }
    }

    /**
     * Until show-arrival-time-info is saved, binding.f is shown and binding.v opens either the new
     * or the old info dialog, by arrivalTimeNewInterface. Once saved, binding.w appears on
     * Saturday or Sunday, but only while binding.f is gone.
     */
    fun setupArrivalTimeInfo(dayOfWeek: Int, arrivalTimeNewInterface: Boolean) {
        if (!sharedPreferences.getBoolean("show-arrival-time-info", false)) {
            binding.f.visibility = View.VISIBLE
            if (arrivalTimeNewInterface) {
                binding.v.setOnClickListener { v -> onArrivalInfoClick(this, v) }
            } else {
                binding.v.setOnClickListener { v -> showArrivalTimeInfo(this, dayOfWeek, v) }
            }
        } else {
            val layoutParams = binding.o.layoutParams as LinearLayout.LayoutParams
            if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
                if (binding.f.visibility == View.GONE) {
                    binding.w.visibility = View.VISIBLE
                }
            }
            binding.o.layoutParams = layoutParams
        }
    }

    /**
     * Builds the arrival info dialog from q0; displayFaq true hides inflate.f and makes inflate.m
     * wrap its content with no margins. inflate.m closes the dialog and inflate.f opens the FAQ
     * page.
     */
    fun showArrivalInfoDialog(displayFaq: Boolean) {
        val dialog = Dialog(requireContext())
        val inflate = q0.c(
            LayoutInflater.from(
                requireContext(),
            )
        )

        dialog.setContentView(inflate.root)
        inflate.j.f.visibility = View.VISIBLE
        inflate.h.e.visibility = View.VISIBLE
        if (displayFaq) {
            inflate.f.visibility = View.GONE
            val marginLayoutParams = inflate.m.layoutParams as LinearLayout.LayoutParams
            marginLayoutParams.setMargins(0, 0, 0, 0)
            marginLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            inflate.m.layoutParams = marginLayoutParams
        }
        inflate.m.setOnClickListener { v2 -> closeDialog(dialog, v2) }
        inflate.f.setOnClickListener { v2 -> openArrivalTimesFaq(this, v2) }
        inflate.l.text = getString(
            R.string.how_do_we_obtain_arrival_times,
            getString(
                R.string.app_name
            )
        )

        inflate.h.f.text = getString(R.string.minutes,"3")
        inflate.h.e.text = getString(R.string.next_arrivals_realtime,6,8)

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Companion state is static: stopPictures and pictureTask are shared by all fragment instances
     * and outlive any one of them.
     */
    companion object {
        var stopPictures = ArrayList<StopPicture>()
        var pictureTask: Task<Any?>? = null

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */
        fun newInstance(
            stop: Stop,
            configCiudad: ConfigCiudad,
        ): StopDetailsFragment {
            val fragment = StopDetailsFragment()
            val args = Bundle()
            args.putParcelable("stop", stop)
            args.putParcelable("config-ciudad", configCiudad)
            fragment.arguments = args
            return fragment
        }

        /**
         * Sends the picture metadata on a new thread and returns a task that sendPictureMetadata
         * settles with the server's JSON, a {result:406} or {result:429} object, null when there
         * is no body, or an exception.
         */
        fun uploadPicture(stopPictureUri: String?, configCiudad: ConfigCiudad, stop: Stop): Task<Any?> {
            val taskCompletionSource = TaskCompletionSource<Any?>()
            val url = h.g() + "stops/uploadPicture"
            val thread = Thread {
                sendPictureMetadata(configCiudad, stopPictureUri, stop, url, taskCompletionSource)
            }
            thread.start()
            return taskCompletionSource.task
        }

        /**
         * Upload chain: the storage file is named from the key returned by push() under
         * user_reports, uploadToStorage runs on the main looper, the task from l0.z1 goes to
         * handleStorageUpload, and showUploadResult finally completes the returned task with a
         * StopPicture or an exception.
         */
        fun uploadStopPicture(
            context: Context,
            uri: Uri?,
            configCiudad: ConfigCiudad,
            stop: Stop,
            imageFromGallery: Boolean,
        ): Task<Any?> {
            val taskCompletionSource = TaskCompletionSource<Any?>()
            val key = l0.i0().getReference("user_reports").push().key
            val child: StorageReference =
                FirebaseStorage.getInstance().getReference("transportation/stop_pictures").child(key + ".webp")

            // Posting to the main looper makes the storage step start on the main thread whatever
            // thread calls this; the task is returned before that step starts.
            Handler(Looper.getMainLooper()).post {
                uploadToStorage(child, context, uri, imageFromGallery, configCiudad, stop, taskCompletionSource)
            }
            return taskCompletionSource.task
        }

        fun uploadToStorage(
            storageReference: StorageReference,
            context: Context,
            uri: Uri?,
            imageFromGallery: Boolean,
            configCiudad: ConfigCiudad,
            stop: Stop,
            taskCompletionSource: TaskCompletionSource<Any?>,
        ) {
            l0.z1(storageReference, context, uri, imageFromGallery).addOnCompleteListener {
                handleStorageUpload(configCiudad, stop, context, imageFromGallery, taskCompletionSource, it)
            }
        }

        /**
         * A failed storage task shows the failure toast and fails the caller's task with its
         * exception, or with a plain Exception when there is none.
         */
        fun handleStorageUpload(
            configCiudad: ConfigCiudad,
            stop: Stop,
            context: Context,
            imageFromGallery: Boolean,
            taskCompletionSource: TaskCompletionSource<Any?>,
            task: Task<*>
        ) {
            if (task.isSuccessful) {
                // A null result or the permission-error string is not sent as a picture location,
                // and taskCompletionSource fails.
                if (task.result != null && task.result != "READ_EXTERNAL_STORAGE permission error") {
                    // The storage result's string form is sent as stop_picture_uri.
                    uploadPicture(task.result.toString(), configCiudad, stop).addOnCompleteListener {
                        showUploadResult(context, stop, configCiudad, imageFromGallery, taskCompletionSource, it)
                    }.addOnFailureListener { uploadError: Exception ->
                        showUploadError(
                            context,
                            uploadError
                        )
                    }
                } else {
                    taskCompletionSource.trySetException(Exception(task.result?.toString()))
                }
            } else {
                Toast.makeText(context, R.string.upload_picture_failed, Toast.LENGTH_SHORT).show()
                taskCompletionSource.trySetException(task.exception ?: Exception())
            }
        }

        /**
         * On a successful POST, 429 and 406 show a warning dialog and fail the task; any other
         * JSON is parsed as a StopPicture, logged as upload_stop_picture, and a points toast is
         * shown before the task succeeds. A failed POST shows the failure toast and fails the task
         * with its exception.
         */
        fun showUploadResult(
            context: Context,
            stop: Stop,
            configCiudad: ConfigCiudad,
            imageFromGallery: Boolean,
            taskCompletionSource: TaskCompletionSource<Any?>,
            task: Task<*>
        ) {
            if (task.isSuccessful) {
                try {
                    val dialog = Dialog(context)
                    dialog.setContentView(R.layout.dialog_stop_edit_report)
                    dialog.setCancelable(true)
                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                    val button = dialog.findViewById<Button>(R.id.btnOk)
                    val txtSubTitle = dialog.findViewById<TextView>(R.id.txtSubTitle)
                    txtSubTitle.gravity = Gravity.CENTER_HORIZONTAL
                    button.setOnClickListener { dialog.dismiss() }
                    // sendPictureMetadata turns HTTP 429 and 406 into {result:429} and
                    // {result:406}. org.json accepts the unquoted key, so opt("result").toString()
                    // gives "429" or "406". Both show a warning and fail taskCompletionSource.
                    when ((task.result as JSONObject).opt("result")?.toString()) {
                        "429" -> {
                            txtSubTitle.setText(R.string.uploading_picture_warning)
                            dialog.show()
                            taskCompletionSource.trySetException(Exception())
                            return
                        }

                        "406" -> {
                            txtSubTitle.setText(R.string.warning_explicit_content)
                            dialog.show()
                            taskCompletionSource.trySetException(Exception())
                            return
                        }
                    }
                    // Gson maps the whole response object onto StopPicture, so fields missing from
                    // the response are not set by Gson.
                    val stopPictureType = object : TypeToken<StopPicture>() {}.type
                    val stopPicture = Gson().fromJson<StopPicture>(
                        (task.result as JSONObject).toString(),
                        stopPictureType
                    )
                    val params = Bundle()
                    params.putString("user_id", UalabeeUser.getInstance().userId)
                    params.putString("os", "android")
                    params.putString("stop_id", stop.stopId)
                    stop.stopLat?.let { params.putDouble("stop_lat", it.toDouble()) }
                    stop.stopLon?.let { params.putDouble("stop_lng", it.toDouble()) }
                    params.putString("stop_address", stop.stopName)
                    stop.transportType?.let { params.putInt("stop_transportation_type_id", it.transportTypeId) }
                    params.putString("stop_transportation_type_name", stop.transportType?.name)
                    params.putString("user_display_name", UalabeeUser.getInstance().displayName )
                    params.putString("user_nickname", UalabeeUser.getInstance().nickname)
                    UalabeeUser.getInstance().location?.let { location ->
                        params.putDouble("lat", location.latitude)
                        params.putDouble("lng", location.longitude)
                    }

                    params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
                    params.putString("user_gender", UalabeeUser.getInstance().gender)
                    params.putInt("city_id", configCiudad.cityId)
                    params.putString("city_name", configCiudad.cityName)
                    params.putBoolean("fromGallery", imageFromGallery)
                    l0.O0(context, "upload_stop_picture", params)

                    // The points toast uses a custom layout with the trophy icon, centered and
                    // moved 500 pixels down.
                    val layout: View = LayoutInflater.from(context).inflate(R.layout.toast_added_points, null)
                    val text =
                        "+ " + 10 + " " + context.getString(R.string.points)
                    val avatar = layout.findViewById<ImageView>(R.id.ivProfilePicture)
                    avatar.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_trophy_round_filled
                        )
                    )
                    val textView = layout.findViewById<TextView>(R.id.text)
                    textView.text = text
                    textView.textSize = 12f
                    val toast = Toast(context)
                    toast.view = layout
                    toast.duration = Toast.LENGTH_LONG
                    toast.setGravity(Gravity.CENTER, 0, 500)
                    toast.show()

                    // The picture is handed to callers only after the event and the points toast.
                    // An exception before this line fails the task and shows the failure toast.
                    taskCompletionSource.trySetResult(stopPicture)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(context, R.string.upload_picture_failed, Toast.LENGTH_SHORT)
                        .show()
                    taskCompletionSource.trySetException(e)
                }
            } else {
                Toast.makeText(context, R.string.upload_picture_failed, Toast.LENGTH_SHORT)
                    .show()
                taskCompletionSource.trySetException(task.exception ?: Exception())
            }
        }

        /**
         * Failure listener for the metadata POST: prints the stack trace and shows the failure
         * toast.
         */
        fun showUploadError(context: Context, e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, R.string.upload_picture_failed, Toast.LENGTH_SHORT).show()
        }

        /**
         * Runs on a worker thread. Posts city, picture location, stop and user fields as JSON with
         * the user's Firebase ID token as a bearer header; any thrown exception, including an
         * invalid URL, fails the task.
         */
        private fun sendPictureMetadata(
            configCiudad: ConfigCiudad,
            stopPictureUri: String?,
            stop: Stop,
            targetUrl: String,
            taskCompletionSource: TaskCompletionSource<Any?>,
        ) {
            try {
                val parameters = JSONObject()
                parameters.put("city_id", configCiudad.cityId.toString())
                parameters.put("city_name", configCiudad.cityName)
                parameters.put("stop_picture_uri", stopPictureUri)
                parameters.put("stop_id", stop.stopId)
                parameters.put("user_id", UalabeeUser.getInstance().userId)
                parameters.put("user_nickname", UalabeeUser.getInstance().nickname)
                parameters.put("user_display_name", UalabeeUser.getInstance().displayName)
                parameters.put("user_photo_url", FirebaseAuth.getInstance().currentUser?.photoUrl)
                val client = OkHttpClient()
                // toHttpUrlOrNull gives null for an unparsable URL, which is turned into an
                // exception here.
                val httpBuilder = targetUrl.toHttpUrlOrNull()?.newBuilder() ?: throw Exception("Invalid URL")
                val url = httpBuilder.build().toString()
                val postBody =
                    parameters.toString().toRequestBody("application/json;charset=utf-8".toMediaTypeOrNull())
                val request: Request = Request.Builder()
                    .url(url)
                    .post(postBody)
                    .addHeader(
                        "Authorization",
                        "Bearer " + UalabeeUser.getInstance().firebaseIdToken
                    )
                    .build()
                val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
                // 406 and 429 become small JSON results rather than failures so showUploadResult
                // can tell them apart; other codes, errors included, are parsed from the body, and
                // a body that is not JSON throws into the catch.
                if (response.code == 406) {
                    response.close()
                    taskCompletionSource.trySetResult(JSONObject("{result:406}"))
                } else if (response.code == 429) {
                    response.close()
                    taskCompletionSource.trySetResult(JSONObject("{result:429}"))
                } else {
                    taskCompletionSource.trySetResult(response.body?.string()?.let { JSONObject(it) })
                }
            } catch (e: Exception) {
                e.printStackTrace()
                taskCompletionSource.trySetException(e)
            }
        }
    }

    /**
     * Logs weekend_banner_details with the location when known, user fields, city and day of week,
     * then shows the weekend times dialog formatted with the app name.
     */
    private fun showWeekendTimesInfo(home: StopDetailsFragment, dayOfWeek: Int, view: View) {
        val params = Bundle()
        UalabeeUser.getInstance().location?.let { location ->
            params.putDouble("lat", location.latitude)
            params.putDouble("lng", location.longitude)
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        params.putString("user_gender", UalabeeUser.getInstance().gender)
        params.putString("user_id", UalabeeUser.getInstance().userId)
        params.putString("os", "android")
        params.putString("city_id", home.configCiudad.cityId.toString())
        params.putString("day_of_week", dayOfWeek.toString())
        l0.O0(home.requireContext(), "weekend_banner_details", params)

        val dialog = Dialog(home.requireContext())
        dialog.setContentView(R.layout.dialog_weekend_time_info)
        dialog.findViewById<TextView>(R.id.txtDesc).text =
            home.getString(R.string.weekend_times_desc, home.getString(R.string.app_name))
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val button = dialog.findViewById<Button>(R.id.btnOk)
        button.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Shows the info dialog without the displayFaq layout changes; with the new-interface flag on
     * and not on the first open, it also saves show-arrival-time-info and hides binding.f, so on
     * the very first open the banner stays.
     */
    private fun onArrivalInfoClick(home: StopDetailsFragment, view: View) {
        home.showArrivalInfoDialog(false)
        if (FirebaseRemoteConfig.getInstance().getBoolean("show_arrivals_new_interface")) {
            if (!home.sharedPreferences.getBoolean(home.firstOpenKey, true)) {
                home.sharedPreferences.edit().putBoolean("show-arrival-time-info", true).apply()
                home.binding.f.visibility = View.GONE
            }
        }
    }

    /**
     * Old-interface dialog; only its OK button goes through dismissArrivalTimeInfo, which saves
     * the seen flag, so closing it another way leaves the banner up.
     */
    private fun showArrivalTimeInfo(home: StopDetailsFragment, dayOfWeek: Int, view: View) {
        val dialog = Dialog(home.requireContext())
        dialog.setContentView(R.layout.dialog_arrival_time_info)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val button = dialog.findViewById<Button>(R.id.btnOk)

        button.setOnClickListener { dismissArrivalTimeInfo(home, dayOfWeek, dialog, it) }
        dialog.show()
    }

    /**
     * Saves show-arrival-time-info, hides binding.f and on Saturday or Sunday shows binding.w,
     * matching the saved-flag branch of setupArrivalTimeInfo. Example: dismissed on a Saturday
     * (day 7), the weekend banner appears without waiting for the next open.
     */
    private fun dismissArrivalTimeInfo(home: StopDetailsFragment, dayOfWeek: Int, dialog: Dialog, view: View) {
        home.sharedPreferences.edit().putBoolean("show-arrival-time-info", true).apply()

        binding.f.visibility = View.GONE

        val layoutParams = binding.o.layoutParams as LinearLayout.LayoutParams

        if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
            binding.w.visibility = View.VISIBLE
        }

        binding.o.layoutParams = layoutParams

        dialog.dismiss()
    }

    private fun closeDialog(dialog: Dialog, view: View) = dialog.dismiss()

    /**
     * Opens the arrival-times FAQ page in WebViewActivity through the url extra.
     */
    private fun openArrivalTimesFaq(home: StopDetailsFragment, view: View) {
        val intent = Intent(home.requireContext(), WebViewActivity::class.java)
        intent.putExtra("url", "https://help.example/community/faqs/tiempos-de-arribo/")
        home.startActivity(intent)
    }
}
