/*
 * Trip models one transit trip that is read from JSON and passed between Android components in a
 * Parcel. Its field names map through Gson's SerializedName and kotlinx SerialName, and some
 * fields carry only one of the two. writeToParcel and Creator.createFromParcel must stay in step
 * field by field. Each nullable field is written as a 0/1 presence int followed by its value, and
 * each list also writes its size before its elements. Reordering or adding a field on one side
 * alone shifts every read that follows.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The list properties default to an empty ArrayList but are still nullable. A deserializer or
 * caller can set them to null, and every use goes through null checks or !!.
 */
@Suppress("CanBeParameter")
@Serializable
data class Trip(
    @SerializedName("shape_id")
    @SerialName("shape_id")
    var shapeId: String,

    @SerializedName("route_id")
    @SerialName("route_id")
    var routeId: String,

    @SerializedName("trip_id")
    @SerialName("trip_id")
    var tripId: String,

    @SerializedName("trip_headsign")
    @SerialName("trip_headsign")
    var tripHeadSign: String? = null,

    @SerializedName("direction_id")
    @SerialName("direction_id")
    var directionId: Int,

    @SerializedName("wheelchair_accessible")
    @SerialName("wheelchair_accessible")
    var wheelchairAccessible: Int? = null,

    @SerializedName("stops")
    var stops: ArrayList<Stop>? = ArrayList(),

    @SerializedName("shape")
    var shape: String? = null,

    @SerializedName("reports_affected")
    @SerialName("reports_affected")
    var reportsAffected: ArrayList<UserReport>? = ArrayList(),

    var route: Route? = null,

    @SerialName("crowded_average")
    var crowdedAverage: Int? = 0,

    @SerializedName("frequencies")
    @SerialName("frequencies")
    var frequency: ArrayList<Frequency>? = null,

    @SerializedName("service_id")
    @SerialName("service_id")
    var serviceId: Int? = null
) : Comparable<Trip>,
    Parcelable {
    /**
     * Prints only part of the state: route, crowdedAverage, frequency and serviceId are left out,
     * so two trips that differ only in those fields print the same text.
     */
    override fun toString(): String {
        return "Trip{" +
                "shapeId='" + shapeId + '\''.toString() +
                ", routeId='" + routeId + '\''.toString() +
                ", tripId='" + tripId + '\''.toString() +
                ", tripHeadSign=" + tripHeadSign +
                ", routeId='" + routeId + '\''.toString() +
                ", directionId='" + directionId + '\''.toString() +
                ", wheelchairAccessible=" + wheelchairAccessible +
                ", stops='" + stops + '\''.toString() +
                ", shape=" + shape + '\''.toString() +
                ", reportsAffected=" + reportsAffected +
                '}'.toString()
    }

    /**
     * The comparison is reversed, comparing the other routeId against this one, so sorting gives
     * descending string order by routeId. For example, "9" sorts before "10" because '9' > '1'.
     * Trips on the same route compare as 0 even when equals is false.
     */
    override fun compareTo(other: Trip): Int {
        return other.routeId.compareTo(routeId)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares all thirteen constructor properties. Lists compare element by element through
     * ArrayList.equals, so equality also depends on Stop, UserReport and Frequency equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Trip) return false

        if (shapeId != other.shapeId) return false
        if (routeId != other.routeId) return false
        if (tripId != other.tripId) return false
        if (tripHeadSign != other.tripHeadSign) return false
        if (directionId != other.directionId) return false
        if (wheelchairAccessible != other.wheelchairAccessible) return false
        if (stops != other.stops) return false
        if (shape != other.shape) return false
        if (reportsAffected != other.reportsAffected) return false
        if (route != other.route) return false
        if (crowdedAverage != other.crowdedAverage) return false
        if (frequency != other.frequency) return false
        if (serviceId != other.serviceId) return false

        return true
    }

    /**
     * Builds the hash with the usual 31-multiplier chain over the same thirteen properties that
     * equals uses. Null contributes 0, and directionId is added as its raw Int.
     */
    override fun hashCode(): Int {
        var result = shapeId.hashCode()
        result = 31 * result + routeId.hashCode()
        result = 31 * result + tripId.hashCode()
        result = 31 * result + (tripHeadSign?.hashCode() ?: 0)
        result = 31 * result + directionId
        result = 31 * result + (wheelchairAccessible?.hashCode() ?: 0)
        result = 31 * result + (stops?.hashCode() ?: 0)
        result = 31 * result + (shape?.hashCode() ?: 0)
        result = 31 * result + (reportsAffected?.hashCode() ?: 0)
        result = 31 * result + (route?.hashCode() ?: 0)
        result = 31 * result + (crowdedAverage?.hashCode() ?: 0)
        result = 31 * result + (frequency?.hashCode() ?: 0)
        result = 31 * result + (serviceId?.hashCode() ?: 0)
        return result
    }

    /**
     * The write order here is the read order in Creator.createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(shapeId)
        out.writeString(routeId)
        out.writeString(tripId)
        out.writeString(tripHeadSign)
        out.writeInt(directionId)

        // A 0 marks null; a 1 means the value follows.
        if (wheelchairAccessible == null){
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(wheelchairAccessible!!)
        }
        if (stops == null){
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The size goes before the elements so the reader can size the list and loop exactly
            // that many times.
            out.writeInt(stops!!.size)
            for (stop in stops!!){
                // writeParcelable also records the element's class, and the reader resolves it
                // with readParcelable. Reports and frequencies below write only their bodies.
                out.writeParcelable(stop, flags)
            }
        }
        out.writeString(shape)
        if (reportsAffected == null){
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(reportsAffected!!.size)
            for (r in reportsAffected!!){
                r.writeToParcel(out, flags)
            }
        }
        if (route == null){
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The body is written without a class name, and the reader rebuilds it with
            // parcelableCreator<Route>().
            route!!.writeToParcel(out, flags)
        }

        if (crowdedAverage == null){
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(crowdedAverage!!)
        }

        if (frequency == null){
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(frequency!!.size)
            // The loop variable shadows the property, so inside the loop frequency is the current
            // element.
            for (frequency in frequency!!){
                frequency.writeToParcel(out, flags)
            }
        }

        if (serviceId == null){
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(serviceId!!)
        }
    }

    /**
     * Encodes a Boolean as the int 1 or 0. Decoding treats any non-zero int as true, so 2 reads
     * back as true.
     */
    object IntAsBooleanSerializer : KSerializer<Boolean> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("wheelchair_accessible", PrimitiveKind.INT)

        override fun serialize(encoder: Encoder, value: Boolean) {
            encoder.encodeInt(if (value) 1 else 0)
        }

        override fun deserialize(decoder: Decoder): Boolean {
            return decoder.decodeInt() != 0
        }
    }

    /**
     * Arguments are positional and follow the constructor order. Each one consumes exactly what
     * writeToParcel produced for that field, including the presence ints.
     */
    class Creator : Parcelable.Creator<Trip> {
        override fun createFromParcel(parcel: Parcel): Trip {
            // The first three strings use !!, so a parcel holding null for shapeId, routeId or
            // tripId throws here.
            return Trip(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                    ArrayList<Stop>(size).apply {
                        // Reads exactly size elements. A size that does not match what was written
                        // misaligns every field after this one.
                        repeat(size) {
                            // Trip's class loader is passed so the recorded Stop class name can be
                            // resolved.
                            add(parcel.readParcelable(Trip::class.java.classLoader)!!)
                        }
                    }
                },
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                    ArrayList<UserReport>(size).apply {
                        // Reads each report body directly, matching the r.writeToParcel calls that
                        // wrote no class name.
                        repeat(size) {
                            add(UserReport.CREATOR.createFromParcel(parcel))
                        }
                    }
                },
                if (parcel.readInt() == 0) null else kotlinx.parcelize.parcelableCreator<Route>().createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                    ArrayList<Frequency>(size).apply {
                        // Like reports, each frequency is read back directly through its CREATOR.
                        repeat(size) {
                            add(Frequency.CREATOR.createFromParcel(parcel))
                        }
                    }
                },
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        /**
         * Required by Parcelable.Creator for array unparceling; the slots start null.
         */
        override fun newArray(size: Int): Array<Trip?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where the Android Parcel framework
         * looks for a Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Trip> = Creator()
    }
}
