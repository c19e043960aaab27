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
import com.google.firebase.firestore.DocumentSnapshot
import com.microsoft.clarity.d5.l0

@Entity(tableName = "city_info")
data class CityInfo(
    @PrimaryKey(autoGenerate = true)
    val id: Long,

    @ColumnInfo(name = "city_id")
    var cityId: String,

    @ColumnInfo(name = "city_info_id")
    var cityInfoId: String?,

    @ColumnInfo(name = "title")
    var title:String? = null,

    @ColumnInfo(name = "description")
    var description:String? = null,

    @ColumnInfo(name = "content")
    var content:String? = null,

    @ColumnInfo(name = "color")
    var color:String? = null
    ) : Parcelable {

    constructor(doc: DocumentSnapshot, cityId: String) : this(
        id = 0,
        cityId = cityId,
        cityInfoId = doc.id
    ) {
        // Fields absent from the document stay null instead of being overwritten; a present field
        // of a non-string type makes getString throw.
        if (doc.contains("title")) title = doc.getString("title")
        if (doc.contains("description")) description = doc.getString("description")
        if (doc.contains("content")) content = doc.getString("content")
        if (doc.contains("color")) color = doc.getString("color")
    }

    /**
     * Ignores id and cityId, so two rows from different cities or with different keys can compare
     * equal; hashCode ignores them too, so equal objects hash the same.
     */
    override fun equals(other: Any?): Boolean {
        return other is CityInfo
                && other.cityInfoId == cityInfoId
                && other.title == title
                && other.description == description
                && other.content == content
                && other.color == color
    }

    override fun hashCode(): Int {
        var result = cityInfoId?.hashCode() ?: 0
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (content?.hashCode() ?: 0)
        result = 31 * result + (color?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CityInfo(id=$id, cityId=$cityId, cityInfoId=$cityInfoId" +
                ", title=$title, description=$description, content=$content" +
                ", color=$color" +
                ")"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match the read order in createFromParcel exactly; adding a field means
     * changing both.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(cityId)
        out.writeString(cityInfoId)
        out.writeString(title)
        out.writeString(description)
        out.writeString(content)
        out.writeString(color)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CityInfo> = object : Parcelable.Creator<CityInfo> {
            override fun createFromParcel(parcel: Parcel): CityInfo {
                return CityInfo(
                    id = parcel.readLong(),
                    cityId = parcel.readString()!!,
                    cityInfoId = parcel.readString(),
                    title = parcel.readString(),
                    description = parcel.readString(),
                    content = parcel.readString(),
                    color = parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<CityInfo?> {
                return arrayOfNulls(size)
            }
        }


        /**
         * Loads the city info saved in the SQLite database
         *
         * @param context   : Context to access to the database
         * @param cityId    : id of the city
         *
         * @return  : A task that completes when de data is ready. It will return
         *            a list of city info in case of success; in case of error it
         *            fails with the exception
         */
        fun loadCityInfoSQLite(context: Context?, cityId: String?): Task<List<CityInfo>?> {
            val taskCompletionSource = TaskCompletionSource<List<CityInfo>?>()
            // Runs the query on a new raw thread per call so database access stays off the main
            // thread.
            Thread {
                try {
                    val db = l0.Y(context)
                    // trySetResult leaves the task untouched if it was already completed.
                    taskCompletionSource.trySetResult(db.cityInfoDao().getByCityId(cityId))
                } catch (e: Exception) {
                    // On failure the task fails with the exception.
                    taskCompletionSource.trySetException(e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }.start()
            return taskCompletionSource.task
        }


        /**
         * Insert the city info into the SQLite database
         *
         * @param context   : Context to access to the database
         * @param cityInfos : List of city info
         *
         * @return  : A task that completes when de data is inserted. It will return
         *            whether it was successful
         */
        fun insertCityInfosSQLite(context: Context?, cityInfos: ArrayList<CityInfo>): Task<Boolean> {
            val taskCompletionSource = TaskCompletionSource<Boolean>()
            Thread {
                try {
                    val db = l0.Y(context)
                    // Copies the list first so later changes to the caller's ArrayList do not
                    // affect the insert.
                    db.cityInfoDao().insertAll(cityInfos.toList())
                    taskCompletionSource.trySetResult(true)
                } catch (e: Exception) {
                    // Failure completes the task with false rather than failing it, so callers
                    // must check the result value.
                    taskCompletionSource.trySetResult(false)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }.start()
            return taskCompletionSource.task
        }


        /**
         * Deletes the city info of the city from the SQLite database.
         *
         * @param context   : Context to access to the database
         * @param cityId    : id of the city
         *
         * @return  : A task that completes when de data is deleted. It will return
         *            whether it was successful
         */
        fun deleteCityInfosSQLite(context: Context?, cityId: String?) : Task<Boolean> {
            val taskCompletionSource = TaskCompletionSource<Boolean>()
            Thread {
                try {
                    val db = l0.Y(context)
                    // A null cityId is passed straight to the DAO; what it matches depends on the
                    // query.
                    db.cityInfoDao().deleteByCityId(cityId)
                    taskCompletionSource.trySetResult(true)
                } catch (e: Exception) {
                    taskCompletionSource.trySetResult(false)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }.start()
            return taskCompletionSource.task
        }
    }
}
