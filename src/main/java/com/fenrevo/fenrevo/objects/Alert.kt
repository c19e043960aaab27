/*
 * Alert is a single alert record that is stored in the Room table "alerts", passed between Android
 * components as a Parcelable and serialized with kotlinx.serialization. The secondary constructor
 * builds one from a Firestore document and fills absent fields with defaults. The companion's
 * helpers each run a DAO call on a new thread and report the outcome through a Play Services Task.
 * The nested parcelers handle GeoPoint and the Any values that the generated Parcelable code
 * cannot write by itself. Sorting orders alerts by start date, newest first.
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
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.GeoPoint
import com.microsoft.clarity.d5.l0
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import java.util.Date

@Serializable
@Parcelize
@TypeParceler<GeoPoint, Alert.GeoPointParceler>()
/**
 * This parceler applies to the Any values inside the affectedLines maps.
 */
@TypeParceler<Any, Alert.AnyParceler>()
@Entity(tableName = "alerts")
data class Alert(
    /*  0 */ @PrimaryKey(autoGenerate = true)
    val id: Long,

    /*  1 */ @ColumnInfo(name = "alert_id")
    var alertId: String,

    /*  2 */ @ColumnInfo(name = "city_id")
    var cityId: String?,

    /*  3 */ @ColumnInfo(name = "alert_type")
    var alertType: String?,
    /*  4 */ @ColumnInfo(name = "address")
    var address: String?,
    /*  5 */ @ColumnInfo(name = "icon")
    var icon: String?,
    /*  6 */ @ColumnInfo(name = "alert_type_name")
    var alertTypeName: String?,
    /*  7 */ @ColumnInfo(name = "picture_uri")
    var pictureUri: String?,
    /*  8 */ @ColumnInfo(name = "highlighted")
    var isHighlighted: Boolean,
    /*  9 */ @ColumnInfo(name = "content")
    var content: String?,
    /* 10 */ @ColumnInfo(name = "title")
    var title: String?,
    /* 11 */ @ColumnInfo(name = "created_at")
    var createdAt: @Contextual Date,
    /* 12 */ @ColumnInfo(name = "date_from")
    var dateFrom: @Contextual Date,
    /* 13 */ @ColumnInfo(name = "date_to")
    var dateTo: @Contextual Date,
    /* 14 */ @ColumnInfo(name = "last_modification_time")
    var lastModificationTime: @Contextual Date,

    /* 15 */ @ColumnInfo(name = "enabled")
    var isEnabled: Boolean = false,

    /* 16 */ @ColumnInfo(name = "link")
    var link: String?,

    /* 17 */ @ColumnInfo(name = "send_push")
    var isSendPush: Boolean = false,

    /* 18 */ @ColumnInfo(name = "provisional_route")
    var provisionalRoute: String?,

    /* 19 */ @ColumnInfo(name = "affected_lines")
    var affectedLines: List<Map<String, @Contextual Any>?>?,

    /* 20 */ @ColumnInfo(name = "location")
    var location: @Contextual GeoPoint

) : Parcelable, Comparable<Alert> {

    // The id is 0, which lets Room's autoGenerate assign a key on insert. Absent strings become
    // "", and absent booleans become false. Absent createdAt, dateFrom and dateTo become the
    // epoch, but an absent lastModificationTime becomes the current time. A missing affected_lines
    // field gives null.
    constructor(snapshot: DocumentSnapshot?) : this(
        0,
        snapshot?.id ?: "",

        snapshot?.getString("city_id") ?: "",

        snapshot?.getString("alert_type") ?: "", //alertType
        snapshot?.getString("address") ?: "", //address
        snapshot?.getString("icon") ?: "", //icon
        snapshot?.getString("alert_type_name") ?: "", //alertTypeName
        snapshot?.getString("picture_uri") ?: "",
        snapshot?.getBoolean("highlighted") ?: false,
        snapshot?.getString("content") ?: "", //content
        snapshot?.getString("title") ?: "", //title
        snapshot?.getDate("created_at") ?: Date(0),
        snapshot?.getDate("date_from") ?: Date(0),
        snapshot?.getDate("date_to") ?: Date(0),
        snapshot?.getDate("last_modification_time") ?: Date(),
        snapshot?.getBoolean("enabled") ?: false,
        snapshot?.getString("link") ?: "",
        snapshot?.getBoolean("send_push") ?: false,
        snapshot?.getString("provisional_route") ?: "",

        snapshot?.get("affected_lines") as List<Map<String, Any>?>?,

        snapshot?.get("location") as GeoPoint
    )

    companion object {

        // Each call starts its own thread and returns the pending task at once. The task later
        // completes with the list that alertDao().b(query) returns.
        fun loadAlertsSQLite(context: Context?, query: String?): Task<List<Alert>> {
            val source = TaskCompletionSource<List<Alert>>()
            val thread = Thread {
                try {
                    val db = l0.Y(context)
                    val alerts = db.alertDao().b(query)
                    source.trySetResult(alerts)
                } catch (e: Exception) {
                    // On failure the error is recorded and the task fails with it.
                    source.trySetException(e)
                    FirebaseCrashlytics.getInstance()
                        .recordException(e)
                    e.printStackTrace()
                }
            }
            thread.start()
            return source.task
        }

        // On any exception the task still succeeds, with false, so callers must check the boolean
        // rather than listen for failure.
        fun insertAlertsSQLite(context: Context?, alerts: ArrayList<Alert>): Task<Boolean>{
            val source = TaskCompletionSource<Boolean>()
            val thread = Thread {
                try {
                    val db = l0.Y(context)
                    // The ArrayList is passed as a read-only List copy.
                    db.alertDao().c(alerts.toList())
                    source.trySetResult(true)
                } catch (e: Exception) {
                    source.trySetResult(false)
                    FirebaseCrashlytics.getInstance()
                        .recordException(e)
                    e.printStackTrace()
                }
            }
            thread.start()
            return source.task
        }

        // Like the insert helper, this reports failure as a false result, never as a failed task.
        fun deleteAlertsSQLite(context: Context?, query: String?): Task<Boolean> {
            val source = TaskCompletionSource<Boolean>()
            val thread = Thread {
                try {
                    val db = l0.Y(context)
                    db.alertDao().a(query)
                    source.trySetResult(true)
                } catch (e: Exception) {
                    source.trySetResult(false)
                    FirebaseCrashlytics.getInstance()
                        .recordException(e)
                    e.printStackTrace()
                }
            }
            thread.start()
            return source.task
        }

    }

    // Parcels a GeoPoint as its latitude followed by its longitude.
    object GeoPointParceler : Parceler<GeoPoint> {
        /**
         * Kotlin evaluates arguments left to right, so the first double read becomes the latitude,
         * which matches the order write uses.
         */
        override fun create(parcel: Parcel): GeoPoint {
            return GeoPoint(parcel.readDouble(), parcel.readDouble())
        }

        override fun GeoPoint.write(parcel: Parcel, flags: Int) {
            parcel.writeDouble(latitude)
            parcel.writeDouble(longitude)
        }
    }

    // Parcels the values of affectedLines' maps with Parcel.writeValue.
    object AnyParceler : Parceler<Any> {
        /**
         * The !! means a null value in the parcel throws here, so the parcel must carry a non-null
         * value at this position.
         */
        override fun create(parcel: Parcel): Any = parcel.readValue(Any::class.java.classLoader)!!

        override fun Any.write(parcel: Parcel, flags: Int) = parcel.writeValue(this)
    }

    // The arguments are reversed so that sorting puts later start dates first. For example, if
    // this alert's dateFrom is 2000 ms and the other's is 1000 ms, the comparison gives a negative
    // result, so this alert comes first.
    override fun compareTo(other: Alert): Int {
        return other.dateFrom.compareTo(this.dateFrom)
    }

}
