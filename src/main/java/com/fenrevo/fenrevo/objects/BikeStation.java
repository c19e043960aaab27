/*
 * Models one bike-share station and its live counts of bikes and docks. Gson fills it from either
 * camelCase keys or the snake_case keys given as alternates, so one class reads both feed styles.
 * Instances move between Android components as a Parcelable whose constructor and writeToParcel
 * use one fixed field order. Equality and hashing depend on stationId alone, so sets and maps
 * treat two snapshots of one station as the same entry.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class BikeStation extends SearchResult implements Parcelable {

    private String address;

    /**
     * Fields without SerializedName, like this one, are matched by Gson under their own field
     * name.
     */
    private double altitude;

    /**
     * Gson writes the value name and, when reading, accepts either the value or the alternate key;
     * if a JSON object carries both, the one that appears last wins.
     */
    @SerializedName(alternate = "num_bikes_available", value = "bikesAvailable")
    private int bikesAvailable;

    @SerializedName(alternate = "num_bikes_disabled", value = "bikesDisabled")
    private int bikesDisabled;

    private int capacity;

    @SerializedName(alternate = "cross_street", value = "crossStreet")
    private String crossStreet;

    @SerializedName(alternate = "num_docks_available", value = "docksAvailable")
    private int docksAvailable;

    @SerializedName(alternate = "num_docks_disabled", value = "docksDisabled")
    private int docksDisabled;

    /**
     * A long, so it is written to the parcel with writeLong and keeps all 64 bits.
     */
    @SerializedName(alternate = "last_reported", value = "lastReported")
    private long lastReported;

    private double lat;

    /**
     * Reads "lng" or "lon" from JSON, but always serialises as "lng".
     */
    @SerializedName(alternate = "lon", value = "lng")
    private double lng;


    private String name;

    @SerializedName(alternate = "physical_configuration", value = "physicalConfiguration")
    private String physicalConfiguration;

    @SerializedName(alternate = "station_id", value = "stationId")
    private String stationId;

    private String status;

    /**
     * Parcelled like the others, but left out of toString.
     */
    private int transportationTypeId;

    /**
     * Leaves every count at 0 and every string null; Gson can use this constructor before filling
     * the fields.
     */
    public BikeStation() {}

    /**
     * Reads the sixteen fields in the same order writeToParcel writes them; a mismatch shifts
     * every later value into the wrong field.
     */
    public BikeStation(Parcel in) {
        stationId = in.readString();
        name = in.readString();
        physicalConfiguration = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        altitude = in.readDouble();
        address = in.readString();
        crossStreet = in.readString();
        capacity = in.readInt();
        bikesAvailable = in.readInt();
        bikesDisabled = in.readInt();
        docksAvailable = in.readInt();
        docksDisabled = in.readInt();
        lastReported = in.readLong();
        status = in.readString();
        transportationTypeId = in.readInt();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Compares stationId only, so two stations with id "A" but different bike counts are
        // equal, and two stations with null ids are equal too.
        if (obj instanceof BikeStation) {
            String otherId = ((BikeStation) obj).getStationId();
            return stationId == null ? otherId == null : stationId.equals(otherId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field as equals, with null mapping to 0, so equal stations always
        // share a hash as HashSet and HashMap require.
        return stationId == null ? 0 : stationId.hashCode();
    }

    public String getAddress() {
        return address;
    }

    public double getAltitude() {
        return altitude;
    }

    public int getBikesAvailable() {
        return bikesAvailable;
    }

    public int getBikesDisabled() {
        return bikesDisabled;
    }

    public int getCapacity() {
        return capacity;
    }

    public String getCrossStreet() {
        return crossStreet;
    }

    public int getDocksAvailable() {
        return docksAvailable;
    }

    public int getDocksDisabled() {
        return docksDisabled;
    }

    public long getLastReported() {
        return lastReported;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getName() {
        return name;
    }

    public String getPhysicalConfiguration() {
        return physicalConfiguration;
    }

    public String getStationId() {
        return stationId;
    }

    public String getStatus() {
        return status;
    }

    public int getTransportationTypeId() {
        return transportationTypeId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setBikesAvailable(int bikesAvailable) {
        this.bikesAvailable = bikesAvailable;
    }

    public void setBikesDisabled(int bikesDisabled) {
        this.bikesDisabled = bikesDisabled;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setCrossStreet(String crossStreet) {
        this.crossStreet = crossStreet;
    }

    public void setDocksAvailable(int docksAvailable) {
        this.docksAvailable = docksAvailable;
    }

    public void setDocksDisabled(int docksDisabled) {
        this.docksDisabled = docksDisabled;
    }

    public void setLastReported(long lastReported) {
        this.lastReported = lastReported;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhysicalConfiguration(String physicalConfiguration) {
        this.physicalConfiguration = physicalConfiguration;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransportationTypeId(int transportationTypeId) {
        this.transportationTypeId = transportationTypeId;
    }

    @Override
    public String toString() {
        // Lists every field except transportationTypeId.
        return "BikeStation{" +
                "stationId='" + stationId + '\'' +
                ", name='" + name + '\'' +
                ", physicalConfiguration='" + physicalConfiguration + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                ", altitude=" + altitude +
                ", address='" + address + '\'' +
                ", crossStreet='" + crossStreet + '\'' +
                ", capacity=" + capacity +
                ", bikesAvailable=" + bikesAvailable +
                ", bikesDisabled=" + bikesDisabled +
                ", docksAvailable=" + docksAvailable +
                ", docksDisabled=" + docksDisabled +
                ", lastReported=" + lastReported +
                ", status='" + status + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings go first, then doubles, ints and the long; the constructor must mirror this
        // order exactly.
        dest.writeString(stationId);
        dest.writeString(name);
        dest.writeString(physicalConfiguration);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeDouble(altitude);
        dest.writeString(address);
        dest.writeString(crossStreet);
        dest.writeInt(capacity);
        dest.writeInt(bikesAvailable);
        dest.writeInt(bikesDisabled);
        dest.writeInt(docksAvailable);
        dest.writeInt(docksDisabled);
        dest.writeLong(lastReported);
        dest.writeString(status);
        dest.writeInt(transportationTypeId);
    }

    /**
     * Android uses this static CREATOR to rebuild stations and arrays of them from a Parcel.
     */
    public static final Creator<BikeStation> CREATOR = new Creator<BikeStation>() {
        @Override
        public BikeStation createFromParcel(Parcel in) {
            return new BikeStation(in);
        }

        @Override
        public BikeStation[] newArray(int size) {
            return new BikeStation[size];
        }
    };
}
