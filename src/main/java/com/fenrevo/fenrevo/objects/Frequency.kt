/*
 * Holds one headway record for a trip: a headway in seconds, start and end times kept as strings,
 * a service id and an exact-times flag. It can be read from JSON and passed between Android
 * components as a Parcel.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property carries both Gson's and kotlinx.serialization's name annotation with the same
 * snake_case key, so either library maps the same JSON.
 */
@Serializable
data class Frequency(
    @SerializedName("trip_id")
    @SerialName("trip_id")
    val tripId : String? = null,
    @SerializedName("headway_secs")
    @SerialName("headway_secs")
    val headwaySecs : Double = 0.0,
    @SerializedName("start_time")
    @SerialName("start_time")
    val startTime : String? = null,
    @SerializedName("end_time")
    @SerialName("end_time")
    val endTime : String? = null,
    @SerializedName("service_id")
    @SerialName("service_id")
    var serviceId : Int = 0,
    @SerializedName("exact_times")
    @SerialName("exact_times")
    val exactTimes : Int = 0
) : Parcelable {
    override fun describeContents(): Int = 0
    /**
     * The field order here (string, double, string, string, int, int) must match the read order in
     * createFromParcel exactly, or values land in the wrong fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(tripId)
        out.writeDouble(headwaySecs)
        out.writeString(startTime)
        out.writeString(endTime)
        out.writeInt(serviceId)
        out.writeInt(exactTimes)
    }
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Frequency> = object : Parcelable.Creator<Frequency> {
            override fun createFromParcel(parcel: Parcel): Frequency {
                // Arguments are read positionally into the constructor in the same order they were
                // written.
                return Frequency(
                    parcel.readString(),
                    parcel.readDouble(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt()
                )
            }
            // Returns an array whose slots all start as null.
            override fun newArray(size: Int): Array<Frequency?> {
                return arrayOfNulls(size)
            }
        }
    }
}
