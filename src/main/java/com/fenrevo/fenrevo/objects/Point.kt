/*
 * Holds one coordinate in an ordered sequence, keeping latitude and longitude as text and building
 * a map LatLng only when asked. Gson reads camelCase or snake_case keys and writes camelCase,
 * while kotlinx serialization uses only the snake_case names. The same three fields pass through
 * an Android Parcel in one fixed order and also drive the hand-written equality, hash and text
 * forms.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Point (
    @SerializedName(
        value = "pointLat",
        alternate = ["point_lat"]
    )
    @SerialName("point_lat")
    var pointLat: String? = null,
    @SerializedName(
        value = "pointLng",
        alternate = ["point_lng"]
    )
    @SerialName("point_lng")
    var pointLng: String? = null,
    @SerializedName(
        value = "pointOrder",
        alternate = ["point_order"]
    )
    @SerialName("point_order")
    var pointOrder: Int = 0
) : android.os.Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them: latitude, then longitude, then order.
     * Swapping the two string reads would swap the coordinates without any error.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt()
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(pointLat)
        out.writeString(pointLng)
        out.writeInt(pointOrder)
    }

    companion object CREATOR : Parcelable.Creator<Point> {
        override fun createFromParcel(parcel: Parcel): Point {
                return Point(parcel)
        }

        override fun newArray(size: Int): Array<Point?> {
            return arrayOfNulls(size)
        }
    }

    override fun toString(): String {
        return "Point{" +
                "pointLat='" + pointLat + '\'' +
                ", pointLng='" + pointLng + '\'' +
                ", pointOrder='" + pointOrder + '\'' +
                '}'
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Point) {
            return false
        }
        if (pointLat != other.pointLat) {
            return false
        }
        if (pointLng != other.pointLng) {
            return false
        }
        if (pointOrder != other.pointOrder) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // A null string counts as 0. For example, with both coordinates null and order 3, the hash
        // is 31*(31*0+0)+3 = 3. The fields are var, so changing one changes the hash.
        var result = pointLat?.hashCode() ?: 0
        result = 31 * result + (pointLng?.hashCode() ?: 0)
        result = 31 * result + pointOrder
        return result
    }

    val latLng: LatLng?
        get() {
            return if (pointLat != null && pointLng != null) {
                LatLng(pointLat!!.toDouble(), pointLng!!.toDouble())
            } else null
        }
}
