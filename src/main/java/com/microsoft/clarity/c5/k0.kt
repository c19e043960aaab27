package com.microsoft.clarity.c5

import com.google.android.gms.tasks.Task
import org.json.JSONObject

/**
 * Unpins the pinned chat message of a topic ({"city_id", "topic_id"}); only a community moderator
 * may. Fails when the API refuses.
 */
class k0 {

    companion object {
        @JvmStatic
        fun b(params: JSONObject): Task<JSONObject> = apiTask { postApi("community/unpinMessage", params) }
    }
}
