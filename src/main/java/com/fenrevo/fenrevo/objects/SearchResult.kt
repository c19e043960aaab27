/*
 * Holds one trip search result: its times, walking figures, fare, main and secondary legs, and an
 * optional error. It can be passed through a Parcel or serialized by name with kotlinx or Gson.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them, so the two
 * must change together. Equality, hashing and sort order all rest on a transportation type derived
 * by getTransportationType, not on the times or fare. selectedByUser is neither serialized nor
 * parceled, so it comes back false after a round trip.
 */
package com.fenrevo.fenrevo.objects

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import androidx.core.os.ParcelCompat

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import pe.treep.app.R

@Serializable
open class SearchResult(
    var startTime: Long,
    var endTime: Long,
    var duration: Long,
    var walkDistance: Double,
    var walkTime: Long,
    var fare: Fare? = null,
    var legs: ArrayList<Leg> = ArrayList(),

    @Transient
    var transportationTypeSelect: Int = 0,

    var secondaryLegs: ArrayList<Leg> = ArrayList(),
    var error: TaxiRideErrorType? = null,

    // Not part of the serialized form
    @Transient
    var selectedByUser: Boolean = false
) : Parcelable, Comparable<SearchResult> {
    @Parcelize
    @Serializable
    data class Fare(
        var cents: Double? = null,
        @SerializedName("currency")
        @SerialName("currency")
        var currency: String? = null,
        @SerializedName("default_fraction_digits")
        @SerialName("default_fraction_digits")
        var defaultFractionDigits: Int? = null
    ) :
        Parcelable {
        /**
         * The no-argument form sets cents to -1.0 and leaves currency and digit count null.
         */
        constructor() : this(-1.0, null, null)
    }

    companion object CREATOR : Parcelable.Creator<SearchResult> {
        override fun createFromParcel(parcel: Parcel): SearchResult {
            return SearchResult(parcel)
        }

        override fun newArray(size: Int): Array<SearchResult?> {
            return arrayOfNulls(size)
        }

        @JvmStatic
        fun getWarningText(context: Context, type: TaxiRideErrorType?): String {
            // Null, or any error type not listed, gives an empty string rather than a warning.
            when (type) {
                TaxiRideErrorType.DIFFERENT_ZONES ->
                    return context.getString(R.string.mototaxi_zones_warning)

                TaxiRideErrorType.PICKUP_OUTSIDE_THE_COVERAGE_AREA ->
                    return context.getString(R.string.taxi_ride_warning_pickup_outside_the_coverage_area)

                TaxiRideErrorType.DROPOFF_OUTSIDE_THE_COVERAGE_AREA ->
                    return context.getString(R.string.taxi_ride_warning_dropoff_outside_the_coverage_area)

                else ->
                    return ""
            }
        }
    }

    /**
     * Reads the same ten values that writeToParcel writes, in the same order.
     * transportationTypeSelect is read back here even though serialization skips it.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readDouble(),
        parcel.readLong(),
        ParcelCompat.readParcelable(parcel, Fare::class.java.classLoader, Fare::class.java),
        ArrayList<Leg>().apply {
            ParcelCompat.readList(parcel, this, Leg::class.java.classLoader, Leg::class.java)
        },
        parcel.readInt(),
        ArrayList<Leg>().apply {
            ParcelCompat.readList(parcel, this, Leg::class.java.classLoader, Leg::class.java)
        },
        ParcelCompat.readParcelable(parcel, TaxiRideErrorType::class.java.classLoader, TaxiRideErrorType::class.java)
    )

    /**
     * Every time and distance is -1, fare is a Fare with -1.0 cents, both leg lists are empty, and
     * error is null.
     */
    constructor() : this(-1, -1, -1, -1.0, -1, Fare(), ArrayList<Leg>(), 0, ArrayList<Leg>())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(startTime)
        parcel.writeLong(endTime)
        parcel.writeLong(duration)
        parcel.writeDouble(walkDistance)
        parcel.writeLong(walkTime)
        parcel.writeParcelable(fare, flags)
        parcel.writeList(legs)
        parcel.writeInt(transportationTypeSelect)
        parcel.writeList(secondaryLegs)
        parcel.writeParcelable(error, flags)
    }

    /**
     * CityBikesStation and Cabify supply their own id, and a Cabify with no transport type gives
     * -1. Any other result takes the id of its first leg whose mode is not "WALK". For example,
     * legs WALK then BUS with id 3 give 3. No legs, or only walking legs, give -1.
     */
    private fun getTransportationType(searchResult: SearchResult): Int {
        when (searchResult) {
            is CityBikesStation ->
                return searchResult.transportationTypeId

            is Cabify ->
                return searchResult.transportType?.transportTypeId ?: -1

            else -> {
                for (leg in searchResult.legs) {
                    if (leg.mode != "WALK")
                        return leg.transportTypeId
                }

                return -1
            }
        }
    }

    /**
     * Times, fare and walking figures are ignored, so two results with the same derived type and
     * equal leg lists count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is SearchResult) {
            return getTransportationType(this) == getTransportationType(other)
                    && legs == other.legs
        }

        return false
    }

    /**
     * Built from the same two inputs as equals, so equal results hash alike.
     */
    override fun hashCode(): Int {
        var result = getTransportationType(this)
        result = 31 * result + legs.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun compareTo(other: SearchResult): Int {
        val typeThis = getTransportationType(this)
        val typeOther = getTransportationType(other)

        // Results matching the selected transportation type sort first
        val result = (typeOther == transportationTypeSelect).compareTo(typeThis == transportationTypeSelect)

        return result
    }
}
