/*
 * Clears the nickname error in the dialog as soon as the edited text passes
 * activity.checkNickname(). Text that fails the check leaves any error already shown in place.
 */
package com.fenrevo.fenrevo.activities

import android.text.Editable
import android.text.TextWatcher
import android.view.View

class NicknameTextWatcher(private val activity: UserDetailsActivity): TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        if (activity.checkNickname()) {
            activity.dialogBinding.nicknameError.text = ""
            activity.dialogBinding.nicknameError.visibility = View.GONE
        }
    }
}
