package com.microsoft.clarity.network

import com.microsoft.clarity.L4.h
import org.json.JSONObject

/**
 * The app's REST API under readable names; the requests are those of [h].
 */
object ApiClient {
    fun baseUrl(): String = h.g()

    fun getBaseUrl(): String = h.g()

    /** See [h.r]: the server's JSON, or {"result": status code} when it refuses the request. */
    fun request(url: String, body: JSONObject, method: String, versionCode: Int, token: String?): JSONObject =
        h.r(url, body, method, versionCode, token)

    fun post(url: String, body: JSONObject): JSONObject = h.q(url, body)
}
