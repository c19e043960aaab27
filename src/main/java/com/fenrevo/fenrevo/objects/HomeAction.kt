/*
 * Parcelable value object holding an integer id (defaulting to -1), a label and three optional
 * strings, with a companion holding three string constants and the CREATOR that Android uses to
 * rebuild instances.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable

data class HomeAction(
    var id: Int = -1, var label: String?,
    var icon_uri: String? = null,
    var action_data: String? = null,
    var action_type: String? = null,
) : Parcelable {
    /**
     * Reads fields in the exact order writeToParcel writes them; reordering either side shifts
     * every value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(label)
        dest.writeString(icon_uri)
        dest.writeString(action_data)
        dest.writeString(action_type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val ACTION_OPEN_URL: String = "action-open-url"
        const val ACTION_OPEN_PHONE_CALL: String = "action-open-phone-call"
        const val ACTION_OPEN_WHATSAPP_CHAT: String = "action-open-whatsapp-chat"

        @JvmField
        val CREATOR: Parcelable.Creator<HomeAction> = object : Parcelable.Creator<HomeAction> {
            override fun createFromParcel(parcel: Parcel): HomeAction {
                return HomeAction(parcel)
            }

            // Only allocates the null-filled array Android requests for typed array reads.
            override fun newArray(size: Int): Array<HomeAction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
