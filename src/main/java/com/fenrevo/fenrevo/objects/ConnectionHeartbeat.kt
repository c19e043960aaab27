/*
 * Carries one user's position and an optional custom marker as a serializable value that can also
 * be passed between Android components as a Parcel. writeToParcel writes the fields in a fixed
 * order, and Creator.createFromParcel must read them back in exactly that order, including each
 * presence flag before its nullable number.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class ConnectionHeartbeat(
    var user_id: String,
    var lat: Double?,
    var lng: Double?,
    var custom_marker_id: Int?,
    var custom_marker_url: String?
) : Parcelable {

    // Nullable numbers are written as a presence flag (0 = null, 1 = value follows) and then the value.
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(user_id)
        lat.let { lat ->
            if (lat == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeDouble(lat)
            }
        }
        lng.let { lng ->
            if (lng == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeDouble(lng)
            }
        }
        custom_marker_id.let { id ->
            if (id == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(id)
            }
        }
        // Written without a flag because Parcel.writeString accepts null and readString returns
        // it.
        writeString(custom_marker_url)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<ConnectionHeartbeat> {
        override fun createFromParcel(parcel: Parcel): ConnectionHeartbeat = ConnectionHeartbeat(
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else parcel.readDouble(),
            if (parcel.readInt() == 0) null else parcel.readDouble(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<ConnectionHeartbeat?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * Exposes CREATOR as a static Java field, where Android looks up a Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ConnectionHeartbeat> = Creator()
    }
}
