/*
 * Holds the origin and destination of a trip as positions and addresses, shows them as draggable
 * map markers, and passes them on to PlacesActivity, SearchResultsActivity or back to its caller.
 * onCreate reads everything from the intent, but markers only appear once the map arrives in
 * onMapReady, because every method that touches the map returns early until mMap is set. Each
 * change of a place updates its position field first, then its marker, then its address and field
 * text, and the marker icon is redrawn with the new address as its label. The same extra keys
 * carry the places in and out in onCreate, openPlaces, onPlacesResult, search and finish.
 */
package com.fenrevo.fenrevo.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.fenrevo.fenrevo.activities.PlacesActivity.Companion.Autocomplete
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.TransportType
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.microsoft.clarity.O4.b
import com.microsoft.clarity.U4.D
import com.microsoft.clarity.d5.M
import com.microsoft.clarity.d5.l0
import com.microsoft.clarity.databinding.ActivitySearchPreviewBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pe.treep.app.R

/**
 * Where from and where to, before a trip search: a map with the origin (A) and destination (B)
 * markers, which the user drags, picks with a long press on the map, types (PlacesActivity) or
 * takes from the current location; the search filters; and the search, which opens
 * SearchResultsActivity. Opened for a result by PlacesActivity, it gives the places back.
 */
class SearchPreviewActivity : b() {

    /** What started the search: the search button or the filters sheet. */
    enum class OpenedFrom { ACTIVITY_BUTTON, FILTERS_BUTTON }

    lateinit var binding: ActivitySearchPreviewBinding
    /**
     * Set only in onMapReady; callers check isInitialized first, so location, marker and camera
     * calls made before the map is ready are ignored.
     */
    lateinit var mMap: GoogleMap
    /**
     * Created the first time a place is set and only moved after that; the drag listener tells A
     * from B by comparing against markerA.
     */
    var markerA: Marker? = null
    var markerB: Marker? = null
    var currentLocation: LatLng? = null
    /**
     * Sent to SearchResultsActivity as triggered-from and reset to ACTIVITY_BUTTON after every
     * search attempt, whether or not results were opened.
     */
    var openedFrom = OpenedFrom.ACTIVITY_BUTTON

    /**
     * The screen's current places; positions may be null until chosen, and a null position blocks
     * the search.
     */
    var startAddress: String? = null
    var endAddress: String? = null
    private var startPosition: LatLng? = null
    private var endPosition: LatLng? = null

    // The city's own marker icons, when MapsActivity has them.
    var iconAUri: String? = null
    /**
     * Anchor fractions for the custom icons; when null, placeMarkerA and placeMarkerB use 0.5 and
     * 1, the bottom centre of the image.
     */
    var iconAAnchorX: Float? = null
    var iconAAnchorY: Float? = null
    var iconBAnchorX: Float? = null
    var iconBAnchorY: Float? = null
    /**
     * Loaded custom icons, already scaled by the size extras; while null, createMarkerIconFor
     * draws the bundled drawables instead.
     */
    private var markerABitmap: Bitmap? = null
    private var markerBBitmap: Bitmap? = null

