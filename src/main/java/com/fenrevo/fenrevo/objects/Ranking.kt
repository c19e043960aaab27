/*
 * Holds one ranked player entry: photo, id, nickname, numeric score, level details and podium
 * place. Gson maps the photo and level fields from camelCase or snake_case keys, while id,
 * nickname, score and podium use their own names. The object also travels through an Android
 * Parcel.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Ranking (
    @SerializedName(
        value = "photoUrl",
        alternate = ["photo_url"]
    )
    var photoUrl: String?,
    var id: String?,
    var nickname: String?,
    var score: Long,
    @SerializedName(
        value = "levelId",
        alternate = ["level_id"]
    )
    var levelId: String?,
    @SerializedName(
        value = "levelName",
        alternate = ["level_name"]
    )
    var levelName: String?,
    @SerializedName(
        value = "levelScore",
        alternate = ["level_score"]
    )
    var levelScore: String?,
    @SerializedName(
        value = "levelIcon",
        alternate = ["level_icon"]
    )
    var levelIcon: String?,
    @SerializedName(
        value = "levelColor",
        alternate = ["level_color"]
    )
    var levelColor: String?,
    @SerializedName(
        value = "nextScoreLevel",
        alternate = ["next_score_level"]
    )
    var nextScoreLevel: String?,
    var podium: Int
) : android.os.Parcelable {

    /**
     * Reads eleven values in exactly the order writeToParcel writes them: three strings, the Long
     * score, six strings, then the Int podium. Adding or moving a field on one side needs the same
     * change on the other.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt()
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only score and podium are written as numbers. levelScore and nextScoreLevel travel as
     * strings, just as they are declared.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(photoUrl)
        out.writeString(id)
        out.writeString(nickname)
        out.writeLong(score)
        out.writeString(levelId)
        out.writeString(levelName)
        out.writeString(levelScore)
        out.writeString(levelIcon)
        out.writeString(levelColor)
        out.writeString(nextScoreLevel)
        out.writeInt(podium)
    }

    companion object CREATOR : Parcelable.Creator<Ranking> {
        override fun createFromParcel(parcel: Parcel): Ranking {
            return Ranking(parcel)
        }

        override fun newArray(size: Int): Array<Ranking?> {
            return arrayOfNulls(size)
        }
    }

}
