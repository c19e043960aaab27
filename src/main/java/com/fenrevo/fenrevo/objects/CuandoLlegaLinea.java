/*
 * Holds the description of one line taken from the "linea" JSON object: ids, company name, full
 * and short names, a code and a color, all kept as strings. It can be parcelled; the Parcel
 * constructor and writeToParcel use the same seven-field order.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CuandoLlegaLinea implements Parcelable {
    private String id;
    private String idEmpresa;
    private String nombreEmpresa;
    private String nombre;
    private String nombreCorto;
    private String codigoEMR;
    private String color;

    /**
     * Reads each key with getString in order; the first missing key throws, which is caught and
     * printed, so that field and every later one stay null while earlier ones keep their values.
     */
    public CuandoLlegaLinea(JSONObject object) {
        try {
            id = object.getString("id");
            idEmpresa = object.getString("idEmpresa");
            nombreEmpresa = object.getString("nombreEmpresa");
            nombre = object.getString("nombre");
            nombreCorto = object.getString("nombreCorto");
            codigoEMR = object.getString("codigoEMR");
            color = object.getString("color");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCodigoEMR() {
        return codigoEMR;
    }

    public String getColor() {
        return color;
    }

    public String getId() {
        return id;
    }

    public String getIdEmpresa() {
        return idEmpresa;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNombreCorto() {
        return nombreCorto;
    }

    public String getNombreEmpresa() {
        return nombreEmpresa;
    }

    /**
     * Field order here must match writeToParcel exactly, because a Parcel has no field names and a
     * shift would put, for example, the name into the company id.
     */
    public CuandoLlegaLinea(Parcel in) {
        id = in.readString();
        idEmpresa = in.readString();
        nombreEmpresa = in.readString();
        nombre = in.readString();
        nombreCorto = in.readString();
        codigoEMR = in.readString();
        color = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild lines and arrays of them from a Parcel.
     */
    public static final Creator<CuandoLlegaLinea> CREATOR = new Creator<CuandoLlegaLinea>() {
        @Override
        public CuandoLlegaLinea createFromParcel(Parcel in) {
            return new CuandoLlegaLinea(in);
        }

        @Override
        public CuandoLlegaLinea[] newArray(int size) {
            return new CuandoLlegaLinea[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each of the seven fields is written as a string, null included, matching the
        // constructor's read order.
        dest.writeString(id);
        dest.writeString(idEmpresa);
        dest.writeString(nombreEmpresa);
        dest.writeString(nombre);
        dest.writeString(nombreCorto);
        dest.writeString(codigoEMR);
        dest.writeString(color);
    }
}
