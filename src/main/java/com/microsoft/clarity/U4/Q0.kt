package com.microsoft.clarity.U4

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * Asks to update the app when a feature needs a newer version than the installed one: "update"
 * opens the app's store page.
 */
class Q0 : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.update_required_title)
            .setMessage(R.string.update_required_message)
            .setPositiveButton(R.string.update_app) { _, _ -> l0.q1(requireContext().packageName, requireContext()) }
            .setNegativeButton(R.string.not_now, null)
            .create()

    companion object {
        fun a(): Q0 = Q0()
    }
}
