/*
 * Holds one transport type decoded from JSON by Gson or kotlinx.serialization under the same
 * snake_case keys, and lets it travel as an Android Parcelable. Equality follows the numeric id
 * while sorting follows the name. writeToParcel and Creator must write and read the same fields in
 * the same order.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransportType(
	@SerializedName("transport_type_id")
	@SerialName("transport_type_id")
	var transportTypeId: Int,

	@SerializedName("name")
	var name: String,

	@SerializedName("icon")
	@SerialName("icon")
	var icon: String? = null,

	@SerializedName("flat_icon")
	@SerialName("flat_icon")
	var flatIcon: String? = null,

	@SerializedName("color")
	@SerialName("color")
	var color: String? = null,

	@SerializedName("third_party_search")
	@SerialName("third_party_search")
	var thirdPartySearch: Boolean = false,

	@SerializedName("route_type")
	@SerialName("route_type")
	var routeType: Int? = null,

	@SerializedName("marker_realtime")
	@SerialName("marker_realtime")
	var markerRealtime: String? = null

): Parcelable, Comparable<TransportType> {
	/**
	 * Only transportTypeId counts, so instances differing in name or colors are equal, and
	 * hashCode returns the id to match.
	 */
	override fun equals(other: Any?): Boolean {
		return (other is TransportType) && (other.transportTypeId == transportTypeId)
	}

	override fun hashCode(): Int {
		return transportTypeId
	}

	/**
	 * Case-sensitive String ordering by name, so two types with different ids but the same name
	 * compare as 0.
	 */
	override fun compareTo(other: TransportType): Int {
		return name.compareTo(other.name)
	}

	override fun writeToParcel(out: Parcel, flags: Int) {
		out.writeInt(transportTypeId)
		out.writeString(name)
		out.writeString(icon)
		out.writeString(flatIcon)
		out.writeString(color)
		// Stored as 1 or 0; the reader takes any nonzero value as true.
		out.writeInt(if (thirdPartySearch) 1 else 0)
		// a presence flag precedes the route type when it is set
		out.writeInt(if (routeType != null) {
			out.writeInt(1)
			routeType!!
		} else {
			0
		})
		out.writeString(markerRealtime)
	}

	override fun describeContents(): Int {
		return 0
	}

	class Creator : Parcelable.Creator<TransportType> {
		override fun createFromParcel(parcel: Parcel): TransportType {
			return TransportType(
				parcel.readInt(),
				parcel.readString()!!,
				parcel.readString(),
				parcel.readString(),
				parcel.readString(),
				parcel.readInt() != 0,
				if (parcel.readInt() != 0) parcel.readInt() else null,
				parcel.readString())
		}

		override fun newArray(size: Int): Array<TransportType?> {
			return arrayOfNulls(size)
		}
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<TransportType> = Creator()
	}
}
