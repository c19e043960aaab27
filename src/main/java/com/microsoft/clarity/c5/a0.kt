package com.microsoft.clarity.c5

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

/**
 * Sends the signed-in user the e-mail that verifies their address.
 */
class a0 {

    companion object {
        @JvmStatic
        fun b(): Task<Void> {
            val user = FirebaseAuth.getInstance().currentUser
                ?: return Tasks.forException(IllegalStateException("No signed-in user"))
            return user.sendEmailVerification()
        }
    }
}
