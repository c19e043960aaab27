/*
 * Ends the nickname save chain after the merge into the users document. The dialog is dismissed in
 * every case. A failure is then only logged and reported, while success stores the trimmed,
 * lowercased nickname in the UalabeeUser singleton and on the profile screen.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.util.Log
import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.utils.AnalyticsLogger
import java.util.Locale

class NicknameSavedListener(private val dialog: Dialog, private val activity: UserDetailsActivity): OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        // Dismissal happens before the success check, so on failure the dialog closes without
        // showing an error.
        dialog.dismiss()
        if (!task.isSuccessful) {
            Log.e("UserDetailsActivity", "${task.exception}", task.exception)
            FirebaseCrashlytics.getInstance().log("E/${NicknameSavedListener::class.java.name}UserDetailsActivity.onComplete:Route: ${AnalyticsLogger.routeName()}")
            if (task.exception != null) {
                FirebaseCrashlytics.getInstance()
                    .recordException(task.exception!!)
            }
            return
        }

        // Uses the same trim-and-lowercase as the Firestore keys, so the local copy matches the
        // stored form.
        UalabeeUser.getInstance().nickname = activity.dialogBinding.nicknameEditing.text.toString().trim { it <= ' ' }.lowercase(
            Locale.ROOT
        )
        activity.binding.nickname.text = activity.dialogBinding.nicknameEditing.text.toString().trim { it <= ' ' }.lowercase(
            Locale.ROOT
        )
        activity.binding.social.visibility = View.GONE
    }
}
