/*
 * Holds a single arrival time as a long, read from the "time" key of a JSON object. It is
 * parcelled as that one long, and instances compare by that time.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TripUpdateStopTimeArrival implements Parcelable, Comparable<TripUpdateStopTimeArrival> {

    public static final Creator<TripUpdateStopTimeArrival> CREATOR =
            new Creator<TripUpdateStopTimeArrival>() {

        @Override
        public TripUpdateStopTimeArrival createFromParcel(Parcel source) {
            return new TripUpdateStopTimeArrival(source);
        }

        @Override
        public TripUpdateStopTimeArrival[] newArray(int size) {
            return new TripUpdateStopTimeArrival[size];
        }
    };

    public long getTime() {
        return time;
    }

    private long time;

    /**
     * If "time" is missing or not numeric, the exception is printed and swallowed and time stays
     * 0.
     */
    public TripUpdateStopTimeArrival(JSONObject jsonObject) {
        try {
            time = jsonObject.getLong("time");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.time);
    }

    @Override
    public int compareTo(TripUpdateStopTimeArrival tripUpdateStopTimeArrival) {
        // Sorts ascending by time. For times 500 and 200 the result is 300, so the 200 one comes
        // first.
        return (int)(time - tripUpdateStopTimeArrival.time);
    }

    /**
     * Private, but CREATOR can still call it because its anonymous class is nested in this class.
     */
    private TripUpdateStopTimeArrival(Parcel in) {
        this.time = in.readLong();
    }
}
