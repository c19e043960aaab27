/*
 * Describes a mission that Room stores in the missions table, that can be built from a Firestore
 * document, and that is passed between Android components as a Parcelable. Firestore data comes in
 * through the secondary constructor, and writeToParcel and CREATOR carry every field in one fixed
 * order. equals and hashCode depend on mission_id alone, while sorting depends on order alone.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.firebase.firestore.QueryDocumentSnapshot

@Entity(tableName = "missions")
data class Mission(

    @PrimaryKey(autoGenerate = true) var id: Long,
    @ColumnInfo(name = "mission_id") var mission_id: String,
    @ColumnInfo(name = "title") var title: String,
    @ColumnInfo(name = "reward_points") var reward_points: Int = 0,
    @ColumnInfo(name = "current_progress_value") var current_progress_value: Int = 0,

    @ColumnInfo(name = "completed_value") var completed_value: Int,
    @ColumnInfo(name = "campaign_id") var campaign_id: String?,
    @ColumnInfo(name = "campaign_name") var campaign_name: String?,
    @ColumnInfo(name = "needed_action") var needed_action: String,

    @ColumnInfo(name = "claimed") var claimed: Boolean = false,
    @ColumnInfo(name = "campaign_missions_count") var campaign_missions_count: Int = 1,
    @ColumnInfo(name = "icon_uri") var icon_uri: String = "",
    @ColumnInfo(name = "color") var color: String = "#FF000000",
    @ColumnInfo(name = "enabled") var enabled: Boolean = true,
    @ColumnInfo(name = "start_link") var start_link: String? = "",
    @ColumnInfo(name = "order") var order: Int = 0

)  : Parcelable , Comparable<Mission>{

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Mission> = object : Parcelable.Creator<Mission> {
            override fun createFromParcel(parcel: Parcel): Mission {
                // Reads values in exactly the order writeToParcel writes them, so any change to
                // one sequence must be made in the other as well. A boolean arrives as an int, and
                // any non-zero value means true; only campaign_id, campaign_name and start_link
                // are read without !!.
                return Mission(
                    parcel.readLong() ,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()!!,

                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,

                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readInt()) }

            override fun newArray(i: Int): Array<Mission?> {
                return arrayOfNulls(i)
            }
        }

    }


    /**
     * Builds a mission from a Firestore snapshot, using the document id as mission_id and 0 as id
     * so that Room generates the key on insert. Missing fields fall back to defaults, and a null
     * snapshot gives an all-default mission. Numbers are read as Long and narrowed with toInt.
     * Missing campaign fields become empty strings rather than null, and a missing order becomes
     * 1.
     */
    constructor(doc : QueryDocumentSnapshot?)
            : this( 0L,
                    doc?.id ?: "",
                    doc?.getString("title") ?: "",
                    doc?.getLong("reward_points")?.toInt() ?: 0,
                    doc?.getLong("current_progress_value")?.toInt() ?: 0,
                    doc?.getLong("completed_value")?.toInt() ?: 0,
                    doc?.getString("campaign_id") ?: "",
                    doc?.getString("campaign_name") ?: "",

                    doc?.getString("needed_action") ?: "",
                    doc?.getBoolean("claimed") ?: false,
                    doc?.getLong("campaign_missions_count")?.toInt() ?: 1,
                    doc?.getString("icon_uri") ?: "",
                    doc?.getString("color") ?: "#FF000000",
                    doc?.getBoolean("enabled") ?: true,
                    doc?.getString("start_link") ?: "",
                    doc?.getLong("order")?.toInt() ?: 1)


    // Missions are considered equal when they share the same mission_id
    override fun equals(other: Any?): Boolean
    {
        // Two missions with the same mission_id but different progress or claimed state therefore
        // count as equal in sets, maps and list comparisons.
        return (other is Mission && other.mission_id == (this.mission_id))
    }

    override fun hashCode(): Int
    {
        return mission_id.hashCode()
    }




    /**
     * Sorts in ascending order: a mission with order 2 compared against one with order 5 returns
     * -3 and comes first. Missions with equal order compare as 0 even when their mission_ids
     * differ.
     */
    override fun compareTo(other: Mission): Int {
        return this.order - other.order;
    }




    override fun describeContents(): Int {
        return 0
    }


    /**
     * Writes each boolean as 1 or 0, and writes the fields in the same sequence that CREATOR reads
     * them.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(mission_id)
        out.writeString(title)
        out.writeInt(reward_points)
        out.writeInt(current_progress_value)

        out.writeInt(completed_value)
        out.writeString(campaign_id)
        out.writeString(campaign_name)
        out.writeString(needed_action)

        out.writeInt(if(claimed) 1 else 0)
        out.writeInt(campaign_missions_count)
        out.writeString(icon_uri)
        out.writeString(color)
        out.writeInt(if(enabled) 1 else 0)
        out.writeString(start_link)
        out.writeInt(order)
    }

}
