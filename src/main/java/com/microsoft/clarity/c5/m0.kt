package com.microsoft.clarity.c5

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

/**
 * Registers the signed-in user with the API (the server keeps the user's city and score), in the
 * background; a failure is only recorded.
 */
class m0 {

    companion object {
        @JvmStatic
        fun b(context: Context) {
            val cityId = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref-current-city", -1)
            apiTask {
                val body = JSONObject()
                if (cityId != -1) body.put("city_id", cityId)
                postApi("users", body)
            }.addOnFailureListener { FirebaseCrashlytics.getInstance().recordException(it) }
        }
    }
}
