/*
 * Runs after the nicknames document write. On success it merges the same trimmed, lowercased
 * nickname into the current user's users document and passes completion to NicknameSavedListener,
 * which closes the dialog.
 */
package com.fenrevo.fenrevo.activities

import android.app.Dialog
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.SetOptions
import com.microsoft.clarity.utils.AnalyticsLogger
import java.util.HashMap
import java.util.Locale

class UserDocSaveListener(private val activity: UserDetailsActivity, private val dialog: Dialog): OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        // A failed nicknames write is logged and reported, and the users write below is skipped.
        if (!task.isSuccessful) {
            Log.e("CompleteProfileActivity", "${task.exception}", task.exception)
            FirebaseCrashlytics.getInstance().log("E/${UserDocSaveListener::class.java.name}CompleteProfileActivity.onComplete:Route: ${AnalyticsLogger.routeName()}")
            if (task.exception != null) {
                FirebaseCrashlytics.getInstance()
                    .recordException(task.exception!!)
            }
            return
        }

        val userDocUpdate = HashMap<String, Any>()

        userDocUpdate["nickname"] = activity.dialogBinding.nicknameEditing.text.toString().trim { it <= ' ' }.lowercase(
            Locale.ROOT
        )

        // SetOptions.merge() writes only the nickname field and keeps the document's other fields.
        // With no signed-in user, the path becomes users/null.
        AnalyticsLogger.firestore.document("users/${FirebaseAuth.getInstance().currentUser?.uid}")
            .set(userDocUpdate, SetOptions.merge())
            .addOnCompleteListener(NicknameSavedListener(dialog, activity))
    }
}
