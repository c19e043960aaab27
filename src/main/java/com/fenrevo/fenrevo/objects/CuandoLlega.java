/*
 * Parses an arrival-time response into its line and a list of arrivals, keeping only those whose
 * tipo is "Actualizado". getTime sorts a copy of the arrivals and turns the soonest one's minute
 * count into an absolute time in epoch milliseconds. Only the arrival list survives a Parcel round
 * trip.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class CuandoLlega implements Parcelable {
    private CuandoLlegaLinea linea;
    /**
     * Starts empty, so a response with no kept arrivals still gives an empty list rather than
     * null.
     */
    private ArrayList<CuandoLlegaArribos> arribos = new ArrayList<>();

    /**
     * Any failure is caught and printed, leaving a partial object: if "linea" is missing, linea
     * stays null and arribos stays empty; if arrival three fails, the first two stay.
     */
    public CuandoLlega(JSONObject object) {
        try {
            linea = new CuandoLlegaLinea(object.getJSONObject("linea"));
            JSONArray jsonArribos = object.getJSONArray("arribos");
            for (int i = 0; i < jsonArribos.length(); i++) {
                // Other tipo values are dropped; an entry with no "tipo" throws and ends the loop.
                if (jsonArribos.getJSONObject(i).getString("tipo").equals("Actualizado"))
                    arribos.add(new CuandoLlegaArribos(jsonArribos.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<CuandoLlegaArribos> getArribos() {
        return arribos;
    }

    public CuandoLlegaLinea getLinea() {
        return linea;
    }

    /**
     * Restores only arribos, so linea is null on any copy read from a Parcel.
     */
    public CuandoLlega(Parcel in) {
        arribos = in.readArrayList(CuandoLlegaArribos.class.getClassLoader());
    }

    public static final Creator<CuandoLlega> CREATOR = new Creator<CuandoLlega>() {
        @Override
        public CuandoLlega createFromParcel(Parcel in) {
            return new CuandoLlega(in);
        }

        @Override
        public CuandoLlega[] newArray(int size) {
            return new CuandoLlega[size];
        }
    };

    /**
     * Example: at 10:00:00, with arrivals at 8 and 3 minutes, the sort puts 3 first and the result
     * is 10:03:00. With no arrivals it returns null, and callers must handle that.
     */
    public Long getTime() {
        // Sorts a copy so the stored list keeps its original order.
        ArrayList<CuandoLlegaArribos> arribos = new ArrayList<>(this.arribos);
        Collections.sort(arribos);
        if (!arribos.isEmpty()) {
            // The Calendar is rebuilt from the Date's fields, so the current milliseconds are
            // dropped and the result falls on a whole second.
            Date date = new Date(System.currentTimeMillis());
            // Date.getYear() counts from 1900
            Calendar calendar = new GregorianCalendar(date.getYear() + 1900, date.getMonth(), date.getDate(),
                    date.getHours(), date.getMinutes(), date.getSeconds());
            calendar.add(Calendar.MINUTE, arribos.get(0).getArriboEnMinutos());
            return calendar.getTimeInMillis();
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList and readArrayList must stay paired; linea is not written.
        dest.writeList(arribos);
    }
}
