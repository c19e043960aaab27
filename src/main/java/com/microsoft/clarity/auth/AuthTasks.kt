package com.microsoft.clarity.auth

import com.microsoft.clarity.c5.a0

/**
 * Account tasks run after sign-in.
 */
object AuthTasks {
    /** Sends the signed-in user the address-verification email (see c5.a0). */
    fun syncUser() = a0.b()
}
