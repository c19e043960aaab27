package com.microsoft.clarity.N4

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.StopArrival
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.gson.Gson
import com.microsoft.clarity.d5.O
import com.microsoft.clarity.d5.l0
import org.json.JSONObject
import pe.treep.app.R

/**
 * The next arrivals at a stop: per line its headsign, time (minutes left when [online], in bold when
 * it comes from a live position) and how crowded it comes. A tap on the row, the time or the crowd icon
 * goes to [listener] (b, c, a). The placeholder arrival flagged isFeedbackButton is a row that lets the
 * user tell what is missing or wrong at the stop ([stopInfo] describes it).
 */
class n(
    private val cityId: Int,
    private val stopInfo: JSONObject,
    private var arrivals: List<StopArrival>,
    private val context: Context,
    private val listener: l0.A,
    private val online: Boolean,
    private val newArrivalsInterface: Boolean,
    private val routesRedesign: Boolean,
    private val configCiudad: ConfigCiudad,
    private val newReportFab: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Replaces the arrivals shown. */
    fun i(arrivals: List<StopArrival>) {
        this.arrivals = arrivals
    }

    override fun getItemCount() = arrivals.size

    override fun getItemViewType(position: Int) = if (arrivals[position].isFeedbackButton) FEEDBACK else ARRIVAL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == FEEDBACK) R.layout.item_line_text else R.layout.item_stop_arrival
        return object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val arrival = arrivals[position]
        val view = holder.itemView
        if (arrival.isFeedbackButton) {
            bindLineRow(view, LineRow(context.getString(R.string.lines_stop_feedback_title),
                context.getString(R.string.lines_stop_feedback_subtitle), iconRes = R.drawable.ic_report_alert_2) { showFeedbackDialog() })
            return
        }
        val route = arrival.trip.route
        val chip = view.findViewById<TextView>(R.id.route_short_name)
        showLineChip(chip, route?.routeShortName ?: arrival.trip.routeId, route?.routeColor)
        // The redesigned line rows name the line in full under its headsign.
        val headsign = arrival.trip.tripHeadSign ?: ""
        view.findViewById<TextView>(R.id.arrival_headsign).text =
            if (routesRedesign && !route?.routeLongName.isNullOrEmpty()) "$headsign\n${route?.routeLongName}" else headsign
        val time = view.findViewById<TextView>(R.id.arrival_time)
        time.text = arrivalText(arrival)
        time.setOnClickListener { listener.c(arrival) }
        val crowd = view.findViewById<ImageView>(R.id.arrival_occupancy)
        crowd.setImageResource(l0.e0(arrival.trip.crowdedAverage ?: 0))
        crowd.setOnClickListener { listener.a(arrival) }
        view.setOnClickListener { listener.b(arrival) }
    }

    /** The arrival's time: with the new interface, the minutes to the next live arrivals when there are some. */
    private fun arrivalText(arrival: StopArrival): CharSequence {
        val now = System.currentTimeMillis()
        if (newArrivalsInterface && arrival.nextRealtimeArrivals.isNotEmpty()) {
            val minutes = arrival.nextRealtimeArrivals.filter { it >= now }.take(2).map { (it - now) / 60_000L }
            if (minutes.isNotEmpty()) return minutes.joinToString(" · ") { "$it'" }
        }
        return O.t(arrival.arrivalTime?.take(5), online, arrival.isRealtime)
    }

    private fun showFeedbackDialog() = showStopFeedbackDialog(context, cityId, configCiudad.cityName, stopInfo)

    private companion object {
        const val ARRIVAL = 0
        const val FEEDBACK = 1
    }
}

/** Asks what is missing or wrong at the stop and sends it as feedback of the stop. */
fun showStopFeedbackDialog(context: Context, cityId: Int, cityName: String?, stopInfo: JSONObject) {
    if (!l0.B1(context)) {
        l0.o1(context, false, true)
        return
    }
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_send_stop_report)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.findViewById<TextView>(R.id.txtTitle).setText(R.string.lines_stop_feedback_title)
    dialog.findViewById<View>(R.id.btnDelete).visibility = View.GONE
    val text = dialog.findViewById<EditText>(R.id.etRate)
    val send = dialog.findViewById<Button>(R.id.btnEnviar)
    send.setOnClickListener {
        val content = text.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(context, R.string.send_stop_report_miss_content, Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        send.isEnabled = false
        val data = hashMapOf<String, Any?>(
            "feedback" to content,
            "user_id" to FirebaseAuth.getInstance().currentUser?.uid,
            "os" to "Android",
            "os_version" to Build.VERSION.SDK_INT,
            "app_version" to com.microsoft.clarity.L4.a.a,
            "timestamp" to FieldValue.serverTimestamp(),
            "type" to "stop_review",
            "current_city_id" to cityId,
            "city_name" to cityName,
            "stop_id" to stopInfo.optString("stop_id"),
            "stop" to Gson().fromJson(stopInfo.toString(), Map::class.java),
            "status" to "pending"
        )
        l0.h0().collection("feedback").add(data).addOnCompleteListener { task ->
            send.isEnabled = true
            if (task.isSuccessful) {
                dialog.dismiss()
                Toast.makeText(context, R.string.thanks, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, R.string.send_stop_report_error, Toast.LENGTH_SHORT).show()
            }
        }
    }
    dialog.show()
}
