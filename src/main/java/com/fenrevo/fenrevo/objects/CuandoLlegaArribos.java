/*
 * Holds one predicted vehicle arrival taken from a JSON object: minutes to arrival, type, time
 * text, vehicle, position, schedule deviation and last GPS time. It can be parcelled, and it sorts
 * by minutes until arrival, which CuandoLlega uses to pick the soonest vehicle.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CuandoLlegaArribos implements Parcelable, Comparable<CuandoLlegaArribos> {
    private int arriboEnMinutos;
    private String tipo;
    private String horaArribo;
    private String vehiculo;
    private double latitud;
    private double longitud;
    private String desvioHorario;
    private String ultimaFechaHoraGPS;

    /**
     * Keys are read in order and the first missing or mistyped one throws, which is caught. If
     * "vehiculo" is missing, tipo and horaArribo are kept, while latitud and longitud stay 0.0 and
     * later strings stay null.
     */
    public CuandoLlegaArribos(JSONObject object) {
        try {
            arriboEnMinutos = object.getInt("arriboEnMinutos");
            tipo = object.getString("tipo");
            horaArribo = object.getString("horaArribo");
            vehiculo = object.getString("vehiculo");
            latitud = object.getDouble("latitud");
            longitud = object.getDouble("longitud");
            desvioHorario = object.getString("desvioHorario");
            ultimaFechaHoraGPS = object.getString("ultimaFechaHoraGPS");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getArriboEnMinutos() {
        return arriboEnMinutos;
    }

    public String getDesvioHorario() {
        return desvioHorario;
    }

    public String getHoraArribo() {
        return horaArribo;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public String getTipo() {
        return tipo;
    }

    public String getUltimaFechaHoraGPS() {
        return ultimaFechaHoraGPS;
    }

    public String getVehiculo() {
        return vehiculo;
    }

    /**
     * Reads the eight fields in the same order writeToParcel writes them; reordering one side
     * breaks every value after the change.
     */
    public CuandoLlegaArribos(Parcel in) {
        arriboEnMinutos = in.readInt();
        tipo = in.readString();
        horaArribo = in.readString();
        vehiculo = in.readString();
        latitud = in.readDouble();
        longitud = in.readDouble();
        desvioHorario = in.readString();
        ultimaFechaHoraGPS = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild arrivals, including those inside CuandoLlega's
     * parcelled list.
     */
    public static final Creator<CuandoLlegaArribos> CREATOR = new Creator<CuandoLlegaArribos>() {
        @Override
        public CuandoLlegaArribos createFromParcel(Parcel in) {
            return new CuandoLlegaArribos(in);
        }

        @Override
        public CuandoLlegaArribos[] newArray(int size) {
            return new CuandoLlegaArribos[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int comes first, followed by three strings, two doubles and two strings; the Parcel
        // constructor depends on this exact order.
        dest.writeInt(arriboEnMinutos);
        dest.writeString(tipo);
        dest.writeString(horaArribo);
        dest.writeString(vehiculo);
        dest.writeDouble(latitud);
        dest.writeDouble(longitud);
        dest.writeString(desvioHorario);
        dest.writeString(ultimaFechaHoraGPS);
    }

    @Override
    public int compareTo(CuandoLlegaArribos arribos) {
        // Gives a negative result when this arrival is sooner. Example: 3 against 8 gives -5, so
        // an ascending sort puts the 3-minute arrival first and equal minute counts compare as 0.
        return getArriboEnMinutos() - arribos.getArriboEnMinutos();
    }
}
