package com.microsoft.clarity.c5

import com.google.android.gms.tasks.Task
import org.json.JSONObject

/**
 * Bars a user from the community chat ({"user_id"}); only a community moderator may. Fails when
 * the API refuses.
 */
class b {

    companion object {
        @JvmStatic
        fun b(params: JSONObject): Task<JSONObject> = apiTask { postApi("community/banUser", params) }
    }
}
