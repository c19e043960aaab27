package com.fenrevo.fenrevo.activities

import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.microsoft.clarity.d5.l0
import pe.treep.app.R
import java.util.HashMap
import java.util.Locale

/**
 * Completes the nickname availability check started by the continue button in
 * CompleteProfileActivity.
 */
class NicknameCheckListener(private val activity: CompleteProfileActivity) : OnCompleteListener<DocumentSnapshot> {
    override fun onComplete(task: Task<DocumentSnapshot>) {
        if (task.isSuccessful) {
            // If the nickname exists for another user, the "if" statement will be true
            if (task.result
                    .exists() && task.result.contains("user_id") && task.result.getString("user_id") != FirebaseAuth.getInstance().currentUser?.uid
            ) {
                // Progress loader disappears once it is completed
                activity.binding.x.visibility = View.GONE

                // If the nickname isn't available, we let the user know
                // show toast
                val toast = Toast.makeText(activity, R.string.existent_nickname, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.TOP, 0, 200)
                toast.show()
                return
            }
            // Claims the nickname for the current uid. If there is no current user the document is
            // written with no user_id field, and the check above would then treat the nickname as
            // free.
            val createUserData: MutableMap<String, Any?> = HashMap()
            if (FirebaseAuth.getInstance().currentUser != null && FirebaseAuth.getInstance().currentUser!!.uid != null) createUserData["user_id"] =
                FirebaseAuth.getInstance().currentUser!!.uid
            l0.h0().document("nicknames/" +
                    activity.binding.r.text
                        .toString()
                        .trim { it <= ' ' }.lowercase(
                            Locale.ROOT
                        )
            ).set(createUserData).addOnCompleteListener(
                ProfileUpdateListener(activity)
            )
        } else {
            // Progress loader disappears once it is completed
            activity.binding.x.visibility = View.GONE
            Log.e("CompleteProfileActivity", task.exception.toString(), task.exception)
            FirebaseCrashlytics.getInstance().log("E/" + NicknameCheckListener::class.java.name + "CompleteProfileActivity.onComplete:Route: " + l0.k0())
            if (task.exception != null) {
                FirebaseCrashlytics.getInstance().recordException(task.exception!!)
            }

            // If the task failed, we let the user know to retry the operation
            // show toast
            val toast = Toast.makeText(activity, R.string.retry_again, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.TOP, 0, 200)
            toast.show()
        }
    }
}
