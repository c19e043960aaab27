package com.microsoft.clarity.U4

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import pe.treep.app.R

/**
 * Gender picker of the complete-profile screen: a single-choice list (title set with l, preselected
 * option with j) that hands the picked option, as its string resource, to the listener set with i.
 */
class I : DialogFragment() {
    private var titleRes = 0
    private var selectedRes = -1
    private var listener: ((Int) -> Unit)? = null

    fun l(titleRes: Int) {
        this.titleRes = titleRes
    }

    fun j(selectedRes: Int) {
        this.selectedRes = selectedRes
    }

    fun i(listener: (Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        if (titleRes != 0) builder.setTitle(titleRes)
        val labels = OPTIONS.map { getString(it) }.toTypedArray()
        builder.setSingleChoiceItems(labels, OPTIONS.indexOf(selectedRes)) { dialog, which ->
            selectedRes = OPTIONS[which]
            listener?.invoke(selectedRes)
            dialog.dismiss()
        }
        return builder.create()
    }

    companion object {
        private val OPTIONS = intArrayOf(R.string.boy, R.string.girl, R.string.rather_not_to_say)

        fun h(): I = I()
    }
}
