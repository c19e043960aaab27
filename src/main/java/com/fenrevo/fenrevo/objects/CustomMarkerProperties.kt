/*
 * Holds a marker's image uri, width, height and anchor point as a Parcelable so it can pass
 * between Android components. writeToParcel and CREATOR share one field order.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable

class CustomMarkerProperties(
    val uri: String,
    val width: Int,
    val height: Int,
    val anchorX: Float,
    val anchorY: Float

    ) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order uri, width, height, anchorX, anchorY must match the reads in createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.uri)
        out.writeInt(this.width)
        out.writeInt(this.height)
        out.writeFloat(this.anchorX)
        out.writeFloat(this.anchorY)
    }

    companion object {


        @JvmField val CREATOR: Parcelable.Creator<CustomMarkerProperties> = object : Parcelable.Creator<CustomMarkerProperties> {
            override fun createFromParcel(parcel: Parcel): CustomMarkerProperties {
                // The !! throws a NullPointerException if the parcel holds a null string.
                // writeToParcel never writes one, because uri is non-null.
                return CustomMarkerProperties(
                        parcel.readString()!!,
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readFloat(),
                        parcel.readFloat()
                )
            }

            override fun newArray(size: Int): Array<CustomMarkerProperties?> {
                return arrayOfNulls(size)
            }
        }
    }
}
