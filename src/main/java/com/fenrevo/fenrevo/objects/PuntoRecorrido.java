/*
 * Holds one route point: two coordinate strings, an order value, several id fields and several
 * boolean flags. Gson fills it from JSON keyed in camel case or in the capitalised and underscored
 * alternates, and the constructors fill it directly. Parcelling round-trips all eleven fields in
 * one fixed order. getLatLng turns the coordinate strings into a LatLng. equals treats two points
 * as the same when their coordinate strings and recorridosDetalleId match.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class PuntoRecorrido implements Parcelable {
    boolean esPunto;
    /**
     * Coordinates are kept as text and parsed only in getLatLng. The alternate lets Gson also read
     * "Latitud".
     */
    @SerializedName(value = "latitud", alternate = {"Latitud"})
    String latitud;
    @SerializedName(value = "longitud", alternate = "Longitud")
    String longitud;
    @SerializedName(value = "orden", alternate = "Orden")
    long orden;
    @SerializedName(value = "paradaRecorridosIdCercano", alternate = "ParadasRecorridos_ID_Cercano")
    long paradaRecorridosIdCercano;
    @SerializedName(value = "recorridosId", alternate = "Recorridos_ID")
    String recorridosId;
    @SerializedName(value = "recorridosDetalleId", alternate = "RecorridosDetalle_ID")
    long recorridosDetalleId;
    @SerializedName(value = "vigente", alternate = "Vigente")
    boolean vigente;
    @SerializedName(value = "userPoint", alternate = "User_Point")
    boolean userPoint;
    @SerializedName(value = "lastPointMoved", alternate = "Last_Point_Moved")
    boolean lastPointMoved;
    /**
     * Defaults to "FenreVo" unless Gson or setProvider replaces it. Parcelling preserves the
     * current value.
     */
    String provider = "FenreVo";

    /**
     * Leaves userPoint and lastPointMoved false and provider at its default.
     */
    public PuntoRecorrido(boolean esPunto, String latitud, String longitud, long orden, long paradaRecorridosIdCercano, String recorridosId, long recorridosDetalleId, boolean vigente) {
        this.esPunto = esPunto;
        this.latitud = latitud;
        this.longitud = longitud;
        this.orden = orden;
        this.paradaRecorridosIdCercano = paradaRecorridosIdCercano;
        this.recorridosId = recorridosId;
        this.recorridosDetalleId = recorridosDetalleId;
        this.vigente = vigente;
    }

    /**
     * Does the same as the constructor above but also sets userPoint. lastPointMoved still starts
     * false.
     */
    public PuntoRecorrido(boolean esPunto, String latitud, String longitud, long orden, long paradaRecorridosIdCercano, String recorridosId, long recorridosDetalleId, boolean vigente, boolean userPoint) {
        this.esPunto = esPunto;
        this.latitud = latitud;
        this.longitud = longitud;
        this.orden = orden;
        this.paradaRecorridosIdCercano = paradaRecorridosIdCercano;
        this.recorridosId = recorridosId;
        this.recorridosDetalleId = recorridosDetalleId;
        this.vigente = vigente;
        this.userPoint = userPoint;
    }

    public boolean isEsPunto() {
        return esPunto;
    }

    public String getLatitud() {
        return latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public long getOrden() {
        return orden;
    }

    public long getParadaRecorridosIdCercano() {
        return paradaRecorridosIdCercano;
    }

    public String getRecorridosId() {
        return recorridosId;
    }

    public long getRecorridosDetalleId() {
        return recorridosDetalleId;
    }

    public boolean isVigente() {
        return vigente;
    }

    public void setEsPunto(boolean esPunto) {
        this.esPunto = esPunto;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public void setOrden(long orden) {
        this.orden = orden;
    }

    public void setParadaRecorridosIdCercano(long paradaRecorridosIdCercano) {
        this.paradaRecorridosIdCercano = paradaRecorridosIdCercano;
    }

    public void setRecorridosId(String recorridosId) {
        this.recorridosId = recorridosId;
    }

    public void setRecorridosDetalleId(long recorridosDetalleId) {
        this.recorridosDetalleId = recorridosDetalleId;
    }

    public void setVigente(boolean vigente) {
        this.vigente = vigente;
    }

    public boolean isUserPoint() {
        return userPoint;
    }

    public boolean isLastPointMoved() {
        return lastPointMoved;
    }

    public void setLastPointMoved(boolean lastPointMoved) {
        this.lastPointMoved = lastPointMoved;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setUserPoint(boolean userPoint) {
        this.userPoint = userPoint;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (esPunto ? 1 : 0));
        parcel.writeString(latitud);
        parcel.writeString(longitud);
        parcel.writeLong(orden);
        parcel.writeLong(paradaRecorridosIdCercano);
        parcel.writeString(recorridosId);
        parcel.writeLong(recorridosDetalleId);
        parcel.writeByte((byte) (vigente ? 1 : 0));
        parcel.writeByte((byte) (userPoint ? 1 : 0));
        parcel.writeByte((byte) (lastPointMoved ? 1 : 0));
        parcel.writeString(provider);
    }

    public PuntoRecorrido(Parcel parcel) {
        esPunto = parcel.readByte() != 0;
        latitud = parcel.readString();
        longitud = parcel.readString();
        orden = parcel.readLong();
        paradaRecorridosIdCercano = parcel.readLong();
        recorridosId = parcel.readString();
        recorridosDetalleId = parcel.readLong();
        vigente = parcel.readByte() != 0;
        userPoint = parcel.readByte() != 0;
        lastPointMoved = parcel.readByte() != 0;
        provider = parcel.readString();
    }

    public static final Creator<PuntoRecorrido> CREATOR = new Creator<PuntoRecorrido>() {
        @Override
        public PuntoRecorrido createFromParcel(Parcel parcel) {
            return new PuntoRecorrido(parcel);
        }

        @Override
        public PuntoRecorrido[] newArray(int i) {
            return new PuntoRecorrido[i];
        }
    };

    public LatLng getLatLng() {
        // Returns null unless both strings are set. Double.valueOf parses text such as "-34.6" and
        // "-58.4" into LatLng(-34.6, -58.4). A non-numeric string throws NumberFormatException to
        // the caller.
        if (this.latitud != null && this.longitud != null) {
            return new LatLng(Double.valueOf(this.latitud), Double.valueOf(this.longitud));
        }
        return null;
    }

    @Override
    public String toString() {
        return "PuntoRecorrido{" +
                "esPunto=" + esPunto +
                ", latitud='" + latitud + '\'' +
                ", longitud='" + longitud + '\'' +
                ", orden=" + orden +
                ", paradaRecorridosIdCercano=" + paradaRecorridosIdCercano +
                ", recorridosId=" + recorridosId +
                ", recorridosDetalleId=" + recorridosDetalleId +
                ", vigente=" + vigente +
                '}';
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof PuntoRecorrido) {
            PuntoRecorrido puntoRecorrido = (PuntoRecorrido) obj;

            return this.latitud.equals(puntoRecorrido.getLatitud()) &&
                    this.longitud.equals(puntoRecorrido.getLongitud()) &&
                    this.recorridosDetalleId == puntoRecorrido.getRecorridosDetalleId();
        }
        return false;
    }
}
