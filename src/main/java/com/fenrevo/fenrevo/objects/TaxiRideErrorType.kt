/*
 * Enumerates three taxi ride error cases and lets them travel in a Parcel as their constant name.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable

enum class TaxiRideErrorType: Parcelable {
    DIFFERENT_ZONES,
    DROPOFF_OUTSIDE_THE_COVERAGE_AREA,
    PICKUP_OUTSIDE_THE_COVERAGE_AREA;

    companion object CREATOR: Parcelable.Creator<TaxiRideErrorType> {
        override fun createFromParcel(parcel: Parcel): TaxiRideErrorType
            = TaxiRideErrorType.valueOf(parcel.readString()!!)

        override fun newArray(size: Int): Array<TaxiRideErrorType?>
            = arrayOfNulls(size)
    }

    /**
     * Only the name is written, so renaming a constant makes valueOf throw
     * IllegalArgumentException for parcels that still hold the old name.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }
}
