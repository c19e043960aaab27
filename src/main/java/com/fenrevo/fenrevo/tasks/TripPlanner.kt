/*
 * Sends trip-search requests between two coordinates and returns the parsed results as Play
 * services Tasks. Each public method creates a TaskCompletionSource, starts a new Thread running a
 * private worker, and returns the task at once. The worker builds a JSONObject body, passes it
 * with the url and "POST" to h.r, reads the "result" entry and completes the task. findTrips and
 * findTripsBike complete with a Bundle, or with null when no result object came back;
 * fetchTripDetails completes with a TripDetail list, with null, or with an exception. The two
 * searches share state through UalabeeUser: findTrips stores lastSearchTimestamp, and
 * findTripsBike reads it back to rebuild the same search_uuid.
 */
package com.fenrevo.fenrevo.tasks

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.CityBikesStation
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.TransportType
import com.fenrevo.fenrevo.objects.TripDetail
import com.fenrevo.fenrevo.objects.UalabeeUser
import kotlinx.serialization.json.JsonBuilder as c
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import java.lang.reflect.Type
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own. Every entry point is in the companion, so callers use
 * TripPlanner.findTrips and the others without creating an instance.
 */
abstract class TripPlanner {
        companion object {
            /**
             * Log tag used only by runFindTrips. The other two workers log under the class name of
             * the caller's context instead.
             */
            private val TAG: String = "TripPlanner.kt"

            /**
             * Returns at once with a task that the worker thread completes later. On success the
             * Bundle holds from_to_routes, car_results, motorbike_results, bike_rental_result,
             * bike_result, from_to_transfer, type_fav_place and radio_distance. The task completes
             * with null when no result object could be read. transportTypes is handed to the
             * worker as the same list, and the worker may remove a rental entry from it on that
             * other thread, so its contents can change after this call returns.
             */
            fun findTrips(
                context: Context,
                radio: Int,
                latLngFrom: LatLng,
                latLngTo: LatLng,
                transportTypes: ArrayList<TransportType>,
                selfSearch: Boolean,
                fromToTransfer: Int,
                typeFavPlace: String,
                cityId: Int,
                meters: Float,
                fromStationResult: CityBikesStation?,
                toStationResult: CityBikesStation?,
                timestamp: Double,
                arriveBy: Boolean,
                triggeredFrom: String,
            ): Task<Bundle?> {
                // Completed only from the worker thread. trySetResult is used, so a second
                // completion attempt is ignored instead of throwing.
                val taskCompletionSource = TaskCompletionSource<Bundle?>()

                val tripsRunnable = Runnable {
                    runFindTrips(
                        transportTypes,
                        fromStationResult,
                        toStationResult,
                        cityId,
                        radio,
                        selfSearch,
                        latLngFrom,
                        latLngTo,
                        context,
                        fromToTransfer,
                        timestamp,
                        arriveBy,
                        taskCompletionSource,
                        typeFavPlace,
                        triggeredFrom,
                        meters
                    )
                }

                // Each call starts a new platform thread, with no pool, so the blocking call to
                // h.r inside runFindTrips never runs on the caller's thread.
                val runnableThread = Thread(tripsRunnable)
                runnableThread.start()

                return taskCompletionSource.task
            }

            // Busca las rutas y entrega el resultado a través de taskCompletionSource
            private fun runFindTrips(
                transportTypes: ArrayList<TransportType>,
                fromStationResult: CityBikesStation?,
                toStationResult: CityBikesStation?,
                cityId: Int,
                radio: Int,
                selfSearch: Boolean,
                latLngFrom: LatLng,
                latLngTo: LatLng,
                context: Context,
                fromToTransfer: Int,
                timestamp: Double,
                arriveBy: Boolean,
                taskCompletionSource: TaskCompletionSource<Bundle?>,
                typeFavPlace: String,
                triggeredFrom: String,
                meters: Float,
            ) {
                // Endpoint path appended to the base string from h.g(). findTripsBike and
                // fetchTripDetails build their sibling paths the same way.
                val url: String = h.g() + "tripPlanner/findTrips"
                // This string is rebuilt if the rental filtering below removes a type. It is used
                // both in the request and in the analytics bundle.
                var transportTypesString = C.Companion.T(transportTypes)

                // Declared outside the try because the check_bike_routes bundle further down is
                // built only when a rental type was found here.
                var vehicleRental: TransportType? = null
                // Stays null unless execution reaches the getJSONObject call without an exception.
                // Every later branch depends on it, so any exception in this try ends with the
                // task completing as null.
                var jsonRoutes: JSONObject? = null
                try {
                    val json = JSONObject()
                    // Utiliza filter para obtener una lista de TransportType que cumpla con el filtro y busca el primer elemento de la lista si existe
                    vehicleRental = transportTypes.filter { transportType: TransportType ->
                        transportType.transportTypeId == 5 || transportType.transportTypeId == 11
                    }.firstOrNull()

                    // Ids 5 and 11 are the rental types, and only the first match is kept. For
                    // example, types [1, 5, 11] with both stations send the station coordinates
                    // and leave the list unchanged. The same types without a from or to station
                    // remove only 5, which leaves [1, 11].
                    if(vehicleRental != null && fromStationResult != null && toStationResult != null) {
                        json.put("lat_from_station", fromStationResult.lat.toString())
                        json.put("lng_from_station", fromStationResult.lng.toString())
                        json.put("lat_to_station", toStationResult.lat.toString())
                        json.put("lng_to_station", toStationResult.lng.toString())
                    } else {
                        // The rental type stays in the search only when both stations are known.
                        // Otherwise it is removed from the caller's own list, so the caller sees
                        // the change too. The request string is then rebuilt from the filtered list.
                        vehicleRental?.let { transportTypes.remove(it) }
                        transportTypesString = C.Companion.T(transportTypes)
                    }

                    json.put("city_id", cityId)
                    json.put("radius", radio)
                    json.put("self_search", selfSearch)
                    json.put("transport_types", transportTypesString)
                    json.put("lat_from", latLngFrom.latitude.toString())
                    json.put("lng_from", latLngFrom.longitude.toString())
                    json.put("lat_to", latLngTo.latitude.toString())
                    json.put("lng_to", latLngTo.longitude.toString())
                    // Only the language code of the device configuration is sent, such as es,
                    // without the country.
                    json.put("locale", context.resources.configuration.locale.language)

                    // For 0, put with null removes the key in Android's org.json, so no transfer
                    // field is sent. 1 sends false and 2 sends true. Any other value matches no
                    // branch and also leaves the key out.
                    when (fromToTransfer) {
                        0 -> json.put("transfer", null)
                        1 -> json.put("transfer", false)
                        2 -> json.put("transfer", true)
                    }

                    // -1.0 means no time was chosen: neither arrive_by nor timestamp is sent, and
                    // arriveBy is ignored. Any other value, including 0.0, is sent as given.
                    if (timestamp != -1.0) {
                        json.put("arrive_by", arriveBy)
                        json.put("timestamp", timestamp)
                    }

                    // Blocks this worker thread until h.r returns. Its returned JSONObject is read
                    // only through its result entry.
                    val jsonResponse =
                        h.r(url, json, "POST", com.microsoft.clarity.L4.a.a.toInt(), null)
                    // A result of 403, compared as text, completes the task with null.
                    // getJSONObject then throws on that value, so jsonRoutes stays null. Because
                    // trySetResult takes effect only once, the later null completion has no
                    // effect.
                    if (jsonResponse.get("result").toString() == "403")
                        taskCompletionSource.trySetResult(null)

                    println("findTrips = " + jsonResponse.get("result"))

                    // Throws if result is missing or is not an object. The catch below logs the
                    // exception and leaves jsonRoutes null.
                    jsonRoutes = jsonResponse.getJSONObject("result")
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                }

                if (jsonRoutes != null) {
                    // These are the defaults returned for any key the response lacks: empty lists,
                    // null stations and 0 for radio_distance.
                    val routes: ArrayList<CommonResult> = ArrayList()
                    val carResults: ArrayList<SearchResult> = ArrayList()
                    val motorbikeResult: ArrayList<SearchResult> = ArrayList()
                    var bikeRentalStation: CityBikesStation? = null
                    var bikeStation: CityBikesStation? = null
                    var radioDistance = 0
                    // This decoder skips fields the model classes do not declare and accepts
                    // loosely formatted JSON, so extra fields from the server do not make decoding
                    // fail.
                    val json =
                        Json(builderAction = object : Function1<c, Unit> {
                            override fun invoke(builder: c) {
                                builder.ignoreUnknownKeys = true
                                builder.isLenient = true
                            }
                        })
                    // All sections share one try. The first exception stops parsing, and anything
                    // decoded before it is kept. For example, if radioDistance is missing, routes
                    // and car results are kept, but both stations and the motorcycle list stay
                    // empty.
                    try {
                        // A key that is absent, JSON null, or an empty array leaves routes empty.
                        if (!jsonRoutes.isNull("itineraries") && jsonRoutes.getJSONArray("itineraries")
                                .length() != 0
                        ) {
                            routes.addAll(
                                    json.decodeFromString(ListSerializer(CommonResult.serializer()), jsonRoutes.getJSONArray("itineraries").toString()))
                        }

                        if (!jsonRoutes.isNull("itinerariesCar") && jsonRoutes.getJSONArray("itinerariesCar")
                                .length() != 0
                        ) {
                            carResults.addAll(
                                    json.decodeFromString(ListSerializer(SearchResult.serializer()), jsonRoutes.getJSONArray("itinerariesCar").toString()))

                            // The mototaxi entry is built only when at least one car itinerary
                            // came back and the remote config flag is_mototaxi_activated is on. It
                            // is built from the first leg of the first car result.
                            if (carResults.size > 0 && FirebaseRemoteConfig.getInstance()
                                    .getBoolean("is_mototaxi_activated")
                            ) {
                                val searchResult = SearchResult()
                                val legs: ArrayList<Leg> = ArrayList()
                                // A new Leg object is filled field by field, so setting its mode
                                // to MOTOTAXI below changes this object and leaves
                                // carResults[0].legs[0] as decoded. Steps are appended to this
                                // leg's steps list with addAll instead of being assigned.
                                val journey: Leg = Leg()
                                journey.startTime = carResults[0].legs[0].startTime
                                journey.endTime = carResults[0].legs[0].endTime
                                journey.departureDelay = carResults[0].legs[0].departureDelay
                                journey.duration = carResults[0].legs[0].duration
                                journey.distance = carResults[0].legs[0].distance
                                journey.mode = carResults[0].legs[0].mode
                                journey.points = carResults[0].legs[0].points
                                journey.headsign = carResults[0].legs[0].headsign
                                journey.route = carResults[0].legs[0].route
                                journey.routeId = carResults[0].legs[0].routeId
                                journey.shapeId = carResults[0].legs[0].shapeId
                                journey.routeShortName = carResults[0].legs[0].routeShortName
                                journey.routeLongName = carResults[0].legs[0].routeLongName
                                journey.routeType = carResults[0].legs[0].routeType
                                journey.crowdedAverage = carResults[0].legs[0].crowdedAverage
                                journey.transportTypeId = carResults[0].legs[0].transportTypeId
                                journey.tripId = carResults[0].legs[0].tripId
                                journey.tripShortName = carResults[0].legs[0].tripShortName
                                journey.affected = carResults[0].legs[0].affected
                                journey.from = carResults[0].legs[0].from
                                journey.to = carResults[0].legs[0].to
                                journey.steps.addAll(carResults[0].legs[0].steps)
                                journey.reportsAffected = carResults[0].legs[0].reportsAffected
                                journey.realStartTime = carResults[0].legs[0].realStartTime
                                journey.details = carResults[0].legs[0].details?.copy()
                                journey.realEndTime = carResults[0].legs[0].realEndTime
                                journey.realtimeArrivalMs = carResults[0].legs[0].realtimeArrivalMs
                                journey.realtimeArrival = carResults[0].legs[0].realtimeArrival
                                journey.timestampGps = carResults[0].legs[0].timestampGps
                                journey.realtimeText = carResults[0].legs[0].realtimeText
                                journey.transportDistance =
                                    carResults[0].legs[0].transportDistance
                                journey.isRealtimeOfOTP = carResults[0].legs[0].isRealtimeOfOTP
                                journey.isRealtime = carResults[0].legs[0].isRealtime
                                journey.gpsArrivals = carResults[0].legs[0].gpsArrivals
                                journey.status = carResults[0].legs[0].status
                                journey.routeColor = carResults[0].legs[0].routeColor
                                journey.arrivalDelay = carResults[0].legs[0].arrivalDelay
                                legs.add(journey)
                                // Only one leg is carried over: legs holds just the leg built
                                // above, while secondaryLegs is wrapped in a new ArrayList.
                                searchResult.startTime = carResults[0].startTime
                                searchResult.endTime = carResults[0].endTime
                                searchResult.duration = carResults[0].duration
                                searchResult.walkDistance = carResults[0].walkDistance
                                searchResult.walkTime = carResults[0].walkTime
                                searchResult.fare = carResults[0].fare?.copy()
                                searchResult.legs = legs
                                searchResult.transportationTypeSelect =
                                    carResults[0].transportationTypeSelect
                                searchResult.secondaryLegs =
                                    ArrayList(carResults[0].secondaryLegs)
                                searchResult.legs[0].mode = "MOTOTAXI"

                                // Inserted at index 0, so the mototaxi option comes first and the
                                // list grows by one. With 2 car itineraries the bundle carries 3,
                                // and taxi_remis_results_found below reports 3.
                                carResults.add(0, searchResult);
                            }
                        }

                        // getInt throws when radioDistance is missing or not numeric, which skips
                        // both bike sections and the motorcycle section that follow.
                        radioDistance = jsonRoutes.getInt("radioDistance")

                        // Each station is a single object decoded with a nullable serializer. A
                        // key that is absent, JSON null, or an empty object leaves the station
                        // null.
                        if (!jsonRoutes.isNull("itinerariesBike") && jsonRoutes.getJSONObject("itinerariesBike").length() != 0) {
                            bikeRentalStation = json.decodeFromString(CityBikesStation.serializer().nullable, jsonRoutes.getJSONObject("itinerariesBike").toString())
                        }

                        if (!jsonRoutes.isNull("itinerariesUserBike") && jsonRoutes.getJSONObject("itinerariesUserBike").length() != 0) {
                            bikeStation = json.decodeFromString(CityBikesStation.serializer().nullable, jsonRoutes.getJSONObject("itinerariesUserBike").toString())
                        }

                        // Motorcycle itineraries are decoded into their own list and, unlike car
                        // results, receive no mototaxi entry.
                        if (!jsonRoutes.isNull("itinerariesMotorcycle") && jsonRoutes.getJSONArray("itinerariesMotorcycle").length() != 0) {
                            motorbikeResult.addAll(json.decodeFromString(ListSerializer(SearchResult.serializer()),
                                    jsonRoutes.getJSONArray("itinerariesMotorcycle").toString()))
                        }
                    } catch (e: Exception) {
                        // A parse failure is recorded in Crashlytics but does not fail the task.
                        // The caller still gets a bundle with whatever was decoded before the
                        // failure.
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }

                    // The event bundles are built only when typeFavPlace is empty. Otherwise
                    // lastSearchTimestamp below also stays unchanged.
                    if (typeFavPlace.isEmpty()) {
                        val params = Bundle()
                        params.putString("user_id", UalabeeUser.getInstance().userId)
                        params.putString("triggered_from", triggeredFrom.toString())
                        params.putString("os", "android")
                        params.putDouble("origin_latitude", latLngFrom.latitude)
                        params.putDouble("origin_longitude", latLngFrom.longitude)
                        params.putDouble(
                            "destination_latitude",
                            latLngTo.latitude
                        )
                        params.putDouble("destination_longitude", latLngTo.longitude)
                        params.putDouble("radius", radio.toDouble())
                        // Counts are taken after parsing, so they reflect any early stop in the
                        // parsing try and include the inserted mototaxi entry.
                        params.putInt("results_found", routes.size)
                        params.putInt("taxi_remis_results_found", carResults.size)
                        // 0 adds nothing and 2 adds 1 under transfer. 1, or any other value, adds
                        // 0 under the key used in the else branch.
                        when (fromToTransfer) {
                            0 -> {}
                            2 -> params.putInt("transfer", 1)
                            else -> params.putInt("trasnfer", 0)
                        }
                        params.putFloat("meters", meters)
                        // Uses the string that may have been rebuilt above, so a rental type
                        // removed for missing stations is absent here too.
                        params.putString("transportTypes", transportTypesString)

                        // lat and lng are added only when the user object has a location. Without
                        // one, the bundle simply lacks them.
                        if (UalabeeUser.getInstance().location != null) {
                            params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                            params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                        }
                        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
                        params.putString("user_gender", UalabeeUser.getInstance().gender)
                        params.putString("city_id", cityId.toString())

                        // Crea un identificador de búsqueda para usuario + fecha
                        val currentTimeMillis = System.currentTimeMillis()
                        // Stored on the shared user object so that runFindTripsBike can rebuild
                        // the same search_uuid. For example, user id u1 at 1234 ms gives u1_1234.
                        UalabeeUser.getInstance().lastSearchTimestamp = currentTimeMillis
                        params.putString("search_uuid", UalabeeUser.getInstance().userId + "_" + currentTimeMillis)

                        // Called on the worker thread before the task completes, so the bundle is
                        // handed to l0.O0 even if the caller never reads the result.
                        l0.O0(context, "check_bus_routes",params)

                        // Runs whenever a rental type was found earlier, even if that type was
                        // then removed from the list for lacking stations.
                        if (vehicleRental != null) {
                            // Envia el evento de búsqueda de la bicicleta
                            val vehicleRentalParams = bundleOf(
                                "user_id" to UalabeeUser.getInstance().userId,
                                "os" to "android",
                                "origin_latitude" to latLngFrom.latitude,
                                "origin_longitude" to latLngFrom.longitude,
                                "destination_latitude" to latLngTo.latitude,
                                "destination_longitude" to latLngTo.longitude,
                                "user_birthday_timestamp" to UalabeeUser.getInstance().birthdayTimestamp,
                                "user_gender" to UalabeeUser.getInstance().gender,
                                "city_id" to cityId.toString()
                            )
                            if (UalabeeUser.getInstance().location != null) {
                                vehicleRentalParams.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                                vehicleRentalParams.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                            }
                            l0.O0(context, "check_bike_routes", vehicleRentalParams)
                        }
                    }

                    // from_to_transfer and type_fav_place repeat the inputs, so whoever receives
                    // the bundle can tell which search it answers.
                    val result = bundleOf(
                        "from_to_routes" to routes,
                        "car_results" to carResults,
                        "motorbike_results" to motorbikeResult,
                        "bike_rental_result" to bikeRentalStation,
                        "bike_result" to bikeStation,
                        "from_to_transfer" to fromToTransfer,
                        "type_fav_place" to typeFavPlace,
                        "radio_distance" to radioDistance
                    )

                    // Completes the task from this worker thread. Listeners added to a Play
                    // services Task without an executor run on the main thread.
                    taskCompletionSource.trySetResult(result)
                } else {
                    taskCompletionSource.trySetResult(null)
                }
            }

             /**
              * Uses the same threading pattern as findTrips. The Bundle carries the caller's
              * searchResult unchanged, plus up to three bike itineraries, any of which can be
              * null. The url and the context's class name are computed here on the calling thread
              * and passed to the worker, which uses the class name as its log tag.
              */
             fun findTripsBike(
                context: Context,
                radio: Int,
                latLngFrom: LatLng,
                latLngTo: LatLng,
                configCiudad: ConfigCiudad,
                searchResult: SearchResult,
                timestamp: Double,
                addressFrom: String,
                addressTo: String,
            ): Task<Bundle?> {
                val url: String = h.g() + "tripPlanner/findTripsBike"
                val classFrom: String = context.javaClass.name
                val taskCompletionSource = TaskCompletionSource<Bundle?>()

                val tripsBikeRunnable = Runnable {
                    runFindTripsBike(
                        configCiudad,
                        latLngFrom,
                        latLngTo,
                        context,
                        radio,
                        timestamp,
                        url,
                        taskCompletionSource,
                        Ref.ObjectRef(), // Esto sirve para poder pasar un objeto variable por parametro
                        classFrom,
                        addressFrom,
                        addressTo,
                        searchResult
                    )
                }

                val runnableThread = Thread(tripsBikeRunnable)
                runnableThread.start()

                return taskCompletionSource.task
            }

             /**
              * Unlike runFindTrips, a failed request completes the task with null inside its own
              * catch. The final else then calls trySetResult with null again, which has no further
              * effect.
              */
             private fun runFindTripsBike(
                configCiudad: ConfigCiudad,
                latLngFrom: LatLng,
                latLngTo: LatLng,
                context: Context,
                radio: Int,
                timestamp: Double,
                url: String,
                taskCompletionSource: TaskCompletionSource<Bundle?>,
                jsonRoutesObject: Ref.ObjectRef<JSONObject?>,
                classFrom: String,
                addressFrom: String,
                addressTo: String,
                searchResult: SearchResult,
            ) {
                // Each of these stays null when its key is absent or its parse fails.
                var itineraryQuick: SearchResult? = null
                var itineraryFlat: SearchResult? = null
                var itineraryFriendly: SearchResult? = null
                // Gson target type for a single SearchResult, shared by all three parses.
                val typeToken: Type =
                    object : TypeToken<SearchResult?>() {
                    }.type

                try {
                    val json = JSONObject()
                    // Coordinates are sent as numbers here, while runFindTrips sends them as
                    // strings.
                    json.put("city_id", configCiudad.cityId)
                    json.put("lat_from", latLngFrom.latitude)
                    json.put("lng_from", latLngFrom.longitude)

                    json.put("lat_to", latLngTo.latitude)
                    json.put("lng_to", latLngTo.longitude)

                    json.put("locale", context.resources.configuration.locale.language.toString())

                    json.put("radius", radio)
                    // When a timestamp is given, arrive_by is always true, unlike findTrips, which
                    // forwards the caller's arriveBy. -1.0 again means no time was chosen.
                    if (timestamp != -1.0) {
                        json.put("arrive_by", true)
                        json.put("timestamp", timestamp)
                    }

                    val jsonResponse =
                        h.r(url, json, "POST", com.microsoft.clarity.L4.a.a.toInt(), null)
                    // A result of 403, compared as text, completes the task with null. The
                    // getJSONObject call below then throws, and the catch tries to complete with
                    // null again.
                    if (jsonResponse.get("result").toString() == "403")
                        taskCompletionSource.trySetResult(null)

                    println("findTrips = " + jsonResponse.get("result"))

                    // Stored in the holder so the code after the try can read it. It stays null if
                    // anything above threw.
                    jsonRoutesObject.element = jsonResponse.getJSONObject("result")
                } catch (e: Exception) {
                    Log.e(classFrom, e.toString())
                    taskCompletionSource.trySetResult(null)
                }

                if (jsonRoutesObject.element != null) {
                    try {
                        // The three parses are nested. A failure in quick skips flat and friendly,
                        // and a failure in flat skips friendly, while a failure in friendly leaves
                        // the other two set.
                        itineraryQuick = if (jsonRoutesObject.element?.isNull("itinerariesBikeQuick") == false) Gson().fromJson(
                                jsonRoutesObject.element?.getJSONObject("itinerariesBikeQuick")
                                    .toString(),
                                typeToken
                            ) else null

                        try {
                            itineraryFlat = if (jsonRoutesObject.element?.isNull("itinerariesBikeFlat") == false) Gson().fromJson(
                                    jsonRoutesObject.element?.getJSONObject("itinerariesBikeFlat")
                                        .toString(),
                                    typeToken
                                ) else null

                            try {
                                itineraryFriendly = if (jsonRoutesObject.element?.isNull("itinerariesBikeFriendly") == false) Gson().fromJson(
                                        jsonRoutesObject.element?.getJSONObject("itinerariesBikeFriendly")
                                            .toString(),
                                        typeToken
                                    ) else null
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // search_uuid reuses the lastSearchTimestamp stored by findTrips, so it
                    // matches the latest findTrips search made with an empty typeFavPlace. If no
                    // such search ran, it holds whatever value that field had before.
                    val params = bundleOf(
                        "user_id" to UalabeeUser.getInstance().userId,
                        "os" to "android",
                        "origin_latitude" to latLngFrom.latitude,
                        "origin_longitude" to latLngFrom.longitude,
                        "origin_address" to addressFrom,
                        "destination_latitude" to latLngTo.latitude,
                        "destination_longitude" to latLngTo.longitude,
                        "destination_address" to addressTo,
                        "user_birthday_timestamp" to UalabeeUser.getInstance().birthdayTimestamp,
                        "user_gender" to UalabeeUser.getInstance().gender,
                        "city_id" to configCiudad.cityId.toString(),
                        "search_uuid" to (UalabeeUser.getInstance().userId + "_" + UalabeeUser.getInstance().lastSearchTimestamp)
                    )

                    // Distance comes from the first leg only, while duration is the itinerary
                    // total. For example, a quick result whose first leg has distance 1200.0 and
                    // whose duration is 300 adds both values.
                    if(itineraryQuick != null) {
                        params.putDouble("quick_result_distance", itineraryQuick.legs[0].distance)
                        params.putLong("quick_result_duration", itineraryQuick.duration)
                    }
                    if(itineraryFlat != null) {
                        params.putDouble("flat_result_distance", itineraryFlat.legs[0].distance)
                        params.putLong("flat_result_duration", itineraryFlat.duration)
                    }
                    if(itineraryFriendly != null) {
                        params.putDouble("friendly_result_distance", itineraryFriendly.legs[0].distance)
                        params.putLong("friendly_result_duration", itineraryFriendly.duration)
                    }

                    // lat and lng are added only when the user object has a location.
                    if (UalabeeUser.getInstance().location != null) {
                        params.putDouble("lat", UalabeeUser.getInstance().location.latitude)
                        params.putDouble("lng", UalabeeUser.getInstance().location.longitude)
                    }

                    // The bundle is handed to l0.O0 on the worker thread before the task is
                    // completed.
                    l0.O0(context, "show_user_bike_trip_details",params)

                    // The caller's searchResult travels back with the three bike results, so the
                    // receiver gets them together.
                    val result = bundleOf(
                        "search_result" to searchResult,
                        "quick_bike_result" to itineraryQuick,
                        "flat_bike_result" to itineraryFlat,
                        "friendly_bike_result" to itineraryFriendly
                    )

                    taskCompletionSource.trySetResult(result)
                } else {
                    taskCompletionSource.trySetResult(null)
                }
            }

             /**
              * Runs the request on a new thread. The task completes with the decoded list on
              * success. It completes with null when the response lacks result or result equals
              * 403, and with an exception when building the body, the request or decoding throws.
              * Callers need to handle all three outcomes.
              */
             fun fetchTripDetails(context: Context, cityId: Int, shapes: ArrayList<*>): Task<ArrayList<TripDetail>?> {
                // Read on the calling thread and used as the log tag in the outer catch.
                val classFrom: String = context.javaClass.name
                val url: String = h.g() + "tripPlanner/getTripsDetails"
                val taskCompletionSource = TaskCompletionSource<ArrayList<TripDetail>?>()

                Thread {
                    requestTripDetails(
                        cityId, shapes, url, taskCompletionSource, classFrom
                    )
                }.start()

                return taskCompletionSource.task
            }

             private fun requestTripDetails(
                cityId: Int,
                shapes: ArrayList<*>,
                url: String,
                taskCompletionSource: TaskCompletionSource<ArrayList<TripDetail>?>,
                classFrom: String,
            ) {
                try {
                    val json = JSONObject()
                    json.put("city_id", cityId)
                    // The array is built from the shapes collection. Because the list is untyped,
                    // its elements are sent as they are.
                    json.put("shapes", JSONArray(shapes))

                    try {
                        // A parameterized type, so Gson builds an ArrayList of TripDetail instead
                        // of a list of maps.
                        val typeToken: Type = TypeToken.getParameterized(ArrayList::class.java, TripDetail::class.java).type

                        val jsonResponse =
                            h.r(url, json, "POST", com.microsoft.clarity.L4.a.a.toInt(), null)
                        // has is checked first, so a response without result goes to the null
                        // branch instead of throwing in get.
                        if (jsonResponse.has("result") && jsonResponse.get("result").toString() != "403") {
                            // The response is serialized and parsed again into Gson's tree model,
                            // which TripDetailsFetcher.removeStopTimes works on below.
                            val jsonArray: JsonArray? =
                                JsonParser.parseString(jsonResponse.toString()).asJsonObject
                                    .getAsJsonArray("result")

                            // has already confirmed the key exists. A result that is not an array
                            // throws in getAsJsonArray and ends in the inner catch. The array
                            // passes through removeStopTimes before it is converted.
                            TripDetailsFetcher.removeStopTimes(jsonArray!!)
                            taskCompletionSource.trySetResult(Gson().fromJson(jsonArray.toString(), typeToken))
                        } else {
                            taskCompletionSource.trySetResult(null)
                        }
                    } catch (e: Exception) {
                        // city_id and the shapes list are attached as custom keys before the
                        // exception is recorded, so the report carries the request that failed.
                        // The task then fails with the same exception.
                        FirebaseCrashlytics.getInstance().setCustomKey("city_id", cityId)
                        FirebaseCrashlytics.getInstance().setCustomKey("routes", shapes.toString())
                        FirebaseCrashlytics.getInstance().recordException(e)
                        e.printStackTrace()
                        taskCompletionSource.trySetException(e)
                    }
                } catch (e: Exception) {
                    // Reached for exceptions outside the inner try, such as while building the
                    // request body. The exception is logged under the caller's class name and
                    // becomes the task's failure.
                    Log.e(classFrom, e.toString())
                    taskCompletionSource.trySetException(e)
                }
            }
        }
    }
