package com.microsoft.clarity.c5

import com.google.android.gms.tasks.Task
import org.json.JSONObject

/**
 * Sends the user's connection heartbeat (city, position, nickname, photo and marker icon).
 * Completes with the API's answer, whose "result" is the number of users connected nearby.
 */
class S {

    companion object {
        @JvmStatic
        fun b(heartbeat: JSONObject): Task<JSONObject> = apiTask {
            postApi("users/pushConnectionHeartbeat", JSONObject().put("connection_heartbeat", heartbeat))
        }
    }
}
