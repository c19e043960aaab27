/*
 * Models one country as a single type used three ways: a Room row in the countries table, a Gson
 * object keyed by the @SerializedName names, and a Parcelable for passing between Android
 * components. writeToParcel and CREATOR must handle the fields in the same order, including the
 * two-int encoding of the nullable isEnabled. Each companion method starts its own thread to call
 * countryDao() on l0.Y(context) and reports back through a Task, so callers attach listeners
 * instead of blocking.
 */
package com.fenrevo.fenrevo.objects

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.annotations.SerializedName
import com.microsoft.clarity.d5.l0

@Entity(tableName = "countries")
data class Country(
        @ColumnInfo(name = "id")
        @PrimaryKey
        @SerializedName("country_id") val id: Int,
        @ColumnInfo(name = "name") @SerializedName("name") var name: String?,
        @ColumnInfo(name = "name_es") @SerializedName("name_es") var nameEs: String?,
        @ColumnInfo(name = "picture_uri") @SerializedName("picture_uri") var pictureUri: String?,
        @ColumnInfo(name = "flag_uri") @SerializedName("flag_uri") var flagUri: String?,
        @ColumnInfo(name = "is_enabled") @SerializedName("enabled") var isEnabled: Boolean?,
        @ColumnInfo(name = "currency_type") @SerializedName("currency_type")
        var currencyType: String?,
        @ColumnInfo(name = "coin_symbol") @SerializedName("coin_symbol")
        var coinSymbol: String?
) : Parcelable {

    /**
     * Compares all eight fields, the same set that hashCode mixes in, so equal objects always hash
     * equally.
     */
    override fun equals(other: Any?): Boolean {
        return other is Country &&
                other.id == id &&
                other.name == name &&
                other.nameEs == nameEs &&
                other.pictureUri == pictureUri &&
                other.flagUri == flagUri &&
                other.isEnabled == isEnabled &&
                other.currencyType == currencyType &&
                other.coinSymbol == coinSymbol
    }

    override fun hashCode(): Int {
        // Starts from id and folds in each field with the factor 31, where a null field adds 0.
        // With id 1 and name null, the value after the next line is 31. Int overflow wraps
        // silently, which is harmless for a hash.
        var result = id
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (nameEs?.hashCode() ?: 0)
        result = 31 * result + (pictureUri?.hashCode() ?: 0)
        result = 31 * result + (flagUri?.hashCode() ?: 0)
        result = 31 * result + (isEnabled?.hashCode() ?: 0)
        result = 31 * result + (currencyType?.hashCode() ?: 0)
        result = 31 * result + (coinSymbol?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ConfigCiudad{" +
                "country_id=" + id +
                ", name='" + name + '\''.toString() +
                ", name_es='" + nameEs + '\''.toString() +
                ", picture_uri='" + pictureUri + '\''.toString() +
                ", flag_uri='" + flagUri + '\''.toString() +
                ", enabled='" + isEnabled + '\''.toString() +
                ", currency_type='" + currencyType + '\''.toString() +
                ", coin_symbol='" + coinSymbol + '\''.toString() +
                '}'.toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here is the wire format, and createFromParcel reads it back in the same
     * sequence. Adding or moving a field means changing both places.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(this.id)
        out.writeString(this.name)
        out.writeString(this.nameEs)
        out.writeString(this.pictureUri)
        out.writeString(this.flagUri)
        // A nullable Boolean becomes a presence int followed by a value int: true writes 1,1,
        // false writes 1,0, and null writes only 0.
        if (this.isEnabled == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (this.isEnabled!!) 1 else 0)
        }
        out.writeString(this.currencyType)
        out.writeString(this.coinSymbol)
    }

    companion object {

        /**
         * Reads every stored country off the calling thread. The Task succeeds with the list or
         * fails with the thrown exception.
         */
        fun loadCountriesSQLite(context: Context?): Task<List<Country>> {
            val source = TaskCompletionSource<List<Country>>()
            // Each call starts its own thread. Two calls made without waiting on the first Task,
            // such as delete followed by insert, may therefore run in either order.
            Thread {
                try {
                    val countries =
                            l0.Y(context).countryDao().all
                    source.trySetResult(countries)
                } catch (exception: Exception) {
                    // On failure the Task returned here fails with the exception, so callers
                    // waiting on it still get a callback.
                    source.trySetException(exception)
                    // The error is also recorded in Crashlytics and printed, after the Task has
                    // already completed.
                    FirebaseCrashlytics.getInstance()
                            .recordException(exception)
                    exception.printStackTrace()
                }
            }.start()
            return source.task
        }

        /**
         * Removes all stored countries. The Task never fails: it yields true on success and false
         * if deleteAll throws.
         */
        fun deleteCountriesSQLite(context: Context?): Task<Boolean> {
            val source = TaskCompletionSource<Boolean>()
            Thread {
                try {
                    l0.Y(context).countryDao().deleteAll()
                    source.trySetResult(true)
                } catch (exception: Exception) {
                    // Like loadCountriesSQLite, a failure still completes the Task, here with false,
                    // so callers can tell success from failure.
                    source.trySetResult(false)
                    FirebaseCrashlytics.getInstance()
                            .recordException(exception)
                    exception.printStackTrace()
                }
            }.start()
            return source.task
        }

        /**
         * Stores the given list on a worker thread that holds the same ArrayList object the caller
         * passed. Changing the list before the Task completes can change what gets inserted.
         */
        fun insertCountriesSQLite(context: Context?,
                                  countries: ArrayList<Country>): Task<Boolean> {
            val source = TaskCompletionSource<Boolean>()
            Thread {
                try {
                    l0.Y(context).countryDao().insertAll(countries)
                    source.trySetResult(true)
                } catch (exception: Exception) {
                    source.trySetResult(false)
                    FirebaseCrashlytics.getInstance()
                            .recordException(exception)
                    exception.printStackTrace()
                }
            }.start()
            return source.task
        }

        @JvmField val CREATOR: Parcelable.Creator<Country> = object : Parcelable.Creator<Country> {
            override fun createFromParcel(parcel: Parcel): Country {
                // Arguments are evaluated left to right, matching writeToParcel. For isEnabled,
                // the first readInt is the presence flag, and the second is read only when that
                // flag is nonzero. So 1,0 yields false and a lone 0 yields null.
                return Country(
                        parcel.readInt(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                        parcel.readString(),
                        parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Country?> {
                return arrayOfNulls(size)
            }
        }
    }
}
