package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * A city's transport card, from the city config ("card_types"): its name, the page that shows it
 * (url), where to recharge it, and the service addresses that read a card's balance and its captcha.
 */
data class CardType(
    @SerializedName(value = "card_type_id", alternate = ["cardTypeId"]) var cardTypeId: Int,
    @SerializedName(value = "name") var name: String?,
    @SerializedName(value = "url") var url: String?,
    @SerializedName(value = "recharge_url", alternate = ["rechargeUrl"]) var rechargeUrl: String?,
    @SerializedName(value = "card_uri_balance", alternate = ["cardUriBalance"]) var cardUriBalance: String?,
    @SerializedName(value = "card_uri_captcha", alternate = ["cardUriCaptcha"]) var cardUriCaptcha: String?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(cardTypeId)
        parcel.writeString(name)
        parcel.writeString(url)
        parcel.writeString(rechargeUrl)
        parcel.writeString(cardUriBalance)
        parcel.writeString(cardUriCaptcha)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CardType> {
        override fun createFromParcel(parcel: Parcel): CardType {
            return CardType(
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<CardType?> {
            return arrayOfNulls(size)
        }
    }
}
