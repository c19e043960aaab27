/*
 * Defines a contribution record that is stored as a row of the Room table "contributions", mapped
 * from JSON by Gson, and passed between Android components as a Parcelable. Instances sort by
 * timestamp. Three companion helpers each start a new thread, make one call on the contribution
 * DAO, and report completion through a task. Loading yields the list or the exception in a Play
 * services Task. Inserting yields true or false in a Bolts Task, and deleting yields true or false
 * in a Play services Task.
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
import java.util.Date

@Entity(tableName = "contributions")
data class Contribution (
    @PrimaryKey
    @ColumnInfo(name = "id")
    @SerializedName("id")
    var contributionId: String,

    @ColumnInfo(name = "city_id")
    @SerializedName("city_id")
    var cityId: String? = "",

    @ColumnInfo(name = "action_id")
    @SerializedName("action_id")
    var actionId: String? = "",

    @ColumnInfo(name = "action_type_id")
    @SerializedName("action_type_id")
    var actionTypeId: String? = "",

    @ColumnInfo(name = "action_type_icon")
    @SerializedName("action_type_icon")
    var actionTypeIcon: String? = "",

    @ColumnInfo(name = "action_type_name")
    @SerializedName("action_type_name")
    var actionTypeName: String? = "",

    @ColumnInfo(name = "action_type_color")
    @SerializedName("action_type_color")
    var actionTypeColor: String? = "",

    @ColumnInfo(name = "status")
    @SerializedName("status")
    var status: String? = "",

    @ColumnInfo(name = "timestamp")
    @SerializedName("timestamp")
    val timestamp: Date? = null,

    @ColumnInfo(name = "user_id")
    @SerializedName("user_id")
    var userId: String? = "",
): Parcelable, Comparable<Contribution> {
    /**
     * Orders by timestamp, oldest first: an earlier Date against a later one gives a negative
     * result. If either timestamp is null, the pair compares as equal, so a stable sort keeps such
     * entries where they were.
     */
    override fun compareTo(other: Contribution): Int {
        val timeStamp = this.timestamp;
        val otherTimeStamp = other.timestamp;
        if (timeStamp == null || otherTimeStamp == null) {
            return 0;
        }
        return timeStamp.compareTo(otherTimeStamp!!);
    }

    /**
     * The reads must follow the exact order used in writeToParcel. The id is forced non-null with
     * !!, so a parcel holding a null first string throws NullPointerException. The Date travels as
     * a Serializable.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readSerializable() as Date?,
        parcel.readString(),
    ) {
    }

    /**
     * Any field added here must be read back at the same position in the Parcel constructor, or
     * every value after it shifts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(contributionId)
        parcel.writeString(cityId)
        parcel.writeString(actionId)
        parcel.writeString(actionTypeId)
        parcel.writeString(actionTypeIcon)
        parcel.writeString(actionTypeName)
        parcel.writeString(actionTypeColor)
        parcel.writeString(status)
        parcel.writeSerializable(timestamp)
        parcel.writeString(userId)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {

        fun loadContributionsSQLite(context: Context?,  userId: String?): Task<List<Contribution>> {
            var task = TaskCompletionSource<List<Contribution>>()

            // The DAO call runs on this new thread and not on the caller's thread; the returned
            // task completes later from here.
            Thread {
                try {
                    // contributionDao() is the local database's contributions access object
                    var contributions = l0.Y(context).contributionDao().b(userId)
                    // The try variants do not throw if the task is already complete.
                    task.trySetResult(contributions)
                } catch (e: Exception) {
                    // On failure, the caller receives the exception itself, and the error is also
                    // recorded in Crashlytics.
                    task.trySetException(e)
                    FirebaseCrashlytics.getInstance()!!.recordException(e)
                    e.printStackTrace()
                }
            }.start()

            return task.task
        }

        /**
         * This helper returns a Bolts Task instead of a Play services Task, so callers chain it
         * differently from the other two.
         */
        fun insertContributionsSQLite(context: Context, contributions: ArrayList<Contribution>): com.facebook.bolts.Task<Boolean> {
            var task = com.facebook.bolts.TaskCompletionSource<Boolean>()

            Thread {
                try {
                    // toList() hands the DAO a List built from the caller's ArrayList.
                    l0.Y(context).contributionDao().c(contributions.toList())
                    task.trySetResult(true)
                } catch (e: Exception) {
                    // A failure is reported as false, not as an exception; the cause appears only
                    // in Crashlytics and the log.
                    task.trySetResult(false)
                    FirebaseCrashlytics.getInstance()!!.recordException(e)
                    e.printStackTrace()
                }
            }.start()


            return task.task
        }

        fun deleteContributionsSQLite(context: Context, userId: String?): Task<Boolean> {
            var task = TaskCompletionSource<Boolean>()

            Thread {
                try {
                    l0.Y(context).contributionDao().a(userId)
                    task.trySetResult(true)
                } catch (e: Exception) {
                    // As with insert, a failure completes the task with false.
                    task.trySetResult(false)
                    FirebaseCrashlytics.getInstance()!!.recordException(e)
                    e.printStackTrace()
                }
            }.start()


            return task.task
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Contribution> {
            override fun createFromParcel(parcel: Parcel): Contribution {
                return Contribution(parcel)
            }

            // The array starts filled with nulls for the framework to populate.
            override fun newArray(size: Int): Array<Contribution?> {
                return arrayOfNulls(size)
            }
        }
    }
}
