/*
 * StopArrival holds one trip's arrival at a stop, built from JSON or from a raw map and passed
 * between Android components as a Parcelable. Gson reads each field from its camelCase name or its
 * snake_case alternate, while kotlinx serialization uses the @SerialName key and skips the
 * @Transient realtime and display fields. The secondary constructor takes a map and uses
 * tripFromMap to build the nested Trip, Route and TransportType. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order, transient fields included.
 * Equality and hashing use only the trip's shapeId.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class StopArrival(
    @SerializedName(value = "tripId", alternate = ["trip_id"]) @SerialName("trip_id")
    var tripId: String? = null,

    @SerializedName(value = "arrivalTime", alternate = ["arrival_time"]) @SerialName("arrival_time")
    var arrivalTime: String?,

    @SerializedName(value = "departureTime", alternate = ["departure_time"]) @SerialName("departure_time")
    var departureTime: String,

    @SerializedName(value = "stopId", alternate = ["stop_id"]) @SerialName("stop_id")
    var stopId: String? = null,

    @SerializedName(value = "stopSequence", alternate = ["stop_sequence"]) @SerialName("stop_sequence")
    var stopSequence: Int? = null,

    @SerializedName(value = "Trip", alternate = ["trip"])
    var trip: Trip,

    @SerializedName(value = "reportsAffected", alternate = ["reports_affected"]) @SerialName("reports_affected")
    var reportsAffected: ArrayList<UserReport>? = null,

    @SerializedName(value = "affected") @SerialName("affected")
    var isAffected: Boolean = false,

    @Transient
    var realTimeText: String? = null,

    @Transient
    var busDistance: Int = 0,

    @Transient
    var isRealtime: Boolean = false,

    @Transient
    var isAnimated: Boolean = false,

    @Transient
    var timestampGps: Long = 0L,

    @Transient
    var dedicatedStopGpsCode: String? = null,

    @Transient
    var dedicatedRouteGpsCode: String? = null,

    @Transient
    var isFeedbackButton: Boolean = false,

    @SerializedName(value = "affectedReportTypeId", alternate = ["affected_report_type_id"]) @SerialName("affected_report_type_id")
    var affectedReportTypeId: String? = null,

    @Transient
    var nextRealtimeArrivals: LongArray = LongArray(0),

    @Transient
    var nextScheduledArrivals: LongArray = LongArray(0)
) : Parcelable {

    // Builds an arrival from a raw map of values (e.g. from a realtime feed)
    @Suppress("UNCHECKED_CAST")
    constructor(arrival: HashMap<String, Any>) : this(
        arrival["trip_id"].toString(),
        "",
        "",
        arrival["stop_id"].toString(),
        trip = tripFromMap(arrival),
        realTimeText = arrival["realTimeText"].toString(),
        busDistance = (arrival["busDistance"] ?: 0) as Int,
        timestampGps = (arrival["timestamp_gps"] ?: 0L) as Long,
        affectedReportTypeId = arrival["stop_report_type_id"].toString(),
        reportsAffected = if (arrival.contains("reports_affected")) (arrival["reports_affected"] as ArrayList<UserReport>?) else null
    )

    // Arrivals count as equal whenever their trips share a shapeId, even with different stops,
    // times or trip ids, so sets and distinct() keep one arrival per shape.
    override fun equals(other: Any?): Boolean {
        return if (other !is StopArrival) false else other.trip.shapeId == trip.shapeId
    }

    override fun hashCode(): Int {
        // Must agree with equals, which compares only the trip's shapeId.
        return trip.shapeId.hashCode()
    }

    // The field order here is the parcel format that createFromParcel reads back. Nullable values
    // get a 0/1 presence flag first: stopSequence = 7 writes 1 then 7, and null writes only 0.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tripId)
        dest.writeString(arrivalTime)
        dest.writeString(departureTime)
        dest.writeString(stopId)
        if (stopSequence == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(stopSequence!!)
        }
        // The trip is written inline with no class name, so the reader must call Trip.CREATOR
        // directly at this same point.
        trip.writeToParcel(dest, flags)
        if (reportsAffected == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The count comes before the reports so the reader knows how many to read; an empty
            // list writes 1, 0 and differs from null, which writes only 0.
            dest.writeInt(reportsAffected!!.size)
            for (report in reportsAffected!!) {
                report.writeToParcel(dest, flags)
            }
        }
        // Parcel has no boolean write here, so flags go out as ints 1 or 0, and the reader treats
        // any nonzero value as true.
        dest.writeInt(if (isAffected) 1 else 0)
        dest.writeString(realTimeText)
        dest.writeInt(busDistance)
        dest.writeInt(if (isRealtime) 1 else 0)
        dest.writeInt(if (isAnimated) 1 else 0)
        dest.writeLong(timestampGps)
        dest.writeString(dedicatedStopGpsCode)
        dest.writeString(dedicatedRouteGpsCode)
        dest.writeInt(if (isFeedbackButton) 1 else 0)
        dest.writeString(affectedReportTypeId)

        // writeLongArray puts the length before the values, so an empty array comes back as an
        // empty array, not null.
        dest.writeLongArray(nextRealtimeArrivals)
        dest.writeLongArray(nextScheduledArrivals)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StopArrival> {
            override fun createFromParcel(source: Parcel): StopArrival {
                val tripId = source.readString()
                val arrivalTime = source.readString()
                // departureTime is a non-null String, so writeToParcel never writes null here and
                // the !! holds for parcels it made.
                val departureTime = source.readString()!!
                val stopId = source.readString()
                val stopSequenceBool = source.readInt()
                // A nonzero flag means an int follows; a zero flag means nothing was written, so
                // no int is read.
                val stopSequence = if (stopSequenceBool != 0) source.readInt() else null
                // This reads the trip bytes at the same point writeToParcel wrote them, and it
                // must consume exactly those bytes for the fields after it to line up.
                val trip = Trip.CREATOR.createFromParcel(source)
                val reportsAffectedBool = source.readInt()
                val reportsAffected = if (reportsAffectedBool != 0) {
                    val size = source.readInt()
                    // The list is sized to the stored count, then filled by reading that many
                    // reports in order.
                    ArrayList<UserReport>(size).apply {
                        repeat(size) {
                            add(UserReport.CREATOR.createFromParcel(source))
                        }
                    }
                } else {
                    null
                }
                val isAffected = source.readInt() != 0
                val realTimeText = source.readString()
                val busDistance = source.readInt()
                val isRealtime = source.readInt() != 0
                val isAnimated = source.readInt() != 0
                val timestampGps = source.readLong()
                val dedicatedStopGpsCode = source.readString()
                val dedicatedRouteGpsCode = source.readString()
                val isFeedbackButton = source.readInt() != 0
                val affectedReportTypeId = source.readString()

                // createLongArray gives null only if a null array was written, and writeToParcel
                // always writes non-null arrays, so both !! calls hold.
                val nextRealtimeArrivals: LongArray = source.createLongArray()!!
                val nextScheduledArrivals: LongArray = source.createLongArray()!!

                return StopArrival(
                    tripId = tripId,
                    arrivalTime = arrivalTime,
                    departureTime = departureTime,
                    stopId = stopId,
                    stopSequence = stopSequence,
                    trip = trip,
                    reportsAffected = reportsAffected,
                    isAffected = isAffected,
                    realTimeText = realTimeText,
                    busDistance = busDistance,
                    isRealtime = isRealtime,
                    isAnimated = isAnimated,
                    timestampGps = timestampGps,
                    dedicatedStopGpsCode = dedicatedStopGpsCode,
                    dedicatedRouteGpsCode = dedicatedRouteGpsCode,
                    isFeedbackButton = isFeedbackButton,
                    affectedReportTypeId = affectedReportTypeId,
                    nextRealtimeArrivals = nextRealtimeArrivals,
                    nextScheduledArrivals = nextScheduledArrivals
                )
            }

            override fun newArray(size: Int): Array<StopArrival?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Missing or null keys turn into the string "null", because toString on a null map value
         * gives that text; a map without "line_name", for example, gives a route long name of
         * "null".
         */
        private fun tripFromMap(arrival: HashMap<String, Any>): Trip {
            val route_path_id = arrival["path_id"].toString()
            val line_id = arrival["line_id"].toString()
            val tripId = arrival["trip_id"].toString()
            val direction_id = arrival["going_direction"].toString()
            // The trip stores the direction flag as 1 (going) or 0
            val going = if (arrival.containsKey("going")) (if (arrival["going"] as Boolean) 1 else 0) else 0
            // The route_id value must be a boxed Long and transportation_type_id a boxed Int; any
            // other numeric type throws ClassCastException, and only an absent key falls back to
            // 0.
            val route_short_name = (arrival["route_id"] ?: 0L) as Long
            val route_line_id = arrival["line_id"].toString()
            val route_long_name = arrival["line_name"].toString()
            val route_direction = arrival["path_name"].toString()
            val route_color = arrival["line_color"].toString()
            val transportation_type = (arrival["transportation_type_id"] ?: 0) as Int
            val transportation_type_name = arrival["transportation_type_name"].toString()
            val transportation_type_icon = arrival["transportation_type_icon"].toString()

            val transportType = TransportType(transportation_type, transportation_type_name, transportation_type_icon, null, null, false)
            // The same line_id value is used for the route's line id and for the trip's line id on
            // the next line.
            val route = Route(route_short_name, null, route_line_id, null, route_long_name, null, route_direction, 0, route_color, false, transportType = transportType)
            return Trip(route_path_id, line_id, tripId, direction_id, going, 0, null, null, null, route, 0)
        }
    }
}
