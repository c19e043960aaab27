/*
 * Holds the live status of a trip, parsed from a JSON object that includes a nested position
 * object and a lastKnownLocation object with lat and lon. When every key is present, the JSON
 * constructor sets all twelve fields. The Parcel round trip carries only the ten string and number
 * fields, so position and lastKnownLocation come back null after unparcelling.
 * setLastKnownLocation is the only mutator and lets a caller supply a location after construction.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class ObaArrivalsAndDeparturesTripStatus implements Parcelable {
    private String activeTripId;
    private String closestStop;
    private String nextStop;
    private String status;
    private long lastUpdateTime;
    private int scheduleDeviation;
    private double distanceAlongTrip;
    private double orientation;
    private double totalDistanceAlongTrip;
    private double scheduledDistanceAlongTrip;

    private ObaArrivalsAndDeparturesPosition position;
    private LatLng lastKnownLocation;

    public ObaArrivalsAndDeparturesTripStatus(JSONObject tripStatus) {
        // Every key is required, and the first missing or mistyped one throws. The exception is
        // printed and swallowed, and every field after that key keeps its default. Because
        // position and lastKnownLocation are read last, any earlier failure leaves both null.
        try {
            this.activeTripId = tripStatus.getString("activeTripId");

            this.closestStop = tripStatus.getString("closestStop");
            this.nextStop = tripStatus.getString("nextStop");

            this.status = tripStatus.getString("status");

            this.lastUpdateTime = tripStatus.getLong("lastUpdateTime");

            this.scheduleDeviation = tripStatus.getInt("scheduleDeviation");

            this.distanceAlongTrip = tripStatus.getDouble("distanceAlongTrip");
            this.orientation = tripStatus.getDouble("orientation");

            this.totalDistanceAlongTrip = tripStatus.getDouble("totalDistanceAlongTrip");
            this.scheduledDistanceAlongTrip = tripStatus.getDouble("scheduledDistanceAlongTrip");

            this.position = new ObaArrivalsAndDeparturesPosition(tripStatus.getJSONObject("position"));

            // Reads "lat" and "lon" from the same nested object, which is fetched once per
            // coordinate. For example, {"lat":-34.6,"lon":-58.4} gives LatLng(-34.6, -58.4).
            this.lastKnownLocation = new LatLng(
                    tripStatus.getJSONObject("lastKnownLocation").getDouble("lat"),
                    tripStatus.getJSONObject("lastKnownLocation").getDouble("lon")
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getActiveTripId() {
        return activeTripId;
    }

    public String getClosestStop() {
        return closestStop;
    }

    public double getDistanceAlongTrip() {
        return distanceAlongTrip;
    }

    public LatLng getLastKnownLocation() {
        return lastKnownLocation;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getNextStop() {
        return nextStop;
    }

    public double getOrientation() {
        return orientation;
    }

    public ObaArrivalsAndDeparturesPosition getPosition() {
        return position;
    }

    public int getScheduleDeviation() {
        return scheduleDeviation;
    }

    public double getScheduledDistanceAlongTrip() {
        return scheduledDistanceAlongTrip;
    }

    public String getStatus() {
        return status;
    }

    public double getTotalDistanceAlongTrip() {
        return totalDistanceAlongTrip;
    }

    /**
     * Lets a caller restore a location after parcelling or replace the parsed one.
     */
    public void setLastKnownLocation(LatLng lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(activeTripId);
        parcel.writeString(closestStop);
        parcel.writeString(nextStop);
        parcel.writeString(status);
        parcel.writeLong(lastUpdateTime);
        parcel.writeInt(scheduleDeviation);
        parcel.writeDouble(distanceAlongTrip);
        parcel.writeDouble(orientation);
        parcel.writeDouble(totalDistanceAlongTrip);
        parcel.writeDouble(scheduledDistanceAlongTrip);
    }

    /**
     * position stays null here, and lastKnownLocation stays null until setLastKnownLocation is
     * called.
     */
    public ObaArrivalsAndDeparturesTripStatus(Parcel parcel) {
        activeTripId = parcel.readString();
        closestStop = parcel.readString();
        nextStop = parcel.readString();
        status = parcel.readString();
        lastUpdateTime = parcel.readLong();
        scheduleDeviation = parcel.readInt();
        distanceAlongTrip = parcel.readDouble();
        orientation = parcel.readDouble();
        totalDistanceAlongTrip = parcel.readDouble();
        scheduledDistanceAlongTrip = parcel.readDouble();
    }

    public static final Creator<ObaArrivalsAndDeparturesTripStatus> CREATOR = new Creator<ObaArrivalsAndDeparturesTripStatus>() {
        @Override
        public ObaArrivalsAndDeparturesTripStatus createFromParcel(Parcel parcel) {
            return new ObaArrivalsAndDeparturesTripStatus(parcel);
        }

        @Override
        public ObaArrivalsAndDeparturesTripStatus[] newArray(int i) {
            return new ObaArrivalsAndDeparturesTripStatus[i];
        }
    };
}
