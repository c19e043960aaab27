/*
 * Holds one bike-share station's position, bike and dock counts and update time as a SearchResult,
 * and passes it between Android components as a Parcelable. An instance can be built from explicit
 * values that also fill the parent's trip fields, from a station JSON object whose details partly
 * sit in a nested "extra" object, or from a Parcel written by writeToParcel. The Parcel
 * constructor reads fields in the same order that writeToParcel writes them, after the parent's
 * portion, so the two must change together. Equality and hashing depend only on stationId.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
class CityBikesStation : SearchResult, Parcelable {
    var stationId: String? = null
    var name: String? = null
    var lat = 0.0
    var lng = 0.0
    var address: String? = null

    /**
     * Gson fills this from the camelCase key and also accepts the snake_case alternate, so either
     * "freeBikes": 3 or "free_bikes": 3 gives bikesAvailable 3.
     */
    @SerializedName(value = "freeBikes", alternate = ["free_bikes"])
    var bikesAvailable = 0
    @SerializedName(value = "emptySlots", alternate = ["empty_slots"])
    var docksAvailable = 0

    @SerializedName(value = "lastUpdated", alternate = ["last_updated"])
    var lastReported: Long = 0

    var renting = 0
    var returning = 0

    var uid: String? = null
    /**
     * The JSON constructor never sets this, so it stays 0 for stations parsed that way.
     */
    var transportationTypeId = 0

    constructor(
        startTime: Long,
        endTime: Long,
        duration: Long,
        walkDistance: Double,
        walkTime: Long,
        fare: Fare,
        legs: ArrayList<Leg>,
        typeId: Int,
        stationId: String,
        name: String,
        lat: Double,
        lng: Double,
        address: String,
        bikesAvailable: Int,
        docksAvailable: Int,
        lastReported: Long,
        renting: Int,
        returning: Int,
        uid: String,
        transportationTypeId: Int
    ) : super(startTime, endTime, duration, walkDistance, walkTime, fare, legs, typeId) {
        this.stationId = stationId
        this.name = name
        this.lat = lat
        this.lng = lng
        this.address = address
        this.bikesAvailable = bikesAvailable
        this.docksAvailable = docksAvailable
        this.lastReported = lastReported
        this.renting = renting
        this.returning = returning
        this.uid = uid
        this.transportationTypeId = transportationTypeId
    }

    /**
     * Instantiates itself from a station JSONObject
     *
     * @param jsonObject JSONObject with station details
     */
    constructor(jsonObject: JSONObject) : super() {
        // Any missing key or wrong type throws mid-way, and fields read before the failure keep
        // their values. For example, with no "extra" object, id, name, coordinates and counts are
        // set, but address and uid stay null and lastReported stays 0.
        try {
            this.stationId = jsonObject.getString("id")
            this.name = jsonObject.getString("name")
            this.lat = jsonObject.getDouble("latitude")
            this.lng = jsonObject.getDouble("longitude")
            this.bikesAvailable = jsonObject.getInt("free_bikes")
            this.docksAvailable = jsonObject.getInt("empty_slots")
            // These five values come from the nested "extra" object, which is looked up again for
            // each field.
            this.address = jsonObject.getJSONObject("extra").getString("address")
            this.lastReported = jsonObject.getJSONObject("extra").getLong("last_updated")
            this.renting = jsonObject.getJSONObject("extra").getInt("renting")
            this.returning = jsonObject.getJSONObject("extra").getInt("returning")
            this.uid = jsonObject.getJSONObject("extra").getString("uid")

        } catch (e: Exception) {
            // The error is printed and swallowed, so the caller gets a partly filled object rather
            // than an exception.
            e.printStackTrace()
        }
    }

    /**
     * super(parcel) consumes the parent's fields first. The reads below must mirror writeToParcel
     * exactly, or values shift into the wrong fields.
     */
    constructor(parcel: Parcel) : super(parcel) {
        stationId = parcel.readString()
        name = parcel.readString()
        lat = parcel.readDouble()
        lng = parcel.readDouble()
        address = parcel.readString()
        bikesAvailable = parcel.readInt()
        docksAvailable = parcel.readInt()
        lastReported = parcel.readLong()
        renting = parcel.readInt()
        returning = parcel.readInt()
        uid = parcel.readString()
        transportationTypeId = parcel.readInt()
    }

    // Stations are equal when their station ids match
    override fun equals(other: Any?): Boolean {
        if (other is CityBikesStation) {
            return this.stationId == other.stationId
        }
        return false
    }

    // Like equality, the hash uses stationId alone
    override fun hashCode(): Int {
        // A null stationId hashes to 0, which fits equals because two null ids compare equal.
        return stationId?.hashCode() ?: 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The parent's fields are written first so that the Parcel constructor's super(parcel)
        // reads them back before this class's fields.
        super.writeToParcel(parcel, flags)
        parcel.writeString(stationId)
        parcel.writeString(name)
        parcel.writeDouble(lat)
        parcel.writeDouble(lng)
        parcel.writeString(address)
        parcel.writeInt(bikesAvailable)
        parcel.writeInt(docksAvailable)
        parcel.writeLong(lastReported)
        parcel.writeInt(renting)
        parcel.writeInt(returning)
        parcel.writeString(uid)
        parcel.writeInt(transportationTypeId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the Parcelable factory through this object named CREATOR and uses it to
     * rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<CityBikesStation> {
        override fun createFromParcel(parcel: Parcel): CityBikesStation {
            return CityBikesStation(parcel)
        }

        override fun newArray(size: Int): Array<CityBikesStation?> {
            return arrayOfNulls(size)
        }
    }
}
