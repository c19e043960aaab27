/*
 * Shows a fixed list of lines as chips, one per line, and starts the line details screen when one
 * is tapped.
 */
package com.microsoft.clarity.N4

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.activities.RouteDetailsActivity
import com.fenrevo.fenrevo.objects.Route
import com.microsoft.clarity.d5.C
import pe.treep.app.R

/** The user's favourite lines on the home sheet; a tap opens the line's details. */
class i0(private val routes: List<Route>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = routes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_route_chip, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val route = routes[position]
        val view = holder.itemView
        val shortName = view.findViewById<TextView>(R.id.route_short_name)
        shortName.text = route.routeShortName
        // routeColor adds a missing '#', so "FF0000" gives red. An empty or unreadable colour
        // gives null, and the chip falls back to colorPrimary.
        shortName.setBackgroundColor(routeColor(route.routeColor) ?: shortName.context.getColor(R.color.colorPrimary))
        view.findViewById<TextView>(R.id.route_long_name).text = route.routeLongName
        // The handler captures the route bound here and is replaced on each bind, so a recycled
        // chip opens the line it now shows.
        view.setOnClickListener {
            val intent = Intent(view.context, RouteDetailsActivity::class.java)
            intent.putExtra("extra-route", route)
            // The details screen gets the line under "extra-route" and, under
            // "extra-config-ciudad", whatever C.I returns for the row's context.
            intent.putExtra("extra-config-ciudad", C.I(view.context))
            view.context.startActivity(intent)
        }
    }
}
