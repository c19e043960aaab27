/*
 * Holds one route named in a transit payload, with every field an optional string. It can be built
 * from JSON by Gson or by kotlinx.serialization, since both are mapped to the same snake_case
 * keys. It can also be passed between Android components as a Parcel. Equality and hashing cover
 * all seven fields. The order in which writeToParcel writes the fields must match the order in
 * which the Creator reads them back.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has two matching key annotations: Gson reads SerializedName and
 * kotlinx.serialization reads SerialName. A renamed key must be changed in both, or the two
 * parsers will map different JSON.
 */
@Serializable
data class AffectedRoute(
    @SerializedName(value = "route_id")
    @SerialName(value = "route_id")
    var routeId: String? = null,

    @SerializedName(value = "route_short_name")
    @SerialName(value = "route_short_name")
    var routeShortName: String? = null,

    @SerializedName(value = "route_long_name")
    @SerialName(value = "route_long_name")
    var routeLongName: String? = null,

    @SerializedName(value = "color")
    @SerialName(value = "color")
    var routeColor: String? = null,

    @SerializedName(value = "trip_headsign")
    @SerialName(value = "trip_headsign")
    var tripHeadSign: String? = null,

    @SerializedName(value = "direction_id")
    @SerialName(value = "direction_id")
    var directionId: String? = null,

    @SerializedName(value = "shape_id")
    @SerialName(value = "shape_id")
    var shapeId: String? = null,
) : Parcelable, Comparable<Trip> {

    /**
     * Two routes are equal only when both are exactly AffectedRoute and all seven fields match.
     * Two null values count as a match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AffectedRoute

        if (routeId != other.routeId) return false
        if (routeShortName != other.routeShortName) return false
        if (routeLongName != other.routeLongName) return false
        if (routeColor != other.routeColor) return false
        if (tripHeadSign != other.tripHeadSign) return false
        if (directionId != other.directionId) return false
        if (shapeId != other.shapeId) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's nullable hashCode extension returns 0 for a null routeId. So a route whose
        // fields are all null hashes to 0, just as the later fields use 0 for null.
        var result = routeId.hashCode()
        result = 31 * result + (routeShortName?.hashCode() ?: 0)
        result = 31 * result + (routeLongName?.hashCode() ?: 0)
        result = 31 * result + (routeColor?.hashCode() ?: 0)
        result = 31 * result + (tripHeadSign?.hashCode() ?: 0)
        result = 31 * result + (directionId?.hashCode() ?: 0)
        result = 31 * result + (shapeId?.hashCode() ?: 0)
        return result
    }


    override fun toString(): String {
        return "AffectedRoute(routeId='$routeId', routeShortName='$routeShortName', routeLongName='$routeLongName', routeColor=$routeColor, tripHeadSign=$tripHeadSign, directionId=$directionId, shapeId='$shapeId')"
    }


    override fun compareTo(other: Trip): Int {
        TODO("Not yet implemented")
    }


    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }


    /**
     * Writes the fields in constructor order. createFromParcel reads them back by position, so
     * adding or reordering a field here without the same change there shifts every later value
     * into the wrong property.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeString(routeId)
            writeString(routeShortName)
            writeString(routeLongName)
            writeString(routeColor)
            writeString(tripHeadSign)
            writeString(directionId)
            writeString(shapeId)
        }
    }

    class Creator : Parcelable.Creator<AffectedRoute> {
        override fun createFromParcel(parcel: Parcel): AffectedRoute {
            // The arguments are positional, so each readString fills the parameter that matches
            // the write order above. A field written as null reads back as null.
            return AffectedRoute(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<AffectedRoute?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android's Parcelable
         * machinery looks for the Creator when it unparcels.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AffectedRoute> = Creator()
    }
}
