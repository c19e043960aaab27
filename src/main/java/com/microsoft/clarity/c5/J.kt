package com.microsoft.clarity.c5

import com.google.android.gms.tasks.Task
import org.json.JSONObject

/**
 * Pins a chat message to the top of its topic ({"city_id", "message_id", "topic_id"}); only a
 * community moderator may. Completes with the API's answer, whose "result" says whether it did.
 */
class J {

    companion object {
        @JvmStatic
        fun b(params: JSONObject): Task<JSONObject> = apiTask { postApi("community/pinMessage", params) }
    }
}
