/*
 * Shows trip options between two places, either found here or handed over in the intent. onCreate
 * reads the city, places, radius and transport types, derives the transport flags, then shows
 * handed-over results or calls runSearch, which starts TripPlanner.findTrips. The task's result
 * goes to SearchResultsCompleteListener, which reads and fills this screen's lists and flags
 * through the companion's accessors; a second listener marks failures. updateResultList merges
 * searchResults and alternativeResults into shownResults, which ResultsAdapter draws, and a tapped
 * row opens details.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.Cabify
import com.fenrevo.fenrevo.objects.CityBikesStation
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.tasks.TripPlanner
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.microsoft.clarity.O4.b
import pe.treep.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The itineraries of a trip from the origin to the destination: public transport, the car, taxi
 * and moto-taxi options (with their fares) and bikes, as TripPlanner.findTrips finds them with the
 * filters of SearchPreviewActivity; or the results a routine reminder already found. A tapped
 * result opens SearchResultDetailsActivity.
 */
class SearchResultsActivity : b() {

    private lateinit var cityConfig: ConfigCiudad
    /**
     * Set on every path of onCreate that keeps the screen open; handed-over results without legs
     * give 0,0.
     */
    private lateinit var origin: LatLng
    private lateinit var destination: LatLng
    private var originAddress: String? = null
    private var destinationAddress: String? = null

    /** The search is run here (not results handed over by a routine reminder). */
    private var selfSearch = true
    /**
     * May be replaced by a listener through setSearchRadius; refreshFeedbackSearch shows whatever
     * value it holds then.
     */
    private var searchRadius = DEFAULT_RADIUS
    /** The last search ended without an answer from the server. */
    private var cancelled = false
    /**
     * Stays 0 unless set through setWalkDistance, and 0 hides the road-distance line.
     */
    private var walkDistance = 0.0

    /**
     * The flags are derived once from transportTypes in setTransportKinds and are read only
     * through the companion.
     */
    private var transportTypes = ArrayList<TransportType>()
    private var motorTransport = false
    private var taxiTransport = false
    private var tramTransport = false
    private var secondaryTransport = false
    private var specialTransport = false

    /**
     * Only searchResults and alternativeResults reach the list. The other lists and the bike
     * stations are filled and read through the companion, and the stations are shown only once
     * addBikeResults copies them.
     */
    private var routeResults = ArrayList<CommonResult>()
    private var recommendedResults = ArrayList<SearchResult>()
    private var secondaryResults = ArrayList<SearchResult>()
    private var alternativeResults = ArrayList<SearchResult>()
    private var searchResults = ArrayList<SearchResult>()
    private var bikeStationResult: CityBikesStation? = null
    private var searchBikeResult: CityBikesStation? = null

