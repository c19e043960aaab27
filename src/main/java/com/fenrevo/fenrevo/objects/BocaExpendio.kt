/*
 * Carries a point's enabled flag, coordinates and optional address through an Android Parcel, and
 * writeToParcel and CREATOR must handle these four values in the same order.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable

data class BocaExpendio(
    var enabled: Boolean,
    var latitude: Double,
    var longitude: Double,
    var address: String?

) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // enabled is stored as 1 or 0 and is read back as true for any non-zero int.
        out.writeInt(if (enabled) 1 else 0)
        out.writeDouble(latitude)
        out.writeDouble(longitude)
        // address may be null and is read back as null.
        out.writeString(address)
    }

    companion object CREATOR : Parcelable.Creator<BocaExpendio> {
        override fun createFromParcel(parcel: Parcel): BocaExpendio {
            return BocaExpendio(
                parcel.readInt() != 0,
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<BocaExpendio?> {
            return arrayOfNulls(size)
        }
    }
}
