/*
 * Lists a line's frequency periods for one day, read from the arguments that d() stores. Each
 * Frequency becomes a row with its time span, the route's name and the headway in whole minutes,
 * sorted by start time; the empty message shows when there are none.
 */
package com.microsoft.clarity.V4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.Frequency
import com.fenrevo.fenrevo.objects.Route
import com.microsoft.clarity.N4.LineRow
import com.microsoft.clarity.N4.LineRowAdapter
import pe.treep.app.R
import kotlin.math.roundToInt

/** One day's frequencies of a line: from what time to what time, and every how many minutes it passes. */
class J : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_line_list, container, false)
        val frequencies = requireArguments().getParcelableArrayList<Frequency>(ARG_FREQUENCIES) ?: arrayListOf()
        val route = requireArguments().getParcelable<Route>(ARG_ROUTE)
        // Sorted by the start time strings, which keeps time order for zero-padded HH:mm:ss
        // values; take(5) then keeps the HH:mm part, so 06:30:00 shows as 06:30.
        val rows = frequencies.sortedBy { it.startTime }.map {
            // The headway in seconds is divided by 60 and rounded, so 450 seconds gives 7.5 and
            // shows as 8 minutes, and 600 shows as 10.
            LineRow(
                getString(R.string.lines_frequency_range, it.startTime?.take(5), it.endTime?.take(5)),
                route?.getRouteName(),
                getString(R.string.lines_every_minutes, (it.headwaySecs / 60).roundToInt())
            )
        }
        val list = view.findViewById<RecyclerView>(R.id.line_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = LineRowAdapter(rows)
        val empty = view.findViewById<TextView>(R.id.line_list_empty)
        empty.setText(R.string.lines_no_frequencies)
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        return view
    }

    companion object {
        private const val ARG_FREQUENCIES = "frequencies"
        private const val ARG_ROUTE = "route"

        @JvmStatic
        fun d(frequencies: ArrayList<Frequency>, route: Route?): J = J().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(ARG_FREQUENCIES, frequencies)
                putParcelable(ARG_ROUTE, route)
            }
        }
    }
}
