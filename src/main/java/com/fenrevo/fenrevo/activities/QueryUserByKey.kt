package com.fenrevo.fenrevo.activities

import android.util.Log
import com.microsoft.clarity.network.ApiClient
import com.microsoft.clarity.network.BuildInfo
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Sends a DELETE request for the user to the server and returns its "result" flag.
suspend fun CoroutineScope.queryUserByKey(key: String?): Boolean? {
    val tag = "${this.javaClass.name}"
    val endpoint = ApiClient.baseUrl() + "users/"
    // Any exception from the request or from reading the reply is logged and yields null, so
    // callers can tell a failure (null) apart from a false flag.
    return try {
        val api = ApiClient.request(
            endpoint,
            JSONObject(),
            "DELETE",
            BuildInfo.VERSION_CODE,
            key,
        )
        if (api.optInt("result") == 0) api.getBoolean("result") else false
    } catch (e: Exception) {
        Log.e(tag, e.toString())
        null
    }
}
