/*
 * Keeps city-wide state (ads, bike stations, custom marker settings and the city config) in one
 * shared instance built when the companion loads. Each construction sets config from C.I with the
 * application context, and initialize later replaces it. Parceling carries no field data: one int
 * is written and read back, and a new instance is returned.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import com.fenrevo.fenrevo.UalabeeApplication
import com.microsoft.clarity.d5.C

class CityData private constructor(): Parcelable {
    var ads = arrayListOf<Ad>()

    var bikeStations = arrayListOf<CityBikesStation>()

    var customMarkersEnabled = false
    var customMarkersProperties: ArrayList<CustomMarkerProperties>? = null

    var config: ConfigCiudad? = null
    init{
        if (config == null){
            val c = UalabeeApplication.getAppContext()
            config = C.I(c)
        }
    }
    fun initialize(config: ConfigCiudad) {
        this.config = config
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Creator<CityData> = object : Creator<CityData> {
            override fun createFromParcel(`in`: Parcel): CityData {
                // Consumes the int written by writeToParcel; the returned object is a new
                // CityData, not the shared INSTANCE.
                `in`.readInt()
                return CityData()
            }

            override fun newArray(size: Int): Array<CityData?> {
                return arrayOfNulls(size)
            }
        }
        @Volatile
        private var INSTANCE: CityData = CityData()
        @get:JvmName("instance")
        val instance: CityData get() = INSTANCE
        @JvmStatic
        fun getInstance(): CityData {
            return INSTANCE
        }
    }
}
