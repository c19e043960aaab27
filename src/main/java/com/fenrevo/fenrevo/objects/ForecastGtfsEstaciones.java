/*
 * One stop of a trip forecast: stop id and name, plus arrival and departure entries parsed from
 * JSON. Route id and direction are not read from JSON and are filled only through their setters.
 * The Parcel form nests arrival and departure as Parcelables, and instances sort by stop id.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ForecastGtfsEstaciones implements Comparable<ForecastGtfsEstaciones>, Parcelable {

    private String stopId;
    private String stopName;
    private ForecastGtfsArrival arrival;
    private ForecastGtfsArrival departure;

    private String routeId;
    private boolean directionId;

    /**
     * Exceptions are caught and printed; if "arrival" is missing, both arrival and departure stay
     * null. routeId stays null and directionId false here.
     */
    public ForecastGtfsEstaciones(JSONObject json) {
        try {
            stopId = json.getString("stop_id");
            stopName = json.getString("stop_name");

            arrival = new ForecastGtfsArrival(json.getJSONObject("arrival"));
            departure = new ForecastGtfsArrival(json.getJSONObject("departure"));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public ForecastGtfsEstaciones(Parcel in) {
        stopId = in.readString();
        stopName = in.readString();
        // Reads the nested entries in the order writeToParcel writes them; a null written by
        // writeParcelable reads back as null.
        arrival = in.readParcelable(getClass().getClassLoader());
        departure = in.readParcelable(getClass().getClassLoader());
        routeId = in.readString();
        directionId = in.readByte() !=0;
    }

    public static final Creator<ForecastGtfsEstaciones> CREATOR = new Creator<ForecastGtfsEstaciones>() {
        @Override
        public ForecastGtfsEstaciones createFromParcel(Parcel in) {
            return new ForecastGtfsEstaciones(in);
        }

        @Override
        public ForecastGtfsEstaciones[] newArray(int size) {
            return new ForecastGtfsEstaciones[size];
        }
    };

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setDirectionId(boolean directionId) {
        this.directionId = directionId;
    }

    public String getStopId() {
        return stopId;
    }

    public String getStopName() {
        return stopName;
    }

    public ForecastGtfsArrival getArrival() {
        return arrival;
    }

    public ForecastGtfsArrival getDeparture() {
        return departure;
    }

    public String getRouteId() {
        return routeId;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getDirectionId() {
        return directionId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stopId);
        dest.writeString(stopName);
        dest.writeParcelable(arrival, flags);
        dest.writeParcelable(departure, flags);
        dest.writeString(routeId);
        dest.writeByte((byte) (directionId ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(ForecastGtfsEstaciones o) {
        // Compares stop ids as text; both ids must be non-null.
        return this.getStopId().compareTo(o.getStopId());
    }
}
