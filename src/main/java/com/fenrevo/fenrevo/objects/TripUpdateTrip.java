/*
 * Holds the trip id and route id that a trip update refers to. Both are read from a JSON object
 * and parcelled as two strings. writeToParcel and the Parcel constructor must keep tripId before
 * routeId.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TripUpdateTrip implements Parcelable {

    public static final Creator<TripUpdateTrip> CREATOR =
        new Creator<TripUpdateTrip>() {

        @Override
        public TripUpdateTrip createFromParcel(Parcel source) {
            return new TripUpdateTrip(source);
        }

        @Override
        public TripUpdateTrip[] newArray(int size) {
            return new TripUpdateTrip[size];
        }
    };

    public String getRouteId() {
        return routeId;
    }

    private String routeId;

    public String getTripId() {
        return tripId;
    }

    private String tripId;

    /**
     * If "trip_id" is missing, the exception is printed and swallowed and both fields stay null.
     * If only "route_id" is missing, tripId is kept and routeId stays null.
     */
    public TripUpdateTrip(JSONObject jsonObject) {
        try {
            tripId = jsonObject.getString("trip_id");
            routeId = jsonObject.getString("route_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes tripId first and routeId second. TripUpdateTrip(Parcel) reads them in the same order,
     * so swapping one side would swap the two values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tripId);
        dest.writeString(this.routeId);
    }

    public TripUpdateTrip(Parcel in) {
        this.tripId = in.readString();
        this.routeId = in.readString();
    }

}
