package com.microsoft.clarity.M4

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * What the statistics screen keeps between its steps: the preferences it was handed (the stored
 * city config is read from them) and the last general statistics the server sent.
 */
object Tc {
    private var preferences: SharedPreferences? = null
    private var statistics: JSONObject? = null

    /** The preferences handed over with [c]; null until then. */
    fun a(): SharedPreferences? = preferences

    /** The statistics stored with [d]; null until they arrive or when the request failed. */
    fun b(): JSONObject? = statistics

    fun c(prefs: SharedPreferences) {
        preferences = prefs
    }

    fun d(data: JSONObject?) {
        statistics = data
    }
}
