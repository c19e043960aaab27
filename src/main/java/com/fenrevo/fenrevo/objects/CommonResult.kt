/*
 * Extends SearchResult with a transfer count, transit and waiting times and an animation flag, and
 * carries them two ways: as JSON through kotlinx.serialization for Room, and through Android
 * Parcels. In a Parcel, this class's fields come after whatever the parent writes and must be read
 * back in the same order.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import androidx.room.TypeConverter
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class CommonResult : SearchResult, Parcelable {

    var transfers: Int = 0
    var transitTime: Long = 0
    var waitingTime: Long = 0
    var isAnimated = false
    /**
     * Not written to the Parcel, so a copy rebuilt from a Parcel always has this false.
     */
    var updatingArrivalTime = false

    constructor(startTime: Long, endTime: Long, tripDuration: Long, walkDistance: Double, walkTime: Long,
                transitTime: Long, waitingTime: Long, fare: SearchResult.Fare, legs: ArrayList<Leg>, version: Int,
                secondaryLegs: ArrayList<Leg>, transfers: Int, isAnimated: Boolean) :
        super(startTime, endTime, tripDuration, walkDistance, walkTime, fare, legs, version, secondaryLegs) {
        this.transfers = transfers
        this.transitTime = transitTime
        this.waitingTime = waitingTime
        this.isAnimated = isAnimated
    }

    @TypeConverter
    fun commonResultToJson(): String {
        return json.encodeToString(CommonResult.serializer(), this)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(transfers)
        parcel.writeLong(transitTime)
        parcel.writeLong(waitingTime)
        // The flag is stored as one byte, 1 or 0; the reading constructor treats any nonzero byte
        // as true.
        parcel.writeByte(if (this.isAnimated) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    // The parent reads its own fields first; only this class's fields follow
    constructor(parcel: Parcel) : super(parcel) {
        // Reads must match writeToParcel exactly: Int, Long, Long, then Byte.
        transfers = parcel.readInt()
        transitTime = parcel.readLong()
        waitingTime = parcel.readLong()
        isAnimated = parcel.readByte() != 0.toByte()
    }

    companion object CREATOR : Parcelable.Creator<CommonResult> {
        override fun createFromParcel(parcel: Parcel): CommonResult {
            return CommonResult(parcel)
        }

        override fun newArray(size: Int): Array<CommonResult?> {
            return arrayOfNulls(size)
        }

        /**
         * A single shared instance; ignoreUnknownKeys and isLenient only affect decoding, not the
         * encoding done in commonResultToJson.
         */
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
    }
}
