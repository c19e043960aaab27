package com.microsoft.clarity.N4

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.microsoft.clarity.d5.l0

/**
 * The stops a ride passes (TripView's list): a dot in the line's colour [lineHex] and the stop's
 * name in [lineColor]; with [markEnds] the first and last stop are written in [accentColor]. A tap
 * on a stop goes to [listener] (a).
 */
class E1(
    stops: List<Stop>,
    private val lineHex: String,
    private val context: Context,
    private val listener: l0.f0,
    private val markEnds: Boolean,
    private val accentColor: Int,
    private val lineColor: Int,
    @Suppress("UNUSED_PARAMETER") configCiudad: ConfigCiudad,
) : RecyclerView.Adapter<E1.Holder>() {
    private val stops = ArrayList(stops)

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val dot: ImageView = view.findViewById(pe.treep.app.R.id.trip_stop_dot)
        val name: TextView = view.findViewById(pe.treep.app.R.id.trip_stop_name)
    }

    /** Replaces the stops shown. */
    fun n(newStops: List<Stop>) {
        stops.clear()
        stops.addAll(newStops)
    }

    override fun getItemCount() = stops.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(pe.treep.app.R.layout.item_trip_stop, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val stop = stops[position]
        holder.name.text = stop.stopName
        val end = markEnds && (position == 0 || position == stops.size - 1)
        holder.name.setTextColor(if (end) accentColor else lineColor)
        try {
            holder.dot.imageTintList =
                ColorStateList.valueOf(Color.parseColor(if (lineHex.startsWith("#")) lineHex else "#$lineHex"))
        } catch (e: IllegalArgumentException) {
            holder.dot.imageTintList = ColorStateList.valueOf(lineColor)
        }
        holder.itemView.setOnClickListener { listener.a(holder.bindingAdapterPosition, stop) }
    }
}
