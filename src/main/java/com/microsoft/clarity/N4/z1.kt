package com.microsoft.clarity.N4

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.SearchResult
import com.microsoft.clarity.d5.l0
import pe.treep.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The trips of a routine, one row each: the lines it rides, its start and end times and its
 * duration. In the routine trips picker the rows can be ticked ([n]) and a tapped row goes to the
 * listener ([l0.R.a]); in the routines summary ([readOnly]) the rows only show the trips.
 */
class z1(
    private var trips: List<SearchResult>,
    private var config: ConfigCiudad?,
    private val activity: Activity,
    private val listener: l0.R<Any?>?,
    private val readOnly: Boolean,
    private val showWalking: Boolean,
    private val newInterface: Boolean
) : RecyclerView.Adapter<z1.Row>() {

    /** The summary's form: [onChanged] runs when the rows change. */
    constructor(
        trips: List<SearchResult>, config: ConfigCiudad?, activity: Activity, onChanged: () -> Unit,
        readOnly: Boolean, showWalking: Boolean, newInterface: Boolean
    ) : this(trips, config, activity, null as l0.R<Any?>?, readOnly, showWalking, newInterface) {
        this.onChanged = onChanged
    }

    private var onChanged: (() -> Unit)? = null
    private var tickable = false
    private var showTimes = false

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val tick: CheckBox = view.findViewById(R.id.routine_trip_tick)
        val lines: LinearLayout = view.findViewById(R.id.routine_trip_lines)
        val times: TextView = view.findViewById(R.id.routine_trip_times)
        val duration: TextView = view.findViewById(R.id.routine_trip_duration)
    }

    /** The city the trips are in (its time zone for the times). */
    fun j(config: ConfigCiudad?) {
        this.config = config
        notifyDataSetChanged()
    }

    /** Shows these trips instead. */
    fun k(trips: ArrayList<SearchResult>) {
        this.trips = trips
        onChanged?.invoke()
    }

    /** Each row shows the trip's start and end times. */
    fun l() {
        showTimes = true
    }

    /** Each row has a tick box showing whether the trip is chosen. */
    fun n() {
        tickable = true
    }

    override fun getItemCount(): Int = trips.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
        Row(LayoutInflater.from(activity).inflate(R.layout.item_routine_trip, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val trip = trips[position]
        holder.tick.visibility = if (tickable) View.VISIBLE else View.GONE
        holder.tick.isChecked = trip.selectedByUser
        holder.lines.removeAllViews()
        for (leg in trip.secondaryLegs.ifEmpty { trip.legs }) {
            val walking = leg.mode == "WALK"
            if (walking && !showWalking) continue
            val chip = LayoutInflater.from(activity).inflate(R.layout.item_routine_trip_line, holder.lines, false) as TextView
            chip.text = if (walking) activity.getString(R.string.routine_trip_walk) else leg.routeShortName ?: leg.route ?: ""
            val color = if (walking || !newInterface) null else runCatching { Color.parseColor("#" + leg.routeColor?.removePrefix("#")) }.getOrNull()
            chip.backgroundTintList = ColorStateList.valueOf(color ?: ContextCompat.getColor(activity, R.color.ualabee_main_color))
            holder.lines.addView(chip)
        }
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        config?.cityTimezone?.let { format.timeZone = TimeZone.getTimeZone(it) }
        holder.times.visibility = if (showTimes) View.VISIBLE else View.GONE
        holder.times.text = activity.getString(R.string.routine_trip_times, format.format(Date(trip.startTime)), format.format(Date(trip.endTime)))
        val minutes = ((trip.endTime - trip.startTime) / 60000L).coerceAtLeast(0)
        holder.duration.text = activity.getString(R.string.routine_trip_minutes, minutes)
        holder.itemView.setOnClickListener {
            if (readOnly) return@setOnClickListener
            listener?.a(holder.bindingAdapterPosition, trip)
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }
}
