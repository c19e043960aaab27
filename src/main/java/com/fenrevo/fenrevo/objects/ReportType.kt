/*
 * Represents one report category that can be built in three ways: from an id alone, from a
 * Firestore document, or from a Parcel. The Firestore constructor picks a display name and option
 * name for the device language, falling back to the plain fields. The Parcel constructor must read
 * fields in exactly the order and encoding that writeToParcel writes them. Equality and hashing
 * use only the id, so copies with the same id match in sets, maps and list lookups, whatever their
 * other fields or selection state.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.DocumentSnapshot
import com.google.gson.annotations.SerializedName
import java.util.Locale

data class ReportType(
    var id: String?,
    var name: String? = "",
    var optionName: String? = "",
    var itHasDuration: Boolean? = false,
    var arrayOptions: ArrayList<String>? = null,
    var arrayTransportationType: ArrayList<Long>? = null,
    var sendPush: Boolean? = false,
    @SerializedName(value = "iconUrl", alternate = ["icon_uri", "icon"])
    var iconUrl: String? = "",
    var intentAction: String? = "",
    var selectArrivals: Boolean? = false,
    var showAffectedRoutes: Boolean? = false,
    var requiredComment: Boolean? = false,
    var isSelected: Boolean = false,
) : Parcelable {
    /**
     * Gives every field other than the id the same defaults as the primary constructor. Because
     * equals looks only at the id, the result can be compared directly against fully loaded
     * instances.
     */
    constructor(
        id: String?,
    ) : this(
        id = id,
        name = "",
        optionName = "",
        itHasDuration = false,
        arrayOptions = null,
        arrayTransportationType = null,
        sendPush = false,
        iconUrl = "",
        intentAction = "",
        selectArrivals = false,
        showAffectedRoutes = false,
        requiredComment = false,
        isSelected = false,
    )

    /**
     * Booleans and strings read with getBoolean or getString become null when the document lacks
     * the field. The two lists start empty and are replaced only when their keys exist.
     */
    constructor(document: DocumentSnapshot) : this(
        id = document.getString("id"),
        itHasDuration = document.getBoolean("it_has_duration"),
        arrayOptions = ArrayList(),
        arrayTransportationType = ArrayList(),
        sendPush = document.getBoolean("send_push"),
        iconUrl = if (document.contains("icon_url")) {
            document.getString("icon_url")
        } else {
            document.getString("icon_uri")
        },
        intentAction = document.getString("intent_action"),
        selectArrivals = document.getBoolean("select_arrivals"),
        showAffectedRoutes = document.getBoolean("show_affected_routes"),
        requiredComment = document.getBoolean("required_comment"),
        isSelected = false,
    ) {
        // With a device language of "es" this reads "name_es" and "option_name_es" when the
        // document has them, otherwise the plain "name" and "option_name".
        val localeNameFieldName = "name_${Locale.getDefault().language}"
        val localeOptionNameFieldName = "option_name_${Locale.getDefault().language}"
        name = if (document.contains(localeNameFieldName)) {
            document.getString(localeNameFieldName)
        } else {
            document.getString("name")
        }
        optionName = if (document.contains(localeOptionNameFieldName)) {
            document.getString(localeOptionNameFieldName)
        } else {
            document.getString("option_name")
        }
        // Only a present key overwrites the empty list; a present key holding null leaves the list
        // null.
        if (document.contains("array_options")) {
            arrayOptions = document.get("array_options") as ArrayList<String>?
        }
        if (document.contains("array_transportation_type")) {
            arrayTransportationType = document.get("array_transportation_type") as ArrayList<Long>?
        }
    }

    /**
     * Two instances with null ids are equal, and differing names or isSelected values do not
     * matter.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ReportType) return false

        return other.id == id
    }

    /**
     * Each nullable Boolean is read as a presence flag followed by its value, so null arrives as
     * 0, true as 1,1 and false as 1,0. Reordering these reads without changing writeToParcel
     * shifts every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readInt() != 0
        },
        parcel.createStringArrayList(),
        if (parcel.readInt() == 0) {
            null
        } else {
            // The list is read as presence flag, size, then that many longs, so [3, 7] arrives as
            // 1, 2, 3, 7.
            val size = parcel.readInt()
            ArrayList<Long>(size).apply {
                var i = 0
                while (i != size) {
                    add(parcel.readLong())
                    i++
                }
            }
        },
        if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readInt() != 0
        },
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readInt() != 0
        },
        if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readInt() != 0
        },
        if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readInt() != 0
        },
        parcel.readInt() != 0,
    )

    /**
     * Hashes the id alone, as equals compares only the id.
     */
    override fun hashCode(): Int {
        return id?.hashCode() ?: 0
    }

    /**
     * The write order here must match the read order in the Parcel constructor; any added field
     * needs a matching step in both places.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        out.writeString(optionName)
        if(itHasDuration == null){
            out.writeInt(0)
        } else{
            out.writeInt(1)
            out.writeInt(if (itHasDuration!!) 1 else 0)
        }
        // writeStringList records a null list itself, so createStringArrayList on the read side
        // returns null again without a separate flag.
        out.writeStringList(arrayOptions)
        if(arrayTransportationType == null){
            out.writeInt(0)
        } else{
            out.writeInt(1)
            out.writeInt(arrayTransportationType!!.size)
            arrayTransportationType!!.forEach{
                out.writeLong(it)
            }
        }
        if(sendPush == null){
            out.writeInt(0)
        } else{
            out.writeInt(1)
            out.writeInt(if (sendPush!!) 1 else 0)
        }
        out.writeString(iconUrl)
        out.writeString(intentAction)
        if(selectArrivals == null){
            out.writeInt(0)
        } else{
            out.writeInt(1)
            out.writeInt(if (selectArrivals!!) 1 else 0)
        }
        if(showAffectedRoutes == null){
            out.writeInt(0)
        } else{
            out.writeInt(1)
            out.writeInt(if (showAffectedRoutes!!) 1 else 0)
        }
        if(requiredComment == null){
            out.writeInt(0)
        } else{
            out.writeInt(1)
            out.writeInt(if (requiredComment!!) 1 else 0)
        }
        out.writeInt(if(isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static field named CREATOR to rebuild instances from a Parcel, so the
     * companion keeps that name.
     */
    companion object CREATOR : Parcelable.Creator<ReportType> {
        override fun createFromParcel(parcel: Parcel): ReportType {
            return ReportType(parcel)
        }

        override fun newArray(size: Int): Array<ReportType?> {
            return arrayOfNulls(size)
        }
    }
}
