package com.microsoft.clarity.V4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.microsoft.clarity.N4.LineRow
import com.microsoft.clarity.N4.LineRowAdapter
import org.json.JSONArray
import pe.treep.app.R
import java.util.Calendar
import java.util.Locale

/**
 * One day's timetable of a line at a stop (the entries of stops/getTimes for that service): each
 * passing's time and headsign, in time order, scrolled to the next one. With a delay (ms, -1 when there
 * is none) each time also shows when the vehicle is expected with that delay.
 */
class C1 : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_line_list, container, false)
        val times = JSONArray(requireArguments().getString(ARG_TIMES, "[]"))
        val delayMs = requireArguments().getLong(ARG_DELAY, -1)
        val entries = (0 until times.length()).mapNotNull { times.optJSONObject(it) }
            .sortedBy { seconds(it.optString("arrival_time")) }
        val rows = entries.map { entry ->
            val time = entry.optString("arrival_time")
            val expected = if (delayMs > 0) getString(R.string.lines_expected_at, hhmm(seconds(time) + (delayMs / 1000).toInt())) else null
            LineRow(hhmm(seconds(time)), entry.optString("trip_headsign"), expected)
        }
        val list = view.findViewById<RecyclerView>(R.id.line_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = LineRowAdapter(rows)
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 3600 + it.get(Calendar.MINUTE) * 60 }
        val next = entries.indexOfFirst { seconds(it.optString("arrival_time")) >= now }
        if (next > 0) list.scrollToPosition(next)
        val empty = view.findViewById<TextView>(R.id.line_list_empty)
        empty.setText(R.string.lines_no_times)
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        return view
    }

    /** "HH:mm[:ss]" (hours may pass 24 for trips after midnight) as seconds of the day. */
    private fun seconds(time: String): Int {
        val parts = time.split(":").map { it.toIntOrNull() ?: 0 }
        return parts.getOrElse(0) { 0 } * 3600 + parts.getOrElse(1) { 0 } * 60 + parts.getOrElse(2) { 0 }
    }

    private fun hhmm(seconds: Int): String = String.format(Locale.US, "%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60)

    companion object {
        private const val ARG_TIMES = "times"
        private const val ARG_DELAY = "delay"

        @JvmStatic
        fun d(times: JSONArray, delayMs: Long): C1 = C1().apply {
            arguments = Bundle().apply {
                putString(ARG_TIMES, times.toString())
                putLong(ARG_DELAY, delayMs)
            }
        }
    }
}
