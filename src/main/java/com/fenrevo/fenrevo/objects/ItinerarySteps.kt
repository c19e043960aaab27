/*
 * One itinerary step linking a route, shape and start and end stops, numbered by its step index.
 * It converts to JSON through kotlinx.serialization using snake_case keys, and to Android Parcels
 * for passing between components. Equality and hashing use only routeId and shapeId, while
 * ordering uses only the step index.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ItinerarySteps(
    @SerialName("route_id") var routeId: String?,
    @SerialName("shape_id") var shapeId: String?,
    @SerialName("stop_id_start") var stopIdStart:String?,
    @SerialName("stop_id_end") var stopIdEnd:String?,
    @SerialName("step") var index:Int,
    @kotlinx.serialization.Transient var result: CommonResult? = null,
) : Parcelable, Comparable<ItinerarySteps> {

    /**
     * Read order must match writeToParcel, including result last.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readParcelable<CommonResult>(ItinerarySteps::class.java.classLoader)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(routeId)
        parcel.writeString(shapeId)
        parcel.writeString(stopIdStart)
        parcel.writeString(stopIdEnd)
        parcel.writeInt(index)
        parcel.writeParcelable(result, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ItinerarySteps> = object : Parcelable.Creator<ItinerarySteps> {
            override fun createFromParcel(parcel: Parcel): ItinerarySteps {
                return ItinerarySteps(parcel)
            }

            override fun newArray(size: Int): Array<ItinerarySteps?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if(other is ItinerarySteps){
            return this.routeId == other.routeId && this.shapeId == other.shapeId
        }
        return false
    }

    override fun hashCode(): Int {
        var result = routeId?.hashCode() ?: 0
        result = 31 * result + (shapeId?.hashCode() ?: 0)
        // `result` here is the local accumulator, not the property
        result = 31 * result + (result)
        return result
    }

    override fun toString(): String {
        return kotlinx.serialization.json.Json.encodeToString(serializer(), this)
    }


    fun toStringToSaveInRemote(): String{
        // Null fields appear as the text null inside quotes, and index is left out.
        return "{route_id= \"$routeId\",shape_id= \"$shapeId\",stop_id_start= \"$stopIdStart\",stop_id_end= \"$stopIdEnd\"}"
    }

    fun toStringToSendEvent(): String{
        return "{route_id= \"$routeId\",shape_id= \"$shapeId\"}"
    }

    /**
     * Sorting a list of steps puts them in ascending step index.
     */
    override fun compareTo(other: ItinerarySteps): Int {
        return this.index.compareTo(other.index)
    }
}
