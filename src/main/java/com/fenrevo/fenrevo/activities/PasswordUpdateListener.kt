/*
 * Reacts to the password update task. On success it shows a confirmation and dismisses the dialog.
 * On failure it logs to Logcat and Crashlytics, shows a general error, and re-enables the text
 * field, the button and cancelling of the dialog.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.clarity.utils.AnalyticsLogger
import pe.treep.app.R

class PasswordUpdateListener(private val activity: UserDetailsActivity, private val dialog: Dialog, private val text: EditText, private val button: MaterialButton) :
    OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            Toast.makeText(activity, R.string.password_updated, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        } else {
            Log.e("UserDetailsActivity", "${task.exception}", task.exception)
            FirebaseCrashlytics.getInstance().log("E/${PasswordUpdateListener::class.java.name}UserDetailsActivity.onComplete:Route: ${AnalyticsLogger.routeName()}")
            if (task.exception != null) {
                FirebaseCrashlytics.getInstance()
                    .recordException(task.exception!!)
            }
            Toast.makeText(activity, R.string.fui_general_error, Toast.LENGTH_SHORT).show()
            // Turning the field, the button and cancelling back on lets the user edit the password
            // and retry, or close the dialog.
            text.isEnabled = true
            dialog.setCancelable(true)
            button.isEnabled = true
        }
    }
}
