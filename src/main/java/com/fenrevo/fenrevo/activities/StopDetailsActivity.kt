package com.fenrevo.fenrevo.activities

import android.view.View
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.StopArrival
import com.fenrevo.fenrevo.objects.UserReport
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.d5.C
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.json.JSONObject

class StopDetailsActivity {
    companion object {
        suspend fun getStopReportsAsync(
            cityId: Int,
            stop: Stop,
            url: String
        ): ArrayList<UserReport>? {
            // The type token is built once outside the loop and reused for every element.
            val userReportType: Type = object : TypeToken<UserReport>() {}.type
            return withContext(Dispatchers.IO) {
                try {
                    val body = JSONObject()
                    body.put("city_id", cityId)
                    body.put("stop_id", stop.stopId)
                    body.put("transport_type_id", stop.transportType?.transportTypeId)

                    val response = h.r(
                        url, body, "POST", a.a, null
                    )
                    val list = response.optJSONArray("result")
                    System.out.println("jsonArray = $list")

                    val l = arrayListOf<UserReport>()

                    // Checking and filtering repeated reports
                    fun checkIdenticalReport(thisReport: UserReport): Boolean {
                        // Linear search over the kept reports, so de-duplication by id costs
                        // quadratic time in the number of reports; the first report seen for each
                        // id wins.
                        val isIdentical = l.find { it.id == thisReport.id }

                        return isIdentical != null
                    }
                    // The "403" check runs before the null check, so a null array is compared as
                    // the text "null" first; either condition alone skips parsing and leaves an
                    // empty list.
                    if (list.toString() != "403" && list != null) {
                        val jsonSize = list.length()
                        for (i in 0 until jsonSize) {
                            val j = list.getJSONObject(i)
                            val userReport: UserReport =
                                Gson().fromJson(j.toString(), userReportType)

                            if (!checkIdenticalReport(userReport)) {
                                l.add(userReport)
                            }
                        }
                    }
                    val filteredList: ArrayList<UserReport> = l

                    // Returns an empty list, not null, when the response has no "result" array or
                    // it reads as "403".
                    return@withContext filteredList
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    // Any failure, including a parse error on one element, discards every report
                    // and yields null.
                    return@withContext null
                }
            }
        }


        suspend fun loadValidatedReports(cityId: Int?, stop: Stop): ArrayList<UserReport>? {
            return withContext(Dispatchers.IO) {
                try {
                    val userReportList: ArrayList<UserReport>?
                    val body = JSONObject()
                    body.put("city_id", cityId)
                    body.put("stop_id", stop.stopId)
                    body.put("transport_type_id", stop.transportType?.transportTypeId)
                    val url = h.g() + "userReports/getValidatedStopReports"
                    val result = h.r(
                        url,
                        body,
                        "POST",
                        a.a,
                        null
                    ).optJSONArray("result")
                    // A missing "result" array yields null, while a "403" result or an empty array
                    // yields an empty list, so callers can tell the two apart.
                    if (result != null) {
                        userReportList = arrayListOf()

                        // Checking and filtering repeated reports
                        fun checkIdenticalReport(thisReport: UserReport): Boolean {
                            val isIdentical = userReportList.find { it.id == thisReport.id }

                            return isIdentical != null
                        }
                        // A "403" body arrives inside "result", so the array is compared by its
                        // text rather than by a status code.
                        if (result.toString() != "403") {
                            for (i in 0 until result.length()) {
                                val thisReport: UserReport =
                                    Gson().fromJson(result.getJSONObject(i).toString(), UserReport::class.java)
                                if (!checkIdenticalReport(thisReport)) {
                                    userReportList.add(thisReport)
                                }
                            }
                        }
                    } else {
                        userReportList = null
                    }
                    userReportList
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }

        suspend fun loadArrivals(cityId: Int?, stopId: String?): List<StopArrival>? {
            return try {
                val body = JSONObject()
                body.put("city_id", cityId)
                body.put("stop_id", stopId)
                val url = h.g() + "stops/getArrivals"
                val result = withContext(Dispatchers.IO) {
                    h.r(
                        url,
                        body,
                        "POST",
                        a.a,
                        null
                    )
                }?.getJSONArray("result").toString()
                // Unknown keys are ignored so extra server fields do not fail the whole decode.
                val json = Json { isLenient = true; ignoreUnknownKeys = true }
                // A parse error on any arrival lands in the catch, so the caller gets null rather
                // than a partial list.
                val stopArrivals = json.decodeFromString(ListSerializer(StopArrival.serializer()).nullable, result)
                stopArrivals
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
                null
            }
        }

        suspend fun loadConfigCiudad(cityId: Int): ConfigCiudad? = withContext(Dispatchers.IO) {
            // The path begins with a slash, unlike the other endpoints built from the same base.
            val url = h.g() + "/cities/getConfig"

            val configCiudadType: Type = object : TypeToken<ConfigCiudad>() {}.type
            try {
                val body = JSONObject()
                body.put("city_id", cityId)

                val result = h.r(
                    url, body, "POST", a.a, null
                ).get("result").toString()

                Gson().fromJson<ConfigCiudad>(result, configCiudadType)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()

                null
            }
        }

        suspend fun loadStopDetails(activity: StopDetailsActivity) {
            // Without a link stop code no request is made and the stop decodes to null.
            val stopDetailsObject = activity.linkStopCode?.let {
                C.Q(
                    activity.urlCityId,
                    it
                )
            }?.await()

            try {
                // A missing response or result becomes the text "null", which the nullable
                // serializer decodes to a null stop before initViews runs.
                val decodeStop = stopDetailsObject?.getString("result").toString()
                val json = Json { isLenient = true; ignoreUnknownKeys = true }
                activity.stop = json.decodeFromString(Stop.serializer().nullable, decodeStop)
                activity.initViews()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }

            // Runs even when decoding failed, so the view visibility is set whether or not the
            // stop loaded.
            if (!C.V(activity)) {
                activity.binding.k.visibility = View.GONE
            }
        }
    }
}
