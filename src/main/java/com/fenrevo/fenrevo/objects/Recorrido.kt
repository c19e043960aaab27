/*
 * Holds one route result with dozens of fields, which Gson fills from JSON and which is passed
 * between Android components as a Parcelable. Most fields come in groups with the suffixes A, B, D
 * and H: addresses, latitude and longitude strings, codes, timestamps and flags. Computed
 * properties turn each stored latitude and longitude string pair into a LatLng, and parse a price
 * out of the info text. writeToParcel and Creator.createFromParcel must use exactly the same field
 * order. Each Boolean crosses the Parcel as an int 1 or 0, and the gpsArrivals list is handled by
 * a pair of helpers that write presence flags before its data.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName

data class Recorrido(
    @field:SerializedName(value = "direccionParadaA", alternate = ["Direccion_Parada_A"]) var direccionParadaA: String? = null,
    @field:SerializedName(value = "direccionParadaB", alternate = ["Direccion_Parada_B"]) var direccionParadaB: String? = null,
    @field:SerializedName(value = "direccionParadaD", alternate = ["Direccion_Parada_D"]) var direccionParadaD: String? = null,
    @field:SerializedName(value = "direccionParadaH", alternate = ["Direccion_Parada_H"]) var direccionParadaH: String? = null,
    @field:SerializedName(value = "esDirecto", alternate = ["ES_DIRECTO"]) var isDirecto: Boolean = false,
    @field:SerializedName(value = "latParadaA", alternate = ["Lat_Parada_A"]) var latParadaA: String? = null,
    @field:SerializedName(value = "longParadaA", alternate = ["Long_Parada_A"]) var longParadaA: String? = null,
    @field:SerializedName(value = "latParadaB", alternate = ["Lat_Parada_B"]) var latParadaB: String? = null,
    @field:SerializedName(value = "longParadaB", alternate = ["Long_Parada_B"]) var longParadaB: String? = null,
    @field:SerializedName(value = "latParadaD", alternate = ["Lat_Parada_D"]) var latParadaD: String? = null,
    @field:SerializedName(value = "longParadaD", alternate = ["Long_Parada_D"]) var longParadaD: String? = null,
    @field:SerializedName(value = "latParadaH", alternate = ["Lat_Parada_H"]) var latParadaH: String? = null,
    @field:SerializedName(value = "longParadaH", alternate = ["Long_Parada_H"]) var longParadaH: String? = null,
    @field:SerializedName(value = "idRecorridoA", alternate = ["Recorridos_ID"]) var idRecorridoA: String = "",
    @field:SerializedName(value = "idRecorridoB", alternate = ["Recorridos_ID_B"]) var idRecorridoB: Int = 0,
    @field:SerializedName(value = "lineaA", alternate = ["LineaUno"]) var lineaA: String? = null,
    @field:SerializedName(value = "lineaB", alternate = ["LineaDos"]) var lineaB: String? = null,
    @field:SerializedName(value = "resumen", alternate = ["Resultados"]) var resumen: String? = null,
    @field:SerializedName(value = "info", alternate = ["ResultadosToolTip"]) var info: String? = null,
    @field:SerializedName(value = "ordenD", alternate = ["OrdenRec_P_D"]) var ordenD: Int = 0,
    @field:SerializedName(value = "ordenH", alternate = ["OrdenRec_P_H"]) var ordenH: Int = 0,
    @field:SerializedName(value = "ordenA", alternate = ["ORDEN_A"]) var ordenA: Int = 0,
    @field:SerializedName(value = "ordenB", alternate = ["ORDEN_B"]) var ordenB: Int = 0,
    @field:SerializedName(value = "freq_a", alternate = ["frecuencia_A"]) var freq_a: Int = 0,
    @field:SerializedName(value = "freq_b", alternate = ["frecuencia_B"]) var freq_b: Int = 0,
    @field:SerializedName(value = "colorA", alternate = ["ColorLinea"]) var colorA: String? = null,
    @field:SerializedName(value = "colorB", alternate = ["ColorLineaB"]) var colorB: String? = null,
    @field:SerializedName(value = "codigoGpsD", alternate = ["CodigoGps_D"]) var codigoGpsD: String? = null,
    @field:SerializedName(value = "codigoGpsH", alternate = ["CodigoGps_H"]) var codigoGpsH: String? = null,
    @field:SerializedName(value = "codigoGpsA", alternate = ["CodigoGps_A"]) var codigoGpsA: String? = null,
    @field:SerializedName(value = "codigoParadaA", alternate = ["CodigoParada_D"]) var codigoParadaA: String? = null,
    @field:SerializedName(value = "codigoGpsB", alternate = ["CodigoGps_B"]) var codigoGpsB: String? = null,
    @field:SerializedName(value = "codigoGpsRecD", alternate = ["CodigoGpsRec_D"]) var codigoGpsRecD: String? = null,
    @field:SerializedName(value = "codigoGpsRecH", alternate = ["CodigoGpsRec_H"]) var codigoGpsRecH: String? = null,
    @field:SerializedName(value = "codigoGpsRecA", alternate = ["CodigoGpsRec_A"]) var codigoGpsRecA: String? = null,
    @field:SerializedName(value = "codigoGpsRecB", alternate = ["CodigoGpsRec_B"]) var codigoGpsRecB: String? = null,
    @field:SerializedName(value = "transportationTypeIdD", alternate = ["transportation_type_id_D"]) var transportationTypeIdD: Int = 0,
    @field:SerializedName(value = "transportationTypeNameD", alternate = ["transportation_type_name_D"]) var transportationTypeNameD: String? = null,
    @field:SerializedName(value = "transportationTypeIconD", alternate = ["transportation_type_icon_D"]) var transportationTypeIconD: String? = null,
    @field:SerializedName(value = "transportationTypeIdH", alternate = ["transportation_type_id_H"]) var transportationTypeIdH: Int = 0,
    @field:SerializedName(value = "transportationTypeNameH", alternate = ["transportation_type_name_H"]) var transportationTypeNameH: String? = null,
    @field:SerializedName(value = "transportationTypeIconH", alternate = ["transportation_type_icon_H"]) var transportationTypeIconH: String? = null,
    @field:SerializedName(value = "routeIdD", alternate = ["route_id_D"]) var routeIdD: String? = null,
    @field:SerializedName(value = "directionIdD", alternate = ["direction_id_D"]) var directionIdD: Boolean = false,
    @field:SerializedName(value = "stopIdD", alternate = ["stop_id_D"]) var stopIdD: String? = null,
    @field:SerializedName(value = "timestampGpsD", alternate = ["timestamp_gps_D"]) var timestampGpsD: Long = 0,
    @field:SerializedName(value = "tripIdD", alternate = ["trip_id_D"]) var tripIdD: String? = null,
    @field:SerializedName(value = "routeIdHD", alternate = ["route_id_H"]) var routeIdH: String? = null,
    @field:SerializedName(value = "directionIdH", alternate = ["direction_id_H"]) var directionIdH: Boolean = false,
    @field:SerializedName(value = "stopIdH", alternate = ["stop_id_H"]) var stopIdH: String? = null,
    @field:SerializedName(value = "timestampGpsH", alternate = ["timestamp_gps_H"]) var timestampGpsH: Long = 0,
    @field:SerializedName(value = "tripIdH", alternate = ["trip_id_H"]) var tripIdH: String? = null,
    @field:SerializedName(value = "stopIdA", alternate = ["stop_id_A"]) var stopIdA: String? = null,
    @field:SerializedName(value = "timestampGpsA", alternate = ["timestamp_gps_A"]) var timestampGpsA: Long = 0,
    @field:SerializedName(value = "tripIdA", alternate = ["trip_id_A"]) var tripIdA: String? = null,
    @field:SerializedName(value = "stopIdB", alternate = ["stop_id_B"]) var stopIdB: String? = null,
    @field:SerializedName(value = "timestampGpsB", alternate = ["timestamp_gps_B"]) var timestampGpsB: Long = 0,
    @field:SerializedName(value = "tripIdB", alternate = ["trip_id_B"]) var tripIdB: String? = null,
    @field:SerializedName(value = "routeNameD", alternate = ["route_name_D"]) var routeNameD: String? = null,
    @field:SerializedName(value = "routeNameH", alternate = ["route_name_H"]) var routeNameH: String? = null,
    @field:SerializedName(value = "lineIdD", alternate = ["line_id_D"]) var lineIdD: Int = 0,
    @field:SerializedName(value = "lineIdH", alternate = ["line_id_H"]) var lineIdH: Int = 0,
    @field:SerializedName(value = "affectedA", alternate = ["affected_A"]) var isAffectedA: Boolean = false,
    @field:SerializedName(value = "affectedB", alternate = ["affected_B"]) var isAffectedB: Boolean = false,
    @field:SerializedName(value = "affectedStopA", alternate = ["affected_stop_A"]) var isAffectedStopA: Boolean = false,
    @field:SerializedName(value = "affectedStopB", alternate = ["affected_stop_B"]) var isAffectedStopB: Boolean = false,
    @field:SerializedName(value = "affectedStopD", alternate = ["affected_stop_D"]) var isAffectedStopD: Boolean = false,
    @field:SerializedName(value = "affectedStopH", alternate = ["affected_stop_H"]) var isAffectedStopH: Boolean = false,
    @field:SerializedName(value = "distanceRouteD", alternate = ["distance_route_D"]) var distanceRouteD: Float = 0f,
    @field:SerializedName(value = "distanceRouteH", alternate = ["distance_route_H"]) var distanceRouteH: Float = 0f,
    @field:SerializedName(value = "isIda", alternate = ["esIda"]) var isIda: Boolean = false,
    @field:SerializedName(value = "codigoParadaB", alternate = ["CodigoParada_H"]) var codigoParadaB: String? = null,
    var horario_D: String? = null,
    var horario_H: String? = null,
    var horario_A: String? = null,
    var horario_B: String? = null,
    var isHorario_rampa_D: Boolean = false,
    var isHorario_rampa_H: Boolean = false,
    var isHorario_rampa_A: Boolean = false,
    var isHorario_rampa_B: Boolean = false,
    var realtime_arrival: String? = null,
    var extra: String? = null,
    var delay: String? = null,
    var gpsArrivals: ArrayList<GpsArrival?>? = ArrayList(),
    var isTiempoReal: Boolean = false,
    var isAnimated: Boolean = false,
    var realTimeText: String? = null,
    var busDistance: Int = 0
) : SearchResult(), Parcelable {
    // Starts from the no-argument form that Kotlin makes available when every primary parameter
    // has a default. It then sets only the two identifying fields, so every other property keeps
    // its default.
    constructor(idRecorridoA: String, lineaA: String?) : this() {
        this.idRecorridoA = idRecorridoA
        this.lineaA = lineaA
    }

    val paradaA: LatLng?
        get() = if (latParadaA == null) null else LatLng(latParadaA!!.toDouble(), longParadaA!!.toDouble())
    val paradaB: LatLng?
        get() = if (latParadaB == null) null else LatLng(latParadaB!!.toDouble(), longParadaB!!.toDouble())
    val paradaD: LatLng?
        get() = if (latParadaD == null) null else LatLng(latParadaD!!.toDouble(), longParadaD!!.toDouble())
    val paradaH: LatLng?
        get() = if (latParadaH == null) null else LatLng(latParadaH!!.toDouble(), longParadaH!!.toDouble())
    // Requires info to be non-null and to hold a '$' followed later by ')'. For example, with info
    // "Tarifa ($12.50)", init points just past '$', end is the index of ')', the substring is
    // "12.50" and the result is 12.5f.
    val price: Float
        // Parses the amount between the first '$' in info and the following ')'
        get() {
            val init = info!!.indexOf("$", 0) + 1
            val end = info!!.indexOf(")", init)
            val price = info!!.substring(init, end)
            return price.toFloat()
        }

    // The write order here is the contract that Creator.createFromParcel reads back, so adding,
    // removing or reordering a field means editing both places in the same position. Parcel has no
    // Boolean write in this code, so each flag is stored as an int, 1 for true and 0 for false.
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(direccionParadaA)
        parcel.writeString(direccionParadaB)
        parcel.writeString(direccionParadaD)
        parcel.writeString(direccionParadaH)
        parcel.writeInt((if (isDirecto) 1 else 0))
        parcel.writeString(latParadaA)
        parcel.writeString(longParadaA)
        parcel.writeString(latParadaB)
        parcel.writeString(longParadaB)
        parcel.writeString(latParadaD)
        parcel.writeString(longParadaD)
        parcel.writeString(latParadaH)
        parcel.writeString(longParadaH)
        // idRecorridoA is non-null. createFromParcel reads it back with !!, which depends on this
        // write always putting a real string here.
        parcel.writeString(idRecorridoA)
        parcel.writeInt(idRecorridoB)
        parcel.writeString(lineaA)
        parcel.writeString(lineaB)
        parcel.writeString(resumen)
        parcel.writeString(info)
        parcel.writeInt(ordenD)
        parcel.writeInt(ordenH)
        parcel.writeInt(ordenA)
        parcel.writeInt(ordenB)
        parcel.writeInt(freq_a)
        parcel.writeInt(freq_b)
        parcel.writeString(colorA)
        parcel.writeString(colorB)
        parcel.writeString(codigoGpsD)
        parcel.writeString(codigoGpsH)
        parcel.writeString(codigoGpsA)
        parcel.writeString(codigoParadaA)
        parcel.writeString(codigoGpsB)
        parcel.writeString(codigoGpsRecD)
        parcel.writeString(codigoGpsRecH)
        parcel.writeString(codigoGpsRecA)
        parcel.writeString(codigoGpsRecB)
        parcel.writeInt(transportationTypeIdD)
        parcel.writeString(transportationTypeNameD)
        parcel.writeString(transportationTypeIconD)
        parcel.writeInt(transportationTypeIdH)
        parcel.writeString(transportationTypeNameH)
        parcel.writeString(transportationTypeIconH)
        parcel.writeString(routeIdD)
        parcel.writeInt((if (directionIdD) 1 else 0))
        parcel.writeString(stopIdD)
        parcel.writeLong(timestampGpsD)
        parcel.writeString(tripIdD)
        parcel.writeString(routeIdH)
        parcel.writeInt((if (directionIdH) 1 else 0))
        parcel.writeString(stopIdH)
        parcel.writeLong(timestampGpsH)
        parcel.writeString(tripIdH)
        parcel.writeString(stopIdA)
        parcel.writeLong(timestampGpsA)
        parcel.writeString(tripIdA)
        parcel.writeString(stopIdB)
        parcel.writeLong(timestampGpsB)
        parcel.writeString(tripIdB)
        parcel.writeString(routeNameD)
        parcel.writeString(routeNameH)
        parcel.writeInt(lineIdD)
        parcel.writeInt(lineIdH)
        parcel.writeInt((if (isAffectedA) 1 else 0))
        parcel.writeInt((if (isAffectedB) 1 else 0))
        parcel.writeInt((if (isAffectedStopA) 1 else 0))
        parcel.writeInt((if (isAffectedStopB) 1 else 0))
        parcel.writeInt((if (isAffectedStopD) 1 else 0))
        parcel.writeInt((if (isAffectedStopH) 1 else 0))
        parcel.writeFloat(distanceRouteD)
        parcel.writeFloat(distanceRouteH)
        parcel.writeInt((if (isIda) 1 else 0))
        // codigoParadaB comes after isIda here because that is its position in the primary
        // constructor. The reader passes arguments by position, so this order must match the
        // constructor order as well as the read order.
        parcel.writeString(codigoParadaB)
        parcel.writeString(horario_D)
        parcel.writeString(horario_H)
        parcel.writeString(horario_A)
        parcel.writeString(horario_B)
        parcel.writeInt((if (isHorario_rampa_D) 1 else 0))
        parcel.writeInt((if (isHorario_rampa_H) 1 else 0))
        parcel.writeInt((if (isHorario_rampa_A) 1 else 0))
        parcel.writeInt((if (isHorario_rampa_B) 1 else 0))
        parcel.writeString(realtime_arrival)
        parcel.writeString(extra)
        parcel.writeString(delay)
        // gpsArrivals is written here, after the three trailing strings, because the reader fills
        // the constructor arguments only up to delay. It then reads gpsArrivals and the four
        // fields below as separate assignments, in this same order.
        writeGpsArrivals(parcel, i)
        parcel.writeInt((if (this.isTiempoReal) 1 else 0))
        parcel.writeInt((if (this.isAnimated) 1 else 0))
        parcel.writeString(realTimeText)
        parcel.writeInt(busDistance)
    }

    // Writes a 0 flag for a null list. Otherwise it writes a 1, the size, and then, for each
    // element, a 0 flag for null or a 1 flag followed by that element's own parcel data. For
    // example, a list [a, null] is written as 1, 2, 1, <a's data>, 0. readGpsArrivals in Creator
    // reads this exact layout.
    private fun writeGpsArrivals(parcel: Parcel, i: Int) {
        if (gpsArrivals == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(gpsArrivals!!.size)
            for (gpsArrival in gpsArrivals!!) {
                if (gpsArrival == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    // The same flags value i is passed on so that the element writes with the
                    // flags the caller supplied.
                    gpsArrival.writeToParcel(parcel, i)
                }
            }
        }
    }

    // Android calls this to rebuild a Recorrido from a Parcel. It reaches the creator through the
    // static CREATOR field below.
    class Creator : Parcelable.Creator<Recorrido> {
        override fun createFromParcel(parcel: Parcel): Recorrido {
            // Passes arguments by position into the primary constructor, from direccionParadaA
            // through delay, in the same order writeToParcel uses. Each readInt() != 0 turns a
            // stored 1 or 0 back into a Boolean. The parameters after delay are not passed, so
            // they take their defaults and are overwritten below.
            val recorrido = Recorrido(
                parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0, parcel.readString(), parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString(),
                parcel.readString()!!, parcel.readInt(), parcel.readString(), parcel.readString(),
                parcel.readString(),
                parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(), parcel.readInt(), parcel.readString(), parcel.readString(),
                parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(), parcel.readString(), parcel.readInt(),
                parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readInt() != 0,
                parcel.readString(),
                parcel.readLong(), parcel.readString(), parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(), parcel.readLong(), parcel.readString(), parcel.readString(),
                parcel.readLong(), parcel.readString(), parcel.readString(),
                parcel.readLong(),
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0, parcel.readInt() != 0, parcel.readFloat(),
                parcel.readFloat(),
                parcel.readInt() != 0, parcel.readString(), parcel.readString(),
                parcel.readString(),
                parcel.readString(), parcel.readString(),
                parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString(), parcel.readString(), parcel.readString()
            )
            // This replaces the default empty ArrayList that the constructor supplied. The result
            // can be null if a null list was written.
            recorrido.gpsArrivals = readGpsArrivals(parcel)
            // These four reads must stay after readGpsArrivals, because writeToParcel wrote these
            // fields after the list.
            recorrido.isTiempoReal = parcel.readInt() != 0
            recorrido.isAnimated = parcel.readInt() != 0
            recorrido.realTimeText = parcel.readString()
            recorrido.busDistance = parcel.readInt()
            return recorrido
        }

        /**
         * Mirrors writeGpsArrivals. A leading 0 returns null. Otherwise it reads the size, creates
         * an ArrayList with that initial capacity, and reads one flag per element, adding null for
         * 0 or an element built by the GpsArrival creator for any other value. Nulls stay in their
         * positions, so a written [a, null] reads back as a two-element list with null second.
         */
        private fun readGpsArrivals(parcel: Parcel): ArrayList<GpsArrival?>? {
            return if (parcel.readInt() == 0) null else {
                val size = parcel.readInt()
                val gpsArrivalArrayList = ArrayList<GpsArrival?>(size)
                for (i in 0 until size) {
                    val gpsArrival = if (parcel.readInt() == 0) null
                    else kotlinx.parcelize.parcelableCreator<GpsArrival>().createFromParcel(parcel)
                    gpsArrivalArrayList.add(gpsArrival)
                }
                gpsArrivalArrayList
            }
        }

        /**
         * Android uses this when it reads an array of Recorrido. It returns an array of i null
         * slots that the caller fills in.
         */
        override fun newArray(i: Int): Array<Recorrido?> {
            return arrayOfNulls(i)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Recorrido> = Creator()
    }
}
