/*
 * Lists lines and filters them by text. `allRoutes` holds every line, `shownRoutes` holds the
 * current matches, and `query` remembers the last published search text. That lets updateRoutes
 * run `matching` again on the new lines, so a search already typed stays applied.
 */
package com.microsoft.clarity.adapters

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.Route
import pe.treep.app.R

/**
 * The city's lines: each one's short name on its colour, its long name, and a mark on favourites. A tap
 * tells [onRouteClick] the row's position and its Route; [getSearchFilter] narrows the rows to the lines
 * whose names contain the text typed.
 */
class RouteListAdapter(
    routes: ArrayList<Route>,
    private val activity: Activity,
    private val onRouteClick: (Int, Any) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var allRoutes: List<Route> = ArrayList(routes)
    private var shownRoutes: List<Route> = allRoutes
    /**
     * Set only in publishResults, so it always matches the rows on screen.
     */
    private var query = ""

    /** Replaces the lines, keeping the current search. */
    fun updateRoutes(routes: ArrayList<Route>) {
        allRoutes = ArrayList(routes)
        // No notify call is made here, so the caller must refresh the list.
        shownRoutes = matching(query)
    }

    fun getSearchFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // performFiltering runs on the Filter's worker thread, so this reads allRoutes off the
            // main thread.
            val found = matching(constraint?.toString() ?: "")
            results.values = found
            results.count = found.size
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            query = constraint?.toString() ?: ""
            shownRoutes = results.values as List<Route>
            notifyDataSetChanged()
        }
    }

    private fun matching(text: String): List<Route> {
        // The text is trimmed, so "  " shows every line and " b1 " searches for "b1".
        val wanted = text.trim()
        if (wanted.isEmpty()) return allRoutes
        // Matching ignores case and looks inside the short name, long name and description: "b1"
        // matches a line named "B12".
        return allRoutes.filter { route ->
            route.routeShortName.contains(wanted, true) || route.routeLongName?.contains(wanted, true) == true ||
                route.routeDesc?.contains(wanted, true) == true
        }
    }

    override fun getItemCount() = shownRoutes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.item_line, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val route = shownRoutes[position]
        val view = holder.itemView
        val chip = view.findViewById<TextView>(R.id.route_short_name)
        chip.text = route.getRouteName()
        // The default colour is set first, so a line with no colour, or with an unreadable one,
        // still gets a background.
        chip.setBackgroundColor(activity.getColor(R.color.ualabee_main_color))
        try {
            // A colour without "#" gets it added: "FF0000" becomes "#FF0000". A value parseColor
            // rejects is printed, and the default colour stays.
            route.routeColor?.let { chip.setBackgroundColor(Color.parseColor(if (it.startsWith("#")) it else "#$it")) }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        view.findViewById<TextView>(R.id.route_long_name).text = route.routeLongName ?: route.routeDesc
        // Both visibility cases are set, because holders are recycled.
        view.findViewById<ImageView>(R.id.route_favorite).visibility = if (route.favorite) View.VISIBLE else View.GONE
        view.setOnClickListener { onRouteClick(holder.bindingAdapterPosition, route) }
    }
}
