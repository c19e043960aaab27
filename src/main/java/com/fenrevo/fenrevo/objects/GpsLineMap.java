/*
 * Holds a code, a provider code and a name, built from a JSON object, from three strings or from a
 * Parcel. The JSON path strips spaces and lets any key be missing. The string constructor stores
 * its arguments unchanged, so the two paths can give different text for the same input. Parcelling
 * writes and reads the three strings in one fixed order through writeToParcel and the Parcel
 * constructor.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class GpsLineMap implements Parcelable {
    private String codigo;
    private String codigo_prov;
    private String nombre;

    public GpsLineMap(JSONObject lineJson) {
        // Each key is optional, and a missing one leaves its field null. replaceAll(" ", "")
        // removes every space character but not tabs or other whitespace, so "L 12 A" becomes
        // "L12A". A failure is printed and swallowed, and any fields already set keep their
        // values.
        try {
            if (lineJson.has("codigo")) {
                this.codigo = lineJson.getString("codigo").replaceAll(" ", "");
            }
            if (lineJson.has("nombre")) {
                this.nombre = lineJson.getString("nombre").replaceAll(" ", "");
            }
            if (lineJson.has("codigo_prov")) {
                this.codigo_prov = lineJson.getString("codigo_prov").replaceAll(" ", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the values as given, with no space stripping.
     */
    public GpsLineMap(String codigo, String codigo_prov, String nombre) {
        this.codigo = codigo;
        this.codigo_prov = codigo_prov;
        this.nombre = nombre;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getCodigo_prov() {
        return codigo_prov;
    }

    public String getNombre() {
        return nombre;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setCodigo_prov(String codigo_prov) {
        this.codigo_prov = codigo_prov;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return "GpsLineMap{" +
                "codigo='" + codigo + '\'' +
                ", codigo_prov='" + codigo_prov + '\'' +
                ", nombre='" + nombre + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(codigo);
        parcel.writeString(codigo_prov);
        parcel.writeString(nombre);
    }

    public GpsLineMap(Parcel parcel) {
        codigo = parcel.readString();
        codigo_prov = parcel.readString();
        nombre = parcel.readString();
    }

    public static final Creator<GpsLineMap> CREATOR = new Creator<GpsLineMap>() {
        @Override
        public GpsLineMap createFromParcel(Parcel parcel) {
            return new GpsLineMap(parcel);
        }

        @Override
        public GpsLineMap[] newArray(int i) {
            return new GpsLineMap[i];
        }
    };
}