    /**
     * The adapter's data; it is rebuilt only in updateResultList, so changes to the other lists
     * appear only after that runs.
     */
    private val shownResults = ArrayList<SearchResult>()
    private lateinit var list: RecyclerView
    private lateinit var progress: View
    private lateinit var emptyText: TextView
    private lateinit var feedbackText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_results)
        val config = intent.getParcelableExtra<ConfigCiudad>("extra-config-ciudad") ?: CityData.instance.config
        if (config == null) {
            finish()
            return
        }
        cityConfig = config
        originAddress = intent.getStringExtra("extra-start-location-address")
        destinationAddress = intent.getStringExtra("extra-end-location-address")
        // Any numeric type is accepted; when the extra is missing the default is DEFAULT_RADIUS
        // (1000).
        searchRadius = (intent.extras?.get("radius") as? Number)?.toInt() ?: DEFAULT_RADIUS
        transportTypes = intent.getParcelableArrayListExtra("search-transport-type-select") ?: ArrayList(config.transportTypes)
        // Must run before any search so that the listeners see the flags.
        setTransportKinds()

        list = findViewById(R.id.search_results_list)
        progress = findViewById(R.id.search_results_progress)
        emptyText = findViewById(R.id.search_results_empty)
        feedbackText = findViewById(R.id.search_results_feedback)
        findViewById<View>(R.id.search_results_back).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        findViewById<View>(R.id.search_results_faq).setOnClickListener(FaqLinkClickListener(this))
        list.adapter = ResultsAdapter()

        // A results list in the intent skips the search completely.
        val handedOver = intent.getParcelableArrayListExtra<CommonResult>("search-results")
        if (handedOver != null) {
            // Results of a routine reminder: they go from its origin to its destination.
            selfSearch = false
            // The places come from the first result's first and last legs. For example, legs from
            // X to Y give the title "X → Y"; a missing name is just left out.
            val first = handedOver.firstOrNull()?.legs
            origin = first?.firstOrNull()?.from?.let { LatLng(it.lat, it.lon) } ?: LatLng(0.0, 0.0)
            destination = first?.lastOrNull()?.to?.let { LatLng(it.lat, it.lon) } ?: LatLng(0.0, 0.0)
            findViewById<TextView>(R.id.search_results_title).text = listOfNotNull(
                first?.firstOrNull()?.from?.name, first?.lastOrNull()?.to?.name
            ).joinToString(" → ")
            routeResults = handedOver
            // A copy of the list, so later changes to searchResults do not alter routeResults.
            searchResults = ArrayList(handedOver)
            updateResultList()
            return
        }
        val from = intent.getParcelableExtra<LatLng>("position-a")
        val to = intent.getParcelableExtra<LatLng>("position-b")
        // A search needs both positions; without them the screen closes.
        if (from == null || to == null) {
            finish()
            return
        }
        origin = from
        destination = to
        findViewById<TextView>(R.id.search_results_title).text =
            listOfNotNull(originAddress, destinationAddress).joinToString(" → ")
        runSearch()
    }

    /**
     * The kinds of transport the chosen types ask for, by the GTFS (extended) route type of each:
     * taxi services 1500–1599, among them private hire (1506) and bike taxis (1504, moto-taxis);
     * trams 0 and 900–999; and any type the planner searches with outside services.
     */
    private fun setTransportKinds() {
        // A type without a routeType never matches. For example, 1504 sets both the taxi and
        // special flags, and 1506 sets both the taxi and secondary flags.
        fun chosen(test: (Int) -> Boolean) = transportTypes.any { it.routeType?.let(test) ?: false }
        motorTransport = transportTypes.any { it.thirdPartySearch }
        taxiTransport = chosen { it in 1500..1599 }
        tramTransport = chosen { it == 0 || it in 900..999 }
        secondaryTransport = chosen { it == 1506 }
        specialTransport = chosen { it == 1504 }
    }

    private fun runSearch() {
        // The spinner stays up and the empty text stays hidden until updateResultList runs.
        progress.visibility = View.VISIBLE
        emptyText.visibility = View.GONE
        // The radius is passed both as an Int and as a Float. The transfer extra defaults to 0,
        // and triggered-from defaults to ACTIVITY_BUTTON when the intent has none.
        TripPlanner.findTrips(
            this, searchRadius, origin, destination, ArrayList(transportTypes), selfSearch,
            (intent.extras?.get("from-to-transfer") as? Number)?.toInt() ?: 0, "", cityConfig.cityId,
            searchRadius.toFloat(), null, null, -1.0, false,
            intent.getStringExtra("triggered-from") ?: SearchPreviewActivity.OpenedFrom.ACTIVITY_BUTTON.toString()
        ).addOnCompleteListener(@Suppress("UNCHECKED_CAST") (SearchResultsCompleteListener(this) as OnCompleteListener<Bundle?>))
            .addOnCompleteListener { task ->
                if (!task.isSuccessful || task.result == null) {
                    // A failed task or a null result marks the search as cancelled, so the empty
                    // text becomes the failure message.
                    cancelled = true
                    updateResultList()
                }
            }
    }

    /** Bike rides, own or rented, go last among the other options. */
    private fun addBikeResults() {
        // Adds each known station at most once; contains compares with equals, so repeated calls
        // add no duplicates.
        for (bike in listOfNotNull(bikeStationResult, searchBikeResult)) {
            if (!alternativeResults.contains(bike)) alternativeResults.add(bike)
        }
    }

    private fun updateResultList() {
        shownResults.clear()
        // Search results come first, then alternatives. An object already added is skipped by
        // identity, so two equal but distinct objects both show.
        for (result in searchResults + alternativeResults) {
            if (!shownResults.any { it === result }) shownResults.add(result)
        }
        list.adapter?.notifyDataSetChanged()
        progress.visibility = View.GONE
        emptyText.visibility = if (shownResults.isEmpty()) View.VISIBLE else View.GONE
        // The text is chosen even when hidden, so it is ready whenever the list turns out empty.
        emptyText.setText(if (cancelled) R.string.plan_search_failed else R.string.plan_no_results)
        refreshFeedbackSearch()
    }

    /** The line above the results: how far from the origin and destination the stops were looked for. */
    private fun refreshFeedbackSearch() {
        // The radius line is always shown. The walk distance is divided by 1000, so 2500 is shown
        // as 2.5.
        val lines = arrayListOf(getString(R.string.plan_search_radius, searchRadius))
        if (walkDistance > 0) lines.add(getString(R.string.plan_road_distance, walkDistance / 1000))
        feedbackText.text = lines.joinToString("\n")
    }

    private fun openDetails(result: SearchResult) {
        val details = Intent(this, SearchResultDetailsActivity::class.java)
        details.putExtra("extra-config-ciudad", cityConfig)
        details.putExtra("extra-result", result)
        details.putExtra("result-type", resultType(result))
        details.putExtra("extra-start-location-address", originAddress)
        details.putExtra("extra-end-location-address", destinationAddress)
        details.putExtra("position-a", origin)
        details.putExtra("position-b", destination)
        // The alarm type is forwarded only when the intent carried one; the notification flag
        // defaults to false.
        if (intent.hasExtra("extra-alarm-type")) details.putExtra("extra-alarm-type", intent.getIntExtra("extra-alarm-type", -1))
        details.putExtra(
            "extra-start-trip-mode-from-notification-click",
            intent.getBooleanExtra("extra-start-trip-mode-from-notification-click", false)
        )
        startActivity(details)
    }

    /** The kind of result the details screen shows: 0 public transport, 9 moto-taxi, 1 car or taxi, 2 bike. */
    private fun resultType(result: SearchResult): Int = when {
        result is CommonResult -> 0
        result is CityBikesStation -> 2
        result.legs.firstOrNull()?.mode == "MOTOTAXI" -> 9
        else -> 1
    }

    /**
     * Public transport lists its non-walking legs by short name, then route, then mode. For
     * example, WALK, bus "12", WALK gives "12", and an all-walking trip gives the walk text.
     */
    private fun title(result: SearchResult): String = when (result) {
        is CityBikesStation -> getString(R.string.plan_result_bike, result.name ?: "")
        is Cabify -> result.transportType?.name ?: getString(R.string.plan_result_car)
        is CommonResult -> result.legs.filter { it.mode != "WALK" }
            .joinToString(" › ") { it.routeShortName ?: it.route ?: it.mode }
            .ifEmpty { getString(R.string.plan_result_walk) }
        else -> when (result.legs.firstOrNull()?.mode) {
            "MOTOTAXI" -> getString(R.string.plan_result_mototaxi)
            else -> getString(R.string.plan_result_car)
        }
    }

    /**
     * The duration is rounded to minutes, so 450 s becomes 8. Clock times appear only when both
     * are positive, walking metres only for CommonResult, and a fare only when its cents are
     * non-negative.
     */
    private fun detail(result: SearchResult): String {
        val time = SimpleDateFormat("HH:mm", Locale.getDefault())
        val parts = arrayListOf(getString(R.string.plan_result_minutes, Math.round(result.duration / 60.0)))
        if (result.startTime > 0 && result.endTime > 0) {
            parts.add(time.format(Date(result.startTime)) + " – " + time.format(Date(result.endTime)))
        }
        if (result is CommonResult && result.walkDistance > 0) {
            parts.add(getString(R.string.plan_result_walk_metres, Math.round(result.walkDistance)))
        }
        val fare = result.fare
        if (fare?.cents != null && fare.cents!! >= 0) {
            parts.add(String.format(Locale.getDefault(), "%s %.2f", fare.currency ?: "$", fare.cents!! / 100))
        }
        return parts.joinToString(" · ")
    }

    /**
     * Uses one view type and reads shownResults directly, so it must be notified after every
     * rebuild.
     */
    private inner class ResultsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = shownResults.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val result = shownResults[position]
            val row = holder.itemView
            row.findViewById<TextView>(R.id.search_result_title).text = title(result)
            row.findViewById<TextView>(R.id.search_result_detail).text = detail(result)
            // The warning row is hidden whenever getWarningText returns an empty string.
            val warning = SearchResult.getWarningText(this@SearchResultsActivity, result.error)
            row.findViewById<TextView>(R.id.search_result_warning).apply {
                text = warning
                visibility = if (warning.isEmpty()) View.GONE else View.VISIBLE
            }
            row.setOnClickListener { openDetails(result) }
        }
    }

    /** The screen's state, as SearchResultsCompleteListener, MototaxiFareListener and FaqLinkClickListener reach it. */
    companion object {
        private const val DEFAULT_RADIUS = 1000

        /**
         * Each accessor takes the activity as an argument and works on its private members;
         * setters given a null list store an empty one instead.
         */
        @JvmStatic fun isSelfSearch(a: SearchResultsActivity) = a.selfSearch
        @JvmStatic fun setSearchRadius(a: SearchResultsActivity, radius: Int) { a.searchRadius = radius }
        @JvmStatic fun setCancelled(a: SearchResultsActivity, cancelled: Boolean) { a.cancelled = cancelled }
        @JvmStatic fun getRecommendedResults(a: SearchResultsActivity): ArrayList<SearchResult> = a.recommendedResults
        @JvmStatic fun setRecommendedResults(a: SearchResultsActivity, results: ArrayList<SearchResult>?) {
            a.recommendedResults = results ?: ArrayList()
        }
        @JvmStatic fun getSecondaryResults(a: SearchResultsActivity): ArrayList<SearchResult> = a.secondaryResults
        @JvmStatic fun setSecondaryResults(a: SearchResultsActivity, results: ArrayList<SearchResult>?) {
            a.secondaryResults = results ?: ArrayList()
        }
        @JvmStatic fun isMotorTransport(a: SearchResultsActivity) = a.motorTransport
        @JvmStatic fun isTaxiTransport(a: SearchResultsActivity) = a.taxiTransport
        @JvmStatic fun isTramTransport(a: SearchResultsActivity) = a.tramTransport
        @JvmStatic fun isSecondaryTransport(a: SearchResultsActivity) = a.secondaryTransport
        @JvmStatic fun isSpecialTransport(a: SearchResultsActivity) = a.specialTransport
        @JvmStatic fun setWalkDistance(a: SearchResultsActivity, distance: Double) { a.walkDistance = distance }
        @JvmStatic fun getCityConfig(a: SearchResultsActivity) = a.cityConfig
        @JvmStatic fun getOrigin(a: SearchResultsActivity) = a.origin
        @JvmStatic fun getDestination(a: SearchResultsActivity) = a.destination
        @JvmStatic fun getAlternativeResults(a: SearchResultsActivity): ArrayList<SearchResult> = a.alternativeResults
        /**
         * These run private methods that touch views, so callers must be on the main thread.
         */
        @JvmStatic fun runAddBikeResults(a: SearchResultsActivity) = a.addBikeResults()
        @JvmStatic fun runUpdateResultList(a: SearchResultsActivity) = a.updateResultList()
        @JvmStatic fun setRouteResults(a: SearchResultsActivity, results: ArrayList<CommonResult>?) {
            a.routeResults = results ?: ArrayList()
        }
        @JvmStatic fun setBikeStationResult(a: SearchResultsActivity, station: CityBikesStation?) { a.bikeStationResult = station }
        @JvmStatic fun setSearchBikeResult(a: SearchResultsActivity, station: CityBikesStation?) { a.searchBikeResult = station }
        /**
         * Stores the list as given, without copying it, so the caller's later changes show up in
         * the next updateResultList.
         */
        @JvmStatic fun setSearchResults(a: SearchResultsActivity, results: ArrayList<SearchResult>) { a.searchResults = results }
        @JvmStatic fun getSearchResults(a: SearchResultsActivity): ArrayList<SearchResult> = a.searchResults
        @JvmStatic fun getRouteResults(a: SearchResultsActivity): ArrayList<CommonResult> = a.routeResults
        @JvmStatic fun refreshFeedbackSearch(a: SearchResultsActivity) = a.refreshFeedbackSearch()
    }
}
