/*
 * Holds one vehicle's arrival estimate, built from a JSON reply whose top level gives error and
 * detalles and whose resultados object gives position, vehicle traits, distance and minutes;
 * instances can be parcelled, serialized and sorted by minutes.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcelable
import kotlin.jvm.JvmField
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Parcelize
@Serializable
data class GpsArrival(
    var error: Int = 0,
    var detalles: String? = null,
    var numero_interno: String? = null,
    @JvmField var latitud: Double = 0.0,
    @JvmField var longitud: Double = 0.0,
    var isPiso_bajo: Boolean = false,
    var isAdaptado: Boolean = false,
    var isArticulado: Boolean = false,
    var distancia_km: Double = 0.0,
    @JvmField var tiempo_minutos: Int = 0,
    @JvmField var timestamp: Long = 0,
    var currentStopSequence: Int = -1
) : Parcelable, Comparable<GpsArrival> {
    // Constructor desde JSONObject
    constructor(jsonObject: JSONObject) : this() {
        // Keys are read in order, so a missing key or wrong type stops parsing there: earlier
        // fields keep parsed values, later ones keep defaults, and the exception is only printed.
        try {
            error = jsonObject.getInt("error")
            detalles = jsonObject.getString("detalles")
            val resultados = jsonObject.getJSONObject("resultados")

            numero_interno = resultados.getString("numero_interno")
            latitud = resultados.getDouble("latitud")
            longitud = resultados.getDouble("longitud")
            isPiso_bajo = resultados.getBoolean("piso_bajo")
            isAdaptado = resultados.getBoolean("adaptado")
            isArticulado = resultados.getBoolean("articulado")
            distancia_km = resultados.getDouble("distancia_km")
            tiempo_minutos = resultados.getInt("tiempo_minutos")

            // optInt yields 0 for an absent or non-numeric key, so an absent or 0 sequence leaves
            // -1.
            if (resultados.optInt("currentStopSequence") != 0) {
                currentStopSequence = resultados.getInt("currentStopSequence")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun compareTo(o: GpsArrival): Int {
        // Ascending by minutes: 3 against 7 gives -4, so the 3-minute arrival sorts first.
        return tiempo_minutos - o.tiempo_minutos
    }
}
