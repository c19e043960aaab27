/*
 * Describes a named neighbourhood with an integer id. It is built from JSON by Gson and passed
 * between Android components as a Parcel.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * For each field, Gson accepts either the primary key or the alternate key. So id or Barrios_ID,
 * and nombre or Nombre, fill the same property.
 */
data class Barrio(
    @SerializedName(value = "id",alternate = ["Barrios_ID"])
    var id: Int,

    @SerializedName(value = "nombre", alternate = ["Nombre"])
    var nombre: String
) : Parcelable {
    /**
     * Returns only the name, so any string conversion shows the plain label.
     */
    override fun toString(): String {
        return nombre
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Barrio) return false

        if (id != other.id) return false
        if (nombre != other.nombre) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + nombre.hashCode()
        return result
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeInt(id)
            writeString(nombre)
        }
    }

    class Creator : Parcelable.Creator<Barrio> {
        override fun createFromParcel(parcel: Parcel): Barrio {
            // Reads the int and then the string, in the order writeToParcel wrote them. The
            // non-null assertion holds because nombre is non-null and so was always written as a
            // real string.
            return Barrio(parcel.readInt(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Barrio?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Barrio> = Creator()
    }
}
