/*
 * Stop models one transit stop that can be read from JSON by kotlinx.serialization (snake_case
 * names) or by Gson (camelCase names, with snake_case accepted as alternates), built from a flat
 * list of values, or built from one end of a Leg. Two stops count as equal when their latitude
 * text, longitude text and stopId match, and hashCode uses the same three fields. For Parcelable,
 * writeToParcel and the Parcel constructor must handle the fields in the same fixed order.
 * JSON-valued fields travel as text: stopTimes as kotlinx JSON text, and transfers as list text
 * that Gson parses back before conversion to kotlinx objects. getLatLng turns the stored
 * coordinate strings into a map LatLng.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import androidx.core.os.ParcelCompat
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Every constructor parameter has a default, so the no-argument this() used by the Leg and Parcel
 * constructors exists. stopOrder, number, isAnimate, isNearby, affected and arrivals have no name
 * annotations, so both serializers use the property names. hasTime is private and is used only in
 * parceling and toString.
 */
@Serializable
data class Stop(@SerialName("stop_times") @SerializedName(
    value = "stopTimes", alternate = ["stop_times"]
) var stopTimes: JsonElement? = null,

                @SerialName("stop_lat") @SerializedName(
                    value = "stopLat", alternate = ["stop_lat"]
                ) var stopLat: String? = null,

                @SerialName("stop_lon") @SerializedName(
                    value = "stopLon", alternate = ["stop_lon"]
                ) var stopLon: String? = null,

                @SerialName("stop_name") @SerializedName(
                    value = "stopName", alternate = ["stop_name"]
                ) var stopName: String? = null,

                var stopOrder: Int = 0,
                @SerialName("stop_id") @SerializedName(
                    value = "stopId", alternate = ["stop_id"]
                ) var stopId: String? = null,

                @SerialName("dedicated_stop_gps_code") @SerializedName(
                    value = "dedicatedStopGpsCode", alternate = ["dedicated_stop_gps_code"]
                ) var dedicatedStopGpsCode: String? = null,

                @SerialName("dedicated_route_gps_code") @SerializedName(
                    value = "dedicatedRouteGpsCode", alternate = ["dedicated_route_gps_code"]
                ) var dedicatedRouteGpsCode: String? = null,

                @SerialName("transport_type") @SerializedName(
                    value = "transportType", alternate = ["transport_type"]
                ) var transportType: TransportType? = null,

                @SerialName("has_time") @SerializedName(
                    value = "hasTime", alternate = ["has_time"]
                ) private var hasTime: Boolean = false,

                var transfers: ArrayList<@Contextual JsonObject> = ArrayList(),
                var number: Int = 0,
                var isAnimate: Boolean = false,
                var isNearby: Boolean = false,
                var affected: Boolean = false,
                var arrivals: ArrayList<StopArrival>? = ArrayList()

) : Parcelable, Comparable<Stop> {

    override fun compareTo(other: Stop): Int {
        return 0
    }

    fun getLatLng() :LatLng? {
        return if (stopLat == null || stopLon == null) null else {
            val stopLatStr = (stopLat ?: "0.0").toDouble()
            val stopLonStv = (stopLon ?: "0.0").toDouble()
            LatLng(stopLatStr, stopLonStv)
        }
    }

    // Builds the TransportType from the id, name and image values. stopTimes and both GPS codes
    // are left null, and isAnimate and isNearby are set to false whatever the caller has.
    constructor(stopLat: String?,
                stopLon: String?,
                stopName: String?,
                stopOrder: Int,
                stopId: String?,
                typeTransportID: Int,
                transportationTypeName: String,
                typeTransportPNG: String?,
                hasTime: Boolean,
                transfers: ArrayList<JsonObject>,
                number: Int,
                affected: Boolean,
                arrivals: ArrayList<StopArrival>?) : this(null,
                                                                        stopLat,
                                                                        stopLon,
                                                                        stopName,
                                                                        stopOrder,
                                                                        stopId,
                                                                        null,
                                                                        null,
                                                                        TransportType(typeTransportID,transportationTypeName,typeTransportPNG),
                                                                        hasTime,
                                                                        transfers,
                                                                        number,
                                                                        false,
                                                                        false,
                                                                        affected,
                                                                        arrivals)

    constructor(leg: Leg, position: Int, transportType: TransportType) : this(transportType = transportType) {
        // Position 0 takes leg.from, and any other value, whether 1 or -1, takes leg.to. stopOrder
        // and number stay 0, and the remaining fields keep their defaults.
        val point = if (position == 0) leg.from else leg.to
        this.stopLat = point.lat.toString()
        this.stopLon = point.lon.toString()
        this.stopName = point.name
        this.stopId = point.stopId
        this.affected = point.affected
    }


    override fun equals(other: Any?): Boolean {
        return if (other is Stop) {
            // Coordinates are compared as text, not as numbers, so "4.9" and "4.90" differ. Name,
            // order, arrivals and the other fields are ignored, so two stops with the same
            // position text and id are equal even when their arrivals differ.
            this.stopLat == other.stopLat && this.stopLon == other.stopLon && this.stopId == other.stopId
        } else false
    }

    // The companion is named CREATOR so Android finds the creator as the static CREATOR field when
    // it unparcels a Stop.
    companion object CREATOR : Parcelable.Creator<Stop> {

        // Converts each Gson object of the array into a kotlinx JsonObject
        private fun wrapArrayList(array: JsonArray): ArrayList<JsonObject> {
            val arrayList = ArrayList<JsonObject>()
            for (element in array) {
                arrayList.add(Json.parseToJsonElement(element.asJsonObject.toString()).jsonObject)
            }

            return arrayList
        }

        override fun createFromParcel(parcel: Parcel): Stop {
            return Stop(parcel)
        }

        override fun newArray(size: Int): Array<Stop?> {
            // The slots start as null and are filled by the caller.
            return arrayOfNulls(size)
        }
    }

    // Over the fields that equals compares
    override fun hashCode(): Int {
        // With all three fields null the result is 0, and changing the fields used here without
        // changing equals breaks hash-based collections.
        var result = stopLat?.hashCode() ?: 0
        result = 31 * result + (stopLon?.hashCode() ?: 0)
        result = 31 * result + (stopId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // getLatLng runs here, so coordinate text that is not numeric makes toString throw as
        // well.
        return "Stop(stopLat=$stopLat, stopLng=$stopLon, stopName=$stopName, stopOrder=$stopOrder, stopId=$stopId, transportationType=$transportType, hasTime=$hasTime, transfers=$transfers, number=$number, isAnimate=$isAnimate, isNearby=$isNearby, affected=$affected, arrivals=$arrivals,latLng=${getLatLng()})"
    }

    constructor(parcel: Parcel) : this() {
        // A null stopTimes was written as a null string and comes back as null. Otherwise the text
        // is parsed back into the JSON element it was, object or array.
        this.stopTimes = parcel.readString()?.let { Json.parseToJsonElement(it) }
        // The reads must follow exactly the write order in writeToParcel, because a single
        // mismatch shifts every later read.
        this.stopLat = parcel.readString()
        this.stopLon = parcel.readString()
        this.stopName = parcel.readString()
        this.stopOrder = parcel.readInt()
        this.stopId = parcel.readString()
        this.dedicatedStopGpsCode = parcel.readString()
        this.dedicatedRouteGpsCode = parcel.readString()
        this.transportType = ParcelCompat.readParcelable(
                parcel, TransportType::class.java.classLoader, TransportType::class.java)
        this.hasTime = parcel.readByte() != 0.toByte()
        // The transfers text is parsed with Gson and cast to JsonArray. An empty list was written
        // as "[]", and that comes back as an empty list.
        this.transfers = wrapArrayList(JsonParser.parseString(parcel.readString()) as JsonArray)
        this.number = parcel.readInt()
        this.isAnimate = parcel.readByte() != 0.toByte()
        this.isNearby = parcel.readByte() != 0.toByte()
        this.affected = parcel.readByte() != 0.toByte()
        val arrivals = ArrayList<StopArrival>()
        // Reads into a fresh list. When null arrivals were written, the stored count is -1,
        // nothing is added, and arrivals comes back as an empty list rather than null.
        ParcelCompat.readList(parcel, arrivals, StopArrival::class.java.classLoader, StopArrival::class.java)
        this.arrivals = arrivals

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each write here is matched by a read in the same position in the Parcel constructor.
        parcel.writeString(this.stopTimes?.toString())
        parcel.writeString(this.stopLat)
        parcel.writeString(this.stopLon)
        parcel.writeString(this.stopName)
        parcel.writeInt(this.stopOrder)
        parcel.writeString(this.stopId)
        parcel.writeString(this.dedicatedStopGpsCode)
        parcel.writeString(this.dedicatedRouteGpsCode)
        parcel.writeParcelable(this.transportType, flags)
        // Booleans are stored as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        parcel.writeByte(if (this.hasTime) 1.toByte() else 0.toByte())
        // ArrayList.toString puts each JsonObject's JSON text inside brackets, separated by ", ",
        // which yields valid JSON array text for Gson to parse on the way back.
        parcel.writeString(this.transfers.toString())
        parcel.writeInt(this.number)
        parcel.writeByte(if (this.isAnimate) 1.toByte() else 0.toByte())
        parcel.writeByte(if (this.isNearby) 1.toByte() else 0.toByte())
        parcel.writeByte(if (this.affected) 1.toByte() else 0.toByte())
        parcel.writeList(arrivals)
    }

    override fun describeContents(): Int {
        // 0 means no flags, so the parcel holds no file descriptors for this object.
        return 0
    }

}
