/*
 * UserReport holds one report record that is read from JSON (through Gson or
 * kotlinx.serialization, using the same keys), sorted newest first, and passed between Android
 * components in a Parcel. writeToParcel writes every property in a fixed order, and
 * CREATOR.createFromParcel reads them back in exactly that order. A Parcel stores no field names,
 * so adding, removing or reordering a property means changing both methods together. Affected
 * routes are nested by handing the same Parcel to AffectedRoute's own write and create methods,
 * after a count.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmField

@Serializable
data class UserReport(
    @SerializedName("id")
    @SerialName("id")
    var id: String? = null,
    @SerializedName("user_id")
    @SerialName("user_id")
    var userId: String? = null,
    @SerializedName("user_photo_url")
    @SerialName("user_photo_url")
    var userPhotoUrl: String? = null,
    @SerializedName("report_picture_url")
    @SerialName("report_picture_url")
    var reportPictureUrl: String? = null,
    @SerializedName("user_display_name")
    @SerialName("user_display_name")
    var userDisplayName: String? = null,
    @SerializedName("user_nickname")
    @SerialName("user_nickname")
    var userNickname: String? = null,
    @SerializedName("city_id")
    @SerialName("city_id")
    var cityId: String? = null,
    @SerializedName("city_name")
    @SerialName("city_name")
    var cityName : String? = null,
    @SerializedName("created_at")
    @SerialName("created_at")
    var createdAt: Long = 0L,
    @SerializedName("valid_date_to")
    @SerialName("valid_date_to")
    var validDateTo: Long = 0L,
    @SerializedName("status_name")
    @SerialName("status_name")
    var statusName: String? = null,
    @SerializedName("status_id")
    @SerialName("status_id")
    var statusId: Int = 0,
    @SerializedName("duration")
    @SerialName("duration")
    var duration: String? = null,
    @SerializedName("report_text")
    @SerialName("report_text")
    var reportText: String? = null,
    @SerializedName("report_type")
    @SerialName("report_type")
    var reportType: String? = null,
    @SerializedName("address")
    @SerialName("address")
    var address: String? = null,
    @SerializedName("icon_url")
    @SerialName("icon_url")
    var iconUrl: String? = null,
    @SerializedName("lat")
    @SerialName("lat")
    var lat: Double = 0.0,
    @SerializedName("lng")
    @SerialName("lng")
    var lng: Double = 0.0,
    @SerializedName("status_reason")
    @SerialName("status_reason")
    var reason: String? = null,
    @SerializedName("affected_routes_json_array")
    @SerialName("affected_routes_json_array")
    var affectedRoutesJsonArray : ArrayList<AffectedRoute> = arrayListOf(),
    @SerializedName("option_value")
    @SerialName("option_value")
    var optionValue: String? = null,
    @SerializedName("entity_type_id")
    @SerialName("entity_type_id")
    var entityTypeId: String? = null,
    @SerializedName("entity_id")
    @SerialName("entity_id")
    var entityId: String? = null,
    @SerializedName("transport_type_id")
    @SerialName("transport_type_id")
    var transportTypeId: Int? = null,
): Parcelable, Comparable<UserReport> {

    // Calling compareTo on other, not this, reverses the natural order so that sorting puts the
    // latest createdAt first. For example, with this at 200 and other at 100, the call is
    // 100.compareTo(200), which gives -1, so the report at 200 sorts ahead.
    override fun compareTo(other: UserReport): Int {
        return (other.createdAt.compareTo(createdAt))
    }

    // Returning 0 means the parcelled contents hold no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // The write order here is the contract with createFromParcel: nullable strings go through
    // writeString, and primitives are written as raw values.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.id)
        out.writeString(this.userId)
        out.writeString(this.userPhotoUrl)
        out.writeString(this.reportPictureUrl)
        out.writeString(this.userDisplayName)
        out.writeString(this.userNickname)
        out.writeString(this.cityId)
        out.writeString(this.cityName)
        out.writeLong(this.createdAt)
        out.writeLong(this.validDateTo)
        out.writeString(this.statusName)
        out.writeInt(this.statusId)
        out.writeString(this.duration)
        out.writeString(this.reportText)
        out.writeString(this.reportType)
        out.writeString(this.address)
        out.writeString(this.iconUrl)
        out.writeDouble(this.lat)
        out.writeDouble(this.lng)
        out.writeString(this.reason)

        out.writeInt(this.affectedRoutesJsonArray.size) //Route count, read back first in createFromParcel
        // Each route writes itself into the same Parcel with the same flags, so the reader must
        // call AffectedRoute.CREATOR exactly once per counted route, at this position.
        for(affectedRoute in this.affectedRoutesJsonArray)
            affectedRoute.writeToParcel(out, flags)

        out.writeString(this.optionValue)
        out.writeString(this.entityTypeId)
        out.writeString(this.entityId)
        // A nullable Int has no direct Parcel form, so it is written as a flag, 0 for null or 1
        // followed by the value. For example, 3 is written as 1 then 3, while null is written as
        // the single 0.
        if (transportTypeId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(transportTypeId!!)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<UserReport>  = object : Parcelable.Creator<UserReport> {
            override fun createFromParcel(parcel: Parcel): UserReport {
                val id: String? = parcel.readString()
                val userId: String? = parcel.readString()
                val userPhotoUrl: String? = parcel.readString()
                val reportPictureUrl: String? = parcel.readString()
                val userDisplayName: String? = parcel.readString()
                val userNickname: String? = parcel.readString()
                val cityId: String? = parcel.readString()
                val cityName: String? = parcel.readString()
                val createdAt: Long = parcel.readLong()
                val validDateTo: Long = parcel.readLong()
                val statusName: String? = parcel.readString()
                val statusId: Int = parcel.readInt()
                val duration: String? = parcel.readString()
                val reportText: String? = parcel.readString()
                val reportType: String? = parcel.readString()
                val address: String? = parcel.readString()
                val iconUrl: String? = parcel.readString()
                val lat: Double = parcel.readDouble()
                val lng: Double = parcel.readDouble()
                val status_reason: String? = parcel.readString()
                // The count written before the routes decides how many AffectedRoute entries are
                // read. A count of 0 leaves the list empty and goes straight on to optionValue.
                val affectRoutesLen = parcel.readInt()
                val affectedRoutesJsonArray = arrayListOf<AffectedRoute>()
                for (i in 0 until affectRoutesLen) {
                    val affectedRoute = AffectedRoute.CREATOR.createFromParcel(parcel)
                    affectedRoutesJsonArray.add(affectedRoute)
                }
                val optionValue: String? = parcel.readString()
                val entityTypeId: String? = parcel.readString()
                val entityId: String? = parcel.readString()
                // The flag is read first, and the value is read only when the flag is nonzero,
                // matching the one or two ints that writeToParcel wrote.
                val transportTypeId: Int? = if (parcel.readInt() == 0) null else parcel.readInt()

                // Arguments are passed by position in the constructor's declaration order, so
                // status_reason lands in the reason property.
                return UserReport(id, userId, userPhotoUrl, reportPictureUrl, userDisplayName, userNickname,
                        cityId, cityName, createdAt, validDateTo, statusName, statusId, duration, reportText, reportType,
                        address, iconUrl, lat, lng, status_reason, affectedRoutesJsonArray, optionValue, entityTypeId,
                        entityId, transportTypeId)
            }

            // The Parcelable framework uses newArray when unparcelling arrays, and the slots start
            // as null until filled.
            override fun newArray(size: Int): Array<UserReport?> {
                return arrayOfNulls(size)
            }
        }
    }
}
