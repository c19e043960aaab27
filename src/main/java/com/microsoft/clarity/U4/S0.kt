package com.microsoft.clarity.U4

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import pe.treep.app.R

/**
 * Settings picker of the longest walk the trip results may ask for. The current distance (metres)
 * is set with [h]; the choice reaches the listener of [i] as {"key": metres, "name": shown text}.
 */
class S0 : DialogFragment() {

    private var current = 500f
    private var listener: ((HashMap<String?, String?>) -> Unit)? = null

    fun h(walk: Float) {
        current = walk
    }

    fun i(listener: (HashMap<String?, String?>) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val values = resources.getStringArray(R.array.settings_walk_values)
        val names = resources.getStringArray(R.array.settings_walk_names)
        val checked = values.indexOfFirst { it.toFloat() == current }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.settings_walk_title)
            .setSingleChoiceItems(names, checked) { dialog, which ->
                listener?.invoke(hashMapOf("key" to values[which], "name" to names[which]))
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        fun f(): S0 = S0()
    }
}
