/*
 * Describes an ad that Gson fills from the JSON keys named in the annotations, with its list of
 * markers, and that passes between Android components as a Parcelable. Equality and hashing look
 * only at ad_id, so two ads with different content but the same id count as one entry in sets,
 * maps and list lookups. writeToParcel and createFromParcel must stay in step: markers are written
 * as a count followed by each marker, and isHighlighted is written as an int, 1 or 0.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Ad(
    @SerializedName("ad_id") var ad_id: Int = -1,
    @SerializedName("ad_type_id") var ad_type_id: Int,
    @SerializedName("description") var description: String? = null,
    @SerializedName("action_uri") var action_uri: String? = null,
    @SerializedName("background_picture_uri") var background_picture_uri: String? = null,
    @SerializedName("color") var color: String? = null,
    @SerializedName("marker_icon_uri") var marker_icon_uri: String? = null,
    @SerializedName("markers") var markers: ArrayList<AdMarker> = ArrayList(),
    @SerializedName("categories_key") var categories_key: String? = null,
    @SerializedName("subcategories_key") var subcategories_key: String? = null,
    @SerializedName("name") var name: String? = null,
    var isHighlighted: Boolean = false
) : Parcelable {

    /**
     * Builds an ad from a type alone; ad_id is -1 and every other property takes its default.
     */
    constructor(ad_type_id: Int) : this(ad_id = -1, ad_type_id = ad_type_id)

    // Ads are compared by id only
    override fun equals(other: Any?): Boolean {
        if (other is Ad) {
            if (other.ad_id == this.ad_id) {
                return true
            }
        }
        return false
    }

    /**
     * Returns ad_id itself to match equals, so all ads still on the default id -1 hash alike and
     * compare equal.
     */
    override fun hashCode(): Int {
        return ad_id
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(ad_id)
        out.writeInt(ad_type_id)
        out.writeString(description)
        out.writeString(action_uri)
        out.writeString(background_picture_uri)
        out.writeString(color)
        out.writeString(marker_icon_uri)
        // The count tells createFromParcel how many markers to read back before moving on to
        // categories_key.
        out.writeInt(markers.size)
        for (adMarker in markers) {
            out.writeParcelable(adMarker, flags)
        }
        out.writeString(categories_key)
        out.writeString(subcategories_key)
        out.writeString(name)
        out.writeInt(if (isHighlighted) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<Ad> {

        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): Ad {

            val ad_id = parcel.readInt()
            val ad_type_id = parcel.readInt()
            val description = parcel.readString()
            val action_uri = parcel.readString()
            val background_picture_uri = parcel.readString()
            val color = parcel.readString()
            val marker_icon_uri = parcel.readString()
            val markerSize = parcel.readInt()
            // Presized to the count; the element type is nullable because readParcelable returns a
            // nullable marker.
            val markers: ArrayList<AdMarker?> = ArrayList(markerSize)

            for (i in 0 until markerSize) {
                val adMarker = parcel.readParcelable<AdMarker>(Ad::class.java.classLoader)
                markers.add(adMarker)
            }
            val categories_key = parcel.readString()
            val subcategories_key = parcel.readString()
            val name = parcel.readString()
            // Any nonzero int becomes true below, while writeToParcel only writes 1 or 0.
            val isHighlighted = parcel.readInt()

            // The cast to a list of non-null markers is unchecked, so any null read above is kept
            // as it is; this is why the suppression annotation is present.
            return Ad(
                ad_id,
                ad_type_id,
                description,
                action_uri,
                background_picture_uri,
                color,
                marker_icon_uri,
                markers as ArrayList<AdMarker>,
                categories_key,
                subcategories_key,
                name,
                isHighlighted != 0
            )
        }

        override fun newArray(size: Int): Array<Ad?> {
            return arrayOfNulls(size)
        }
    }

}
