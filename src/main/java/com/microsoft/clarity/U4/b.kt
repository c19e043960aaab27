package com.microsoft.clarity.U4

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fenrevo.fenrevo.objects.AffectedRoute

/**
 * Lets the user untick the lines a new map report does not affect, out of those found near it.
 * On accept the listener set with [f] gets the number of lines taken out, the lines taken out and
 * the lines kept.
 */
class b : DialogFragment() {
    private var routes: List<AffectedRoute> = emptyList()
    private var listener: a? = null

    /** The lines picked: how many were taken out, those taken out, and those kept. */
    fun interface a {
        fun a(removedCount: Int, removed: Any?, kept: ArrayList<*>)
    }

    fun f(listener: a) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val checked = BooleanArray(routes.size) { true }
        val labels = routes.map { route ->
            listOfNotNull(route.routeShortName ?: route.routeId, route.tripHeadSign).joinToString(" · ")
        }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(pe.treep.app.R.string.edit_affected_routes_title)
            .setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(pe.treep.app.R.string.accept) { _, _ ->
                val kept = ArrayList(routes.filterIndexed { i, _ -> checked[i] })
                val removed = ArrayList(routes.filterIndexed { i, _ -> !checked[i] })
                listener?.a(removed.size, removed, kept)
            }
            .setNegativeButton(pe.treep.app.R.string.cancel, null)
            .create()
    }

    companion object {
        @JvmStatic
        fun e(routes: ArrayList<*>): b {
            val dialog = b()
            dialog.routes = routes.filterIsInstance<AffectedRoute>()
            return dialog
        }
    }
}
