/*
 * Routine holds a saved trip between two places: endpoints, departure or arrival time,
 * coordinates, a weekly calendar and candidate itineraries. kotlinx serialization maps it to JSON
 * under the SerialName keys, and Parcelize lets it be passed between Android components. Its
 * members turn the itineraries into org.json structures or strings.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fields without SerialName keep their property names as JSON keys, and every field has a default,
 * so a missing key decodes to its default.
 */
@Serializable
@Parcelize
data class Routine(
    @SerialName("routine_id") var id: Int = 0,
    @SerialName("city_id") var cityId: Int = 0,
    var favPlaceIdOfFrom: String = "",
    @SerialName("from_name") var fromName: String = "",
    var fromType: String = "",
    @SerialName("from_address") var fromAddress: String = "",
    var favPlaceIdOfTo: String = "",
    @SerialName("to_name") var toName: String = "",
    var toType: String = "",
    @SerialName("to_address") var toAddress: String = "",
    var toIsSavedPlace: Boolean = true,
    var fromIsSavedPlace: Boolean = true,
    var time: String = "8:00",
    @SerialName("lat_from_point") var latFromPoint: Double = 0.0,
    @SerialName("lng_from_point") var lngFromPoint: Double = 0.0,
    @SerialName("lat_to_point") var latToPoint: Double = 0.0,
    @SerialName("lng_to_point") var lngToPoint: Double = 0.0,
    @SerialName("arrive_by") var arriveBy: Boolean = false,
    @SerialName("routine_calendar") var routineCalendar: RoutineCalendar = RoutineCalendar(),
    @SerialName("routine_itineraries") var routineItineraries:  ArrayList< ArrayList<ItinerarySteps> > = arrayListOf(),
    @SerialName("start_trip_mode") var startTripMode: Boolean = false
    ): Parcelable {

    // The first step's result of each itinerary, as JSON objects
    val searchResultsSelected: JSONArray
        get() {
            val jsonArray = JSONArray()
            // encodeDefaults keeps fields that still hold their default values in the encoded
            // result.
            val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
            for (itinerarySteps in routineItineraries){
                // Each inner list must hold at least one step, or index 0 throws; the encoded
                // result must be a JSON object for JSONObject to parse it.
                json.encodeToString(itinerarySteps[0].result).let { dataISR ->
                    jsonArray.put(
                        JSONObject(dataISR)
                    )
                }
            }
            return jsonArray
        }

    fun itinerariesToString(): String {
        val js = JSONArray()
        for (list in routineItineraries) {
            // ArrayList.toString joins each element's toString inside brackets, so parsing only
            // works when every ItinerarySteps.toString yields JSON text.
            js.put(JSONArray(list.toString()))
        }
        return js.toString()
    }

    override fun toString(): String {
        // The output uses "key= value" pairs and leaves out cityId, the favourite-place ids, the
        // types and the saved-place flags; each itinerary is rebuilt as a JSON array from
        // toStringToSaveInRemote.
        return "{routine_id= $id,from_name= \"$fromName\",from_address= \"$fromAddress\",to_name= \"$toName\",to_address= \"$toAddress\",time= \"$time\",arrive_by= $arriveBy,lat_from_point= $latFromPoint,lng_from_point= $lngFromPoint,lat_to_point= $latToPoint,lng_to_point= $lngToPoint,routine_calendar= {monday= ${routineCalendar.monday},tuesday= ${routineCalendar.tuesday},wednesday= ${routineCalendar.wednesday},thursday= ${routineCalendar.thursday},friday= ${routineCalendar.friday},saturday= ${routineCalendar.saturday},sunday= ${routineCalendar.sunday}},routine_itineraries=" + JSONArray(routineItineraries.map { list-> list.map { JSONObject(it.toStringToSaveInRemote()) }
            .let { JSONArray(it) } } ) + ",start_trip_mode= $startTripMode}"
    }
}
