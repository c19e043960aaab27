/*
 * Starts the nickname save chain on click. If activity.checkNickname() passes, it reads
 * nicknames/<trimmed, lowercased nickname> and hands the result to NicknameAvailabilityListener
 * with the same dialog. If the check fails, nothing is read.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.view.View
import com.microsoft.clarity.utils.AnalyticsLogger
import java.util.Locale

class NicknameClickListener(private val activity: UserDetailsActivity, private val dialog: Dialog): View.OnClickListener {
    override fun onClick(view: View) {
        if (activity.checkNickname()) {
            AnalyticsLogger.firestore.document(
                "nicknames/${
                    activity.dialogBinding.nicknameEditing.text.toString().trim { it <= ' ' }.lowercase(
                        Locale.ROOT
                    )
                }"
            ).get()
                .addOnCompleteListener(
                    NicknameAvailabilityListener(
                        activity,
                        dialog
                    )
                )
        }
    }
}
