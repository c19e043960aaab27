package com.microsoft.clarity.c5

import com.google.android.gms.tasks.Task
import org.json.JSONArray
import org.json.JSONObject

/**
 * The transport-type survey of a city: a JSON array of groups ({"transport_type_group",
 * "transport_types": [{"transport_type"}]}); null when the city has none.
 */
class z {

    companion object {
        @JvmStatic
        fun b(cityId: Int): Task<JSONArray?> = apiTask {
            val items = postApi("cities/getTransportTypeSurvey", JSONObject().put("city_id", cityId)).optJSONArray("result")
            if (items == null || items.length() == 0) null else items
        }
    }
}
