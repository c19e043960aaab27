/*
 * Holds one warning level taken from a Firestore document (its id plus two optional long fields)
 * and lets it travel between Android components as a Parcelable. Each nullable long is written as
 * an int flag followed by the value only when present. The creator reads that same sequence back,
 * so writeToParcel and createFromParcel must change together.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.DocumentSnapshot

data class WarningLevel(var id: String?, var ban_duration_ms: Long?, var total_banned_messages: Long?) : Parcelable {

    /**
     * A field absent from the document comes back as null from getLong, so both longs may be null.
     */
    constructor(documentSnapshot: DocumentSnapshot) : this(
            documentSnapshot.id,
            documentSnapshot.getLong("ban_duration_ms"),
            documentSnapshot.getLong("total_banned_messages"))

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        // Flag 0 stands for null; 1 means a long follows, which createFromParcel reads only on a
        // nonzero flag.
        if (ban_duration_ms == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(ban_duration_ms!!)
        }
        if (total_banned_messages == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(total_banned_messages!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WarningLevel> = object : Parcelable.Creator<WarningLevel> {
            // Reads in write order: the id string, then for each long a flag and, when the flag is
            // not 0, the value.
            override fun createFromParcel(parcel: Parcel) = WarningLevel(
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    if (parcel.readInt() == 0) null else parcel.readLong()
            )

            override fun newArray(size: Int) = arrayOfNulls<WarningLevel>(size)
        }
    }
}
