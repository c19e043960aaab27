package com.microsoft.clarity.U4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.microsoft.clarity.N4.LineRow
import com.microsoft.clarity.N4.addLineRow
import pe.treep.app.R

/**
 * The reasons a stop is unsafe (each {"id", "name_es", "icon", "count"}), with how many people chose each
 * and a mark on the user's own reason. Picking one tells the listener set with [l] and closes the dialog.
 */
class z0 : DialogFragment() {

    private var title = R.string.why
    private var selectedReasonId = ""
    private var reasons: List<HashMap<String, Any>> = emptyList()
    private var onReasonPicked: ((HashMap<String, Any>) -> Unit)? = null

    /** The user's current reason. */
    fun m(reasonId: String) {
        selectedReasonId = reasonId
    }

    /** The reasons shown. */
    fun j(reasons: List<HashMap<String, Any>>) {
        this.reasons = reasons
    }

    /** The dialog's title. */
    fun p(title: Int) {
        this.title = title
    }

    fun l(listener: (HashMap<String, Any>) -> Unit) {
        onReasonPicked = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.sheet_line_options, container, false)
        view.findViewById<TextView>(R.id.options_title).setText(title)
        val options = view.findViewById<LinearLayout>(R.id.options_container)
        for (reason in reasons) {
            val name = reason["name_es"]?.toString() ?: ""
            val mine = reason["id"] == selectedReasonId && selectedReasonId.isNotEmpty()
            addLineRow(options, LineRow(
                name,
                if (mine) getString(R.string.lines_your_reason) else null,
                (reason["count"] as? Number ?: 0).toString(),
                iconUrl = reason["icon"]?.toString()
            ) {
                dismiss()
                onReasonPicked?.invoke(reason)
            })
        }
        return view
    }

    companion object {
        @JvmStatic
        fun i(): z0 = z0()
    }
}
