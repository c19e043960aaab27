/*
 * Shows a stop's alerts and user reports as one list of tappable rows, built from the arguments
 * a() puts in a Bundle. onCreateView reads the two lists, turns each into LineRow entries with
 * alerts ahead of reports, hands them to a LineRowAdapter and shows the empty message only when
 * both are empty. Tapping a row opens an AlertDialog with that entry's title and text, on the
 * activity set with l() when there is one.
 */
package com.microsoft.clarity.V4

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.ReportType
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UserReport
import com.microsoft.clarity.N4.LineRow
import com.microsoft.clarity.N4.LineRowAdapter
import pe.treep.app.R

/**
 * The status of a stop: the validated alerts on it (and the users' reports, when given), or that it has
 * none. A tap shows the alert's details in the host screen set with [l].
 */
class B1 : Fragment() {

    /**
     * Kept outside the arguments, so it holds only what l() last set; when null the dialog falls
     * back to the fragment's own activity.
     */
    private var host: Activity? = null

    /** The screen that shows an alert's details. */
    fun l(activity: Activity) {
        host = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_line_list, container, false)
        val args = requireArguments()
        // A null reports list passed to a() comes back null here and is read as empty, as are
        // missing alerts.
        val alerts = args.getParcelableArrayList<ReportType>(ARG_ALERTS) ?: arrayListOf()
        val reports = args.getParcelableArrayList<UserReport>(ARG_REPORTS) ?: arrayListOf()
        // Alerts use name and option name while reports use report type and text, so both land in
        // the same title and text slots of a row.
        val rows = alerts.map { alert ->
            LineRow(alert.name ?: "", alert.optionName, iconUrl = alert.iconUrl) { showAlert(alert.name, alert.optionName) }
        } + reports.map { report ->
            LineRow(report.reportType ?: "", report.reportText, iconUrl = report.iconUrl) { showAlert(report.reportType, report.reportText) }
        }
        val list = view.findViewById<RecyclerView>(R.id.line_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = LineRowAdapter(rows)
        val empty = view.findViewById<TextView>(R.id.line_list_empty)
        empty.setText(R.string.lines_stop_no_alerts)
        // The empty message covers both lists: one alert or one report is enough to hide it.
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        return view
    }

    private fun showAlert(title: String?, details: String?) {
        AlertDialog.Builder(host ?: requireActivity())
            .setTitle(title)
            .setMessage(details)
            .setPositiveButton(R.string.understood, null)
            .show()
    }

    companion object {
        private const val ARG_STOP = "stop"
        private const val ARG_CONFIG = "config-ciudad"
        private const val ARG_REPORTS = "reports"
        private const val ARG_ALERTS = "alerts"

        @JvmStatic
        fun a(stop: Stop?, configCiudad: ConfigCiudad?, reports: ArrayList<UserReport>?, alerts: ArrayList<ReportType>): B1 =
            B1().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_STOP, stop)
                    putParcelable(ARG_CONFIG, configCiudad)
                    putParcelableArrayList(ARG_REPORTS, reports)
                    putParcelableArrayList(ARG_ALERTS, alerts)
                }
            }
    }
}
