/*
 * Carries one real-time report for a unit (position, line name, delay, time) between Android
 * components as a Parcelable. Its fields are written and read in one fixed order.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import java.util.Date

data class RTUnitReport (
    var latLng: LatLng,
    var lineName: String?,
    var delay: String?,
    var timestamp: Date?,
    var unit: String?
) : Parcelable {

    constructor(parcel: android.os.Parcel) : this(
        parcel.readParcelable<LatLng>(RTUnitReport::class.java.classLoader)!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readSerializable() as Date?,
        parcel.readString()
    ) {
    }

    /**
     * 0 means the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(latLng, flags)
        out.writeString(lineName)
        out.writeString(delay)
        // Date is Serializable, so the timestamp round-trips through writeSerializable and the
        // cast in the parcel constructor. A null timestamp stays null.
        out.writeSerializable(timestamp)
        out.writeString(unit)
    }

    companion object CREATOR : Parcelable.Creator<RTUnitReport> {
        override fun createFromParcel(parcel: Parcel): RTUnitReport {
            return RTUnitReport(parcel)
        }

        override fun newArray(size: Int): Array<RTUnitReport?> {
            return arrayOfNulls(size)
        }
    }
}
