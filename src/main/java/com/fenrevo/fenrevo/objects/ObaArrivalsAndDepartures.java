/*
 * Holds one arrival/departure record for a trip at a stop, parsed from a JSON object together with
 * its nested trip status. Only the two constructors set fields, since there are no setters. A
 * Parcel round trip carries just the trip and route ids, so the other data exists only on a
 * JSON-built instance. compareTo orders records by predicted arrival time, so a sorted list puts
 * the soonest first.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class ObaArrivalsAndDepartures implements Parcelable, Comparable<ObaArrivalsAndDepartures> {
    private boolean arrivalEnabled;
    private boolean departureEnabled;
    private long distanceFromStop;
    private long lastUpdateTime;
    private int numberOfStopsAway;
    private String routeId;
    private String routeLongName;
    private String routeShortName;
    private long scheduledArrivalTime;
    private long scheduledDepartureTime;
    private String stopId;
    private int stopSequence;
    private String tripHeadsign;
    private String tripId;
    private boolean predicted;
    private long predictedArrivalTime;
    private long predictedDepartureTime;
    private String vehicleId;
    private String vehicleLabel;

    private ObaArrivalsAndDeparturesTripStatus tripStatus;

    /**
     * Every key is required, and each get* call throws if its key is missing or of the wrong type.
     * The exception is printed and swallowed. Fields read before the failing key keep their
     * values, and all later ones stay false, 0 or null. For example, a missing "routeId" leaves
     * the stop, trip, vehicle and tripStatus fields unset.
     */
    public ObaArrivalsAndDepartures(JSONObject service) {
        try {
            this.arrivalEnabled = service.getBoolean("arrivalEnabled");
            this.departureEnabled = service.getBoolean("departureEnabled");
            this.distanceFromStop = service.getLong("distanceFromStop");
            this.lastUpdateTime = service.getLong("lastUpdateTime");
            this.numberOfStopsAway = service.getInt("numberOfStopsAway");
            this.predicted = service.getBoolean("predicted");

            this.predictedArrivalTime = service.getLong("predictedArrivalTime");
            this.predictedDepartureTime = service.getLong("predictedDepartureTime");

            this.routeId = service.getString("routeId");
            this.routeLongName = service.getString("routeLongName");
            this.routeShortName = service.getString("routeShortName");

            this.scheduledArrivalTime = service.getLong("scheduledArrivalTime");
            this.scheduledDepartureTime = service.getLong("scheduledDepartureTime");

            this.stopId = service.getString("stopId");
            this.stopSequence = service.getInt("stopSequence");
            this.tripHeadsign = service.getString("tripHeadsign");
            this.tripId = service.getString("tripId");

            this.vehicleId = service.getString("vehicleId");
            this.vehicleLabel = service.getString("vehicleLabel");

            // This is read last, so any earlier missing key leaves tripStatus null, and callers of
            // getTripStatus must handle that.
            this.tripStatus = new ObaArrivalsAndDeparturesTripStatus(service.getJSONObject("tripStatus"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public long getDistanceFromStop() {
        return distanceFromStop;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public int getNumberOfStopsAway() {
        return numberOfStopsAway;
    }

    public long getPredictedArrivalTime() {
        return predictedArrivalTime;
    }

    public long getPredictedDepartureTime() {
        return predictedDepartureTime;
    }

    public String getRouteId() {
        return routeId;
    }

    public String getRouteLongName() {
        return routeLongName;
    }

    public String getRouteShortName() {
        return routeShortName;
    }

    public long getScheduledArrivalTime() {
        return scheduledArrivalTime;
    }

    public long getScheduledDepartureTime() {
        return scheduledDepartureTime;
    }

    public String getStopId() {
        return stopId;
    }

    public int getStopSequence() {
        return stopSequence;
    }

    public String getTripHeadsign() {
        return tripHeadsign;
    }

    public String getTripId() {
        return tripId;
    }

    public ObaArrivalsAndDeparturesTripStatus getTripStatus() {
        return tripStatus;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public String getVehicleLabel() {
        return vehicleLabel;
    }

    public boolean isArrivalEnabled() {
        return arrivalEnabled;
    }

    public boolean isDepartureEnabled() {
        return departureEnabled;
    }

    public boolean isPredicted() {
        return predicted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(tripId);
        parcel.writeString(routeId);
    }

    /**
     * Every field other than tripId and routeId stays at its default, so a parcelled instance has
     * tripStatus null and predictedArrivalTime 0.
     */
    public ObaArrivalsAndDepartures(Parcel parcel) {
        tripId = parcel.readString();
        routeId = parcel.readString();
    }

    public static final Creator<ObaArrivalsAndDepartures> CREATOR = new Creator<ObaArrivalsAndDepartures>() {
        @Override
        public ObaArrivalsAndDepartures createFromParcel(Parcel parcel) {
            return new ObaArrivalsAndDepartures(parcel);
        }

        @Override
        public ObaArrivalsAndDepartures[] newArray(int i) {
            return new ObaArrivalsAndDepartures[i];
        }
    };

    @Override
    public int compareTo(ObaArrivalsAndDepartures o) {
        Date date1 = new Date(this.getPredictedArrivalTime());
        Date date2 = new Date(o.getPredictedArrivalTime());

        return Long.compare(date1.getTime(), date2.getTime());
    }
}
