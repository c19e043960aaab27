package com.microsoft.clarity.U4

import android.app.Activity
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.fenrevo.fenrevo.objects.TransportType
import com.google.android.material.bottomsheet.BottomSheetDialog
import pe.treep.app.R

/**
 * The search filters of the trip preview, in a bottom sheet: which of the city's transport types to
 * search, how far the user walks to a stop and whether the trip may have transfers. "Apply" writes
 * them to [searchFilters] and tells the listener ([b.a]) to search again.
 */
class D(
    private val activity: Activity,
    private val cityTypes: List<TransportType>,
    private val searchFilters: Filters,
    private val listener: b
) {
    /** Told when the user applies new searchFilters. */
    interface b {
        fun a()
    }

    /**
     * What the search asks for: the transport types (all of the city's when empty), the walking
     * radius in metres and transfers as TripPlanner.findTrips takes them (0 any, 1 none, 2 only).
     */
    class Filters(val types: ArrayList<TransportType>, var radius: Int, var transfer: Int)

    fun show() {
        val dialog = BottomSheetDialog(activity)
        val sheet = LayoutInflater.from(activity).inflate(R.layout.sheet_search_filters, null)
        val typesView = sheet.findViewById<LinearLayout>(R.id.filters_transport_types)
        val boxes = cityTypes.map { type ->
            CheckBox(activity).apply {
                text = type.name
                isChecked = searchFilters.types.isEmpty() || searchFilters.types.contains(type)
                typesView.addView(this)
            }
        }
        val radiusView = sheet.findViewById<RadioGroup>(R.id.filters_radius)
        val radii = RADII.map { metres ->
            RadioButton(activity).apply {
                text = activity.getString(R.string.plan_filters_radius_metres, metres)
                radiusView.addView(this)
                isChecked = metres == searchFilters.radius
            }
        }
        val transfers = listOf(R.id.filters_transfers_any, R.id.filters_transfers_none, R.id.filters_transfers_only)
        val transferView = sheet.findViewById<RadioGroup>(R.id.filters_transfers)
        transferView.check(transfers[searchFilters.transfer.coerceIn(0, 2)])
        sheet.findViewById<android.view.View>(R.id.filters_apply).setOnClickListener {
            val chosen = cityTypes.filterIndexed { i, _ -> boxes[i].isChecked }
            searchFilters.types.clear()
            // None ticked means all of them.
            searchFilters.types.addAll(chosen.ifEmpty { cityTypes })
            radii.indexOfFirst { it.isChecked }.takeIf { it >= 0 }?.let { searchFilters.radius = RADII[it] }
            searchFilters.transfer = transfers.indexOf(transferView.checkedRadioButtonId).coerceAtLeast(0)
            dialog.dismiss()
            listener.a()
        }
        dialog.setContentView(sheet)
        dialog.show()
    }

    companion object {
        private val RADII = listOf(300, 500, 1000, 1500)
    }
}
