/*
 * A bottom sheet of three rows added with addLineRow. Each row wraps its callback in pick, so the
 * sheet is dismissed before the callback runs. The three callbacks come in through the factory a
 * and are kept in plain fields.
 */
package com.microsoft.clarity.U4

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.microsoft.clarity.N4.LineRow
import com.microsoft.clarity.N4.addLineRow
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/** Options of a line's path: suggest a change to the path, report a problem with it, share it. */
class h0 : BottomSheetDialogFragment() {

    /**
     * These are not stored in the fragment's arguments, so a sheet that the system recreates has
     * them null, and its rows then only close it.
     */
    private var editPath: l0.F? = null
    private var reportRoute: l0.Y? = null
    private var shareRoute: l0.c0? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_line_options, container, false)
        view.findViewById<TextView>(R.id.options_title).setText(R.string.lines_route_options)
        val options = view.findViewById<LinearLayout>(R.id.options_container)
        addLineRow(options, LineRow(getString(R.string.lines_edit_path), iconRes = R.drawable.ic_route_notification_24dp) { pick { editPath?.a() } })
        addLineRow(options, LineRow(getString(R.string.send_path_report_title), iconRes = R.drawable.ic_report_alert_2) { pick { reportRoute?.a() } })
        addLineRow(options, LineRow(getString(R.string.share), iconRes = R.drawable.ic_round_share_24px) { pick { shareRoute?.a() } })
        return view
    }

    /**
     * Dismisses first, then runs the action; with a null callback the tap just closes the sheet.
     */
    private fun pick(action: () -> Unit) {
        dismiss()
        action()
    }

    companion object {
        /**
         * Sets the three callbacks on a new instance and returns it.
         */
        @JvmStatic
        fun a(editPath: l0.F, reportRoute: l0.Y, shareRoute: l0.c0, activity: Activity): h0 = h0().apply {
            this.editPath = editPath
            this.reportRoute = reportRoute
            this.shareRoute = shareRoute
        }
    }
}
