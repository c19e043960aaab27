/*
 * Lets a user propose a correction to a transit stop by moving its position on a map and editing
 * the lines (arrivals) that serve it. The proposal is saved as a "pending" report under
 * "global/maintenance/stops". setUpViews reads the stop, city config, original and edited arrivals
 * from the launching intent, wires the views and then requests the map; onMapReady places the
 * marker and the camera listeners. Moving the camera redraws a dotted line from the original stop
 * to the camera target, and the visibility of binding.q then marks a changed location. arrivals
 * stays the untouched baseline while editArrivals is the working list, and comparing the two
 * detects line edits for both the back handling and submitReport.
 */
package com.fenrevo.fenrevo.activities

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.GeoPoint
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.ActionType
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.N4.I1
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.T
import com.microsoft.clarity.c5.x
import com.microsoft.clarity.d5.G
import com.microsoft.clarity.d5.l0
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.json.JSONObject
import pe.treep.app.R

/**
 * Holds the edit state shared by the intent extras, the map and panel callbacks, the list adapter
 * and the report upload; mGoogleMap is assigned only in onMapReady.
 */
class StopEditActivity : b() {

    /**
     * Inflated in onCreate before setUpViews runs, and its root becomes the content view; every
     * view reference below goes through it.
     */
    private lateinit var binding: T
    private lateinit var mGoogleMap: GoogleMap
    /**
     * These two corners only seed cityBounds; setUpViews replaces it unless both of its
     * LatLngBounds attempts throw.
     */
    private val defaultSouthWest = com.google.android.gms.maps.model.LatLng(-31.531726144517155, -64.37301635742188)
    private val defaultNorthEast = com.google.android.gms.maps.model.LatLng(-31.26798707870068, -63.98162841796875)
    /**
     * onCameraMove compares the camera target against this to decide between snapping back to the
     * stop and redrawing the line.
     */
    private var cityBounds: com.google.android.gms.maps.model.LatLngBounds = com.google.android.gms.maps.model.LatLngBounds(defaultSouthWest, defaultNorthEast)
    /**
     * Rebuilt around both line endpoints by drawRoute and set back to null by resetRoute.
     */
    private var routeBounds: com.google.android.gms.maps.model.LatLngBounds? = null
    private var cityConfig: ConfigCiudad? = null
    private var stop: Stop? = null
    /**
     * At most one line is kept on the map: drawRoute removes the previous polyline before adding a
     * new one.
     */
    private var routePolyline: Polyline? = null
    /**
     * Created only when the stop has a position and stopColor is non-null, so every use goes
     * through a null-safe call.
     */
    private var stopMarker: Marker? = null
    private var arrivalsAdapter: I1? = null
    private var locationClient: com.google.android.gms.location.FusedLocationProviderClient? = null
    /**
     * Optional proposed position from the intent; when present, onMapReady draws the line to it
     * and shows binding.q straight away.
     */
    private var targetLatLng: com.google.android.gms.maps.model.LatLng? = null
    /**
     * Chooses between adding a new report (empty string) and overwriting an existing one in
     * submitReport.
     */
    private var reportStopId: String? = null
    private var preferences: android.content.SharedPreferences? = null
    /**
     * Read by onBackPressed: once true, presses go straight to the dispatcher instead of through
     * handleBackPress.
     */
    private var exitConfirmed: Boolean = false
    /**
     * Original lines with feedback-button rows removed; it is the baseline for change detection
     * and for "arrivals_before_change".
     */
    private var arrivals: java.util.ArrayList<StopArrival>? = java.util.ArrayList()
    /**
     * Working copy shown in the list; removals, undo and the add-lines screen all change this list
     * and never arrivals.
     */
    private var editArrivals: java.util.ArrayList<StopArrival>? = java.util.ArrayList()
    /**
     * Filled from the "pref-action-types" preference only after a successful new report, to look
     * up the awarded points.
     */
    private var actionTypes: java.util.ArrayList<ActionType> = java.util.ArrayList()
    /**
     * Hex colour that may lack the leading '#'; every parseColor call adds it when missing, so
     * "FF0000" becomes "#FF0000".
     */
    private var stopColor: String? = ""

    /**
     * Used to confirm an undone removal; the "Action" label is given a null listener.
     */
    private fun showSnackbar(message: String, duration: Int) {
        l0.V0(binding.k, message, duration).setAction("Action", null).show()
    }

    /**
     * Toast with a caller-chosen position; submitReport and onStopAdded pass the gravity and
     * offsets.
     */
    private fun showToast(resId: Int, duration: Int, gravity: Int, xOffset: Int, yOffset: Int) {
        val toast = android.widget.Toast.makeText(this, resId, duration)
        toast.setGravity(gravity, xOffset, yOffset)
        toast.show()
    }

