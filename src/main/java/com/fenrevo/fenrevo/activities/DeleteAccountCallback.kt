/*
 * Shows the outcome of an account deletion attempt. When invoked, it switches to the UI thread and
 * hides the loading view. If the shared boolean flag is set, it calls
 * UserDetailsActivity.signOut2, then either finishes the activity with result code 1 or shows the
 * task's error message. This class only reads the flag, so it must be set before the callback is
 * invoked.
 */
package com.fenrevo.fenrevo.activities

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.google.android.gms.tasks.Task
import kotlin.jvm.internal.Ref
import pe.treep.app.R

class DeleteAccountCallback(private val activity: UserDetailsActivity, private val deleteAccountRes: Ref.BooleanRef): (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // The binding views and Toasts touched below must be used on the UI thread, and the
        // callback may arrive from elsewhere.
        activity.runOnUiThread {
            showDeleteResult(activity, deleteAccountRes)
        }
    }

    companion object {
        private fun showDeleteResult(activity: UserDetailsActivity, deleteAccountRes: Ref.BooleanRef) {
            activity.binding.loadingUser.visibility = View.GONE
            // When the flag is false, only the loading view is hidden and deletingAccount is left
            // unchanged.
            if (deleteAccountRes.element) {
                Toast.makeText(activity, R.string.deleting_account, Toast.LENGTH_SHORT).show()
                UserDetailsActivity.signOut2(activity).addOnCompleteListener { onDeleteComplete(activity, it) }
            }
        }

        private fun onDeleteComplete(activity: UserDetailsActivity, it: Task<*>) {
            if (it.isSuccessful) {
                Toast.makeText(activity, R.string.account_deleted, Toast.LENGTH_SHORT).show()
                activity.deletingAccount = false
                // Result code 1 with an empty Intent is returned to whatever started this activity
                // for a result.
                activity.setResult(1, Intent())
                activity.finish()
            } else {
                activity.deletingAccount = false
                // If the exception or its message is null, no Toast appears, but deletingAccount
                // has already been reset.
                it.exception?.localizedMessage?.let { message -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
