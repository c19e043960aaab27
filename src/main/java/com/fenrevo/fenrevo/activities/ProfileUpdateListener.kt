/*
 * Second step of the continue chain, run when the nicknames/<nickname> write finishes. On success
 * it copies the trimmed full name to the Firebase Auth display name. It then merges
 * initial_profile_setup, the lowercased nickname, display_name and the newsletter flag into
 * users/<uid> and hands that result to SetupCompleteListener.
 */
package com.fenrevo.fenrevo.activities

import android.util.Log
import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.SetOptions
import com.microsoft.clarity.d5.l0
import java.util.HashMap
import java.util.Locale

/**
 * Called after the nickname write; a failed write is logged, the spinner is hidden so the user can
 * press continue again, and the profile is not saved.
 */
class ProfileUpdateListener(private val activity: CompleteProfileActivity) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (!task.isSuccessful) {
            Log.e("CompleteProfileActivity", task.exception.toString(), task.exception)
            FirebaseCrashlytics.getInstance().log("E/" + ProfileUpdateListener::class.java.name + "CompleteProfileActivity.onComplete:Route: " + l0.k0())
            if (task.exception != null) {
                FirebaseCrashlytics.getInstance().recordException(task.exception!!)
            }
            activity.binding.x.visibility = View.GONE
            return
        }

        // Update name in firebase auth database
        val builder = UserProfileChangeRequest.Builder()
        builder.setDisplayName(activity.binding.k.text.toString().trim { it <= ' ' })
        val userFirebase = FirebaseAuth.getInstance().currentUser
        // The display-name update is not awaited, and the users write below is issued whatever its
        // outcome.
        userFirebase?.updateProfile(builder.build())
        // Values are read from activity.binding when this runs, so edits made during the nickname
        // check are what gets saved. The nickname is lowercased with Locale.ROOT to match the
        // nicknames key, while display_name keeps its case.
        val data: MutableMap<String, Any> = HashMap()
        data["initial_profile_setup"] = true

        // Save the user in firestore
        data["nickname"] = activity.binding.r.text.toString().trim { it <= ' ' }
            .lowercase(Locale.ROOT)
        data["display_name"] = activity.binding.k.text.toString().trim { it <= ' ' }
        data["newsletter_subscribed"] = activity.binding.A.isChecked
        l0.h0().document("users/" +
                FirebaseAuth.getInstance().currentUser?.uid
        ).set(data, SetOptions.merge()).addOnCompleteListener(
            SetupCompleteListener(activity)
        )
    }
}
