package com.microsoft.clarity.c5

import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import org.json.JSONObject

/**
 * Sends the answers of the transport-type survey (the city, the transport types the user takes
 * and the user's previous id) to the API. Completes with the API's answer; an error status comes
 * back as a number in "result".
 */
class Y {

    companion object {
        @JvmStatic
        fun b(answers: JSONObject): Task<JSONObject?> {
            val source = TaskCompletionSource<JSONObject?>()
            Thread {
                try {
                    val response = h.r(
                        h.g() + "users/setTransportTypes", answers, "POST", a.a.toInt(),
                        UalabeeUser.getInstance().firebaseIdToken
                    )
                    source.trySetResult(response)
                } catch (e: Exception) {
                    source.trySetException(e)
                }
            }.start()
            return source.task
        }
    }
}
