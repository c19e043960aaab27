/*
 * Holds one arrival estimate for a bus, built from a JSON object, passed as a Parcelable and
 * sortable by distance. The JSON constructor fills seven fields, and writeToParcel and the Parcel
 * constructor carry the same seven in one order. compareTo lets a list of arrivals be ordered so
 * that smaller busDistance values come first.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ScltransNextArrivals implements Parcelable, Comparable<ScltransNextArrivals> {

    public static final Creator<ScltransNextArrivals> CREATOR =
            new Creator<ScltransNextArrivals>() {

                @Override
                public ScltransNextArrivals createFromParcel(Parcel source) {
                    return new ScltransNextArrivals(source);
                }

                @Override
                public ScltransNextArrivals[] newArray(int size) {
                    return new ScltransNextArrivals[size];
                }
            };

    private String busPlateNumber;

    public String getArrivalEstimation() {
        return arrivalEstimation;
    }

    private String arrivalEstimation;

    public String getCalculatedAt() {
        return calculatedAt;
    }

    private String calculatedAt;

    private String routeId;

    public String getRouteId() {
        return routeId;
    }

    public boolean isLive() {
        return isLive;
    }

    public boolean isDirectionId() {
        return directionId;
    }

    public int getBusDistance() {
        return busDistance;
    }

    /**
     * Read with getBoolean, so "is_live" must be a JSON boolean or the text "true" or "false". Any
     * other value throws, and this field and every later one keep their defaults.
     */
    private boolean isLive;

    private boolean directionId;

    public String getBusPlateNumber() {
        return busPlateNumber;
    }

    private int busDistance;

    /**
     * One try block covers every key. On the first missing or mistyped key the exception is
     * printed and swallowed, and the object keeps whatever was assigned before that point.
     */
    public ScltransNextArrivals(JSONObject jsonObject) {
        try {
            busPlateNumber = jsonObject.getString("bus_plate_number");
            arrivalEstimation = jsonObject.getString("arrival_estimation");
            calculatedAt = jsonObject.getString("calculated_at");
            routeId = jsonObject.getString("route_id");
            isLive = jsonObject.getBoolean("is_live");
            // Only an int value of 1 gives true. A 0 or any other number gives false.
            directionId = jsonObject.getInt("direction_id")==1;
            busDistance = jsonObject.getInt("bus_distance");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order: four Strings, the live byte, the direction byte, then busDistance as an int. The
     * Parcel constructor reads them in that same order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.busPlateNumber);
        dest.writeString(this.arrivalEstimation);
        dest.writeString(this.calculatedAt);
        dest.writeString(this.routeId);
        dest.writeByte(this.isLive ? (byte) 1 : (byte) 0);
        dest.writeByte(this.directionId ? (byte) 1 : (byte) 0);
        dest.writeInt(this.busDistance);
    }

    /**
     * Sorts ascending by busDistance. With distances 120 and 300 the result is 120 - 300 = -180,
     * so the 120 entry comes first. Equal distances return 0, so they tie.
     */
    @Override
    public int compareTo(ScltransNextArrivals scltransNextArrivals) {
        return getBusDistance() - scltransNextArrivals.getBusDistance();
    }

    /**
     * Reads the values in writeToParcel's order. A nonzero byte becomes true.
     */
    public ScltransNextArrivals(Parcel in) {
        this.busPlateNumber = in.readString();
        this.arrivalEstimation = in.readString();
        this.calculatedAt = in.readString();
        this.routeId = in.readString();
        this.isLive = in.readByte() != 0;
        this.directionId = in.readByte() != 0;
        this.busDistance = in.readInt();
    }

}
