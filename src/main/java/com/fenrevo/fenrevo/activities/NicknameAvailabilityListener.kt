/*
 * Handles the lookup of the typed nickname in the nicknames collection. If a document exists and
 * its user_id belongs to someone else, an error is shown in the dialog. Otherwise the nickname
 * document is written with the current user's id, and UserDocSaveListener continues the chain. A
 * failed lookup is logged to Logcat and Crashlytics and leaves the dialog unchanged.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.util.Log
import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.microsoft.clarity.utils.AnalyticsLogger
import java.util.HashMap
import java.util.Locale
import pe.treep.app.R

class NicknameAvailabilityListener(private val activity: UserDetailsActivity, private val dialog: Dialog): OnCompleteListener<DocumentSnapshot> {
    override fun onComplete(task: Task<DocumentSnapshot>) {
        if (task.isSuccessful) {
            // A document with no user_id field, or one owned by the current user, counts as free.
            // With no signed-in user the uid is null, so any document carrying user_id counts as
            // taken.
            if ((task.result.exists()) && task.result.contains("user_id") && (task.result.getString("user_id") != FirebaseAuth.getInstance().currentUser?.uid)) {
                activity.dialogBinding.nicknameError.setText(R.string.existent_nickname)
                activity.dialogBinding.nicknameError.visibility = View.VISIBLE
            } else {
                val updatedNickname = HashMap<String, Any>()

                // With no signed-in user the map stays empty, and an empty document is written.
                if (FirebaseAuth.getInstance().currentUser != null) updatedNickname["user_id"] = FirebaseAuth.getInstance().currentUser!!.uid

                // The id strips leading and trailing characters up to the space character and
                // lowercases with Locale.ROOT, the same key NicknameClickListener read; for
                // example, " Bob " becomes "bob".
                AnalyticsLogger.firestore.document("nicknames/${activity.dialogBinding.nicknameEditing.text.toString().trim { it <= ' ' }.lowercase(
                    Locale.ROOT
                )}")
                    .set(updatedNickname)
                    .addOnCompleteListener(UserDocSaveListener(activity, dialog))
            }
        } else {
            Log.e("UserDetailsActivity", "${task.exception}", task.exception)
            FirebaseCrashlytics.getInstance().log("E/${NicknameAvailabilityListener::class.java.name}UserDetailsActivity.onComplete:Route: ${AnalyticsLogger.routeName()}")
            if (task.exception != null) {
                FirebaseCrashlytics.getInstance()
                    .recordException(task.exception!!)
            }
        }
    }
}
