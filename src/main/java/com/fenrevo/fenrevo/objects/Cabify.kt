/*
 * Extends SearchResult with a transport type, a total price and currency texts, and makes the
 * whole object Parcelable. writeToParcel lets SearchResult write its own fields first. The parcel
 * constructor then calls super(parcel) to read those back before it reads the added fields, so
 * both sides must keep this order. CREATOR just delegates to that constructor.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable

import androidx.core.os.ParcelCompat

class Cabify : SearchResult, Parcelable {
    /**
     * Declared nullable because the parcel constructor can read back null, even though the primary
     * constructor takes a non-null TransportType.
     */
    var transportType: TransportType?
    var totalPrice: Int?
    var currency: String?
    var currencySymbol: String?
    var priceFormatted: String?

    // mode is required but not forwarded; the remaining SearchResult arguments keep their defaults
    constructor(
        startTime: Long,
        endTime: Long,
        duration: Long,
        distance: Double,
        waitTime: Long,
        fare: Fare?,
        mode: String,
        legs: ArrayList<Leg>,
        transfers: Int,
        transportType: TransportType,
        totalPrice: Int?,
        currency: String?,
        currencySymbol: String?,
        priceFormatted: String?,
    ) : super(
        startTime,
        endTime,
        duration,
        distance,
        waitTime,
        fare,
        legs,
        transfers
    ) {
        this.transportType = transportType
        this.totalPrice = totalPrice
        this.currency = currency
        this.currencySymbol = currencySymbol
        this.priceFormatted = priceFormatted
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        // A null transportType is written as a null marker, which readParcelable later returns as
        // null.
        parcel.writeParcelable(transportType, flags)
        // a missing price is written as -1
        parcel.writeInt(totalPrice?.toInt() ?: -1)
        parcel.writeString(currency)
        parcel.writeString(currencySymbol)
        parcel.writeString(priceFormatted)
    }

    constructor(parcel: Parcel) : super(parcel) {
        transportType = ParcelCompat.readParcelable(parcel, TransportType::class.java.classLoader, TransportType::class.java)
        // Turns the -1 marker back into null; for example, a price of 250 reads back as 250, while
        // a missing price reads back as null.
        totalPrice = parcel.readInt().takeIf { it != -1 }
        currency = parcel.readString()
        currencySymbol = parcel.readString()
        priceFormatted = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Cabify> {
        override fun createFromParcel(parcel: Parcel): Cabify {
            return Cabify(parcel)
        }

        override fun newArray(size: Int): Array<Cabify?> {
            return arrayOfNulls(size)
        }
    }
}
