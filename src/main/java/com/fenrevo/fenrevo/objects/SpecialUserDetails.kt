package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable

/**
 * The badge of a special user, from the user document ("special_user_details"): its name and the
 * address of its icon (picture_uri).
 */
data class SpecialUserDetails(val name: String?, val uri: String?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(uri)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SpecialUserDetails> {
        override fun createFromParcel(parcel: Parcel): SpecialUserDetails {
            return SpecialUserDetails(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<SpecialUserDetails?> {
            return arrayOfNulls(size)
        }
    }
}
