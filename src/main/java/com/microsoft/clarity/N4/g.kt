package com.microsoft.clarity.N4

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.AffectedRoute
import pe.treep.app.R

/**
 * The lines a map report affects: each line's short name on its colour and, with [showHeadsign],
 * the direction it goes (else its long name).
 */
class g(
    private val routes: ArrayList<AffectedRoute>,
    private val showHeadsign: Boolean,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = routes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_route_chip, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val route = routes[position]
        val shortName = holder.itemView.findViewById<TextView>(R.id.route_short_name)
        shortName.text = route.routeShortName ?: route.routeId
        shortName.setBackgroundColor(routeColor(route.routeColor) ?: shortName.context.getColor(R.color.colorPrimary))
        holder.itemView.findViewById<TextView>(R.id.route_long_name).text =
            if (showHeadsign && !route.tripHeadSign.isNullOrEmpty()) route.tripHeadSign else route.routeLongName
    }
}

/** A line colour as the API gives it ("FF0000" or "#FF0000"), null when it can't be read. */
internal fun routeColor(color: String?): Int? = try {
    if (color.isNullOrEmpty()) null else Color.parseColor(if (color.startsWith("#")) color else "#$color")
} catch (e: IllegalArgumentException) {
    null
}
