/*
 * Shows each trip of a route as a row. A row's checked state starts from the trips already in
 * stopEditArrivals and then follows the user. Rows are parsed from the route's trips array with
 * Gson when bound, and every check change goes to onCheckBoxClicked with a running checkedCount.
 * countedRows and checkedCount persist across bindings so that a preselected row adds to the count
 * once, and updateData resets both along with the new data.
 */
package com.fenrevo.fenrevo.adapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.github.vipulasri.timelineview.TimelineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.StopArrival
import com.fenrevo.fenrevo.objects.Trip
import com.microsoft.clarity.Q4.z1
import com.microsoft.clarity.d5.l0
import org.json.JSONObject

class PathSelectAdapter(
    var route: JSONObject,
    var stopEditArrivals: java.util.ArrayList<StopArrival>,
    var onCheckBoxClicked: l0.T,
) : RecyclerView.Adapter<PathSelectAdapter.TripViewHolder>() {

    inner class TripViewHolder(val binding: z1): RecyclerView.ViewHolder(binding.root)

    private var checkedCount = 0

    private val countedRows = mutableSetOf<Int>()

    /**
     * Matches on tripId, skipping the literal "null" string, or on shapeId. bindTrip passes a
     * shapeId, so a stop arrival whose shapeId is "s1" matches a trip with shapeId "s1" whatever
     * its tripId.
     */
    fun containsTrip(tripId: String?): Boolean{
        stopEditArrivals.forEach{stopArrival: StopArrival ->
            if ((stopArrival.trip.tripId != "null" && stopArrival.trip.tripId == tripId)
                || stopArrival.trip.shapeId == tripId) return true
        }
        return false
    }

    private fun bindTrip(holder: TripViewHolder, index: Int){
        val tripType = object : TypeToken<Trip>() {}.type
        try {
            val trip: Trip = Gson().fromJson(route.getJSONArray("trips")[index].toString(), tripType)
            holder.binding.e.text = trip.tripHeadSign

            // route_color may come with or without a leading '#': "FF0000" becomes "#FF0000"
            // before parsing.
            holder.binding.e.let { it.buttonTintList = ColorStateList.valueOf(Color.parseColor(if (route.getString("route_color").contains("#")) route.getString("route_color") else "#" +
                    route.getString("route_color"))) }

            // The old listener is removed first, so setting isChecked below on a recycled row does
            // not fire it and skew checkedCount.
            holder.binding.e.setOnCheckedChangeListener(null)
            val preselected = containsTrip(trip.shapeId)
            // add returns false for a row already counted, so rebinding after scrolling never
            // counts it twice: two preselected rows give checkedCount 2 however often they rebind.
            if (
                preselected && countedRows.add(index)
            ) {
                checkedCount++
            }
            holder.binding.e.let { it.isChecked = preselected }

            holder.binding.e.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) checkedCount++ else checkedCount--
                try {
                    // The count passed on is already updated, so unchecking one of two checked
                    // rows reports (trip, false, 1).
                    onCheckBoxClicked.a(trip, isChecked, checkedCount)
                } catch (e: Exception){
                    e.printStackTrace()
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripViewHolder {
        val binding = z1.c(
            LayoutInflater.from(parent.context), parent, false
        )
        return TripViewHolder(binding)
    }

    fun updateData(route: JSONObject, stopEditArrivals: ArrayList<StopArrival>, onCheckBoxClicked: l0.T){
        this.route = route
        this.stopEditArrivals = stopEditArrivals
        this.checkedCount = 0
        this.countedRows.clear()
        this.onCheckBoxClicked = onCheckBoxClicked
    }

    override fun getItemCount(): Int {
        return try {
            route.getJSONArray("trips").length()
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    override fun getItemViewType(position: Int): Int {
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun onBindViewHolder(holder: TripViewHolder, position: Int) {
        bindTrip(holder, position)
    }
}