    private lateinit var cityConfig: ConfigCiudad
    private var favPlaces: ArrayList<FavPlace> = ArrayList()
    /**
     * Text typed in PlacesActivity, sent to it and taken back from it; a place chosen by drag or
     * location clears it.
     */
    private var userEnteredText: String? = null
    /**
     * Set in onCreate only after the config check, so finish checks isInitialized before writing
     * it into a result.
     */
    private lateinit var filters: D.Filters
    private lateinit var placesLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Falls back to the city already loaded in CityData; with neither there is nothing to
        // show, and finish then sets no result because filters is not yet set.
        val config = intent.getParcelableExtra<ConfigCiudad>("extra-config-ciudad") ?: CityData.instance.config
        if (config == null) {
            finish()
            return
        }
        cityConfig = config
        favPlaces = intent.getParcelableArrayListExtra("extra-fav-places") ?: ArrayList()
        startAddress = intent.getStringExtra("extra-start-location-address")
        startPosition = intent.getParcelableExtra("position-a")
        endAddress = intent.getStringExtra("extra-end-location-address")
        endPosition = intent.getParcelableExtra("position-b")
        userEnteredText = intent.getStringExtra("extra-user-entered-text")
        // A missing or empty list means all of the city's types. Radius and transfer are read as
        // any Number because search sends the radius as an Int and finish as a Float, for example
        // 1000f becomes 1000.
        val types = intent.getParcelableArrayListExtra<TransportType>("search-transport-type-select")
        filters = D.Filters(
            ArrayList(if (types.isNullOrEmpty()) config.transportTypes else types),
            (intent.extras?.get("radius") as? Number)?.toInt() ?: DEFAULT_RADIUS,
            (intent.extras?.get("from-to-transfer") as? Number)?.toInt() ?: 0
        )
        iconAUri = intent.getStringExtra("extra-bitmap-icon-a")
        iconAAnchorX = floatExtra("extra-icon-a-anchor-x")
        iconAAnchorY = floatExtra("extra-icon-a-anchor-y")
        iconBAnchorX = floatExtra("extra-icon-b-anchor-x")
        iconBAnchorY = floatExtra("extra-icon-b-anchor-y")

