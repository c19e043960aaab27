/*
 * Holds one stop picture record, with its city, status, uploader and like and report counts, read
 * from JSON through Gson's SerializedName keys and passed between Android components as a
 * Parcelable. A Parcel stores values by position only, so writeToParcel and createFromParcel must
 * handle the same fields in the same order. Adding or reordering a field means changing both
 * together. Nullable Int and Boolean fields carry a leading 0 or 1 flag that says whether a value
 * follows.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class StopPicture(
    var id: Int = -1,
    @SerializedName("stop_firestore_id") var stopFirestoreId: String = "",
    @SerializedName("stop_picture_uri") var uri: String = "",
    @SerializedName("stop_id") var stopId: String = "",
    @SerializedName("city_id") var cityId: Int = -1,
    @SerializedName("city_name") var cityName: String = "",
    @SerializedName("status_id") var statusId: Int? = null,
    @SerializedName("status_name") var statusName: String? = null,
    @SerializedName("created_at") var createdAt: String = "",
    @SerializedName("user_display_name") var userDisplayName: String? = null,
    @SerializedName("user_id") var userId: String = "",
    @SerializedName("user_nickname") var userNickname: String? = null,
    @SerializedName("user_photo_url") var userPhotoUrl: String? = null,
    @SerializedName("likes_count") var likesCount: Int = 0,
    @SerializedName("report_count") var reportCount: Int = 0,
    @SerializedName("reclaimed") var reclaimed: Boolean = false,
    @SerializedName("status_reason") var statusReason: String? = null,
    var liked: Boolean? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(stopFirestoreId)
        out.writeString(uri)
        out.writeString(stopId)
        out.writeInt(cityId)
        out.writeString(cityName)
        // A 0 flag stands for null and nothing follows it. Otherwise a 1 comes first and then the
        // value, so a statusId of 5 is written as 1, 5.
        if (statusId == null) { out.writeInt(0) } else { out.writeInt(1); out.writeInt(statusId!!) }
        out.writeString(statusName)
        out.writeString(createdAt)
        out.writeString(userDisplayName)
        out.writeString(userId)
        out.writeString(userNickname)
        out.writeString(userPhotoUrl)
        out.writeInt(likesCount)
        out.writeInt(reportCount)
        // The reader treats any nonzero int as true.
        out.writeInt(if (reclaimed) 1 else 0)
        out.writeString(statusReason)
        // This uses the same flag scheme as statusId: null is written as 0, false as 1, 0, and
        // true as 1, 1.
        if (liked == null) { out.writeInt(0) } else { out.writeInt(1); out.writeInt(if (liked == true) 1 else 0) }
    }

    companion object CREATOR: Parcelable.Creator<StopPicture> {
        override fun createFromParcel(parcel: Parcel): StopPicture {
            // Kotlin evaluates arguments left to right, so each read matches the writer's order,
            // and a flag is read before its optional value. The !! reads throw
            // NullPointerException if a non-null String slot holds null.
            return StopPicture(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<StopPicture?> {
            return arrayOfNulls(size)
        }
    }
}
