/*
 * Holds the time and delay of one arrival or departure, read from JSON "time" and "delay", and
 * moves both through a Parcel.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ForecastGtfsArrival implements Comparable<ForecastGtfsArrival>, Parcelable {

    private long time;
    private long delay;

    /**
     * A missing or non-numeric key is caught; a time read before the failure keeps its value, and
     * the other field stays 0.
     */
    public ForecastGtfsArrival(JSONObject json) {
        try {
            this.time = json.getLong("time");
            this.delay = json.getLong("delay");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ForecastGtfsArrival(Parcel in) {
        time = in.readLong();
        delay = in.readLong();
    }

    public static final Creator<ForecastGtfsArrival> CREATOR = new Creator<ForecastGtfsArrival>() {
        @Override
        public ForecastGtfsArrival createFromParcel(Parcel in) {
            return new ForecastGtfsArrival(in);
        }

        @Override
        public ForecastGtfsArrival[] newArray(int size) {
            return new ForecastGtfsArrival[size];
        }
    };

    public long getTime() {
        return time;
    }

    public long getDelay() {
        return delay;
    }

    @Override
    public void writeToParcel(Parcel dest, final int flags) {
        dest.writeLong(this.time);
        dest.writeLong(this.delay);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(ForecastGtfsArrival o) {
        // Orders by time, earliest first, using the difference narrowed to int; for example, 100
        // against 160 gives −60, so 100 comes first.
        return (int) (this.time - o.time);
    }

}
