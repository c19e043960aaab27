/*
 * Holds an action type built from a Firestore document and lets it pass between Android components
 * as a Parcelable. The snapshot constructor copies document fields into properties. writeToParcel
 * and createFromParcel must keep the same field order: four strings, then the two longs.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.DocumentSnapshot

data class ActionType(
    var id: String?,
    var icon_uri: String?,
    var name: String?,
    var color: String?,
    var pendingScore: Long,
    var mergedScore: Long
) : Parcelable {


    /**
     * The document id becomes id, absent score fields fall back to 0, and absent string fields
     * stay null.
     */
    constructor(documentSnapshot: DocumentSnapshot) : this(
        documentSnapshot.id,
        documentSnapshot.getString("icon"),
        documentSnapshot.getString("name"),
        documentSnapshot.getString("color"),
        documentSnapshot.getLong("pending_score") ?: 0L,
        documentSnapshot.getLong("merged_score") ?: 0L
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {

        out.writeString(id)
        out.writeString(icon_uri)
        out.writeString(name)
        out.writeString(color)
        out.writeLong(pendingScore)
        out.writeLong(mergedScore)
    }

    companion object CREATOR : Parcelable.Creator<ActionType> {

        override fun createFromParcel(parcel: Parcel): ActionType {
            // Reads in the exact order writeToParcel wrote, so moving a line in either method
            // would put values into the wrong fields.
            return ActionType(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readLong(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<ActionType?> {
            return arrayOfNulls(size)
        }
    }
}
