package com.microsoft.clarity.c5

import android.os.Bundle
import com.fenrevo.fenrevo.objects.Ad
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the city's ads. Completes with a Bundle: "ads", the ads (with their map markers) as a
 * parcelable list, and "ads_timing", the JSON array text of the rotation time of each ad type
 * ({"ad_type_id", "rotation_time"}).
 */
class g {

    companion object {
        @JvmStatic
        fun b(cityId: Int): Task<Bundle> = apiTask {
            val result = postApi("ads/getByCity", JSONObject().put("city_id", cityId)).optJSONObject("result")
                ?: JSONObject()
            val ads = ArrayList<Ad>()
            val items = result.optJSONArray("ads") ?: JSONArray()
            for (i in 0 until items.length()) {
                ads.add(Gson().fromJson(items.getJSONObject(i).toString(), Ad::class.java))
            }
            val bundle = Bundle()
            bundle.putParcelableArrayList("ads", ads)
            bundle.putString("ads_timing", (result.optJSONArray("ads_timing") ?: JSONArray()).toString())
            bundle
        }
    }
}
