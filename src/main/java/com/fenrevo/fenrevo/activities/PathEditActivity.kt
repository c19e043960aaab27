/*
 * Lets the user reshape a route's path on a Google Map and submit it. Points from the intent are
 * drawn as a polyline with one marker each. Anchors are points whose detail id is not -1 or that
 * are flagged as user points, and they get the route colour. While a point is selected, each
 * camera move drags it to the camera target, and the next idle sends the neighbouring anchors and
 * the point to a route request; applySnappedRoute splices the returned coordinates over that span.
 * Points can also be added past either end, deleted or reverted to a snapshot, and savePath writes
 * the result to global/maintenance/paths.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FieldValue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.ActionType
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.PuntoRecorrido
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.Trip
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.Q4.A0
import com.microsoft.clarity.Q4.C
import com.microsoft.clarity.d5.G
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

class PathEditActivity : b() {

    private lateinit var binding: C
    var preferences: SharedPreferences? = null

    var route: Route? = null
    var cityConfig: ConfigCiudad? = null
    var trip: Trip? = null
    private lateinit var mGoogleMap: GoogleMap
    /**
     * Holds one entry per element of points, in the same order, each tagged with its
     * PuntoRecorrido by drawMarkers. A null Marker from addMarker is still stored, so markers[i]
     * and points[i] keep matching. Chevron markers go to midpointMarkers instead.
     */
    val markers: ArrayList<Marker?> = ArrayList()
    val midpointMarkers: ArrayList<Marker?> = ArrayList()
    /**
     * The path being edited. During a drag its point objects change in place, while
     * applySnappedRoute, removePointAt and cancelPointEdit replace the whole list. A reference to
     * the list taken earlier may therefore no longer be current.
     */
    var points: ArrayList<PuntoRecorrido> = ArrayList()
    /**
     * The path from the intent. It is never edited, only compared with points to detect changes,
     * and its coordinates fill initialLatLngs.
     */
    var initialPoints: ArrayList<PuntoRecorrido>? = null
    var cameraMoveListener: GoogleMap.OnCameraMoveListener? = null

    private lateinit var polylineBounds: LatLngBounds
    /**
     * Fixed camera-target bounds, used only when neither corner order of the city's bounds builds
     * a LatLngBounds.
     */
    private val boundsSouthWest = LatLng(-31.531726144517155, -64.37301635742188)
    private val boundsNorthEast = LatLng(-31.26798707870068, -63.98162841796875)
    private var routePolyline: Polyline? = null
    /**
     * Coordinates of the last route result, stored by applySnappedRoute and read by
     * findNearestSnapped during the same call.
     */
    private var snappedPoints: ArrayList<LatLng>? = null
    /**
     * -1 means no point is selected. Otherwise it is an index into markers, and into points as
     * well, since drawMarkers keeps the two aligned. This field and the flags below are shared by
     * both camera listeners, the click handlers and applySnappedRoute.
     */
    private var selectedIndex = -1
    /**
     * When true, onCameraMoved ignores the selection. This is the case after drawMarkers
     * highlights point 0 for the first tour and after any deselect.
     */
    private var noSelection = true
    /**
     * Set by addPointAtCenter and cleared only by applySnappedRoute. While it is set, map taps,
     * confirm and further adds are refused with a toast.
     */
    private var pointNeedsMove = false
    /**
     * True once a camera move has dragged the selected point. Together with routeRequestStarted it
     * decides whether a tap may deselect or must ask the user to drop the point.
     */
    private var pointMoved = false
    /**
     * True from a selection until the next camera idle. While it is true, camera moves do not drag
     * the point, so the camera travelling to the selected marker leaves the point in place.
     */
    private var pendingEdit = false
    /**
     * Lets onBackPressed hand the press to the dispatcher once nothing changed or the user chose
     * to discard.
     */
    private var exitConfirmed = false
    lateinit var fadeInAnimation: Animation
    lateinit var fadeOutAnimation: Animation
    var editDocId: String? = null
    /**
     * While true, a camera idle starts no route request. Selections, tour redraws, adds, cancels,
     * end-point deletes and each request set it. The idle that ends a selection, idles while an
     * added point waits to move, and applySnappedRoute clear it.
     */
    var skipMapUpdate = true
    /**
     * A copy of the selected point made just before its first drag, which cancelPointEdit writes
     * back.
     */
    private lateinit var originalHighlightedPoint: PuntoRecorrido
    /**
     * Set by applySnappedRoute and deletePoint. The next deselectPoint that finds binding.j
     * showing then brings in binding.q, which cancels an edit, along with binding.r, and clears
     * this flag.
     */
    var fadeInPending = false
    /**
     * Set by deletePoint and cleared by deselectPoint. While it is set, cancelPointEdit restores
     * the snapshot without writing the original point back.
     */
    var skipRestore = false
    /**
     * Only the first non-empty drawPolyline fits the camera to the whole path.
     */
    private var autoFitCamera = true
    /**
     * Set on every camera idle. The first camera move after that may take a snapshot, and then
     * clears it.
     */
    var snapshotPending = true
    /**
     * A shallow copy of points, taken together with snapshotIndex at the start of a drag and
     * restored by cancelPointEdit.
     */
    var pointsSnapshot: ArrayList<PuntoRecorrido>? = null
    var snapshotIndex = -1
    /**
     * The route request in flight. While it is incomplete, map taps, confirm and the previous and
     * next buttons only show a wait toast.
     */
    private var routeTask: Task<*>? = null
    /**
     * Set when a camera idle starts a route request and cleared by applySnappedRoute. It lets a
     * tap deselect after a drag.
     */
    private var routeRequestStarted = false
    /**
     * The snapped point that stands for the last dragged point. The previous and next buttons
     * resume from it when nothing is selected.
     */
    private var lastCreatedPoint: PuntoRecorrido? = null
    /**
     * Values stored under showcase-path-edit: 0 before the first tour, 1 after it, and 2 after the
     * tour about non-anchor points, which is then not shown again.
     */
    private val showcaseUnseen = 0
    private val showcaseSeen = 1
    private val showcaseSkipped = 2
    var showcaseSequence: com.getkeepsafe.taptargetview.TapTargetSequence? = null
    private var actionTypes: ArrayList<ActionType> = ArrayList()
    /**
     * Coordinates of initialPoints in order, sent as polyline_before when a new document is
     * created.
     */
    val initialLatLngs: ArrayList<LatLng> = ArrayList()
    /**
     * The index for which pointsBeforeSelection and pointsAfterSelection were last cut.
     */
    var lastSelectedIndex = -5
    var pointsBeforeSelection: MutableList<PuntoRecorrido> = ArrayList()
    var pointsAfterSelection: MutableList<PuntoRecorrido> = ArrayList()
    /**
     * The nearest anchors on each side of the selected marker. The camera-idle handler sets them
     * only when it finds a matching marker; applySnappedRoute and findNearestSnapped read them,
     * and applySnappedRoute then clears them.
     */
    var previousAnchorPoint: PuntoRecorrido? = null
    var nextAnchorPoint: PuntoRecorrido? = null
    var connectivityReceiver: BroadcastReceiver? = null

    companion object

    /**
     * points and initialPoints are compared with List equality, element by element through
     * PuntoRecorrido.equals. Equal lists let back go through at once. Otherwise a dialog opens
     * whose binding f runs onDiscardConfirmed and whose binding e runs onDiscardCancelled.
     */
    fun confirmExit() {
        if (initialPoints == points) {
            exitConfirmed = true
            onBackPressedDispatcher.onBackPressed()
            return
        }
        val dialog = Dialog(this)
        val dialogBinding = A0.c(LayoutInflater.from(this))
        dialog.setContentView(dialogBinding.getRoot())
        dialog.setCancelable(true)
        val window = dialog.getWindow()
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogBinding.f.setOnClickListener { onDiscardConfirmed(dialog, it) }
        dialogBinding.e.setOnClickListener { onDiscardCancelled(dialog, it) }
        dialog.show()
        return
    }

    /**
     * exitConfirmed stays true afterwards, so any later back press skips the dialog.
     */
    fun onDiscardConfirmed(dialog: Dialog, view: View) {
        exitConfirmed = true
        dialog.dismiss()
        onBackPressedDispatcher.onBackPressed()
        return
    }

    /**
     * Keeps the activity open, so the next back press asks again.
     */
    fun onDiscardCancelled(dialog: Dialog, view: View) {
        exitConfirmed = false
        dialog.dismiss()
        return
    }

    /**
     * Without confirmation, each back press goes to confirmExit, which may still pass it on when
     * nothing changed.
     */
    override fun onBackPressed() {
        if (exitConfirmed) {
            onBackPressedDispatcher.onBackPressed()
            return
        }
        confirmExit()
        return
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = C.c(layoutInflater)
        setContentView(binding.getRoot())
        fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
        fadeInAnimation.setDuration(150L)
        fadeOutAnimation.setDuration(150L)
        // All extras are read before the initialPoints check. Without extra-path-points the
        // activity finishes and setupViews never runs.
        route = getIntent().getParcelableExtra("extra-route")
        cityConfig = getIntent().getParcelableExtra("extra-config-ciudad")
        trip = getIntent().getParcelableExtra("extra-trip")
        initialPoints = getIntent().getParcelableArrayListExtra("extra-path-points")
        initialPoints?.forEach { initialLatLngs.add(it.getLatLng())
         }
        // A missing extra-edit-path-points gives an empty list, which setupViews fills with copies
        // of initialPoints. editDocId later decides whether savePath updates an existing document
        // or adds a new one.
        points = getIntent().getParcelableArrayListExtra("extra-edit-path-points") ?: ArrayList<PuntoRecorrido>()
        editDocId = getIntent().getStringExtra("extra-edit-doc-id")
        if (initialPoints == null) {
            finish()
            return
        }
        setupViews()
        return
    }


    /**
     * Unregisters connectivityReceiver only when it is set, then calls G.Companion.B with this
     * activity.
     */
    override fun onPause() {
        super.onPause()
        val receiver = connectivityReceiver
        if(receiver != null) unregisterReceiver(receiver)
        G.Companion.B(this)
    }

    override fun onResume() {
        super.onResume()
        // Each corner falls back to a constant when cityConfig or its map config is missing.
        val northEast = LatLng(
            cityConfig?.mapConf?.mapNortheastLat ?: -31.355707,
            cityConfig?.mapConf?.mapNortheastLng ?: -64.122155
        )
        val southWest = LatLng(
            cityConfig?.mapConf?.mapSouthwestLat ?: -31.470431,
            cityConfig?.mapConf?.mapSouthwestLng ?: -64.259811
        )
        val defaultBounds = LatLngBounds(boundsSouthWest, boundsNorthEast)
        // LatLngBounds throws when the southwest latitude is above the northeast one. The corners
        // are therefore tried as given, then swapped, then the fixed bounds are used. With
        // southwest latitude 10 and northeast latitude 5, the first try fails and the swapped one
        // succeeds.
        val latLngBounds = try {
            LatLngBounds(southWest, northEast)
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                LatLngBounds(northEast, southWest)
            } catch (ex: Exception) {
                ex.printStackTrace()
                defaultBounds
            }
        }
        // mGoogleMap is assigned only here, once the map is ready. Code that may run earlier must
        // check ::mGoogleMap.isInitialized, as the last call of onResume does.
        val mapReadyCallback: OnMapReadyCallback = object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                this@PathEditActivity.mGoogleMap = map
                mGoogleMap.uiSettings.setMapToolbarEnabled(false)
                mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this@PathEditActivity, R.raw.day_map_style))
                // checkSelfPermission returns 0 when a permission is granted. Both permissions are
                // requested only when neither is granted; otherwise the location layer is set up
                // through G.Companion.o.
                if (ContextCompat.checkSelfPermission(this@PathEditActivity, "android.permission.ACCESS_FINE_LOCATION") != 0 && ContextCompat.checkSelfPermission(this@PathEditActivity, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                    ActivityCompat.requestPermissions(this@PathEditActivity, arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"), 0)
                    mGoogleMap.setMyLocationEnabled(false)
                } else {
                    G.Companion.o(mGoogleMap, this@PathEditActivity)
                    mGoogleMap.uiSettings.setMyLocationButtonEnabled(false)
                }
                // Every camera idle runs this whole block. It re-arms the snapshot, may start a
                // route request, advances the edit flags, reinstalls the bounds and the click and
                // move listeners, and redraws the polyline and all markers. The path is therefore
                // first drawn on the first idle, and each idle re-highlights any selection through
                // drawMarkers(points, true).
                mGoogleMap.setOnCameraIdleListener {
                    snapshotPending = true
                    if (selectedIndex != -1) {
                        // This check comes before the pendingEdit reset below, so the idle that
                        // ends a selection's camera move never sends a request. A later idle after
                        // a drag does, and setting skipMapUpdate stops further idles from sending
                        // it again. Without a network, skipMapUpdate stays false and the next idle
                        // tries again.
                        if (!skipMapUpdate && isNetworkAvailable()) {
                            skipMapUpdate = true
                            val selectedMarker = markers[selectedIndex]
                            val snappedCandidates = ArrayList<LatLng>()
                            val markersBefore = ArrayList<Marker?>()
                            markersBefore.addAll(markers.subList(0, selectedIndex))
                            // Reversed so both searches walk outward from the selected marker. A
                            // null tag also ends a search, leaving a null anchor.
                            markersBefore.reverse()
                            val markersAfter = ArrayList<Marker?>()
                            markersAfter.addAll(markers.subList(selectedIndex + 1, markers.size))
                            // Nearest anchor on each side: a route point or a point placed by the user
                            for (marker in markersBefore) {
                                val point = marker?.getTag() as PuntoRecorrido?
                                if (point == null || point.getRecorridosDetalleId() != -1L || point.isUserPoint()) {
                                    previousAnchorPoint = point
                                    break
                                }
                            }
                            for (marker in markersAfter) {
                                val point = marker?.getTag() as PuntoRecorrido?
                                if (point == null || point.getRecorridosDetalleId() != -1L || point.isUserPoint()) {
                                    nextAnchorPoint = point
                                    break
                                }
                            }
                            // The request gets up to three coordinates in path order: previous
                            // anchor, dragged point, next anchor. A side without an anchor is left
                            // out.
                            val currentPoint = selectedMarker?.getTag() as PuntoRecorrido?
                            previousAnchorPoint?.let { snappedCandidates.add(it.getLatLng()) }
                            currentPoint?.let { snappedCandidates.add(it.getLatLng()) }
                            nextAnchorPoint?.let { snappedCandidates.add(it.getLatLng()) }
                            // The Task from E(...).b() is created only when cityConfig has a city
                            // id, and it uses the mode string car. routeRequestStarted is set
                            // either way.
                            cityConfig?.cityId?.let { routeTask = com.microsoft.clarity.c5.E(it, snappedCandidates, "car").b() }
                            routeTask?.addOnCompleteListener { onRouteLoaded(it) }
                            routeRequestStarted = true
                        }
                        // The idle that ends a selection clears pendingEdit and enables requests,
                        // so from then on camera moves drag the point.
                        if (pendingEdit) {
                            skipMapUpdate = false
                            pendingEdit = false
                        }
                        // After addPointAtCenter every idle re-enables requests, so the new
                        // point's first drag ends in a request.
                        if (pointNeedsMove) {
                            skipMapUpdate = false
                        }
                    }
                    mGoogleMap.setLatLngBoundsForCameraTarget(latLngBounds)
                    mGoogleMap.setOnMapClickListener { onMapClick(it) }
                    mGoogleMap.setOnMarkerClickListener { onMarkerClick(it) }
                    mGoogleMap.setOnCameraMoveListener(cameraMoveListener)
                    drawPolyline(points)
                    drawMarkers(points, true)
                }
            }
        }
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)
            ?.getMapAsync(mapReadyCallback)
        registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        G.Companion.y(this, if (::mGoogleMap.isInitialized) mGoogleMap else null, null)
        return
    }

    /**
     * A failed task, or one without a result, changes nothing: the point stays where it was
     * dragged. Since the task is complete, the wait toasts stop.
     */
    private fun onRouteLoaded(task: Task<*>) {
        if (task.isSuccessful && task.getResult() != null) {
            val bundle = task.getResult() as Bundle?
            val polyline = bundle?.getString("polyline")
            // The string under the polyline key goes through l0.N, and the coordinates it yields
            // replace the edited span.
            if (polyline != null) applySnappedRoute(l0.N(polyline))
        }
        return
    }

    /**
     * The checks run in order. A pending request blocks the tap, then so does an added point that
     * has not moved. After that a tap deselects if the point was not dragged or its drag already
     * sent a request; otherwise it asks the user to drop the point. Toast duration 1 is
     * LENGTH_LONG and 0 is LENGTH_SHORT.
     */
    private fun onMapClick(latLng: LatLng?) {
        val existingTask = routeTask
        if (existingTask != null && !existingTask.isComplete()) {
            Toast.makeText(this, R.string.apply_changes_wait_moment, 1).show()
        } else {
            if (pointNeedsMove) { Toast.makeText(this, R.string.please_move_point, 0).show() }
            else {
                if (!pointMoved) { deselectPoint() }
                else {
                    if (routeRequestStarted) { deselectPoint() }
                    else {
                        Toast.makeText(this, R.string.drop_point, 1).show()
                    }
                }
            }
        }
    }

    private fun onMarkerClick(marker: Marker): Boolean {
        var selectedBitmap: Bitmap
        // Only path markers carry a tag, so a tap on a chevron goes to the else branch and
        // deselects.
        if (marker.getTag() != null) {
            val routeColor = route?.routeColor ?: ""
            val hexColor = if (routeColor.contains("#")) route?.routeColor ?: "" else "#" + route?.routeColor
            selectedBitmap = l0.x(this, Color.parseColor(hexColor), 16, 16, 3)
            val smallSize = l0.I(10f, this)
            // The earlier selection is shrunk here, because enlarging a marker elsewhere never
            // shrinks the previous one.
            if (selectedIndex != -1) {
                markers[selectedIndex]?.setIcon(BitmapDescriptorFactory.fromBitmap(
                    l0.M(selectedBitmap, smallSize.toInt(), smallSize.toInt())
                ))
            }
            val largeSize = l0.I(23f, this)
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(
                l0.M(selectedBitmap, largeSize.toInt(), largeSize.toInt())
            ))
            marker.setZIndex(1f)
            // The clicked marker's position in markers, which after a redraw matches its point's
            // index in points.
            selectedIndex = markers.indexOf(marker)
            // Zooms in to at least 17 but never zooms out.
            if (mGoogleMap.cameraPosition.zoom < 17f) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 17f))
            }
            // binding.f, whose click runs addPointAtCenter, shows only while the first or last
            // point is selected, since those are the only points that method extends.
            if (selectedIndex == markers.size - 1 || selectedIndex == 0) {
                if (binding.f.visibility == View.GONE) {
                    fadeInAnimation.setAnimationListener(null)
                    binding.f.visibility = View.VISIBLE
                    binding.f.startAnimation(fadeInAnimation)
                }
            } else {
                if (binding.f.visibility == View.VISIBLE) {
                    fadeOutAnimation.setAnimationListener(null)
                    binding.f.startAnimation(fadeOutAnimation)
                    binding.f.visibility = View.GONE
                }
            }
            // binding.j takes the place of binding.q and binding.r. When q is showing, j fades in
            // only after q's fade-out ends, and r fades out at the same time.
            if (binding.j.visibility == View.GONE) {
                if (binding.q.visibility == View.VISIBLE) {
                    fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}
                        override fun onAnimationEnd(animation: Animation) {
                            fadeInAnimation.setAnimationListener(null)
                            binding.j.visibility = View.VISIBLE
                            binding.j.startAnimation(fadeInAnimation)
                        }
                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                    binding.q.startAnimation(fadeOutAnimation)
                    binding.q.visibility = View.GONE
                    val rButtonFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
                    binding.r.startAnimation(rButtonFadeOut)
                    binding.r.visibility = View.GONE
                } else {
                    fadeInAnimation.setAnimationListener(null)
                    binding.j.visibility = View.VISIBLE
                    binding.j.startAnimation(fadeInAnimation)
                    fadeOutAnimation.setAnimationListener(null)
                    binding.r.startAnimation(fadeOutAnimation)
                    binding.r.visibility = View.GONE
                }
            }
            // pendingEdit holds off dragging until the next camera idle, and skipMapUpdate keeps
            // that idle from sending a request.
            skipMapUpdate = true
            noSelection = false
            pendingEdit = true
        } else {
            deselectPoint()
        }
        // Returning false keeps the Maps default click behaviour, which centres the camera on the
        // marker. The camera target therefore starts at the point that later moves will follow.
        return false
    }

    private fun setupViews() {
        if (cityConfig == null) finish()
        // Preferences are loaded here, before the tour check below and before any drawMarkers call
        // reads them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        binding.e.h.setText(R.string.path_edit)
        setSupportActionBar(binding.e.e)
        val routeColor = route?.routeColor ?: ""
        val hexColor = if (routeColor.contains("#")) route?.routeColor ?: "" else "#" + route?.routeColor
        // The route colour gets a # when it has none: 1A2B3C becomes #1A2B3C, while #1A2B3C stays
        // as is. The same expression recurs wherever a route-coloured bitmap is made.
        binding.e.g.setColorFilter(Color.parseColor(hexColor))
        binding.f.backgroundTintList = ColorStateList.valueOf(Color.parseColor(hexColor))
        binding.l.setBackgroundColor(Color.parseColor(hexColor))
        // points falls back to a copy of initialPoints when no edit points were passed in: copies
        // of its points, since a drag moves the selected point in place.
        if (points.size == 0) points = initialPoints!!.mapTo(ArrayList()) { PuntoRecorrido(it.isEsPunto(), it.getLatitud(), it.getLongitud(), it.getOrden(),
            it.getParadaRecorridosIdCercano(), it.getRecorridosId(), it.getRecorridosDetalleId(), it.isVigente(), it.isUserPoint()) }
        // h confirms, r saves, q cancels an edit, f adds a point, i deletes, o and g step to the
        // next and previous point, and binding.e.f runs the back confirmation.
        binding.h.setOnClickListener { onConfirmClick(it) }
        binding.r.setOnClickListener { savePath(it) }
        binding.q.setOnClickListener { cancelPointEdit(it) }
        binding.f.setOnClickListener { addPointAtCenter(it) }
        binding.i.setOnClickListener { deletePoint(it) }
        binding.o.setOnClickListener { selectNextPoint(it) }
        binding.g.setOnClickListener { selectPreviousPoint(it) }
        binding.e.f.setOnClickListener { onBackClick(it) }
        // Created here but installed on the map only by the camera-idle handler.
        cameraMoveListener = GoogleMap.OnCameraMoveListener { onCameraMoved() }
        // The first tour has two targets and runs only while showcase-path-edit is 0. Finishing or
        // cancelling it stores 1, which allows the second tour in drawMarkers.
        showcaseSequence = com.getkeepsafe.taptargetview.TapTargetSequence(this)
            .targets(
                com.getkeepsafe.taptargetview.TapTarget.forView(binding.k, getString(R.string.send_path_report_showcase_title_edit_point), getString(R.string.send_path_report_showcase_details_edit_point))
                    .outerCircleColor(R.color.black).targetCircleColor(R.color.holo_orange_light).titleTextColor(R.color.white).transparentTarget(true).descriptionTextColor(R.color.white).cancelable(false).id(1),
                com.getkeepsafe.taptargetview.TapTarget.forView(binding.n, getString(R.string.send_path_report_showcase_title_navigation_buttons), getString(R.string.send_path_report_showcase_details_navigation_buttons))
                    .outerCircleColor(R.color.black).targetCircleColor(R.color.holo_orange_light).titleTextColor(R.color.white).transparentTarget(true).cancelable(false).descriptionTextColor(R.color.white).id(2)
            )
            .listener(object : com.getkeepsafe.taptargetview.TapTargetSequence.Listener {
                override fun onSequenceStep(lastTarget: com.getkeepsafe.taptargetview.TapTarget, isTapOutside: Boolean) {
                    // A tap outside the first target clears the selection that drawMarkers made
                    // for the tour. It then fits the camera to polylineBounds, which drawPolyline
                    // sets.
                    if (lastTarget.id() == 1 && isTapOutside) {
                        deselectPoint()
                        val padding = l0.I(30f, this@PathEditActivity).toInt()
                        val bounds = polylineBounds
                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), 750, null)
                    }
                }
                override fun onSequenceCanceled(lastTarget: com.getkeepsafe.taptargetview.TapTarget) {
                    preferences?.edit()?.putInt("showcase-path-edit", showcaseSeen)?.apply()
                }
                override fun onSequenceFinish() {
                    preferences?.edit()?.putInt("showcase-path-edit", showcaseSeen)?.apply()
                }
            })
        val sharedPreferences = preferences
        if (sharedPreferences != null && sharedPreferences.getInt("showcase-path-edit", showcaseUnseen) == showcaseUnseen) {
            showcaseSequence?.start()
        }
        return
    }

    fun drawPolyline(
        pointsList: ArrayList<PuntoRecorrido>) {
        // An empty list shows a toast and returns, leaving the old polyline and polylineBounds
        // untouched.
        if (pointsList.isEmpty()) {
            Toast.makeText(this, R.string.cannot_load_bus_path, Toast.LENGTH_SHORT).show()
            return
        }
        val boundsBuilder = LatLngBounds.Builder()
        val polylineOptions = PolylineOptions()
        // A colour that Color.parseColor rejects falls back to purple_progress.
        try {
            val routeColor = route?.routeColor ?: ""
            val hexColor = if (routeColor.contains("#")) route?.routeColor ?: "" else "#" + route?.routeColor
            polylineOptions.color(Color.parseColor(hexColor))
        } catch (e: Exception) {
            polylineOptions.color(resources.getColor(R.color.purple_progress))
        }
        polylineOptions.startCap(RoundCap())
        polylineOptions.width(l0.I(5f, this))
        polylineOptions.endCap(RoundCap())
        polylineOptions.jointType(2)
        polylineOptions.geodesic(true)
        // Each point goes into both the line and the bounds, so polylineBounds covers the path
        // last drawn.
        pointsList.forEach { point ->
            polylineOptions.add(point.getLatLng())
            boundsBuilder.include(point.getLatLng())
        }
        val padding = l0.I(30f, this).toInt()
        polylineBounds = boundsBuilder.build()
        // An animateCamera exception is recorded, and autoFitCamera is still cleared, so the fit
        // is not retried.
        if (autoFitCamera) {
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(polylineBounds, padding)
            try {
                mGoogleMap.animateCamera(cameraUpdate, 750, null)
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            autoFitCamera = false
        }
        // The old polyline is removed before the new one is added, so at most one is on the map.
        routePolyline?.remove()
        routePolyline = mGoogleMap.addPolyline(polylineOptions)
        return
    }

    fun drawMarkers(pointsList: ArrayList<PuntoRecorrido>, triggerHighlight: Boolean) {
        // All markers and chevrons are rebuilt, so any Marker reference held from before this call
        // no longer names a marker on the map.
        markers.forEach { marker -> marker?.remove() }
        markers.clear()
        midpointMarkers.forEach { marker -> marker?.remove() }
        midpointMarkers.clear()
        val smallSize = l0.I(10f, this)
        val chevronBitmap = l0.b0(this, R.drawable.ic_chevron_24px, 18, 18)
        val routeColor = route?.routeColor ?: ""
        val hexColor = if (routeColor.contains("#")) route?.routeColor ?: "" else "#" + route?.routeColor
        val tintedChevronBitmap = l0.c1(chevronBitmap, -1, Color.parseColor(hexColor))
        var accumulatedDistance = 0f
        var hasOffGraphPoints = false
        var firstOffGraphIndex = -1
        for (i in pointsList.indices) {
            val currentPoint = pointsList[i]
            // Anchors get the route colour at z-index 0. Other points are black at -1, so anchors
            // draw above them, and the first of them is kept for the second tour.
            val marker: Marker?
            if (currentPoint.getRecorridosDetalleId() != -1L || currentPoint.isUserPoint()) {
                val selectedBitmap = l0.x(this, Color.parseColor(hexColor), 16, 16, 3)
                marker = mGoogleMap.addMarker(MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(l0.M(selectedBitmap, smallSize.toInt(), smallSize.toInt())))
                    .position(currentPoint.getLatLng())
                    .zIndex(0f)
                    .anchor(0.5f, 0.5f))
            } else {
                val blackBitmap = l0.x(this, ContextCompat.getColor(this, R.color.black), 16, 16, 3)
                if (!hasOffGraphPoints) {
                    // indexOf returns the first equal element, which is i unless an earlier point
                    // equals this one.
                    firstOffGraphIndex = pointsList.indexOf(currentPoint)
                    hasOffGraphPoints = true
                }
                marker = mGoogleMap.addMarker(MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(l0.M(blackBitmap, smallSize.toInt(), smallSize.toInt())))
                    .position(currentPoint.getLatLng())
                    .zIndex(-1f)
                    .anchor(0.5f, 0.5f))
            }
            // The l0.Q values of consecutive pairs add up. A chevron goes on the pair where the
            // sum reaches 1250, and the sum then restarts at 0. With values 600, 500 and 300, the
            // sum is 600, 1100, then 1400, so the third pair gets a chevron.
            if (i != 0) {
                val previousPoint = pointsList[i - 1]
                accumulatedDistance += l0.Q(previousPoint.getLatLng(), currentPoint.getLatLng()).toFloat()
                if (accumulatedDistance >= 1250.0f) {
                    val midpoint = l0.l0(previousPoint.getLatLng(), currentPoint.getLatLng())
                    val chevronMarker = mGoogleMap.addMarker(MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(tintedChevronBitmap))
                        .position(midpoint)
                        .zIndex(1f)
                        .rotation(l0.u(previousPoint.getLatLng().latitude, previousPoint.getLatLng().longitude, currentPoint.getLatLng().latitude, currentPoint.getLatLng().longitude).toFloat())
                        .anchor(0.5f, 0.5f))
                    // Flat, so it lies on the map and turns with it, using the rotation taken from
                    // l0.u.
                    chevronMarker?.setFlat(true)
                    midpointMarkers.add(chevronMarker)
                    accumulatedDistance = 0.0f
                }
            }
            // A null marker is added too, keeping markers[i] in step with pointsList[i].
            marker?.setTag(currentPoint)
            markers.add(marker)
        }
        // Captured for the tour callback below, which may run after selectedIndex has changed.
        val highlightedIndex = selectedIndex
        if (highlightedIndex != -1) {
            // This branch needs a selection, at least one non-anchor point on the path, and the
            // first tour already done. The camera then moves to the first non-anchor point and a
            // one-target tour starts, returning before the selection is re-highlighted. Ending
            // that tour stores 2, so it appears only once.
            if (hasOffGraphPoints && preferences != null && preferences?.getInt("showcase-path-edit", showcaseUnseen) == showcaseSeen) {
                val offGraphPoint = points[firstOffGraphIndex]
                if (mGoogleMap.cameraPosition.zoom < 17f) {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(offGraphPoint.getLatLng(), 17f))
                } else {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(offGraphPoint.getLatLng(), mGoogleMap.cameraPosition.zoom))
                }
                skipMapUpdate = true
                showcaseSequence = com.getkeepsafe.taptargetview.TapTargetSequence(this)
                    .targets(com.getkeepsafe.taptargetview.TapTarget.forView(binding.k,
                        getString(R.string.send_path_report_showcase_title_selfgenerated_point),
                        getString(R.string.send_path_report_showcase_details_selfgenerated_point))
                        .outerCircleColor(R.color.black).targetCircleColor(R.color.holo_orange_light).titleTextColor(R.color.white).transparentTarget(true).descriptionTextColor(R.color.white).cancelable(false).id(1))
                    .listener(object : com.getkeepsafe.taptargetview.TapTargetSequence.Listener {
                        override fun onSequenceStep(lastTarget: com.getkeepsafe.taptargetview.TapTarget, isTapOutside: Boolean) {
                            if (lastTarget.id() == 1 && isTapOutside) {
                                // Moves back to the point that was selected when the tour began,
                                // zooming to 17 only if the map is further out.
                                val offPoint = points[highlightedIndex]
                                if (mGoogleMap.cameraPosition.zoom < 17f) {
                                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(offPoint.getLatLng(), 17f))
                                } else {
                                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(offPoint.getLatLng(), mGoogleMap.cameraPosition.zoom))
                                }
                            }
                        }
                        override fun onSequenceCanceled(lastTarget: com.getkeepsafe.taptargetview.TapTarget) {
                            preferences?.edit()?.putInt("showcase-path-edit", showcaseSkipped)?.apply()
                        }
                        override fun onSequenceFinish() {
                            preferences?.edit()?.putInt("showcase-path-edit", showcaseSkipped)?.apply()
                        }
                    })
                showcaseSequence?.start()
                return
            }
            // Only the camera-idle redraw passes true. applySnappedRoute, cancelPointEdit and
            // deletePoint redraw without re-highlighting.
            if (triggerHighlight) selectMarker(selectedIndex, false)
        } else {
            val sharedPreferences = preferences
            // With no selection and the first tour still pending, point 0 is highlighted for the
            // tour while noSelection stays true, so camera moves do not drag it.
            if (sharedPreferences != null && sharedPreferences.getInt("showcase-path-edit", showcaseUnseen) == showcaseUnseen) {
                selectedIndex = 0
                val firstPoint = points[0]
                selectMarker(selectedIndex, false)
                noSelection = true
                if (mGoogleMap.cameraPosition.zoom < 17f) {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(firstPoint.getLatLng(), 17f))
                }
                skipMapUpdate = true
            }
        }
        return
    }

    fun selectMarker(index: Int, isDirectSelection: Boolean) {
        // Enlarges the marker at index and swaps binding.j in for q and r, as onMarkerClick does.
        // It never shrinks an earlier selection; callers handle that.
        if (binding.j.visibility == View.GONE) {
            if (binding.q.visibility == View.VISIBLE) {
                fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        fadeInAnimation.setAnimationListener(null)
                        binding.j.visibility = View.VISIBLE
                        binding.j.startAnimation(fadeInAnimation)
                    }
                    override fun onAnimationRepeat(animation: Animation) {}
                })
                binding.q.startAnimation(fadeOutAnimation)
                binding.q.visibility = View.GONE
                val rButtonFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
                binding.r.startAnimation(rButtonFadeOut)
                binding.r.visibility = View.GONE
            } else {
                fadeInAnimation.setAnimationListener(null)
                binding.j.visibility = View.VISIBLE
                binding.j.startAnimation(fadeInAnimation)
                fadeOutAnimation.setAnimationListener(null)
                binding.r.startAnimation(fadeOutAnimation)
                binding.r.visibility = View.GONE
            }
        }
        val routeColor = route?.routeColor ?: ""
        val hexColor = if (routeColor.contains("#")) route?.routeColor ?: "" else "#" + route?.routeColor
        val selectedBitmap = l0.x(this, Color.parseColor(hexColor), 16, 16, 3)
        val largeSize = l0.I(23f, this)
        val marker = markers[index]
        marker?.setIcon(BitmapDescriptorFactory.fromBitmap(
            l0.M(selectedBitmap, largeSize.toInt(), largeSize.toInt())
        ))
        marker?.setZIndex(1f)
        // Only a direct selection arms a drag. pendingEdit and noSelection let the next idle
        // enable dragging, and the camera animates to the marker over 25 ms. drawMarkers passes
        // false, which changes only the marker's look.
        if (isDirectSelection) {
            pendingEdit = true
            noSelection = false
            if (marker != null) {
                if (mGoogleMap.cameraPosition.zoom < 17f) {
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 17f), 25, object : GoogleMap.CancelableCallback {
                        override fun onFinish() {}
                        override fun onCancel() {}
                    })
                } else {
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, mGoogleMap.cameraPosition.zoom), 25, object : GoogleMap.CancelableCallback {
                        override fun onFinish() {}
                        override fun onCancel() {}
                    })
                }
            }
            skipMapUpdate = true
        }
        return
    }

    fun isNetworkAvailable(): Boolean {
        // True only when an active network exists and reports itself connected.
        val manager = getSystemService("connectivity") as ConnectivityManager
        val activeNetwork = manager.getActiveNetworkInfo()
        return activeNetwork != null && activeNetwork.isConnected()
    }

    /**
     * Collects city, user, location, line colour and path fields and passes them with action to
     * l0.O0. path_id is the trip's shapeId converted with toInt, and is added only when shapeId is
     * present.
     */
    fun logEvent(action: String) {
        val bundle = Bundle()
        cityConfig?.let { bundle.putInt("city_id", it.cityId) }
        bundle.putString("city_name", cityConfig?.cityName)
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId())
        bundle.putString("os", "android")
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude())
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude())
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp())
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender())
        bundle.putString("from", PathEditActivity::class.java.getName())
        val routeColor = route?.routeColor ?: ""
        val hexColor = if (routeColor.contains("#")) route?.routeColor ?: "" else "#" + route?.routeColor
        bundle.putString("line_color", hexColor)
        trip?.shapeId?.let { bundle.putInt("path_id", it.toInt()) }
        l0.O0(this, action, bundle)
        return
    }

    /**
     * Shrinks the selected marker, clears the selection and skipRestore, and hides the edit bar if
     * it is showing.
     */
    fun deselectPoint() {
        noSelection = true
        skipRestore = false
        val routeColor = route?.routeColor ?: ""
        val hexColor = if (routeColor.contains("#")) route?.routeColor ?: "" else "#" + route?.routeColor
        val defaultBitmap = l0.x(this, Color.parseColor(hexColor), 16, 16, 3)
        val smallSize = l0.I(10f, this)
        if (selectedIndex != -1) {
            markers[selectedIndex]?.setIcon(BitmapDescriptorFactory.fromBitmap(
                l0.M(defaultBitmap, smallSize.toInt(), smallSize.toInt())
            ))
        }
        selectedIndex = -1
        // Nothing changes unless binding.j is showing. After an applied edit or delete,
        // fadeInPending brings q and r in and fades j out when q's fade-in ends. Otherwise j fades
        // out first and r fades in when it ends.
        if (binding.j.visibility == View.VISIBLE) {
            if (binding.f.visibility == View.VISIBLE) {
                fadeOutAnimation.setAnimationListener(null)
                binding.f.startAnimation(fadeOutAnimation)
                binding.f.visibility = View.GONE
            }
            if (fadeInPending) {
                binding.q.visibility = View.VISIBLE
                binding.r.visibility = View.VISIBLE
                fadeInAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        fadeOutAnimation.setAnimationListener(null)
                        binding.j.startAnimation(fadeOutAnimation)
                        binding.j.visibility = View.GONE
                    }
                    override fun onAnimationRepeat(animation: Animation) {}
                })
                binding.q.startAnimation(fadeInAnimation)
                val rButtonFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
                binding.r.startAnimation(rButtonFadeIn)
                fadeInPending = false
            } else {
                fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        fadeInAnimation.setAnimationListener(null)
                        binding.r.visibility = View.VISIBLE
                        binding.r.startAnimation(fadeInAnimation)
                    }
                    override fun onAnimationRepeat(animation: Animation) {}
                })
                binding.j.startAnimation(fadeOutAnimation)
                binding.j.visibility = View.GONE
            }
        }
        return
    }

    fun selectPreviousPoint(view: View) {
        if (routeTask != null && !routeTask!!.isComplete()) {
            Toast.makeText(this, R.string.apply_changes_wait_moment, 1).show()
        } else {
            val routeColor = route?.routeColor ?: ""
            val hexColor = if (routeColor.contains("#")) route?.routeColor ?: "" else "#" + route?.routeColor
            val defaultBitmap = l0.x(this, Color.parseColor(hexColor), 16, 16, 3)
            val smallSize = l0.I(10f, this)
            // With no selection, stepping resumes from lastCreatedPoint's index, or from
            // snapshotIndex when that point is no longer in points. With no lastCreatedPoint, the
            // last marker is chosen.
            if (selectedIndex == -1 && lastCreatedPoint != null) {
                selectedIndex = points.indexOf(lastCreatedPoint)
                if (selectedIndex == -1) selectedIndex = snapshotIndex
            }
            if (selectedIndex == -1) {
                selectedIndex = markers.size - 1
                selectMarker(selectedIndex, true)
            } else {
                markers[selectedIndex]?.setIcon(BitmapDescriptorFactory.fromBitmap(
                    l0.M(defaultBitmap, smallSize.toInt(), smallSize.toInt())
                ))
                // The index wraps: with 5 markers and point 0 selected, it becomes -1 and then 4.
                selectedIndex -= 1
                if (selectedIndex != -1) selectMarker(selectedIndex, true)
                else {
                    selectedIndex = markers.size - 1
                    selectMarker(selectedIndex, true)
                }
            }
            // Same rule as in onMarkerClick: binding.f shows only at the first or last point.
            if (selectedIndex == markers.size - 1 || selectedIndex == 0) {
                if (binding.f.visibility == View.GONE) {
                    fadeInAnimation.setAnimationListener(null)
                    binding.f.visibility = View.VISIBLE
                    binding.f.startAnimation(fadeInAnimation)
                }
            } else {
                if (binding.f.visibility == View.VISIBLE) {
                    fadeOutAnimation.setAnimationListener(null)
                    binding.f.startAnimation(fadeOutAnimation)
                    binding.f.visibility = View.GONE
                }
            }
        }
        return
    }

    fun selectNextPoint(view: View) {
        if (routeTask != null && !routeTask!!.isComplete()) {
            Toast.makeText(this, R.string.apply_changes_wait_moment, 1).show()
        } else {
            val routeColor = route?.routeColor ?: ""
            val hexColor = if (routeColor.contains("#")) route?.routeColor ?: "" else "#" + route?.routeColor
            val defaultBitmap = l0.x(this, Color.parseColor(hexColor), 16, 16, 3)
            val smallSize = l0.I(10f, this)
            // Same resumption rule as selectPreviousPoint, but with nothing to resume from it
            // starts at point 0.
            if (selectedIndex == -1 && lastCreatedPoint != null) {
                selectedIndex = points.indexOf(lastCreatedPoint)
                if (selectedIndex == -1) selectedIndex = snapshotIndex
            }
            if (selectedIndex == -1) {
                selectedIndex = 0
                selectMarker(selectedIndex, true)
            } else {
                markers[selectedIndex]?.setIcon(BitmapDescriptorFactory.fromBitmap(
                    l0.M(defaultBitmap, smallSize.toInt(), smallSize.toInt())
                ))
                // With 5 markers and point 4 selected, the index becomes 5, fails the size test
                // and wraps to 0.
                selectedIndex += 1
                if (selectedIndex < markers.size) selectMarker(selectedIndex, true)
                else {
                    selectedIndex = 0
                    selectMarker(selectedIndex, true)
                }
            }
            if (selectedIndex == markers.size - 1 || selectedIndex == 0) {
                if (binding.f.visibility == View.GONE) {
                    fadeInAnimation.setAnimationListener(null)
                    binding.f.visibility = View.VISIBLE
                    binding.f.startAnimation(fadeInAnimation)
                }
            } else {
                if (binding.f.visibility == View.VISIBLE) {
                    fadeOutAnimation.setAnimationListener(null)
                    binding.f.startAnimation(fadeOutAnimation)
                    binding.f.visibility = View.GONE
                }
            }
        }
        return
    }

    fun onBackClick(view: View) {
        confirmExit()
        return
    }

    /**
     * Returns a new point for the snapped coordinate nearest the chosen anchor, walking from the
     * start for the previous anchor and from the end for the next. The walk stops at the first
     * coordinate that is not closer, so with l0.Q values 40, 25, 12 and 18 it returns the point
     * for 12. It returns null when that anchor is unset or no coordinates are stored.
     */
    fun findNearestSnapped(beforeSelected: Boolean): PuntoRecorrido? {
        val snappedCandidates = ArrayList<LatLng>()
        val outerPoint: PuntoRecorrido
        if (beforeSelected) {
            outerPoint = previousAnchorPoint ?: return null
            snappedPoints?.let { snapped -> snappedCandidates.addAll(snapped.subList(0, snapped.size)) }
        } else {
            outerPoint = nextAnchorPoint ?: return null
            snappedPoints?.let { snapped -> snappedCandidates.addAll(snapped.subList(0, snapped.size)) }
            snappedCandidates.reverse()
        }
        var smallestDistance = -1f
        var nearestPoint: PuntoRecorrido? = null
        // Walk away from the anchor until the distance stops shrinking
        for (snappedCoord in snappedCandidates) {
            // A new object is built for each coordinate, so applySnappedRoute finds the result in
            // its own list only through PuntoRecorrido.equals.
            val candidate = PuntoRecorrido(true, snappedCoord.latitude.toString(), snappedCoord.longitude.toString(), -1L, -1L, outerPoint.getRecorridosId(), -1L, true)
            val distance = l0.Q(outerPoint.getLatLng(), snappedCoord).toFloat()
            if (smallestDistance != -1.0f && !(distance < smallestDistance)) break
            smallestDistance = distance
            nearestPoint = candidate
        }
        return nearestPoint
    }

    /**
     * Builds points from the route coordinates and picks the one that stands for the dragged
     * point. That point and the two ends of the span get the selected point's ids and order, and
     * the new points are spliced between the slices outside the anchors. It reads
     * markers[selectedIndex] and both anchors, so it must run before the selection changes, and it
     * clears the anchors when done.
     */
    fun applySnappedRoute(snappedResult: ArrayList<LatLng>) {
        snappedPoints = snappedResult
        val selectedMarker = markers[selectedIndex]
        val selectedPoint = selectedMarker?.getTag() as PuntoRecorrido?
        val snappedRecorridos = ArrayList<PuntoRecorrido>()
        var closestDistance = -1f
        var closestIndex = -1
        var previousLatLng: LatLng? = null
        // Trace with l0.Q values 30, 20, 5, 4 and 8 from the dragged point. 30 sets the closest at
        // index 0. 20 and 5 are closer and their predecessors are over 6, so the closest moves to
        // 1, then 2. 4 is closer, but its predecessor scored 5, so it replaces slot 2 instead of
        // being appended. 8 is neither closer nor within 6, so it stays. The list holds the points
        // for 30, 20, 4 and 8, and slot 2 wins. A value that is not closer but within 6 is
        // dropped.
        snappedPoints?.forEach { snappedLatLng ->
            val candidate = PuntoRecorrido(true, snappedLatLng.latitude.toString(), snappedLatLng.longitude.toString(), -1L, -1L, selectedPoint?.getRecorridosId(), -1L, true)
            snappedRecorridos.add(candidate)
            selectedPoint?.let { original ->
                val originalLatLng = LatLng(original.getLatitud().toDouble(), original.getLongitud().toDouble())
                val distance = l0.Q(originalLatLng, snappedLatLng).toFloat()
                if (closestDistance == -1.0f) {
                    closestIndex = snappedRecorridos.indexOf(candidate)
                    closestDistance = distance
                } else if (!(distance < closestDistance)) {
                    if (distance <= 6f) snappedRecorridos.remove(candidate)
                } else {
                    // A closer candidate replaces the current closest one when the previous coordinate is within 6 m
                    if (l0.Q(originalLatLng, previousLatLng).toFloat() <= 6f) {
                        snappedRecorridos.remove(candidate)
                        snappedRecorridos[closestIndex] = candidate
                    } else {
                        closestIndex = snappedRecorridos.indexOf(candidate)
                    }
                    closestDistance = distance
                }
            }
            previousLatLng = snappedLatLng
        }
        // lastCreatedPoint takes the selected point's detail id, nearest stop and order and
        // becomes a user point, so it draws as an anchor. Clearing lastPointMoved lets its next
        // drag take a fresh snapshot.
        lastCreatedPoint = snappedRecorridos[closestIndex]
        lastCreatedPoint?.setUserPoint(true)
        selectedPoint?.let {
            lastCreatedPoint?.setRecorridosDetalleId(it.getRecorridosDetalleId())
            lastCreatedPoint?.setParadaRecorridosIdCercano(it.getParadaRecorridosIdCercano())
            lastCreatedPoint?.setOrden(it.getOrden())
        }
        lastCreatedPoint?.setLastPointMoved(false)
        // The snapped points nearest each anchor also receive the selected point's user flag, ids
        // and order. An indexOf of -1, when the anchor is unset or no element equals the result,
        // skips that side.
        val nearestBeforeIndex = snappedRecorridos.indexOf(findNearestSnapped(true))
        if (nearestBeforeIndex != -1 && selectedPoint != null) {
            snappedRecorridos[nearestBeforeIndex].setUserPoint(selectedPoint.isUserPoint())
            snappedRecorridos[nearestBeforeIndex].setRecorridosDetalleId(selectedPoint.getRecorridosDetalleId())
            snappedRecorridos[nearestBeforeIndex].setParadaRecorridosIdCercano(selectedPoint.getParadaRecorridosIdCercano())
            snappedRecorridos[nearestBeforeIndex].setOrden(selectedPoint.getOrden())
        }
        val nearestAfterIndex = snappedRecorridos.indexOf(findNearestSnapped(false))
        if (nearestAfterIndex != -1 && selectedPoint != null) {
            snappedRecorridos[nearestAfterIndex].setUserPoint(selectedPoint.isUserPoint())
            snappedRecorridos[nearestAfterIndex].setRecorridosDetalleId(selectedPoint.getRecorridosDetalleId())
            snappedRecorridos[nearestAfterIndex].setParadaRecorridosIdCercano(selectedPoint.getParadaRecorridosIdCercano())
            snappedRecorridos[nearestAfterIndex].setOrden(selectedPoint.getOrden())
        }
        // The slices around the edited span are cut only when a different point is edited, and
        // re-snapping the same point reuses them. lastSelectedIndex starts at -5 and is set back
        // to -5 after a prepend or a delete, so no real index matches and the slices are cut
        // again.
        if (selectedIndex != lastSelectedIndex) {
            lastSelectedIndex = selectedIndex
            pointsBeforeSelection = ArrayList<PuntoRecorrido>()
            pointsAfterSelection = ArrayList<PuntoRecorrido>()
            // Anchors fall outside both slices. With anchors at 0, 2 and 5 and point 3 selected,
            // before is points[0,2) and after is points[6,size), so indexes 2 to 5 give way to the
            // snapped points. For the last point, after is empty. For point 0, before is empty and
            // after starts past the next anchor.
            if (selectedIndex == markers.size - 1) {
                pointsBeforeSelection = points.subList(0, points.indexOf(previousAnchorPoint))
                pointsAfterSelection = points.subList(points.indexOf(selectedMarker?.getTag() as PuntoRecorrido?), points.size - 1)
            } else if (selectedIndex == 0) {
                pointsBeforeSelection = points.subList(1, points.indexOf(selectedMarker?.getTag() as PuntoRecorrido?) + 1)
                pointsAfterSelection = points.subList(points.indexOf(nextAnchorPoint) + 1, points.size)
            } else {
                pointsBeforeSelection = points.subList(0, points.indexOf(previousAnchorPoint))
                pointsAfterSelection = points.subList(points.indexOf(nextAnchorPoint) + 1, points.size)
            }
        }
        previousAnchorPoint = null
        nextAnchorPoint = null
        fadeInPending = true
        // A new list is used rather than clear(), because the slices are subList views of the old
        // list, which clearing it would invalidate.
        points = ArrayList<PuntoRecorrido>()
        points.addAll(pointsBeforeSelection)
        points.addAll(snappedRecorridos)
        points.addAll(pointsAfterSelection)
        // selectedIndex holds the new point's index while drawMarkers runs, so drawMarkers' check
        // for non-anchor points and the second tour happens here. The selection is dropped just
        // after.
        lastSelectedIndex = points.indexOf(lastCreatedPoint)
        selectedIndex = points.indexOf(lastCreatedPoint)
        drawPolyline(points)
        drawMarkers(points, false)
        // Resets the drag state so the next selection starts fresh. deselectPoint then sees
        // fadeInPending and brings in binding.q and binding.r.
        pointNeedsMove = false
        noSelection = true
        skipMapUpdate = false
        pointMoved = false
        routeRequestStarted = false
        selectedIndex = -1
        deselectPoint()
        return
    }

    fun addPointAtCenter(view: View) {
        val color = route?.routeColor ?: ""
        // Works only when the first or last point is selected and no added point is still waiting
        // to be moved.
        if (!pointNeedsMove) {
            if (selectedIndex == markers.size - 1 || selectedIndex == 0) {
                val bitmap = l0.x(this, Color.parseColor(if (color.contains("#")) route?.routeColor ?: "" else "#" + route?.routeColor), 16, 16, 3)
                val smallSize = l0.I(10f, this)
                // Reached with -1 only when markers is empty, since -1 must then equal
                // markers.size - 1 to pass the check above.
                if (selectedIndex == -1) {
                    Toast.makeText(this, R.string.add_point_error, 0).show()
                    return
                }
                val selectedMarker = markers[selectedIndex]
                selectedMarker?.setIcon(BitmapDescriptorFactory.fromBitmap(l0.M(bitmap, smallSize.toInt(), smallSize.toInt())))
                selectedMarker?.setZIndex(0f)
                val largeSize = l0.I(23f, this)
                val newPosition: LatLng
                var newZIndex: Float
                var newTag: PuntoRecorrido
                // The new point is placed about 50 m beyond the current end of the path
                if (selectedIndex != markers.size - 1) {
                    // This branch runs for a selected first point; a selected last point,
                    // including the only point of a one-point path, takes the else branch. Both
                    // positions start from the camera target, and this one adds the terms that the
                    // other subtracts.
                    newPosition = LatLng(mGoogleMap.cameraPosition.target.latitude + 4.45E-4, mGoogleMap.cameraPosition.target.longitude + 4.45E-4 / Math.cos(mGoogleMap.cameraPosition.target.latitude * 0.018))
                    newZIndex = 1f
                    val newMarker = mGoogleMap.addMarker(MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(l0.M(bitmap, largeSize.toInt(), largeSize.toInt())))
                        .position(newPosition)
                        .zIndex(newZIndex)
                        .anchor(0.5f, 0.5f))
                    val originalTag = selectedMarker?.getTag() as PuntoRecorrido
                    newTag = PuntoRecorrido(true, newPosition.latitude.toString(), newPosition.longitude.toString(), -1L, -1L, originalTag.getRecorridosId().toString(), -1L, true, true)
                    // Flagged as last moved, so onCameraMoved takes no snapshot while it is
                    // dragged.
                    newTag.setLastPointMoved(true)
                    newMarker?.setTag(newTag)
                    // Both lists gain the point at index 0, which shifts every other index by one,
                    // so selectedIndex 0 now names the new point. lastSelectedIndex is reset
                    // because the cached slices no longer line up.
                    markers.add(0, newMarker)
                    points.add(0, newTag)
                    lastSelectedIndex = -5
                } else {
                    newPosition = LatLng(mGoogleMap.cameraPosition.target.latitude - 4.45E-4, mGoogleMap.cameraPosition.target.longitude - 4.45E-4 / Math.cos(mGoogleMap.cameraPosition.target.latitude * 0.018))
                    newZIndex = 1f
                    val newMarker = mGoogleMap.addMarker(MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(l0.M(bitmap, largeSize.toInt(), largeSize.toInt())))
                        .position(newPosition)
                        .zIndex(newZIndex)
                        .anchor(0.5f, 0.5f))
                    val originalTag = selectedMarker?.getTag() as PuntoRecorrido?
                    newTag = PuntoRecorrido(true, newPosition.latitude.toString(), newPosition.longitude.toString(), -1L, -1L, originalTag?.getRecorridosId().toString(), -1L, true, true)
                    newTag.setLastPointMoved(true)
                    newMarker?.setTag(newTag)
                    markers.add(newMarker)
                    points.add(newTag)
                    // The appended point becomes the selection.
                    selectedIndex = markers.size - 1
                }
                // Only the polyline is redrawn. The new marker was added by hand and stays until
                // the next drawMarkers.
                drawPolyline(points)
                if (mGoogleMap.cameraPosition.zoom < 17f) {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newPosition, 17f))
                } else {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newPosition, mGoogleMap.cameraPosition.zoom))
                }
                skipMapUpdate = true
                // pointNeedsMove makes the next idle enable requests, and it blocks taps and
                // further adds until applySnappedRoute runs for this point.
                pointNeedsMove = true
                return
            }
        } else {
            Toast.makeText(this, R.string.please_move_point, 0).show()
        }
        return
    }

    fun cancelPointEdit(view: View) {
        // Does nothing until a drag has taken a snapshot. pointsSnapshot and
        // originalHighlightedPoint are set together in onCameraMoved.
        if (pointsSnapshot != null) {
            // ArrayList.clone is shallow, so the snapshot holds the same objects that
            // onCameraMoved moved in place. The separate copy is written back at snapshotIndex to
            // undo that, except once after a delete.
            points = pointsSnapshot?.clone() as ArrayList<PuntoRecorrido>
            selectedIndex = -1
            if (skipRestore) {
                skipRestore = false
            } else {
                points[snapshotIndex] = originalHighlightedPoint
            }
            noSelection = true
            // Stops the camera move below from sending a route request at the next idle.
            skipMapUpdate = true
            drawPolyline(points)
            drawMarkers(points, false)
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(originalHighlightedPoint.getLatLng(), mGoogleMap.cameraPosition.zoom))
            // Visibility 0 is View.VISIBLE and 8 is View.GONE.
            if (binding.q.getVisibility() == 0) {
                fadeOutAnimation.setAnimationListener(null)
                binding.q.startAnimation(fadeOutAnimation)
                binding.q.setVisibility(8)
            }
        }
        return
    }

    /**
     * Removes the point at the index together with every point between its neighbouring anchors.
     * It returns the nearest anchor after that point, or the one before it when the last point is
     * removed.
     */
    fun removePointAt(indexToRemove: Int): PuntoRecorrido? {
        var firstValidPoint: PuntoRecorrido? = null
        val reversedFiltered = ArrayList<PuntoRecorrido>()
        var restOfPoints: List<PuntoRecorrido> = ArrayList()
        // For the last point the search runs backward over the earlier points; otherwise it runs
        // forward over the later points, which are not reversed.
        if (indexToRemove == points.size - 1) {
            reversedFiltered.addAll(points.subList(0, indexToRemove))
            reversedFiltered.reverse()
        } else {
            reversedFiltered.addAll(points.subList(indexToRemove + 1, points.size))
        }
        for (point in reversedFiltered) {
            if (point?.getRecorridosDetalleId() != -1L || point?.isUserPoint() == true) {
                firstValidPoint = point
                break
            }
        }
        val truncatedList: List<PuntoRecorrido>
        // Take six points with anchors at 0 and 4. Removing 2 keeps points[0,1) and points[4,6).
        // Removing 5 keeps points[0,5), up to and including anchor 4. Removing 0 keeps
        // points[4,6).
        if (indexToRemove == points.size - 1) {
            truncatedList = points.subList(0, points.indexOf(firstValidPoint) + 1)
        } else if (indexToRemove != 0) {
            val pointsBefore = ArrayList<PuntoRecorrido>()
            pointsBefore.addAll(points.subList(0, indexToRemove))
            pointsBefore.reverse()
            var previousValidPoint: PuntoRecorrido? = null
            for (point in pointsBefore) {
                if (point?.getRecorridosDetalleId() != -1L || point?.isUserPoint() == true) {
                    previousValidPoint = point
                    break
                }
            }
            truncatedList = points.subList(0, points.indexOf(previousValidPoint) + 1)
            restOfPoints = points.subList(points.indexOf(firstValidPoint), points.size)
        } else {
            truncatedList = points.subList(points.indexOf(firstValidPoint), points.size)
        }
        // Rebuilt as a new list because truncatedList and restOfPoints are views of the old one.
        points = ArrayList<PuntoRecorrido>()
        points.addAll(truncatedList)
        points.addAll(restOfPoints)
        return firstValidPoint
    }

    /**
     * Deleting the first or last point also deselects. Deleting an inner point moves selectedIndex
     * to the returned anchor, which drawMarkers(false) leaves at normal size. Either way the
     * camera moves to that anchor and skipRestore is set.
     */
    fun deletePoint(view: View) {
        var selectedMarker: Marker?
        var removedPoint: PuntoRecorrido?
        if (selectedIndex != -1) {
            selectedMarker = markers[selectedIndex]
            removedPoint = removePointAt(points.indexOf(selectedMarker?.getTag() as PuntoRecorrido?))
            lastSelectedIndex = -5
            noSelection = true
            fadeInPending = true
            if (selectedIndex == markers.size - 1 || selectedIndex == 0) {
                skipMapUpdate = true
                selectedIndex = -1
                deselectPoint()
            } else {
                selectedIndex = points.indexOf(removedPoint)
            }
            drawPolyline(points)
            drawMarkers(points, false)
            if (mGoogleMap.cameraPosition.zoom < 17f) {
                removedPoint?.getLatLng()?.let { mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 17f)) }
            } else {
                removedPoint?.getLatLng()?.let { mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, mGoogleMap.cameraPosition.zoom)) }
            }
            skipRestore = true
        }
        return
    }

    /**
     * Same decision order as onMapClick, for binding.h.
     */
    private fun onConfirmClick(view: View) {
        if (routeTask != null && !routeTask!!.isComplete()) {
            Toast.makeText(this, R.string.apply_changes_wait_moment, 1).show()
        } else if (pointNeedsMove) {
            Toast.makeText(this, R.string.please_move_point, 0).show()
        } else if (!pointMoved) {
            deselectPoint()
        } else if (routeRequestStarted) {
            deselectPoint()
        } else {
            Toast.makeText(this, R.string.drop_point, 1).show()
        }
        return
    }

    /**
     * Runs on every camera move while a point is selected for editing. The first move after each
     * idle may snapshot the path for cancelPointEdit, and unless pendingEdit is set the point
     * follows the camera target.
     */
    fun onCameraMoved() {
        if (!noSelection && selectedIndex != -1) {
            val selectedMarker = markers[selectedIndex]
            if (snapshotPending) {
                val selectedPoint = selectedMarker?.getTag() as PuntoRecorrido?
                if (selectedPoint != null && !selectedPoint.isLastPointMoved()) {
                    // Reached only when the selected point is not the one flagged as last moved,
                    // so repeated drags of the same point keep the snapshot from before its first
                    // drag. Clearing the flag on all points first leaves only this one flagged.
                    for (pointRecorrido in points) pointRecorrido.setLastPointMoved(false)
                    // Keep a copy of the point and the path so the edit can be cancelled
                    val movedPoint = selectedMarker?.getTag() as PuntoRecorrido?
                    if (movedPoint != null) {
                        originalHighlightedPoint = PuntoRecorrido(movedPoint.isEsPunto(), movedPoint.getLatitud(),
                            movedPoint.getLongitud(), movedPoint.getOrden(),
                            movedPoint.getParadaRecorridosIdCercano(), movedPoint.getRecorridosId().toString(),
                            movedPoint.getRecorridosDetalleId(), movedPoint.isVigente(),
                            movedPoint.isUserPoint())
                    }
                    pointsSnapshot = points.clone() as ArrayList<PuntoRecorrido>
                    snapshotIndex = selectedIndex
                    (selectedMarker?.getTag() as PuntoRecorrido?)?.setLastPointMoved(true)
                }
                snapshotPending = false
            }
            if (!pendingEdit) {
                // The point object is updated in place, with its coordinates stored as strings and
                // the point flagged as a user point. Only the polyline is redrawn; markers and
                // chevrons wait for the next idle's drawMarkers.
                selectedMarker?.setPosition(mGoogleMap.cameraPosition.target)
                val pointIndex = points.indexOf(selectedMarker?.getTag() as PuntoRecorrido?)
                val movedPoint = points[pointIndex]
                movedPoint.setLatitud(selectedMarker?.position?.latitude?.toString())
                movedPoint.setLongitud(selectedMarker?.position?.longitude?.toString())
                movedPoint.setUserPoint(true)
                selectedMarker?.setTag(movedPoint)
                drawPolyline(points)
                pointMoved = true
            } else {
                // During the camera move after a selection, pointMoved is reset so a tap can still
                // deselect.
                pointMoved = false
            }
        }
        return
    }

    fun savePath(view: View) {
        // The save press is logged before the unchanged check, so pressing save on an unchanged
        // path still logs it.
        logEvent("path_edit_save_button")
        if (initialPoints == points) {
            Toast.makeText(this, R.string.send_stop_report_edit_validate, Toast.LENGTH_SHORT).show()
        } else {
            val firestoreData = HashMap<String, Any?>()
            val originalRoute = ArrayList<LatLng>()
            // polyline_after encodes every point's coordinates in path order through l0.S.
            for (index in 0..<points.size) {
                originalRoute.add(points[index].getLatLng())
            }
            firestoreData["polyline_after"] = l0.S(originalRoute)
            val docId = editDocId
            // Without editDocId, a new document is added to global/maintenance/paths with status
            // pending and both polylines, and onSaveComplete handles the result. With editDocId,
            // only polyline_after and updated_at change on that document, and success closes the
            // activity directly.
            if (docId == null) {
                firestoreData["user_id"] = FirebaseAuth.getInstance().getCurrentUser()?.uid
                // Both Firestore server timestamps are filled in by the server when the write is
                // applied.
                firestoreData["timestamp"] = FieldValue.serverTimestamp()
                firestoreData["updated_at"] = FieldValue.serverTimestamp()
                firestoreData["city_id"] = cityConfig?.cityId
                firestoreData["city_name"] = cityConfig?.cityName
                firestoreData["path_id"] = trip?.shapeId?.toInt()
                firestoreData["status"] = "pending"
                firestoreData["path_name"] = route?.routeDesc
                firestoreData["line_name"] = route?.getRouteName()
                firestoreData["line_id"] = route?.routeId
                firestoreData["client_platform"] = "android"
                // Photo, name and nickname are added only when l0.B1(this) is true, and the photo
                // only when the account has one.
                if (l0.B1(this)) {
                    if (FirebaseAuth.getInstance().getCurrentUser()?.photoUrl != null) {
                        firestoreData["user_photo_url"] = FirebaseAuth.getInstance().getCurrentUser()?.photoUrl.toString()
                    }
                    firestoreData["user_name"] = UalabeeUser.getInstance().getDisplayName()
                    firestoreData["user_nickname"] = UalabeeUser.getInstance().getNickname()
                }
                firestoreData["polyline_before"] = l0.S(initialLatLngs)
                l0.h0().collection("global/maintenance/paths").add(firestoreData).addOnCompleteListener { onSaveComplete(it) }
            } else {
                l0.h0().collection("global/maintenance/paths").document(docId)
                    .update("polyline_after", firestoreData["polyline_after"], "updated_at", FieldValue.serverTimestamp())
                    .addOnSuccessListener { finish() }
                    .addOnFailureListener { e ->
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                        Toast.makeText(this@PathEditActivity, R.string.send_stop_report_error, 0).show()
                    }
            }
        }
        return
    }

    /**
     * On success, reads the path_edit pendingScore from the cached action types and shows it in a
     * custom toast before finishing. On failure, records the exception and shows an error toast
     * while the activity stays open.
     */
    fun onSaveComplete(task: Task<*>?) {
        if (task?.isSuccessful == true) {
            val actionTypesType = TypeToken.getParameterized(ArrayList::class.java, ActionType::class.java).getType()
            val actionTypesJson = preferences?.getString("pref-action-types", "")
            // A null parse result leaves actionTypes empty and the score at 0. With several
            // path_edit entries, the last one wins.
            actionTypes = Gson().fromJson<Any>(actionTypesJson, actionTypesType) as ArrayList<ActionType>? ?: ArrayList()
            var pendingScore: Long = 0
            for (actionType in actionTypes) {
                if (actionType.id == "path_edit") {
                    pendingScore = actionType.pendingScore
                }
            }
            val layoutInflater = layoutInflater
            val toastLayout = layoutInflater.inflate(R.layout.toast_added_points, findViewById<ViewGroup>(R.id.toast_layout))
            var toastMessage = "+ $pendingScore "
            // A score of exactly 1 uses R.string.point, so 1 gives "+ 1 " followed by that word.
            // Any other value, 0 included, uses R.string.points.
            toastMessage = toastMessage + (if (pendingScore == 1L) getString(R.string.point) else getString(R.string.points))
            val profileImage = toastLayout.findViewById<ImageView>(R.id.ivProfilePicture)
            profileImage.setImageURI(FirebaseAuth.getInstance().getCurrentUser()?.photoUrl)
            val toastText = toastLayout.findViewById<TextView>(R.id.text)
            toastText.setText(toastMessage)
            val toast = Toast(applicationContext)
            toast.setView(toastLayout)
            toast.show()
            finish()
        } else {
            task?.exception?.printStackTrace()
            task?.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
            Toast.makeText(this, R.string.send_path_report_error, 0).show()
        }
        return
    }


    /**
     * Shows the toast_added_points layout with the user's photo for LENGTH_LONG and finishes the
     * activity. Unlike onSaveComplete, it sets no score text.
     */
    class AddedPointsToastLambda(private val activity: PathEditActivity) : (Void?) -> Unit {
        override fun invoke(unused: Void?) {
            val inflater = activity.layoutInflater
            val layout = inflater.inflate(
                R.layout.toast_added_points,
                activity.findViewById<ViewGroup>(R.id.toast_layout)
            )
            val image = layout.findViewById<ImageView>(R.id.ivProfilePicture)
            val user = FirebaseAuth.getInstance().currentUser
            image.setImageURI(user?.photoUrl)
            val toast = Toast(activity.applicationContext)
            toast.setView(layout)
            toast.duration = Toast.LENGTH_LONG
            toast.show()
            activity.finish()
        }
    }

    /**
     * Keeps the activity so the end callback can reach its binding and fadeOutAnimation.
     */
    class PulseAnimationListener(private val activity: PathEditActivity) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        // Plays the animation once more on the view, without listening to it again
        override fun onAnimationEnd(animation: Animation) {
            activity.fadeOutAnimation?.setAnimationListener(null)
            activity.binding.j.visibility = View.VISIBLE
            activity.binding.j.startAnimation(activity.fadeOutAnimation)
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    /**
     * A camera callback that ignores both finish and cancel, as does the class after it.
     */
    class NoOpCameraCallbackFirst : GoogleMap.CancelableCallback {
        override fun onFinish() {
        }

        override fun onCancel() {
        }
    }

    class NoOpCameraCallbackSecond : GoogleMap.CancelableCallback {
        override fun onFinish() {
        }

        override fun onCancel() {
        }
    }

}