        // Registered in onCreate because a launcher must exist before the activity starts. A
        // cancelled return or a reply without data leaves the screen unchanged.
        placesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            if (result.resultCode == RESULT_OK && data != null) onPlacesResult(data)
        }

        binding.originText.text = startAddress
        binding.destinationText.text = endAddress
        binding.backButton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.originText.setOnClickListener { openPlaces(Autocomplete.FROM) }
        binding.destinationText.setOnClickListener { openPlaces(Autocomplete.TO) }
        binding.filtersButton.setOnClickListener {
            D(this, cityConfig.transportTypes, filters, FiltersButtonClickListener(this)).show()
        }
        binding.searchButton.setOnClickListener { search() }
        binding.myLocationButton.setOnClickListener { locate() }

        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync { onMapReady(it) }
    }

    /**
     * Reads a numeric extra of any number type as a Float; a missing or non-numeric value gives
     * null.
     */
    private fun floatExtra(key: String): Float? = (intent.extras?.get(key) as? Number)?.toFloat()

    /**
     * Runs once the fragment delivers the map. Positions from the intent get their markers here,
     * since earlier placeMarker calls would have returned without drawing anything.
     */
    private fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.day_map_style))
        startPosition?.let { placeMarkerA(it) }
        endPosition?.let { placeMarkerB(it) }
        loadCustomIcons()
        googleMap.setOnMapLongClickListener { latLng ->
            lifecycleScope.launch(Dispatchers.IO) { OriginDestinationDialogCoroutine.start(latLng, this@SearchPreviewActivity) }
        }
        googleMap.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {}
            override fun onMarkerDrag(marker: Marker) {}
            override fun onMarkerDragEnd(marker: Marker) {
                // Any dragged marker other than markerA counts as the destination. The origin is
                // passed no address, so setPlaceFrom looks one up, and click true clears the typed
                // text.
                if (marker == markerA) setPlaceFrom(null, marker.position, true) else moveDestination(marker.position)
            }
        })
        if (startPosition == null) {
            // Without an origin the trip starts where the user is.
            locate()
        }
        // Any given place frames the markers; otherwise the camera starts at the city's configured
        // centre and zoom. For example, only B given means a zoom of 15 on B.
        if (startPosition != null || endPosition != null) {
            fitMapToMarkers()
        } else {
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(cityConfig.mapConf.mapCenterLat, cityConfig.mapConf.mapCenterLng),
                    cityConfig.mapConf.mapZoomLevel.toFloat()
                )
            )
        }
    }

    /** Loads the city's marker icons (their URIs come in the extras) with Fresco. */
    private fun loadCustomIcons() {
        val iconBUri = intent.getStringExtra("extra-bitmap-icon-b")
        // Nothing is loaded when neither URI is present. Fresco is initialised here if it has not
        // been, because its image pipeline needs that.
        if (iconAUri == null && iconBUri == null) return
        if (!Fresco.hasBeenInitialized()) Fresco.initialize(applicationContext)
        iconAUri?.let {
            val source = Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(it), this)
            // CallerThreadExecutor runs the subscriber's callbacks on whichever thread delivers
            // the decoded image.
            source.subscribe(MarkerBitmapSubscriber(source, this), CallerThreadExecutor.getInstance())
        }
        iconBUri?.let {
            val request = ImageRequest.fromUri(it)!!
            val source = Fresco.getImagePipeline().fetchDecodedImage(request, this)
            source.subscribe(SecondaryMarkerBitmapSubscriber(source, request, this), CallerThreadExecutor.getInstance())
        }
    }

    /**
     * Does nothing before the map is ready. Without fine or coarse permission it asks for both and
     * stops; with either, the last known location goes to CurrentLocationCompleteListener.
     */
    private fun locate() {
        if (!::mMap.isInitialized) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 0
            )
            return
        }
        LocationServices.getFusedLocationProviderClient(this).lastLocation
            .addOnCompleteListener(CurrentLocationCompleteListener(this))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 0 is the one locate uses, and granting just one of the two permissions is enough to
        // try again.
        if (requestCode == 0 && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) locate()
    }

    /**
     * Adds marker A the first time, with the current address as its label; later calls only move
     * it and leave the icon to updateAddressText.
     */
    private fun placeMarkerA(position: LatLng) {
        if (!::mMap.isInitialized) return
        val marker = markerA
        if (marker == null) {
            markerA = mMap.addMarker(
                MarkerOptions().position(position).draggable(true)
                    .anchor(iconAAnchorX ?: 0.5f, iconAAnchorY ?: 1f)
                    .icon(createMarkerIconFor(startAddress, true))
            )
        } else {
            marker.position = position
        }
    }

    /**
     * Same as placeMarkerA for the destination; its icon is later refreshed by
     * setDestinationAddress.
     */
    private fun placeMarkerB(position: LatLng) {
        if (!::mMap.isInitialized) return
        val marker = markerB
        if (marker == null) {
            markerB = mMap.addMarker(
                MarkerOptions().position(position).draggable(true)
                    .anchor(iconBAnchorX ?: 0.5f, iconBAnchorY ?: 1f)
                    .icon(createMarkerIconFor(endAddress, false))
            )
        } else {
            marker.position = position
        }
    }

    /**
     * Makes [position] the origin. Without an [address] it is looked up. [click] says the user
     * chose it (location button, drag or map), so the text typed earlier no longer applies.
     */
    fun setPlaceFrom(address: String?, position: LatLng, click: Boolean) {
        // The position and marker change at once. A looked-up address arrives later in a coroutine
        // tied to the activity's lifecycle, so it is dropped if the activity is destroyed first.
        startPosition = position
        placeMarkerA(position)
        if (address != null) {
            updateAddressText(click, address)
        } else {
            lifecycleScope.launch { updateAddressText(click, M.a(position, cityConfig, this@SearchPreviewActivity)) }
        }
    }

    /** Shows [address] as the origin, in its field and on marker A. */
    fun updateAddressText(click: Boolean, address: String?) {
        startAddress = address
        binding.originText.text = address
        markerA?.setIcon(createMarkerIconFor(address, true))
        // Only a user's choice clears the typed text; places returned by PlacesActivity keep it,
        // because onPlacesResult passes false.
        if (click) userEnteredText = null
    }

    /** Makes [latLng] the destination and looks up its address. */
    fun moveDestination(latLng: LatLng) {
        // Unlike setPlaceFrom, this always looks the address up and always clears the typed text.
        endPosition = latLng
        placeMarkerB(latLng)
        userEnteredText = null
        lifecycleScope.launch { setDestinationAddress(M.a(latLng, cityConfig, this@SearchPreviewActivity)) }
    }

    /**
     * The destination counterpart of updateAddressText, except that it leaves userEnteredText
     * alone.
     */
    private fun setDestinationAddress(address: String?) {
        endAddress = address
        binding.destinationText.text = address
        markerB?.setIcon(createMarkerIconFor(address, false))
    }

    /** Moves the camera so that both markers (or the one there is) are in view. */
    fun fitMapToMarkers() {
        if (!::mMap.isInitialized) return
        // With two markers, the camera animates to bounds holding both, using MAP_PADDING_DP (64)
        // through l0.o0 as padding. With one marker it zooms to 15 on it, and with none the camera
        // stays where it is.
        val points = listOfNotNull(markerA?.position, markerB?.position)
        when (points.size) {
            0 -> return
            1 -> mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(points[0], 15f))
            else -> {
                val bounds = LatLngBounds.builder().include(points[0]).include(points[1]).build()
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, l0.o0(MAP_PADDING_DP, this)))
            }
        }
    }

    /**
     * Icons set here are only used by later createMarkerIconFor calls; markers already on the map
     * keep their current icon until their address changes.
     */
    fun setMarkerABitmap(bitmap: Bitmap) {
        markerABitmap = scaled(bitmap, "extra-icon-a-width", "extra-icon-a-height")
    }

    fun setMarkerBBitmap(bitmap: Bitmap) {
        markerBBitmap = scaled(bitmap, "extra-icon-b-width", "extra-icon-b-height")
    }

    /**
     * Scales only when both size extras are positive. For example, 48 and 64 give a 48×64 copy,
     * while a missing width (0) keeps the bitmap as it is.
     */
    private fun scaled(bitmap: Bitmap, widthKey: String, heightKey: String): Bitmap {
        val width = (intent.extras?.get(widthKey) as? Number)?.toInt() ?: 0
        val height = (intent.extras?.get(heightKey) as? Number)?.toInt() ?: 0
        return if (width > 0 && height > 0) Bitmap.createScaledBitmap(bitmap, width, height, true) else bitmap
    }

    /** The icon of marker A ([isA]) or B: the marker with its address written above it. */
    fun createMarkerIconFor(address: String?, isA: Boolean): BitmapDescriptor {
        // The custom bitmap when one has been loaded, otherwise the bundled A or B drawable.
        val marker = (if (isA) markerABitmap else markerBBitmap)
            ?: BitmapFactory.decodeResource(resources, if (isA) R.drawable.new_marker_a else R.drawable.new_marker_b)
        // A null or blank address gives the bare marker. An address longer than LABEL_CHARS (28)
        // is cut to 28 characters plus an ellipsis, so a 40-character address shows 29.
        val label = address?.takeIf { it.isNotBlank() }?.let { if (it.length > LABEL_CHARS) it.take(LABEL_CHARS) + "…" else it }
            ?: return BitmapDescriptorFactory.fromBitmap(marker)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = l0.I(12f, this@SearchPreviewActivity)
        }
        val pad = l0.I(4f, this)
        val labelWidth = paint.measureText(label) + 2 * pad
        val labelHeight = paint.textSize + 2 * pad
        // The image is as wide as the wider of the label box and the marker, and as tall as both
        // stacked. For example, a 200 px box over a 60 px marker gives width 200, with the marker
        // drawn at x 70.
        val width = maxOf(labelWidth, marker.width.toFloat())
        val bitmap = Bitmap.createBitmap(width.toInt(), (labelHeight + marker.height).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val left = (width - labelWidth) / 2
        canvas.drawRoundRect(RectF(left, 0f, left + labelWidth, labelHeight), pad, pad, Paint().apply { color = Color.WHITE })
        // The baseline sits pad above the box bottom, raised by the descent so that letters with
        // descenders stay inside the white box.
        canvas.drawText(label, left + pad, labelHeight - pad - paint.descent(), paint)
        canvas.drawBitmap(marker, (width - marker.width) / 2, labelHeight, null)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Sends the current places, typed text and the field to edit; the reply reaches onPlacesResult
     * through placesLauncher.
     */
    private fun openPlaces(mode: Autocomplete) {
        val intent = Intent(this, PlacesActivity::class.java)
        intent.putExtra("extra-config-ciudad", cityConfig)
        intent.putExtra("extra-fav-places", favPlaces)
        intent.putExtra("extra-start-location-address", startAddress)
        intent.putExtra("position-a", startPosition)
        intent.putExtra("extra-end-location-address", endAddress)
        intent.putExtra("position-b", endPosition)
        intent.putExtra("extra-user-entered-text", userEnteredText)
        intent.putExtra("extra-autocomplete", mode as Parcelable)
        intent.putExtra("extra-from-search-preview", true)
        placesLauncher.launch(intent)
    }

    private fun onPlacesResult(data: Intent) {
        // The typed text is taken even when absent, so a reply without it clears it. A place
        // changes only if its position came back, and its address is then replaced even when null.
        userEnteredText = data.getStringExtra("extra-user-entered-text")
        data.getParcelableExtra<LatLng>("position-a")?.let {
            startPosition = it
            placeMarkerA(it)
            updateAddressText(false, data.getStringExtra("extra-start-location-address"))
        }
        data.getParcelableExtra<LatLng>("position-b")?.let {
            endPosition = it
            placeMarkerB(it)
            setDestinationAddress(data.getStringExtra("extra-end-location-address"))
        }
        // Reframes the camera after either place changes, or on every reply even when nothing
        // changed.
        fitMapToMarkers()
    }

    /** Opens the results of a search from the origin to the destination with the filters. */
    private fun search() {
        // Both positions are required; without them the user gets a toast and no search starts.
        val from = startPosition
        val to = endPosition
        if (from == null || to == null) {
            Toast.makeText(this, R.string.plan_missing_origin_destination, Toast.LENGTH_SHORT).show()
            openedFrom = OpenedFrom.ACTIVITY_BUTTON
            return
        }
        // The destination's name, for the arrival alarm's screen.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(MapsActivity.LAST_DESTINATION_PREF_KEY, endAddress).apply()
        val intent = Intent(this, SearchResultsActivity::class.java)
        intent.putExtra("extra-config-ciudad", cityConfig)
        intent.putExtra("extra-start-location-address", startAddress)
        intent.putExtra("position-a", from)
        intent.putExtra("extra-end-location-address", endAddress)
        intent.putExtra("position-b", to)
        // The radius goes as an Int here and as a Float in finish; both readers accept any Number.
        intent.putExtra("search-transport-type-select", filters.types)
        intent.putExtra("radius", filters.radius)
        intent.putExtra("from-to-transfer", filters.transfer)
        intent.putExtra("triggered-from", openedFrom.toString())
        startActivity(intent)
        openedFrom = OpenedFrom.ACTIVITY_BUTTON
    }

    /** Opened by PlacesActivity, the screen gives back the places and filters it ends with. */
    override fun finish() {
        // Sets a result only when started for one and past the config check. Otherwise the caller
        // gets the default RESULT_CANCELED.
        if (callingActivity != null && ::filters.isInitialized) {
            val data = Intent()
            data.putExtra("extra-start-location-address", startAddress)
            data.putExtra("position-a", startPosition)
            data.putExtra("extra-end-location-address", endAddress)
            data.putExtra("position-b", endPosition)
            data.putExtra("extra-user-entered-text", userEnteredText)
            data.putExtra("search-transport-type-select", filters.types)
            data.putExtra("radius", filters.radius.toFloat())
            data.putExtra("from-to-transfer", filters.transfer)
            setResult(RESULT_OK, data)
        }
        super.finish()
    }

    companion object {
        /**
         * DEFAULT_RADIUS is used when the radius extra is missing, MAP_PADDING_DP is the bounds
         * padding before l0.o0 converts it, and LABEL_CHARS caps the marker label.
         */
        private const val DEFAULT_RADIUS = 1000
        private const val MAP_PADDING_DP = 64f
        private const val LABEL_CHARS = 28
    }
}
