/*
 * Debounces typing. Each edit removes the pending inputFinishChecker, and each non-empty result
 * records lastTapTime and schedules the checker clickIntervalMs later, so it runs only after
 * typing pauses.
 */
package com.fenrevo.fenrevo.activities

import android.text.Editable
import android.text.TextWatcher

class InputFinishWatcher(private val activity: UserDetailsActivity) : TextWatcher {
    override fun afterTextChanged(editable: Editable) {
        if (editable.isNotEmpty()) {
            activity.lastTapTime = System.currentTimeMillis()
            activity.handler.postDelayed(
                activity.inputFinishChecker,
                activity.clickIntervalMs
            )
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        // Runs before afterTextChanged, so a field that has been emptied is left with nothing
        // scheduled.
        activity.handler.removeCallbacks(activity.inputFinishChecker)
    }
}
