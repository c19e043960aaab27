/*
 * Builds the account options sheet as a single TextView made in code, with no layout file, and
 * forwards its click to the listener given to f().
 */
package com.microsoft.clarity.V4

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

/**
 * Options sheet of the edit-account screen. Its one option, deleting the account, calls the listener
 * set with f(); the screen dismisses the sheet itself.
 */
class Z : BottomSheetDialogFragment() {
    private var deleteAccountListener: l0.E? = null

    fun f(listener: l0.E) {
        deleteAccountListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 16 dp turned into pixels, so on a screen of density 2 the padding and icon gap are 32
        // px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val deleteOption = TextView(requireContext())
        deleteOption.setPadding(padding, padding, padding, padding)
        deleteOption.gravity = Gravity.CENTER_VERTICAL
        deleteOption.textSize = 16f
        deleteOption.setText(R.string.account_delete_account)
        deleteOption.setTextColor(ContextCompat.getColor(requireContext(), R.color.red_accent))
        deleteOption.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_delete_forever_24px, 0, 0, 0)
        deleteOption.compoundDrawablePadding = padding
        // Before f() is called the listener is null and a tap does nothing; the sheet stays open
        // either way.
        deleteOption.setOnClickListener { deleteAccountListener?.a() }
        return deleteOption
    }

    companion object {
        fun a(): Z = Z()
    }
}
