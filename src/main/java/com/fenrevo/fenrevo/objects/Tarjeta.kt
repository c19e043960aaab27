/*
 * Describes a transit card that is stored in a Room table, serialized with Gson, exchanged with
 * Firestore documents and passed between Android components as a Parcelable. The companion helpers
 * open the Room database through l0.Y(context) and run one cardDao() call inside a Thread. They
 * return a Task that the thread completes, and every failure is reported to Crashlytics. toMap and
 * the snapshot constructor are the Firestore pair, while writeToParcel and the Parcel constructor
 * must keep the same field order.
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
import com.google.gson.annotations.SerializedName
import com.microsoft.clarity.d5.l0
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

/**
 * Each property uses one name for its Room column and its Gson key, but the Firestore paths below
 * read and write the date under latest_update_time instead.
 */
@Entity(tableName = "cards")
data class Tarjeta(
    @ColumnInfo(name = "id")
    @PrimaryKey
    @SerializedName("id")
    var id: String,
    @ColumnInfo(name = "name")
    @SerializedName("name")
    var name: String,
    @ColumnInfo(name = "user_id")
    @SerializedName("user_id")
    var userId: String?,
    @ColumnInfo(name = "card_id")
    @SerializedName("card_id")
    var cardId: String?,
    @ColumnInfo(name = "city_id")
    @SerializedName("city_id")
    var cityId: String?,
    @ColumnInfo(name = "balance")
    @SerializedName("balance")
    var balance: Double,
    @ColumnInfo(name = "last_update_time")
    @SerializedName("last_update_time")
    var latestUpdateTime: Date?
) : Parcelable {

    /**
     * The document id becomes id, and the other fields are read by key. A missing name becomes ""
     * and a missing balance becomes 0.0, so a document without a balance yields 0.0. The other
     * fields stay null when absent.
     */
    constructor(documentSnapshot: DocumentSnapshot) : this(
        documentSnapshot.id,
        documentSnapshot.getString("name")?: "",
        documentSnapshot.getString("user_id"),
        documentSnapshot.getString("card_id"),
        documentSnapshot.getString("city_id"),
        documentSnapshot.getDouble("balance") ?: 0.0,
        documentSnapshot.getDate("latest_update_time")
    )

    companion object {
        // Passes cardId, cityId and cardName to cardDao().d and resolves to true on success. On
        // failure it resolves to false after recording the exception, so the task never fails.
        fun updateNameSQLite(context: Context, cardId: String, cityId: String, cardName: String): Task<Boolean> {
            val tcs = TaskCompletionSource<Boolean>()
            val thread = Thread {
                try {
                    l0.Y(context).cardDao().d(cardId, cityId, cardName)
                    tcs.trySetResult(true)
                } catch (e: Exception) {
                    tcs.trySetResult(false)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            thread.run()
            return tcs.task
        }

        // The body runs on a new thread, so the returned task is usually still pending when this
        // returns and callers must attach listeners. A null userID is passed through unchanged,
        // and any error yields false rather than a failed task.
        fun deleteCardsSQLite(context: Context, userID: String?) : Task<Boolean> {
            val tcs = TaskCompletionSource<Boolean>()
            val thread = Thread {
                try {
                    l0.Y(context).cardDao().a(userID)
                    tcs.trySetResult(true)
                } catch (e: Exception) {
                    tcs.trySetResult(false)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            thread.start()
            return tcs.task
        }

        // Unlike the other helpers, a failure completes the task with the exception, so listeners
        // must check isSuccessful before they read the list.
        fun loadCardsSQLite(context: Context, userID: String?) : Task<List<Tarjeta>> {
            val tcs = TaskCompletionSource<List<Tarjeta>>()
            val thread = Thread {
                try {
                    // A successful query sets the result. The catch below records the error and
                    // completes the task with it.
                    tcs.trySetResult(l0.Y(context).cardDao().b(userID))
                } catch (e: Exception) {
                    tcs.trySetException(e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            thread.start()
            return tcs.task
        }

        fun insertCardsSQLite(context: Context, cards: ArrayList<Tarjeta>) : Task<Boolean> {
            val tcs = TaskCompletionSource<Boolean>()
            val thread = Thread {
                try {
                    // toList hands the DAO a new read-only List built from the ArrayList, not the
                    // caller's mutable list.
                    l0.Y(context).cardDao().c(cards.toList())
                    tcs.trySetResult(true)
                } catch (e: Exception) {
                    tcs.trySetResult(false)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            thread.start()
            return tcs.task
        }

        // @JvmField exposes CREATOR as a static field, which the Android Parcelable framework
        // looks up by that name when it rebuilds a Tarjeta.
        @JvmField
        val CREATOR: Parcelable.Creator<Tarjeta> = object : Parcelable.Creator<Tarjeta> {
            override fun createFromParcel(parcel: Parcel): Tarjeta {
                return Tarjeta(parcel)
            }

            override fun newArray(size: Int): Array<Tarjeta?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun toString(): String {
        return "Tarjeta(id=$id, name=$name, userId=$userId, cardId=$cardId, cityId=$cityId, balance=$balance, latestUpdateTime=$latestUpdateTime)"
    }

    /**
     * Nullable fields are stored as they are, so a null stays null.
     * Balance and date keep their types, and the id is left out because it is the document
     * key.
     */
    fun toMap(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        map["name"] = name
        map["card_id"] = cardId
        map["user_id"] = userId
        map["city_id"] = cityId
        map["balance"] = balance
        map["latest_update_time"] = latestUpdateTime

        return map
    }

    /**
     * Compares the same seven properties that the data class uses for hashCode, so equal cards
     * also hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return other is Tarjeta && other.id == this.id &&
                other.name == this.name &&
                other.userId == this.userId &&
                other.cardId == this.cardId &&
                other.cityId == this.cityId &&
                other.balance == this.balance &&
                other.latestUpdateTime == this.latestUpdateTime
    }

    /**
     * Reads the fields in exactly the order that writeToParcel writes them. A null id or name
     * throws NullPointerException through !!. The date travels as a Serializable, so a null date
     * comes back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readSerializable() as Date?
    ) {

    }

    /**
     * Any field added later must be written here and read in the Parcel constructor at the same
     * position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(userId)
        parcel.writeString(cardId)
        parcel.writeString(cityId)
        parcel.writeDouble(balance)
        parcel.writeSerializable(latestUpdateTime)
    }

    override fun describeContents(): Int {
        return 0
    }
}
