/*
 * Holds one bus position reading, built from a JSON object and passed between Android components
 * as a Parcelable. The JSON constructor reads ten keys in turn. writeToParcel and the Parcel
 * constructor carry the same ten values in one shared order. Coordinates and timestamps stay as
 * Strings, and CREATOR rebuilds instances and arrays from a Parcel.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ScltransBuses implements Parcelable {

    public static final Creator<ScltransBuses> CREATOR =
            new Creator<ScltransBuses>() {

                @Override
                public ScltransBuses createFromParcel(Parcel source) {
                    return new ScltransBuses(source);
                }

                @Override
                public ScltransBuses[] newArray(int size) {
                    return new ScltransBuses[size];
                }
            };

    private String busPlateNumber;

    public String getAddedAt() {
        return addedAt;
    }

    private String addedAt;

    /**
     * Returns capturedAt, the value read from "captured_at". The class stores no other time under
     * a calculated name.
     */
    public String getCalculatedAt() {
        return capturedAt;
    }

    private String capturedAt;

    public String getRouteId() {
        return routeId;
    }

    private String routeId;

    public String getBusLon() {
        return busLon;
    }

    private String busLon;

    public String getBusLat() {
        return busLat;
    }

    private String busLat;

    public boolean isDirectionId() {
        return directionId;
    }

    private boolean directionId;

    public int getOperatorNumber() {
        return operatorNumber;
    }

    private int operatorNumber;

    public int getBusMovementOrientation() {
        return busMovementOrientation;
    }

    private int busMovementOrientation;

    public String getBusPlateNumber() {
        return busPlateNumber;
    }

    public double getBusSpeed() {
        return busSpeed;
    }

    private double busSpeed;

    /**
     * All keys are read inside one try block. The first missing or mistyped key throws a
     * JSONException, which is printed and swallowed, so the object is still built with that field
     * and every later one left at null, false or 0. For example, if "route_id" is absent,
     * busPlateNumber, addedAt and capturedAt are set and the other seven stay at their defaults.
     */
    public ScltransBuses(JSONObject jsonObject) {
        try {
            busPlateNumber = jsonObject.getString("bus_plate_number");
            addedAt = jsonObject.getString("added_at");
            capturedAt = jsonObject.getString("captured_at");
            routeId = jsonObject.getString("route_id");
            busLon = jsonObject.getString("bus_lon");
            busLat = jsonObject.getString("bus_lat");
            // direction_id is read as an int: 1 gives true, and any other value, such as 0 or 2,
            // gives false.
            directionId = jsonObject.getInt("direction_id")==1;
            operatorNumber = jsonObject.getInt("operator_number");
            busMovementOrientation = jsonObject.getInt("bus_movement_orientation");
            busSpeed = jsonObject.getDouble("bus_speed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match ScltransBuses(Parcel) exactly: six Strings, the direction byte, two ints, then
     * the double.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.busPlateNumber);
        dest.writeString(this.addedAt);
        dest.writeString(this.capturedAt);
        dest.writeString(this.routeId);
        dest.writeString(this.busLon);
        dest.writeString(this.busLat);
        dest.writeByte(this.directionId ? (byte) 1 : (byte) 0);
        dest.writeInt(this.operatorNumber);
        dest.writeInt(this.busMovementOrientation);
        dest.writeDouble(this.busSpeed);
    }

    /**
     * Reads the values back in writeToParcel's order. A nonzero direction byte becomes true.
     */
    public ScltransBuses(Parcel in) {
        this.busPlateNumber = in.readString();
        this.addedAt = in.readString();
        this.capturedAt = in.readString();
        this.routeId = in.readString();
        this.busLon = in.readString();
        this.busLat = in.readString();
        this.directionId = in.readByte() != 0;
        this.operatorNumber = in.readInt();
        this.busMovementOrientation = in.readInt();
        this.busSpeed = in.readDouble();
    }

}
