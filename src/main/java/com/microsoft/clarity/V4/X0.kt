/*
 * Lists the reports affecting a line's path, set through p() and drawn by show() once the view
 * exists. p() may come before onCreateView, which then draws the stored list; after onDestroyView
 * it only stores. Each report becomes a row with its type and text, the empty message showing when
 * there are none.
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
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.UserReport
import com.microsoft.clarity.N4.LineRow
import com.microsoft.clarity.N4.LineRowAdapter
import pe.treep.app.R

/** The status of a line's path: the validated reports that affect it, or that it runs normally. */
class X0 : Fragment() {

    private var reports: ArrayList<UserReport> = ArrayList()
    private var list: RecyclerView? = null
    private var empty: TextView? = null

    /** Shows [reports] (none when null). */
    fun p(reports: ArrayList<UserReport>?) {
        this.reports = reports ?: ArrayList()
        show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_line_list, container, false)
        list = view.findViewById<RecyclerView>(R.id.line_list).apply { layoutManager = LinearLayoutManager(requireContext()) }
        empty = view.findViewById<TextView>(R.id.line_list_empty).apply { setText(R.string.lines_route_runs_normally) }
        show()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing these stops show() from touching a destroyed view when p() is called later.
        list = null
        empty = null
    }

    private fun show() {
        // Returns until the view exists; onCreateView calls show() again so reports set earlier
        // are drawn.
        val list = list ?: return
        val route = arguments?.getParcelable<Route>(ARG_ROUTE)
        // The title falls back from report type to the route's name from the arguments, then to an
        // empty string; the text falls back from report text to the report's address.
        list.adapter = LineRowAdapter(reports.map { report ->
            LineRow(report.reportType ?: route?.getRouteName() ?: "", report.reportText ?: report.address, iconUrl = report.iconUrl)
        })
        empty?.visibility = if (reports.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        private const val ARG_ROUTE = "route"
        private const val ARG_CONFIG = "config-ciudad"

        @JvmStatic
        fun a(route: Route?, configCiudad: ConfigCiudad?): X0 = X0().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_ROUTE, route)
                putParcelable(ARG_CONFIG, configCiudad)
            }
        }
    }
}
