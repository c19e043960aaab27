/*
 * Holds one GTFS trip forecast parsed from the "Linea" member of a JSON object, with its stops
 * kept in order as ForecastGtfsEstaciones, and moves it through a Parcel. Instances sort by trip
 * id.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForecastGtfs implements Comparable<ForecastGtfs>, Parcelable {

    private String tripId;
    private String routeId;
    private boolean directionId;
    private String startTime;
    private String startDate;
    /**
     * Starts as an empty list, so a failed parse leaves it empty rather than null.
     */
    private ArrayList<ForecastGtfsEstaciones> estaciones = new ArrayList<>();

    /**
     * Not read from JSON; it stays 0 until setTimestamp is called.
     */
    private long timestamp;

    /**
     * A missing key or wrong type is caught and printed. Fields read before it keep their values
     * and the rest stay null; for example, without "Estaciones" the trip and route ids are set and
     * the list stays empty.
     */
    public ForecastGtfs(JSONObject forecast) {
        try {
            JSONObject linea = forecast.getJSONObject("Linea");
            tripId = linea.getString("Trip_Id");
            routeId = linea.getString("Route_Id");

            // A Direction_ID of 0 maps to true; any other value maps to false.
            directionId = linea.getInt("Direction_ID") == 0;

            startTime = linea.getString("start_time");
            startDate = linea.getString("start_time");
            JSONArray estacionesjson = linea.getJSONArray("Estaciones");
            for (int i = 0; i < estacionesjson.length(); i++) {
                ForecastGtfsEstaciones estacion = new ForecastGtfsEstaciones(estacionesjson.getJSONObject(i));
                estaciones.add(estacion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getTripId() {
        return tripId;
    }

    public String getRouteId() {
        return routeId;
    }

    public boolean isDirectionId() {
        return directionId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStartDate() {
        return startDate;
    }

    public ArrayList<ForecastGtfsEstaciones> getEstaciones() {
        return estaciones;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tripId);
        dest.writeString(routeId);
        dest.writeByte((byte) (directionId ? 1 : 0));
        dest.writeString(startTime);
        dest.writeString(startDate);
        // Each stop is written through its own Parcelable form; the Parcel constructor reads it
        // back with readArrayList.
        dest.writeList(estaciones);
        dest.writeLong(timestamp);
    }

    @Override
    public int compareTo(ForecastGtfs o) {
        // Compares trip ids as text, so "10" sorts before "9"; both ids must be non-null.
        return this.getTripId().compareTo(o.getTripId());
    }

    public static final Creator<ForecastGtfs> CREATOR = new Creator<ForecastGtfs>() {
        @Override
        public ForecastGtfs createFromParcel(Parcel in) {
            return new ForecastGtfs(in);
        }

        @Override
        public ForecastGtfs[] newArray(int size) {
            return new ForecastGtfs[size];
        }
    };

    public ForecastGtfs(Parcel in) {
        tripId = in.readString();
        routeId = in.readString();
        directionId = in.readByte() != 0;

        startTime = in.readString();
        startDate = in.readString();
        // Uses the ForecastGtfsEstaciones class loader so the elements are rebuilt as that type;
        // fields are read in the order writeToParcel writes them.
        estaciones = in.readArrayList(ForecastGtfsEstaciones.class.getClassLoader());
        timestamp = in.readLong();
    }
}
