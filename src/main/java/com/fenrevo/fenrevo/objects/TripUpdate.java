/*
 * Holds one real-time trip update: a timestamp, the trip it refers to, and the stop times that
 * have an arrival. The JSON constructor builds a TripUpdateTrip and one TripUpdateStopTime per
 * usable "stop_time_update" entry. Nested objects are parcelled with writeList and writeValue, so
 * each element's own Parcelable code runs. compareTo orders updates by timestamp.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripUpdate implements Parcelable, Comparable<TripUpdate> {

    public static final Creator<TripUpdate> CREATOR =
            new Creator<TripUpdate>() {

        @Override
        public TripUpdate createFromParcel(Parcel source) {
            return new TripUpdate(source);
        }

        @Override
        public TripUpdate[] newArray(int size) {
            return new TripUpdate[size];
        }
    };

    public long getTimestamp() {
        return timestamp;
    }

    private long timestamp;

    public TripUpdateTrip getTrip() {
        return trip;
    }

    private TripUpdateTrip trip;

    public ArrayList<TripUpdateStopTime> getStopTimes() {
        return stopTimes;
    }

    /**
     * Initialised here so the list is empty, not null, when the JSON has no usable stop times or
     * parsing stops early.
     */
    private ArrayList<TripUpdateStopTime> stopTimes = new ArrayList<>();

    /**
     * Everything runs inside one try block. If "stop_time_update" or a later entry's "arrival" key
     * is missing, the exception is printed and swallowed, and stop times added before it stay in
     * the list.
     */
    public TripUpdate(JSONObject jsonObject) {
        try {
            timestamp = jsonObject.getLong("timestamp");
            trip = new TripUpdateTrip(jsonObject.getJSONObject("trip"));

            JSONArray jsonArray = jsonObject.getJSONArray("stop_time_update");
            for(int i = 0; i < jsonArray.length(); ++i) {
                // getString turns a JSON null into the text "null", so entries whose arrival is
                // null are skipped. Entries whose arrival is an object pass the check and are
                // parsed.
                if(!jsonArray.getJSONObject(i).getString("arrival").equals("null")) {
                    stopTimes.add(new TripUpdateStopTime(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes timestamp, stop times and trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.timestamp);
        dest.writeList(this.stopTimes);
        dest.writeValue(this.trip);
    }

    /**
     * Sorts ascending by timestamp. For timestamps 100 and 40 the result is 60, so the one at 40
     * comes first.
     */
    @Override
    public int compareTo(TripUpdate tripUpdate) {
        return (int)(this.timestamp-tripUpdate.getTimestamp());
    }

    /**
     * readArrayList and readValue need TripUpdate's package class loader to resolve the Parcelable
     * class names that writeList and writeValue recorded. A null trip written by writeValue comes
     * back as null.
     */
    public TripUpdate(Parcel in) {
        this.timestamp = in.readLong();
        this.stopTimes = in.readArrayList(TripUpdateStopTime.class.getClassLoader());
        this.trip = (TripUpdateTrip) in.readValue(TripUpdateTrip.class.getClassLoader());
    }

}
