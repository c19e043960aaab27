/*
 * Final step of the continue chain. When the users/<uid> merge succeeds, it records completion in
 * shared preferences and on the UalabeeUser singleton, hides the spinner and finishes the
 * activity. When the merge fails, it hides the spinner, logs to Logcat and Crashlytics and shows a
 * retry toast, leaving the activity open so continue can be pressed again.
 */
package com.fenrevo.fenrevo.activities

import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.d5.l0
import pe.treep.app.R

class SetupCompleteListener(private val activity: CompleteProfileActivity) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            // The hyphenated key initial-profile-setup differs from the Firestore field
            // initial_profile_setup. It goes through activity.sharedPreferences, which only
            // setupViews assigns, and apply() writes it in the background.
            activity.sharedPreferences.edit().putBoolean("initial-profile-setup", true).apply()
            UalabeeUser.getInstance().setUserProperty(activity, "profile_complete", "true")

            // Progress loader disappears once it is completed
            activity.binding.x.visibility = View.GONE

            // initialize user properties
            UalabeeUser.getInstance().initialize(activity, true, false)
            UalabeeUser.getInstance().setInitProfileSetup(true)
            activity.finish()
        } else {
            // Progress loader disappears once it is completed
            activity.binding.x.visibility = View.GONE
            Log.e("CompleteProfileActivity", task.exception.toString(), task.exception)
            FirebaseCrashlytics.getInstance().log("E/" + SetupCompleteListener::class.java.name + "CompleteProfileActivity.onComplete:Route: " + l0.k0())
            if (task.exception != null) {
                FirebaseCrashlytics.getInstance().recordException(task.exception!!)
            }

            // If the task failed, we let the user know to retry the operation
            // show toast
            val toast = Toast.makeText(activity, R.string.error_retry_ten_seconds, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.TOP, 0, 200)
            toast.show()
        }
    }
}
