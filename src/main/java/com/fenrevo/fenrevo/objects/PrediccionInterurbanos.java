/*
 * Holds a stop's code, reference description and coordinates, filled by Gson from JSON or by the
 * constructors. Each @SerializedName accepts two spellings of its key when reading, so both
 * camel-case and capitalised payloads map onto the same fields. toString returns only the
 * description, and parcelling carries all four fields.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PrediccionInterurbanos implements Parcelable {
    public PrediccionInterurbanos(String codigoParada, String descripcionReferencia, Double lat, Double lon) {
        this.codigoParada = codigoParada;
        this.descripcionReferencia = descripcionReferencia;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Gson reads "codigoParada" or "CodigoParada" into this field and writes it under
     * "codigoParada". The fields below follow the same pattern, except that lat also reads
     * "Latitud" and lon also reads "Longitud".
     */
    @SerializedName(value = "codigoParada", alternate = {"CodigoParada"})
    String codigoParada;
    @SerializedName(value = "descripcionReferencia", alternate = {"DescripcionReferencia"})
    String descripcionReferencia;
    /**
     * lat and lon are boxed Doubles, so a missing key leaves null rather than 0.0.
     */
    @SerializedName(value = "lat", alternate = {"Latitud"})
    Double lat;
    @SerializedName(value = "lon", alternate = {"Longitud"})
    Double lon;


    public String getCodigoParada() {
        return codigoParada;
    }

    public String getDescripcionReferencia() {
        return descripcionReferencia;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setCodigoParada(String codigoParada) {
        this.codigoParada = codigoParada;
    }

    public void setDescripcionReferencia(String descripcionReferencia) {
        this.descripcionReferencia = descripcionReferencia;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    @Override
    public String toString() {
        return descripcionReferencia;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The code, description, lat and lon go through the Parcel. lat and lon may be null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(codigoParada);
        parcel.writeString(descripcionReferencia);
        parcel.writeValue(lat);
        parcel.writeValue(lon);
    }

    /**
     * Reads in the order writeToParcel writes. readValue pairs with writeValue, which stores a
     * type tag with each value. The cast back to Double holds because only Doubles or null were
     * written.
     */
    public PrediccionInterurbanos(Parcel parcel) {
        codigoParada = parcel.readString();
        descripcionReferencia = parcel.readString();
        lat = (Double) parcel.readValue(Double.class.getClassLoader());
        lon = (Double) parcel.readValue(Double.class.getClassLoader());
    }

    public static final Creator<PrediccionInterurbanos> CREATOR = new Creator<PrediccionInterurbanos>() {
        @Override
        public PrediccionInterurbanos createFromParcel(Parcel parcel) {
            return new PrediccionInterurbanos(parcel);
        }

        @Override
        public PrediccionInterurbanos[] newArray(int i) {
            return new PrediccionInterurbanos[i];
        }
    };
}