    /**
     * Resolves a back press in priority order. An expanded panel is only collapsed. Otherwise, if
     * the lines or the location differ, a confirm dialog opens. Otherwise the exit is confirmed
     * and forwarded. For example, with arrivals [A, B] and editArrivals [A, C] the sizes match,
     * but C is not in arrivals, so the dialog appears. The contains check relies on StopArrival
     * equality.
     */
    private fun handleBackPress() {
        if (binding.t.panelState == com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED) {
            binding.t.panelState = com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED
        } else if ((arrivals?.size != editArrivals?.size ||
                        editArrivals?.any { arrivals?.contains(it) == false } == true) ||
            binding.q.visibility != android.view.View.GONE
        ) {
            // Unsaved edits (lines or location): ask before leaving
            val dialog = android.app.Dialog(this)
            // Dialog layout: exitBinding.f leaves without saving and exitBinding.e keeps the user
            // on the screen.
            val exitBinding = com.microsoft.clarity.Q4.A0.c(android.view.LayoutInflater.from(this))
            dialog.setContentView(exitBinding.root)
            dialog.setCancelable(true)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            exitBinding.f.setOnClickListener { v -> onLeaveConfirmed(dialog, v) }
            exitBinding.e.setOnClickListener { v -> onStayClicked(dialog, v) }
            dialog.show()
        } else {
            // Set before forwarding so that a press routed back through onBackPressed is passed on
            // rather than checked again.
            exitConfirmed = true
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Nothing is saved on this path; the edits held in the fields are abandoned with the back
     * press.
     */
    private fun onLeaveConfirmed(dialog: android.app.Dialog, view: android.view.View) {
        exitConfirmed = true
        dialog.dismiss()
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Only closes the dialog; the edits stay in place and later presses are checked again.
     */
    private fun onStayClicked(dialog: android.app.Dialog, view: android.view.View) {
        exitConfirmed = false
        dialog.dismiss()
    }

    private fun onResetClicked(view: android.view.View) {
        resetRoute()
    }

    /**
     * With either location permission, G.Companion.o is called with the map and the built-in
     * my-location button is hidden. Without one, both permissions are requested with request code
     * 0 and the my-location layer is turned off. In both cases the last known location is then
     * requested.
     */
    private fun onLocationButtonClick(view: android.view.View) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
            androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            G.Companion.o(mGoogleMap, this)
            mGoogleMap.uiSettings.isMyLocationButtonEnabled = false
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ),
                0
            )
            mGoogleMap.isMyLocationEnabled = false
        }
        // The result lands in onLocationResult, which only moves the camera.
        locationClient?.getLastLocation()?.addOnCompleteListener { task -> onLocationResult(task) }
    }

    /**
     * A successful task with a null location does nothing. A failed task shows the "unable to get
     * location" toast. A location pans the camera over 750 ms without changing the zoom.
     */
    private fun onLocationResult(task: Task<Location>) {
        if (task.isSuccessful) {
            val location = task.getResult()
            if (location != null) {
                // Panning fires the camera listeners, so the dotted line and the marker follow to
                // the user's position.
                val latLng = com.google.android.gms.maps.model.LatLng(location.latitude, location.longitude)
                mGoogleMap.animateCamera(
                    com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng),
                    750,
                    null
                )
            }
        } else {
            android.widget.Toast.makeText(this, R.string.unable_to_get_location, android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Disabled before submitting so a second tap cannot start another upload. Validation exits,
     * onStopAdded and onSaveFailure enable both send buttons again.
     */
    private fun onSendClick(view: android.view.View) {
        binding.r.isEnabled = false
        submitReport()
    }

    /**
     * Same flow as the list's send button, so both buttons are disabled and re-enabled together by
     * the submit paths.
     */
    private fun onSendFromMapClick(view: android.view.View) {
        binding.s.isEnabled = false
        submitReport()
    }

    /**
     * Leaving through the close icon goes through the same unsaved-changes check as the system
     * back button.
     */
    private fun onCloseClick(view: android.view.View) {
        handleBackPress()
    }

    /**
     * Ordering matters here. Extras are read first, because the colours, the adapter and the map
     * all use them. Listeners come next, then the list and the showcase. Map setup is requested
     * last with the bounds worked out just before.
     */
    private fun setUpViews() {
        cityConfig = intent.getParcelableExtra("extra-config-ciudad")
        if (cityConfig == null) {
            finish()
        }
        // The arrivals arrive inside a nested bundle under "stop_arrivals", the same key
        // onAddLinesClick uses when sending them out.
        arrivals = intent.getBundleExtra("extra-stop-arrivals")?.getParcelableArrayList<StopArrival>("stop_arrivals")
                as java.util.ArrayList<StopArrival>?
        if (arrivals == null) {
            finish()
        }
        // Feedback-button rows are dropped so neither the baseline nor the change comparison
        // counts them.
        arrivals = arrivals?.filterNot { it.isFeedbackButton }?.let { ArrayList(it) } ?: ArrayList()
        // An empty edited list means no earlier edits were passed in. ArrayList.clone is shallow,
        // so the working copy holds the same StopArrival objects and starts out equal to the
        // baseline.
        editArrivals = intent.getBundleExtra("extra-edit-stop-arrivals")?.getParcelableArrayList<StopArrival>("stop_edit_arrivals")
                as java.util.ArrayList<StopArrival>?
        if (editArrivals?.size == 0) {
            editArrivals = arrivals?.clone() as java.util.ArrayList<StopArrival>
        }
        // A passed-in edited list can also contain feedback-button rows; they are stripped the
        // same way as in the baseline.
        if (editArrivals?.any { it.isFeedbackButton } == true) {
            editArrivals = editArrivals?.filterNot { it.isFeedbackButton }?.let { ArrayList(it) } ?: ArrayList()
        }
        stop = intent.getParcelableExtra("extra-stop")
        if (stop == null) {
            finish()
        }
        // The stop object carries the filtered originals, not the working list.
        stop?.arrivals = arrivals
        stopColor = intent.getStringExtra("extra-color")
        targetLatLng = intent.getParcelableExtra("extra-latlng-stop")
        reportStopId = intent.getStringExtra("extra-id-report-stop")
        // The same colour normalisation is applied to five views; nothing is tinted when the extra
        // is absent.
        stopColor?.apply {
            binding.k.setBackgroundColor(Color.parseColor(if (contains("#")) stopColor else "#$stopColor"))
            binding.f.setColorFilter(Color.parseColor(if (contains("#")) stopColor else "#$stopColor"))
            binding.e.g.setColorFilter(Color.parseColor(if (contains("#")) stopColor else "#$stopColor"))
            binding.q.backgroundTintList = ColorStateList.valueOf(Color.parseColor(if (contains("#")) stopColor else "#$stopColor"))
            binding.j.backgroundTintList = ColorStateList.valueOf(Color.parseColor(if (contains("#")) stopColor else "#$stopColor"))
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Click wiring: f opens the add-lines screen, q resets the location, j centres on the
        // user, r and s send, and e.f closes.
        binding.f.setOnClickListener { view -> onAddLinesClick(view) }
        binding.q.setOnClickListener { view -> onResetClicked(view) }
        binding.j.setOnClickListener { view -> onLocationButtonClick(view) }
        binding.r.setOnClickListener { view -> onSendClick(view) }
        binding.s.setOnClickListener { view -> onSendFromMapClick(view) }
        binding.e.f.setOnClickListener { view -> onCloseClick(view) }
        setSupportActionBar(binding.e.e)

        // While sliding, the bottom map padding interpolates linearly from the value of l0.o0(60F,
        // ...) up to the full panel height. With that base as 150 px, a 1000 px panel and v = 0.5,
        // the padding is (1000 - 150) * 0.5 + 150 = 575 px. The map button s fades out as 1 - v,
        // and the camera recentres on the marker at zoom 18 on each frame.
        binding.t.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(view: View, v: Float) {
                mGoogleMap.setPadding(
                    0,
                    0,
                    0,
                    ((view.height - l0.o0(60F, this@StopEditActivity)) * v).toInt() + l0.o0(60F, this@StopEditActivity))
                binding.s.alpha = 1 - v
                stopMarker?.let {
                    mGoogleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(it.position, 18F))
                }
            }

            // Reads binding.t.panelState rather than the state argument to show or hide s. The
            // direction a drag starts from decides whether h or g is shown.
            override fun onPanelStateChanged(view: View, previousState: SlidingUpPanelLayout.PanelState, state: SlidingUpPanelLayout.PanelState) {
                if (binding.t.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    binding.s.visibility = View.GONE
                }
                if (binding.t.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    binding.s.visibility = View.VISIBLE
                }
                if (previousState == SlidingUpPanelLayout.PanelState.COLLAPSED && state == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    binding.h.visibility = View.GONE
                    binding.g.visibility = View.VISIBLE
                }
                if (previousState == SlidingUpPanelLayout.PanelState.EXPANDED && state == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    binding.h.visibility = View.VISIBLE
                    binding.g.visibility = View.GONE
                }
            }
        })
        binding.n.visibility = android.view.View.GONE
        binding.o.setLayoutManager(
            androidx.recyclerview.widget.LinearLayoutManager(
                this,
                androidx.recyclerview.widget.LinearLayoutManager.VERTICAL,
                false
            )
        )
        val dividerItemDecoration = androidx.recyclerview.widget.DividerItemDecoration(
            this,
            androidx.recyclerview.widget.DividerItemDecoration.VERTICAL
        )
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.divider))
        binding.o.addItemDecoration(dividerItemDecoration)
        // The first build gives I1 the working list and onArrivalRemoved as its removal callback.
        // An existing adapter only gets the new list through e and a full refresh.
        if (arrivalsAdapter == null) {
            val adapterData = editArrivals ?: java.util.ArrayList()
            val callback = l0.e0 { arrival -> onArrivalRemoved(arrival) }
            arrivalsAdapter = I1(adapterData, this, callback)
        } else {
            arrivalsAdapter?.e(editArrivals ?: java.util.ArrayList())
            arrivalsAdapter?.notifyDataSetChanged()
        }
        binding.o.setAdapter(arrivalsAdapter)
        binding.m.visibility = android.view.View.GONE
        // Three-step guide covering the location view, the add-lines button and the delete icon,
        // with ids 1 to 3 used by the step listener.
        val showcaseSequence = com.getkeepsafe.taptargetview.TapTargetSequence(this)
        val showcaseTargets = com.getkeepsafe.taptargetview.TapTarget.forView(
            binding.i,
            getString(R.string.send_stop_report_showcase_title_location),
            getString(R.string.send_stop_report_showcase_details_location)
        ).outerCircleColor(R.color.black).targetCircleColor(R.color.holo_orange_light).titleTextColor(R.color.white).transparentTarget(true).descriptionTextColor(R.color.white).cancelable(false).id(1)
        val showcaseTargets2 = com.getkeepsafe.taptargetview.TapTarget.forView(
            binding.f,
            getString(R.string.send_stop_report_showcase_title_add_lines),
            getString(R.string.send_stop_report_showcase_details_add_lines)
        ).outerCircleColor(R.color.black).targetCircleColor(R.color.holo_orange_light).titleTextColor(R.color.white).cancelable(false).descriptionTextColor(R.color.white).id(2)
        val showcaseTargets3 = com.getkeepsafe.taptargetview.TapTarget.forView(
            findViewById(R.id.delete),
            getString(R.string.send_stop_report_showcase_title_delete_lines),
            getString(R.string.send_stop_report_showcase_details_delete_lines)
        ).outerCircleColor(R.color.black).targetCircleColor(R.color.holo_orange_light).titleTextColor(R.color.white).transparentTarget(true).descriptionTextColor(R.color.white).id(3)
        val sequence = showcaseSequence.targets(showcaseTargets, showcaseTargets2, showcaseTargets3).listener(object : com.getkeepsafe.taptargetview.TapTargetSequence.Listener {
            // Steps 1 and 3, and step 2 when it ends without cancellation, leave the panel as it
            // is.
            override fun onSequenceStep(lastTarget: com.getkeepsafe.taptargetview.TapTarget, cancelled: Boolean) {
                // Open the panel when the "add lines" step is reached
                if (lastTarget.id() == 2 && cancelled) {
                    binding.t.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                }
            }

            // Ending the guide either way stores the flag, so it never starts again on this
            // device.
            override fun onSequenceCanceled(lastTarget: com.getkeepsafe.taptargetview.TapTarget) {
                preferences?.edit()?.putBoolean("showcase-stop-edit", true)?.apply()
            }

            override fun onSequenceFinish() {
                preferences?.edit()?.putBoolean("showcase-stop-edit", true)?.apply()
            }
        })
        // When preferences is null the comparison is null == false, which is false, so the guide
        // does not start.
        if (preferences?.getBoolean("showcase-stop-edit", false) == false) {
            sequence.start()
        }
        // Each corner falls back to its own number when the city config or its map config is
        // missing.
        val swLat = cityConfig?.mapConf?.mapSouthwestLat ?: -31.470431
        val swLng = cityConfig?.mapConf?.mapSouthwestLng ?: -64.259811
        val neLat = cityConfig?.mapConf?.mapNortheastLat ?: -31.355707
        val neLng = cityConfig?.mapConf?.mapNortheastLng ?: -64.122155
        val southWest = com.google.android.gms.maps.model.LatLng(swLat, swLng)
        val northEast = com.google.android.gms.maps.model.LatLng(neLat, neLng)
        // LatLngBounds rejects corners whose latitudes are given in the wrong order. Swapping the
        // two corners is retried before keeping the default city bounds. The bounds passed to the
        // map are the result of this retry.
        try {
            cityBounds = com.google.android.gms.maps.model.LatLngBounds(southWest, northEast)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                cityBounds = com.google.android.gms.maps.model.LatLngBounds(northEast, southWest)
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
        // Copied into a val so the map callback receives the bounds as they are at this point.
        val bounds = cityBounds
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map -> onMapReady(bounds, map) }
    }

    /**
     * The position is captured before removal so that undo can reinsert the line at the same
     * index. For example, removing B from [A, B, C] gives position 1 and shows "Linea <name>
     * eliminada." with a "Deshacer" action.
     */
    private fun onArrivalRemoved(arrival: StopArrival) {
        val position = editArrivals?.indexOf(arrival)
        if (position != null) {
            editArrivals?.removeAt(position)
            arrivalsAdapter?.notifyItemRemoved(position)
            // Rows after the removed one are refreshed so their bound positions match the
            // shortened list.
            arrivalsAdapter?.notifyItemRangeChanged(position, editArrivals?.size ?: 0)
            val snackbar = l0.V0(
                binding.k,
                "Linea " + arrival.trip.route?.getRouteName() + " eliminada.",
                BaseTransientBottomBar.LENGTH_SHORT
            )
                .setAction("Deshacer") { view -> onRestoreArrival(position, arrival, view) }
            snackbar.show()
        }
    }

    /**
     * Puts the line back at its captured index; undoing the example above at position 1 restores
     * [A, B, C].
     */
    private fun onRestoreArrival(position: Int, arrival: StopArrival, view: android.view.View) {
        editArrivals?.add(position, arrival)
        arrivalsAdapter?.notifyItemInserted(position)
        arrivalsAdapter?.notifyItemRangeChanged(position, editArrivals?.size ?: 0)
        showSnackbar("Linea " + arrival.trip.route?.getRouteName() + " recuperada!", BaseTransientBottomBar.LENGTH_SHORT)
    }

    /**
     * Runs once the map fragment is ready. It stores the map, sets the style and the initial
     * bottom padding from l0.I(60F, ...), and applies the same permission branching as the
     * location button. It then places the marker, registers the camera listeners, restricts the
     * camera target to the bounds, and finally moves to targetLatLng if one was given.
     */
    private fun onMapReady(bounds: com.google.android.gms.maps.model.LatLngBounds, googleMap: GoogleMap) {
        mGoogleMap = googleMap
        googleMap.uiSettings.isMapToolbarEnabled = false
        googleMap.setPadding(0, 0, 0, l0.I(60F, this@StopEditActivity).toInt())
        l0.U()
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this@StopEditActivity, R.raw.day_map_style))
        if (androidx.core.content.ContextCompat.checkSelfPermission(this@StopEditActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
            androidx.core.content.ContextCompat.checkSelfPermission(this@StopEditActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            G.Companion.o(googleMap, this@StopEditActivity)
            googleMap.uiSettings.isMyLocationButtonEnabled = false
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(
                this@StopEditActivity,
                arrayOf(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ),
                0
            )
            googleMap.isMyLocationEnabled = false
        }
        // The camera starts on the stop at zoom 18 only when the stop has a position.
        stop?.getLatLng()?.let { latLng ->
            googleMap.moveCamera(
                com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 18F)
            )
            val marker = MarkerOptions()
                .position(latLng)
                .anchor(0.5F, 0.5F)
            stopColor?.let {
                marker.icon(
                    BitmapDescriptorFactory.fromBitmap(
                        l0.y(
                            this@StopEditActivity,
                            Color.parseColor(if (it.contains("#")) stopColor else "#$stopColor"),
                            16F
                        )
                    )
                )
                // The marker is centre-anchored and drawn with a bitmap from l0.y in the stop
                // colour at size 16F.
                stopMarker = googleMap.addMarker(
                    MarkerOptions()
                        .position(latLng)
                        .anchor(0.5F, 0.5F)
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                l0.y(
                                    this@StopEditActivity,
                                    Color.parseColor(if (it.contains("#")) stopColor else "#$stopColor"),
                                    16F
                                )
                            )
                        )
                )
                // Users who have already seen the guide get the panel opened at once; first-time
                // users see the guide instead.
                if (preferences?.getBoolean("showcase-stop-edit", false) == true) {
                    binding.t.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                }
            }
        }
        googleMap.setOnCameraIdleListener { onCameraIdle() }
        googleMap.setOnCameraMoveListener { onCameraMove() }
        // Limits where the camera target can go; onCameraMove also snaps back whenever the target
        // leaves cityBounds.
        googleMap.setLatLngBoundsForCameraTarget(bounds)
        // Given a proposed position, the line is drawn and binding.q is shown before the camera
        // animates there over 750 ms.
        targetLatLng?.let { target ->
            drawRoute(stop?.getLatLng(), target)
            binding.q.visibility = View.VISIBLE
            googleMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(target, 18F),
                750,
                null
            )
        }
    }

    /**
     * binding.q is shown first, then hidden again if the camera target is less than 1 metre from
     * the stop; Location.distanceTo returns metres. A target 0.5 m away hides it, while 3 m away
     * keeps it, and submitReport then sends "location". If the stop has no position, the start
     * stays at latitude 0 and longitude 0. The camera target is then passed to x.b with the city
     * config.
     */
    private fun onCameraIdle() {
        binding.q.visibility = View.VISIBLE
        val startLocation = Location("")
        stop?.getLatLng()?.let {
            startLocation.latitude = it.latitude
            startLocation.longitude = it.longitude
        }
        val endLocation = Location("")
        endLocation.latitude = mGoogleMap.cameraPosition.target.latitude
        endLocation.longitude = mGoogleMap.cameraPosition.target.longitude
        // Camera still on the original stop position: nothing to reset
        if (startLocation.distanceTo(endLocation) < 1) {
            binding.q.visibility = View.GONE
        }
        cityConfig?.let { config ->
            x.b(
                config,
                mGoogleMap.cameraPosition.target,
                this@StopEditActivity,
                null
            ).addOnCompleteListener { task ->
                onAddressResolved(task)
            }
        }
    }

    /**
     * An "address" string in the result becomes the marker title. getString throws when the key is
     * missing, and that is caught, leaving the title unchanged. The info window is closed before
     * the title changes.
     */
    private fun onAddressResolved(task: Task<JSONObject?>) {
        if (task.isSuccessful && task.result != null) {
            stopMarker?.hideInfoWindow()
            try {
                stopMarker?.title = task.result?.getString("address")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on every camera move event. A target outside cityBounds animates back to the original
     * stop at zoom 18; a target inside redraws the line and moves the marker there.
     */
    private fun onCameraMove() {
        if (!cityBounds.contains(mGoogleMap.cameraPosition.target)) {
            stop?.getLatLng()?.let { latLng ->
                mGoogleMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(latLng, 18F),
                    750,
                    null
                )
            }
        } else {
            drawRoute(stop?.getLatLng(), mGoogleMap.cameraPosition.target)
        }
    }

    /**
     * Sends the working list, not the baseline, so the add-lines screen starts from the current
     * edits. Its result comes back through onActivityResult with request code 16.
     */
    private fun onAddLinesClick(view: android.view.View) {
        val intent = Intent(this, StopAddRoutesActivity::class.java)
        intent.putExtra("extra-stop", stop)
        intent.putExtra("extra-config-ciudad", cityConfig)
        val bundle = Bundle()
        bundle.putParcelableArrayList("stop_arrivals", editArrivals)
        intent.putExtra("extra-stop-arrivals", bundle)
        startActivityForResult(intent, 16)
    }

    /**
     * Handles completion of a new report for both outcomes, enabling the send buttons first either
     * way. On success, the points for the "stop_edit" action are shown in a custom toast, the
     * event is logged with update false, and the screen finishes.
     */
    private fun onStopAdded(task: Task<*>) {
        binding.r.isEnabled = true
        binding.s.isEnabled = true
        if (task.isSuccessful) {
            val type = TypeToken.getParameterized(java.util.ArrayList::class.java, ActionType::class.java).type
            // Gson returns null for an empty or missing JSON string, so the list becomes empty,
            // points stay 0 and the toast reads "+ 0" with the plural string.
            actionTypes = Gson().fromJson(preferences?.getString("pref-action-types", ""), type) ?: java.util.ArrayList()
            var points: Long = 0
            // Destructuring takes ActionType's first component as the name and its fifth as the
            // points. When several entries match, the last match wins.
            for ((actionName, _, _, _, actionPoints) in actionTypes) {
                if (actionName == "stop_edit") {
                    points = actionPoints
                }
            }
            val toastLayout = layoutInflater.inflate(R.layout.toast_added_points, findViewById(R.id.toast_layout))
            // Only exactly 1 uses the singular string; 0 and 2 both use the plural.
            val pointsText = "+ $points " + if (points == 1L) getString(R.string.point) else getString(R.string.points)
            toastLayout.findViewById<ImageView>(R.id.ivProfilePicture).setImageURI(FirebaseAuth.getInstance().getCurrentUser()?.getPhotoUrl())
            toastLayout.findViewById<TextView>(R.id.text).setText(pointsText)
            val toast = Toast(applicationContext)
            toast.setView(toastLayout)
            toast.setDuration(Toast.LENGTH_LONG)
            toast.setGravity(17, 0, 500)
            toast.show()
            logEvent("stop_edit_save_button", false)
            finish()
        } else {
            // On failure the exception is printed and sent to Crashlytics, the error toast is
            // shown, and the screen stays open for another try.
            task.getException()?.printStackTrace()
            task.getException()?.let { FirebaseCrashlytics.getInstance().recordException(it) }
            showToast(R.string.send_stop_report_error, android.widget.Toast.LENGTH_SHORT, 17, 0, 0)
        }
    }

    /**
     * Failure path of the overwrite branch in submitReport. It enables the send buttons again and
     * reports the exception the same way onStopAdded does.
     */
    private fun onSaveFailure(e: Exception) {
        binding.r.isEnabled = true
        binding.s.isEnabled = true
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
        android.widget.Toast.makeText(this, R.string.send_stop_report_error, android.widget.Toast.LENGTH_SHORT).show()
    }

    // Dotted line from the stop's original position to the proposed one
    fun drawRoute(startLatLng: com.google.android.gms.maps.model.LatLng?, endLatLng: com.google.android.gms.maps.model.LatLng) {
        // Bounds cover both endpoints; a null start is simply left out of them.
        val builder = com.google.android.gms.maps.model.LatLngBounds.Builder()
        val polylineOptions = com.google.android.gms.maps.model.PolylineOptions()
        // An unparsable stopColor makes parseColor throw, and the line falls back to the
        // purple_progress colour.
        try {
            stopColor?.let {
                polylineOptions.color(Color.parseColor(if (it.contains("#")) stopColor else "#$stopColor"))
            }
        } catch (e: Exception) {
            polylineOptions.color(resources.getColor(R.color.purple_progress))
        }
        polylineOptions.startCap(com.google.android.gms.maps.model.RoundCap())
        polylineOptions.width(l0.I(5F, this))
        polylineOptions.endCap(com.google.android.gms.maps.model.RoundCap())
        polylineOptions.jointType(com.google.android.gms.maps.model.JointType.ROUND)
        polylineOptions.geodesic(true)
        // The companion pattern alternates gaps and dots, which gives the dotted look.
        polylineOptions.pattern(patternItems)
        polylineOptions.add(startLatLng)
        if (startLatLng != null) {
            builder.include(startLatLng)
        }
        polylineOptions.add(endLatLng)
        builder.include(endLatLng)
        if (routeBounds != null) {
            routeBounds = null
        }
        routeBounds = builder.build()
        // The old line is removed before the new one is added, so repeated camera moves never
        // stack lines.
        routePolyline?.remove()
        routePolyline = mGoogleMap.addPolyline(polylineOptions)
        // The marker follows the proposed end point, so it always sits at the far end of the line.
        stopMarker?.position = endLatLng
    }

    /**
     * Only a successful result from the add-lines screen (request 16) replaces the working list.
     * The list is read from the same bundle and key layout used to send it, and the adapter is
     * then fully refreshed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            editArrivals = data?.getBundleExtra("extra-stop-arrivals")?.getParcelableArrayList<StopArrival>("stop_arrivals")
                    as java.util.ArrayList<StopArrival>?
            arrivalsAdapter?.e(editArrivals ?: java.util.ArrayList())
            arrivalsAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Without confirmation every press runs the unsaved-changes flow; once exitConfirmed is set,
     * presses are forwarded directly.
     */
    override fun onBackPressed() {
        if (exitConfirmed) {
            onBackPressedDispatcher.onBackPressed()
        } else {
            handleBackPress()
        }
    }

    /**
     * The binding and the location client must exist before setUpViews, which uses the binding and
     * registers the location button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = T.c(getLayoutInflater())
        setContentView(binding.root)
        locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this)
        setUpViews()
    }

    override fun onPause() {
        super.onPause()
        G.Companion.B(this)
    }

    override fun onResume() {
        super.onResume()
        // The map is passed only after onMapReady has set it; before that G.Companion.y receives
        // null.
        G.Companion.y(this, if (::mGoogleMap.isInitialized) mGoogleMap else null, null)
    }

    /**
     * Builds the analytics properties from the city, the user and the stop, then passes them with
     * the event name to l0.O0. lat and lng are added only when the user has a location, and the
     * stop coordinates are converted to Double. The update flag is false after a new report and
     * true after an overwrite.
     */
    fun logEvent(event: String, update: Boolean) {
        var properties = Bundle()
        properties.putString("city_id", cityConfig?.cityId.toString())
        properties.putString("city_name", cityConfig?.cityName)
        properties.putString("user_id", UalabeeUser.getInstance().userId)
        properties.putString("os", "android")
        if (UalabeeUser.getInstance().location != null) {
            properties.putDouble("lat", UalabeeUser.getInstance().location.latitude)
            properties.putDouble("lng", UalabeeUser.getInstance().location.longitude)
        }
        properties.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
        properties.putString("user_gender", UalabeeUser.getInstance().gender)
        properties.putString("from", StopEditActivity::class.java.name)
        stop?.stopLat?.let { properties.putDouble("stop_lat", it.toDouble()) }
        stop?.stopLon?.let { properties.putDouble("stop_lng", it.toDouble()) }
        stopColor?.let { properties.putString("stop_color", if (it.contains("#")) stopColor else "#$stopColor") }
        properties.putString("stop_code", stop?.stopId)
        properties.putBoolean("update", update)
        l0.O0(this, event, properties)
    }

    /**
     * Builds the payload step by step. It returns early with a toast when nothing changed or when
     * every line was removed. It then either adds a new document or overwrites the document named
     * by reportStopId.
     */
    fun submitReport() {
        val payload = HashMap<String, Any?>()
        payload["user_id"] = FirebaseAuth.getInstance().getCurrentUser()?.getUid()
        payload["timestamp"] = FieldValue.serverTimestamp()
        payload["city_id"] = cityConfig?.cityId
        payload["client_platform"] = "android"
        // Photo, name and nickname are added only when l0.B1(this) returns true.
        if (l0.B1(this)) {
            if (FirebaseAuth.getInstance().getCurrentUser()?.getPhotoUrl() != null) {
                payload["user_photo_url"] = FirebaseAuth.getInstance().getCurrentUser()?.getPhotoUrl().toString()
            }
            payload["user_name"] = UalabeeUser.getInstance().displayName
            payload["user_nickname"] = UalabeeUser.getInstance().nickname
        }
        payload["city_name"] = cityConfig?.cityName
        payload["stop_id"] = stop?.stopId
        // stop_id and stop_code both carry the stop's stopId.
        payload["stop_code"] = stop?.stopId
        payload["status"] = "pending"
        payload["stop_date"] = Timestamp(java.util.Date(System.currentTimeMillis()))
        // A location is sent only when binding.q is visible, meaning the camera came to rest at
        // least 1 metre from the stop or a proposed position was given.
        if (binding.q.visibility == View.VISIBLE) {
            payload["location"] = GeoPoint(
                mGoogleMap.cameraPosition.target.latitude,
                mGoogleMap.cameraPosition.target.longitude
            )
        }
        // The original position is included only when both coordinates are present.
        stop?.stopLat?.let { lat ->
            stop?.stopLon?.let { lon ->
                payload["original_location"] = GeoPoint(lat.toDouble(), lon.toDouble())
            }
        }
        // The before-list is built from the baseline even when validation later rejects the
        // report.
        val arrivalsBefore = java.util.ArrayList<Any?>()
        arrivals?.forEach { arrival ->
            val arrivalMap = HashMap<String, Any?>()
            arrivalMap["line_id"] = arrival.trip.routeId
            arrivalMap["line_name"] = arrival.trip.route?.getRouteName()
            arrivalMap["path_id"] = arrival.trip.shapeId
            arrivalMap["path_name"] = arrival.trip.tripHeadSign
            arrivalMap["going"] = arrival.trip.directionId == 0
            arrivalMap["line_color"] = arrival.trip.route?.routeColor
            arrivalMap["corridor_id"] = ""
            arrivalMap["going_direction"] = arrival.trip.route?.routeDesc
            arrivalMap["return_direction"] = arrival.trip.route?.routeDesc
            arrivalsBefore.add(arrivalMap)
        }
        // This is the same comparison as handleBackPress. Baseline [A, B] with working list [A]
        // gives hasChanged true. [A, B] against [A, C] gives arrivalChanged true.
        val hasChanged = arrivals?.size != editArrivals?.size
        val arrivalChanged = editArrivals?.any { arrivals?.contains(it) == false } == true
        // Nothing to report: the send buttons are enabled again and a validation toast is shown.
        if (binding.q.visibility == View.GONE && !hasChanged && !arrivalChanged) {
            binding.r.isEnabled = true
            binding.s.isEnabled = true
            showToast(R.string.send_stop_report_edit_validate, android.widget.Toast.LENGTH_LONG, 17, 0, 400)
            return
        }
        payload["arrivals_before_change"] = arrivalsBefore
        val arrivalsAfter = java.util.ArrayList<Any?>()
        // When only the location moved, "arrivals_after_change" is sent as an empty list.
        // After-entries carry a stop_id that the before-entries lack.
        if (hasChanged || arrivalChanged) {
            editArrivals?.forEach { arrival ->
                val arrivalMap = HashMap<String, Any?>()
                arrivalMap["stop_id"] = arrival.stopId
                arrivalMap["line_id"] = arrival.trip.routeId
                arrivalMap["line_name"] = arrival.trip.route?.getRouteName()
                arrivalMap["path_id"] = arrival.trip.shapeId
                arrivalMap["path_name"] = arrival.trip.tripHeadSign
                arrivalMap["going"] = arrival.trip.directionId == 0
                arrivalMap["line_color"] = arrival.trip.route?.routeColor
                arrivalMap["corridor_id"] = ""
                arrivalMap["going_direction"] = arrival.trip.route?.routeDesc
                arrivalMap["return_direction"] = arrival.trip.route?.routeDesc
                arrivalsAfter.add(arrivalMap)
            }
        }
        payload["arrivals_after_change"] = arrivalsAfter
        payload["app_version"] = com.microsoft.clarity.L4.a.a
        // A report that removes every line is rejected, even though the payload is already built.
        if (editArrivals?.size == 0) {
            binding.r.isEnabled = true
            binding.s.isEnabled = true
            showToast(R.string.send_stop_report_edit_validate_arrivals, android.widget.Toast.LENGTH_LONG, 17, 0, 400)
            return
        }
        // An empty report id creates a new report; otherwise the existing one is overwritten
        if (reportStopId?.length == 0) {
            // The completion listener sends both success and failure to onStopAdded.
            l0.h0().collection("global/maintenance/stops")
                .add(payload)
                .addOnCompleteListener { task -> onStopAdded(task) }
        } else if (reportStopId != null) {
            // Overwrite path: success shows a toast, logs with update true and finishes; failure
            // goes to onSaveFailure.
            l0.h0().collection("global/maintenance/stops")
                .document(reportStopId!!)
                .set(payload)
                .addOnSuccessListener {
                    showToast(R.string.send_stop_report_success, android.widget.Toast.LENGTH_LONG, 17, 0, 500)
                    logEvent("stop_edit_save_button", true)
                    finish()
                }
                .addOnFailureListener { exception ->
                    onSaveFailure(exception)
                }
        }
    }

    /**
     * Removes the line and moves the marker back to the stop. The camera animation then fires
     * onCameraMove, which redraws along the way. When it settles on the stop, onCameraIdle
     * measures under 1 m and hides binding.q again.
     */
    fun resetRoute() {
        if (routeBounds != null) {
            routeBounds = null
        }
        routePolyline?.remove()
        stop?.getLatLng()?.let {
            stopMarker?.position = it
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(it), 750, null)
        }
    }

    companion object {
        private val DOT_PATTERN = Dot()
        private val DASH_PATTERN = Dash(20F)
        private val GAP_PATTERN = Gap(20F)
        /**
         * Repeating a 20 px gap followed by a dot along the line gives the dotted pattern that
         * drawRoute applies.
         */
        private val patternItems = listOf(GAP_PATTERN, DOT_PATTERN)
    }
}
