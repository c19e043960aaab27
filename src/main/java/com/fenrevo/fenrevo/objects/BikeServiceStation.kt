/*
 * Holds one service station record decoded from JSON and carries it through an Android Parcel.
 * Each SerializedName key maps a response field to a property. writeToParcel and
 * CREATOR.createFromParcel must handle all sixteen fields in the same order and with the same
 * types, since a parcel stores values by position, not by name.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * The JSON key in each annotation, not the Kotlin name, decides which response field fills a
 * property, so names like city_id are kept as they stand.
 */
data class BikeServiceStation(
        @SerializedName("id")
        var id: Int,
        @SerializedName("name")
        var name: String,
        @SerializedName("city_id")
        var city_id: Int,
        @SerializedName("address")
        var address: String,
        @SerializedName("lat")
        var lat: Double,
        @SerializedName("lng")
        var lng: Double,
        @SerializedName("schedule")
        var schedule: String?,
        @SerializedName("phone")
        var phone: String?,
        @SerializedName("service_station_type_id")
        var typeId: Int,
        @SerializedName("type_name")
        var typeName: String,
        @SerializedName("type_icon_url")
        var typeIconUrl: String,
        @SerializedName("rental")
        var rental: Boolean,
        @SerializedName("workshop")
        var workshop: Boolean,
        @SerializedName("bathroom")
        var bathroom: Boolean,
        @SerializedName("parking")
        var parking: Boolean,
        @SerializedName("shop")
        var shop: Boolean,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Fields are written in constructor order, and createFromParcel reads them back by
        // position, so adding or reordering a field here needs the same change there.
        out.writeInt(id)
        out.writeString(name)
        out.writeInt(city_id)
        out.writeString(address)
        out.writeDouble(lat)
        out.writeDouble(lng)
        // schedule and phone may be null; writeString records the null so the matching readString
        // returns null.
        out.writeString(schedule)
        out.writeString(phone)
        out.writeInt(typeId)
        out.writeString(typeName)
        out.writeString(typeIconUrl)
        // Booleans are written as ints, 1 for true and 0 for false, and createFromParcel reads any
        // non-zero value back as true.
        out.writeInt(if (rental) 1 else 0)
        out.writeInt(if (workshop) 1 else 0)
        out.writeInt(if (bathroom) 1 else 0)
        out.writeInt(if (parking) 1 else 0)
        out.writeInt(if (shop) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<BikeServiceStation> {
        override fun createFromParcel(parcel: Parcel): BikeServiceStation {
            // Arguments follow writeToParcel's order. The four non-null strings use !!, so a
            // parcel holding null for name, address, typeName or typeIconUrl throws
            // NullPointerException here instead of building an object.
            return BikeServiceStation(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0
            )
        }

        /**
         * Every entry starts null, and a size of 0 gives an empty array.
         */
        override fun newArray(size: Int): Array<BikeServiceStation?> {
            return arrayOfNulls(size)
        }
    }
}
