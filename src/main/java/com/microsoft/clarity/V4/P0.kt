/*
 * Shows a line's paths as checkable chips and the stops of the chosen path as numbered rows. State
 * arrives through T0, U0 and V0, which may run before or after the view exists: each stores its
 * value and calls show(), which redraws only while the view references are set. Choosing a chip
 * stores the path, tells a RouteDetailsActivity host through updateTrip and redraws; tapping a
 * stop starts StopDetailsActivity with the stop, the city config from the arguments and the route
 * colour.
 */
package com.microsoft.clarity.V4

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.activities.RouteDetailsActivity
import com.fenrevo.fenrevo.activities.StopDetailsActivity
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.Trip
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.microsoft.clarity.N4.LineRow
import com.microsoft.clarity.N4.LineRowAdapter
import com.microsoft.clarity.d5.C
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONObject
import pe.treep.app.R

/**
 * The route tab of a line: one choice per path (its headsign) and the stops of the path shown, in order.
 * Choosing a path makes the line screen show it; a stop opens that stop's arrivals.
 */
class P0 : Fragment() {

    private var route: Route? = null
    private var trips: List<Trip> = emptyList()
    private var trip: Trip? = null
    private var header: ChipGroup? = null
    private var list: RecyclerView? = null
    private var empty: TextView? = null

    /** The line (its colour and the stops' transport type). */
    fun T0(route: Route?) {
        this.route = route
        show()
    }

    /** The line's paths, as routes/getTrips answered ({"trips": [...]}); the default path is shown. */
    fun U0(tripsJson: String) {
        // On a decoding failure the exception's trace is printed and no paths are kept, so the
        // chips and stops show empty.
        trips = try {
            C.L().decodeFromString(ListSerializer(Trip.serializer()), JSONObject(tripsJson).getJSONArray("trips").toString())
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
        // The shown path is kept while a path with its shapeId is still among the new ones;
        // otherwise the last direction 0 path is chosen, else the first. Example: paths A
        // (direction 0), B (1) and C (0) pick C.
        if (trip == null || trips.none { it.shapeId == trip?.shapeId }) {
            trip = trips.lastOrNull { it.directionId == 0 } ?: trips.firstOrNull()
        }
        show()
    }

    /** The path shown. */
    fun V0(trip: Trip?) {
        this.trip = trip
        show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_line_list, container, false)
        // A route set by T0 before the view was made wins over the one in the arguments.
        if (route == null) route = arguments?.getParcelable(ARG_ROUTE)
        header = view.findViewById(R.id.line_list_header)
        list = view.findViewById<RecyclerView>(R.id.line_list).apply { layoutManager = LinearLayoutManager(requireContext()) }
        empty = view.findViewById<TextView>(R.id.line_list_empty).apply { setText(R.string.lines_loading_route) }
        view.findViewById<View>(R.id.line_list_header_scroll).visibility = View.VISIBLE
        show()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the view references makes later T0, U0 or V0 calls only store their values
        // until a new view is created.
        header = null
        list = null
        empty = null
    }

    private fun show() {
        val header = header ?: return
        // Chips are rebuilt on each call, and a chip is checked by matching shapeId, not by object
        // identity.
        header.removeAllViews()
        for (path in trips) {
            val chip = Chip(requireContext())
            chip.text = path.tripHeadSign
            chip.isCheckable = true
            chip.isChecked = path.shapeId == trip?.shapeId
            chip.setOnClickListener { choose(path) }
            header.addView(chip)
        }
        val config = arguments?.getParcelable<ConfigCiudad>(ARG_CONFIG)
        // With no path chosen there are no stops, which leaves the loading message showing.
        val stops = trip?.stops ?: arrayListOf()
        list?.adapter = LineRowAdapter(stops.mapIndexed { index, stop ->
            LineRow("${index + 1}. ${stop.stopName ?: ""}") {
                // Fills in the route's transport type on the stop object itself when it has none,
                // before it is put in the intent.
                if (stop.transportType == null) stop.transportType = route?.transportType
                val intent = Intent(requireContext(), StopDetailsActivity::class.java)
                intent.putExtra("extra-stop", stop)
                intent.putExtra("extra-config-ciudad", config)
                intent.putExtra("extra-color", route?.routeColor)
                startActivity(intent)
            }
        })
        empty?.visibility = if (stops.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun choose(path: Trip) {
        trip = path
        (activity as? RouteDetailsActivity)?.updateTrip(path)
        show()
    }

    companion object {
        private const val ARG_CONFIG = "config-ciudad"
        private const val ARG_ROUTE = "route"
        private const val ARG_FROM_DEEP_LINK = "from-deep-link"

        @JvmStatic
        fun c(configCiudad: ConfigCiudad?, route: Route?, fromDeepLink: Boolean): P0 = P0().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_CONFIG, configCiudad)
                putParcelable(ARG_ROUTE, route)
                putBoolean(ARG_FROM_DEEP_LINK, fromDeepLink)
            }
        }
    }
}
