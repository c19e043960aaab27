package com.microsoft.clarity.U4

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import pe.treep.app.R

/**
 * Settings picker of how many transfers the trip results may have (0 = no limit). The current
 * choice is set with [f]; the pick reaches [b.a] as {"key": number, "name": shown text}.
 */
class B0 : DialogFragment() {

    interface b {
        fun a(transfer: HashMap<String?, String?>?)
    }

    private var current = 0
    private var callback: b? = null

    fun f(transfers: Int) {
        current = transfers
    }

    fun e(callback: b) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val names = resources.getStringArray(R.array.settings_transfer_names)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.settings_transfer_title)
            .setSingleChoiceItems(names, current.coerceIn(0, names.size - 1)) { dialog, which ->
                callback?.a(hashMapOf("key" to which.toString(), "name" to names[which]))
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        fun a(): B0 = B0()
    }
}
