/*
 * Holds one MotoTaxi position with its bearing, speed and altitude, and carries it between Android
 * components as a Parcelable. It can be built directly or from a MotoTaxiDriver.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable

data class MotoTaxi(
    val lat: Double,
    val lng: Double,
    val distanceToStartPointMs: Long,
    val bearing: Float,
    val speed: Float,
    val altitude: Float
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MotoTaxi> = object : Parcelable.Creator<MotoTaxi> {
            override fun createFromParcel(parcel: Parcel): MotoTaxi {
                return MotoTaxi(
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readLong(),
                    parcel.readFloat(),
                    parcel.readFloat(),
                    parcel.readFloat()
                )
            }

            override fun newArray(i: Int): Array<MotoTaxi?> {
                return arrayOfNulls(i)
            }
        }
    }

    /**
     * Copies the driver's latitude and longitude, and copies driverToPickupDuration into
     * distanceToStartPointMs. Bearing, speed and altitude are set to 0.
     */
    constructor(driver: MotoTaxiDriver) : this(
        driver.driverLat,
        driver.driverLng,
        driver.driverToPickupDuration,
        0f,
        0f,
        0f
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the reads in CREATOR exactly, because Parcel values carry no
     * names.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeDouble(lat)
        parcel.writeDouble(lng)
        parcel.writeLong(distanceToStartPointMs)
        parcel.writeFloat(bearing)
        parcel.writeFloat(speed)
        parcel.writeFloat(altitude)
    }
}
