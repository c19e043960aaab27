/*
 * Holds one stop's entry in a trip update: the stop id, its sequence number and an arrival time
 * object. Optional routeId and tripId values are set only through setters. It is built from a JSON
 * object and parcelled with the arrival nested through writeValue. compareTo orders stops by their
 * id string.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TripUpdateStopTime implements Parcelable, Comparable<TripUpdateStopTime> {

    public static final Parcelable.Creator<TripUpdateStopTime> CREATOR =
            new Parcelable.Creator<TripUpdateStopTime>() {

        @Override
        public TripUpdateStopTime createFromParcel(Parcel source) {
            return new TripUpdateStopTime(source);
        }

        @Override
        public TripUpdateStopTime[] newArray(int size) {
            return new TripUpdateStopTime[size];
        }
    };

    public String getRouteId() {
        return routeId;
    }

    /**
     * Neither routeId nor tripId is read from the JSON. They stay null until setRouteId or
     * setTripId is called, and are then carried through the parcel.
     */
    private String routeId;

    public String getTripId() {
        return tripId;
    }

    private String tripId;

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public TripUpdateStopTimeArrival getArrival() {
        return arrival;
    }

    private TripUpdateStopTimeArrival arrival;

    public String getStopId() {
        return stopId;
    }

    private String stopId;

    public int getStopSequence() {
        return stopSequence;
    }

    private int stopSequence;

    /**
     * Any missing or mistyped key is printed and swallowed. For example, without "arrival", stopId
     * and stopSequence are set and arrival stays null.
     */
    public TripUpdateStopTime(JSONObject jsonObject) {
        try {
            this.stopId = jsonObject.getString("stop_id");
            this.stopSequence = jsonObject.getInt("stop_sequence");
            this.arrival = new TripUpdateStopTimeArrival(jsonObject.getJSONObject("arrival"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * arrival is written last, so getArrival keeps its value after unparceling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.stopId);
        dest.writeInt(this.stopSequence);
        dest.writeString(this.routeId);
        dest.writeString(this.tripId);
        dest.writeValue(this.arrival);
    }

    /**
     * Compares stopId strings character by character, not numerically. For example, "10" sorts
     * before "9" because '1' is less than '9'. A null stopId on either side throws a
     * NullPointerException.
     */
    @Override
    public int compareTo(TripUpdateStopTime tripUpdateStopTime) {
        return getStopId().compareTo(tripUpdateStopTime.getStopId());
    }

    /**
     * Reads two Strings, then the int, then two more Strings, and finally the arrival, matching
     * the write order. The class loader lets readValue find TripUpdateStopTimeArrival's CREATOR.
     */
    public TripUpdateStopTime(Parcel in) {
        this.stopId = in.readString();
        this.stopSequence = in.readInt();
        this.routeId = in.readString();
        this.tripId = in.readString();
        this.arrival = (TripUpdateStopTimeArrival) in.readValue(TripUpdateStopTimeArrival.class.getClassLoader());
    }
}
