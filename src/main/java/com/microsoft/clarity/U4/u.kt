package com.microsoft.clarity.U4

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import pe.treep.app.R

/**
 * Picks how long a new map report lasts. The picked duration goes to the listener set with [f]
 * as a map: "key", the duration sent to the API (minutes), and "name", its label.
 */
class u : DialogFragment() {
    private var listener: a? = null

    /** A duration picked. */
    fun interface a {
        fun a(duration: HashMap<String, Any>)
    }

    fun f(listener: a) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val labels = DURATIONS.map { getString(it.second) }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.report_duration_title)
            .setItems(labels) { _, which ->
                listener?.a(hashMapOf("key" to DURATIONS[which].first, "name" to labels[which]))
            }
            .create()
    }

    companion object {
        private val DURATIONS = listOf(
            "30" to R.string.report_duration_30,
            "60" to R.string.report_duration_60,
            "120" to R.string.report_duration_120,
            "240" to R.string.report_duration_240,
            "1440" to R.string.report_duration_day,
        )

        @JvmStatic
        fun d(): u = u()
    }
}
