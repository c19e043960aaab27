package com.microsoft.clarity.N4

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.StopArrival
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * The lines that stop at the stop being edited (StopEditActivity), each with a button that removes it
 * ([onRemove] is told; the screen updates the list and this adapter).
 */
class I1(
    private var arrivals: ArrayList<StopArrival>,
    private val activity: Activity,
    private val onRemove: l0.e0
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Replaces the lines shown. */
    fun e(arrivals: ArrayList<StopArrival>) {
        this.arrivals = arrivals
    }

    override fun getItemCount() = arrivals.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_stop_edit_arrival, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val arrival = arrivals[position]
        val view = holder.itemView
        val route = arrival.trip.route
        showLineChip(view.findViewById(R.id.route_short_name), route?.routeShortName, route?.routeColor)
        view.findViewById<TextView>(R.id.arrival_headsign).text = arrival.trip.tripHeadSign
        view.findViewById<android.view.View>(R.id.delete).setOnClickListener { onRemove.a(arrival) }
    }
}
