package com.fenrevo.fenrevo.objects

import android.content.Context
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.annotations.SerializedName
import com.microsoft.clarity.d5.l0
import java.math.BigDecimal

@Entity(tableName = "cities")
data class City(
        @SerializedName("city_id") @ColumnInfo(name = "city_id") @PrimaryKey var cityId: Int,
        @SerializedName("country_id") @ColumnInfo(name = "country_id") var countryId: Int,
        @SerializedName("name") @ColumnInfo(name = "name") var cityName: String,
        @SerializedName("map_center_lat") @ColumnInfo(name = "map_center_lat") var parCenterMapLat: Double,
        @SerializedName("map_center_lng") @ColumnInfo(name = "map_center_lng") var parCenterMapLon: Double,
        @SerializedName("landscape_picture") @ColumnInfo(name = "landscape_picture") var parImageCity: String?
) : Comparable<City>, Parcelable {

    /**
     * Distance is computed at runtime only. Room does not store it, and it is not parcelled, so it
     * stays 0 unless loadCitiesSQLite fills it.
     */
    @Ignore
    var distance: Float = 0f

    /**
     * Ordering is by cityName alone, using case-sensitive String.compareTo, so two cities with the
     * same name compare as 0.
     */
    override fun compareTo(other: City): Int {
        return this.cityName.compareTo(other.cityName)
    }

    companion object {

        /**
         * Queries the SQLite database to retrieve a list of all cities
         * for the given country and calculates the distances from Location provided.
         *
         * @param context Context
         * @param countryId Country id used to filter the cities table
         * @param myLocation Optional Location to calculate the distances
         * @return List of Cities filtered by Country ID, with distances set when a location is given
         * */
        fun loadCitiesSQLite(context: Context?, countryId: Int, myLocation: Location?): Task<List<City?>?> {
            val tcs: TaskCompletionSource<List<City?>?> = TaskCompletionSource()
            // The work runs on a new thread per call so the database is not touched on the
            // caller's thread. Callers read the outcome through the returned Task.
            val t = Thread {
                try {
                    // Access the database
                    val db = l0.Y(context)
                    val citiesDao = db.cityDao()
                    val cities = citiesDao.c(countryId)

                    if (myLocation != null) {
                        if (cities != null) {
                            for (city in cities) {
                                // The provider name is not used for distanceTo. Only the
                                // coordinates set below matter.
                                val cityLoc = Location("")
                                // A null entry is measured from 0,0, but its distance is never
                                // stored because of the safe call below.
                                cityLoc.latitude = if (city != null) city.parCenterMapLat else 0.0
                                cityLoc.longitude = if (city != null) city.parCenterMapLon else 0.0
                                cityLoc.altitude = 0.0
                                // Distance in kilometres, rounded to two decimals
                                val dist2Point = cityLoc.distanceTo(myLocation) / 1000
                                // Building the BigDecimal from the float's string keeps the short
                                // decimal form instead of the float's full binary expansion, so
                                // rounding acts on the digits shown. For example, 1234.567 m
                                // becomes 1.234567 km, which rounds half-up to 1.23.
                                val bd = BigDecimal(dist2Point.toString())
                                val res = bd.setScale(2, BigDecimal.ROUND_HALF_UP)
                                city?.distance = res.toFloat()
                            }
                        }
                    }
                    // The same list comes back with distances filled in place. Without a location,
                    // each distance keeps its current value.
                    tcs.trySetResult(cities)
                } catch (e: Exception) {
                    tcs.trySetException(e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            t.start()
            return tcs.task
        }

        /**
         * Insert list of Cities into SQLite.
         *
         * @param context Context
         * @param list Cities list to be inserted into database
         * @return Task with true or false as a result
         * */
        fun insertCitiesSQLite(context: Context?, list: List<City?>?): Task<Boolean> {
            val tcs: TaskCompletionSource<Boolean> = TaskCompletionSource()
            val t = Thread {
                try {
                    // Access the database
                    val db = l0.Y(context)
                    val bcDao = db.cityDao()

                    // Perform insert operation
                    bcDao.a(list as List<City>)
                    // True is set only after the insert call returns without throwing.
                    tcs.trySetResult(true)
                } catch (e: Exception) {
                    // Any exception during insert resolves the Task with false rather than failing
                    // it.
                    tcs.trySetResult(false)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            t.start()
            return tcs.task
        }

        /**
         * Delete the Cities of the given country from SQLite.
         *
         * @param context Context
         * @param countryId Country id of the cities to delete
         * @return Task with true or false as a result
         * */
        fun deleteCitiesSQLite(context: Context?, countryId: Int): Task<Boolean> {
            val tcs: TaskCompletionSource<Boolean> = TaskCompletionSource()
            val t = Thread {
                try {
                    // Access the database
                    val db = l0.Y(context)
                    val bcDao = db.cityDao()

                    // Perform delete operation
                    bcDao.b(countryId)
                    // True means the delete call returned, not that any rows matched countryId.
                    tcs.trySetResult(true)
                } catch (e: Exception) {
                    tcs.trySetResult(false)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            t.start()
            return tcs.task
        }

        @JvmField
        val CREATOR: Parcelable.Creator<City> = object : Parcelable.Creator<City> {
            override fun createFromParcel(parcel: Parcel): City {
                return City(
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readString()!!,
                        parcel.readDouble(),
                        parcel.readDouble(),
                        parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<City?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the read order in createFromParcel exactly. The ignored distance
     * is not written, so a parcelled copy comes back with distance 0.
     */
    override fun writeToParcel(out: Parcel, i: Int) {
        out.writeInt(this.cityId)
        out.writeInt(this.countryId)
        out.writeString(this.cityName)
        out.writeDouble(this.parCenterMapLat)
        out.writeDouble(this.parCenterMapLon)
        out.writeString(this.parImageCity)
    }
}
