/*
 * Holds one trip's details (ids, headsign, direction, accessibility, shape, route and two stop
 * lists), mapped from JSON keys through Gson names and marked for kotlinx serialization, and
 * carries it between Android components as a hand-written Parcelable. writeToParcel and
 * Creator.createFromParcel must handle fields in the same order. Nullable ints carry a 0/1
 * presence flag, and each list is preceded by its size.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class TripDetail(

    @SerializedName("shape_id")
    var shapeId: String? = null,
    @SerializedName("route_id")
    var routeId: String? = null,
    @SerializedName("trip_id")
    var tripId: String? = null,
    @SerializedName("trip_headsign")
    var trip_headsign: String? = null,
    @SerializedName("trip_short_name")
    var trip_short_name: String? = null,
    @SerializedName("direction_id")
    var direction_id: Int? = null,
    @SerializedName("wheelchair_accessible")
    var wheelchair_accessible: Int? = null,

    @SerializedName("shape")
    var shape: String,
    @SerializedName("route")
    var route: Route,
    @SerializedName("stops")
    var stops: ArrayList<Stop>,
    @SerializedName("reducedRouteStops")
    var reducedRouteStops: ArrayList<Stop>
) : Parcelable {
    /**
     * The order of writes here is the format createFromParcel reads back, so any field added or
     * reordered must change in both places.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(shapeId)
        out.writeString(routeId)
        out.writeString(tripId)
        out.writeString(trip_headsign)
        out.writeString(trip_short_name)
        // A Parcel int cannot be null, so null writes just 0, while a value writes 1 and then the
        // value; direction 1, for example, becomes 1, 1.
        if (direction_id == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(direction_id!!)
        }
        if (wheelchair_accessible == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(wheelchair_accessible!!)
        }
        out.writeString(shape)
        // Route is written inline without a class name, so the reader must already know its type
        // and uses parcelableCreator<Route>.
        route.writeToParcel(out, flags)
        // The count tells the reader how many Stop entries follow.
        out.writeInt(stops.size)
        stops.forEach {
            out.writeParcelable(it, flags)
        }
        out.writeInt(reducedRouteStops.size)
        reducedRouteStops.forEach {
            out.writeParcelable(it, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TripDetail> = Creator()
    }

    class Creator : Parcelable.Creator<TripDetail> {
        override fun createFromParcel(parcel: Parcel): TripDetail {
            val shapeId = parcel.readString()
            val routeId = parcel.readString()
            val tripId = parcel.readString()
            val trip_headsign = parcel.readString()
            val trip_short_name = parcel.readString()
            // The flag is read first, and the value int is consumed only when the flag is nonzero,
            // matching the writer.
            val direction_id = if (parcel.readInt() == 0) null else parcel.readInt()
            val wheelchair_accessible = if (parcel.readInt() == 0) null else parcel.readInt()
            val shape = parcel.readString()
            val route = kotlinx.parcelize.parcelableCreator<Route>().createFromParcel(parcel)
            val stopsCount = parcel.readInt()
            val stops = ArrayList<Stop>(stopsCount).apply {
                for (i in 0 until stopsCount) {
                    // The TripDetail class loader resolves the class name that writeParcelable
                    // stored with each Stop.
                    add(parcel.readParcelable(TripDetail::class.java.classLoader))
                }
            }
            val reducedRouteStopsCount = parcel.readInt()
            val reducedRouteStops = ArrayList<Stop>(reducedRouteStopsCount).apply {
                for (i in 0 until reducedRouteStopsCount) {
                    add(parcel.readParcelable(TripDetail::class.java.classLoader))
                }
            }
            // shape came from a non-null property, which is why the !! expects a string here.
            return TripDetail(
                shapeId = shapeId,
                routeId = routeId,
                tripId = tripId,
                trip_headsign = trip_headsign,
                trip_short_name = trip_short_name,
                direction_id = direction_id,
                wheelchair_accessible = wheelchair_accessible,
                shape = shape!!,
                route = route,
                stops = stops,
                reducedRouteStops = reducedRouteStops
            )
        }

        /**
         * This gives a null-filled array when Android unparcels TripDetail arrays.
         */
        override fun newArray(size: Int): Array<TripDetail?> {
            return arrayOfNulls(size)
        }
    }
}
