/*
 * Keeps a driver's name, photo, plate and phone in final fields and the position and time to
 * pickup in mutable fields with setters, so the same object can be moved without building a new
 * one. Parcelling writes all seven fields in a fixed order and the Parcel constructor reads them
 * back in that order through the main constructor. Changing the order or type of one write without
 * the matching read shifts every later field.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The driver of an accepted moto-taxi ride, as the push message gives it; its position and time to
 * the pickup point change while the ride is followed. Java, so that Kotlin callers can use both
 * getDisplayName() and displayName.
 */
public class MotoTaxiDriver implements Parcelable {
    private final String displayName;
    private final String photoUrl;
    private final String vehiclePlate;
    /**
     * The position and time to pickup are the only fields that can change after construction.
     */
    private double driverLat;
    private double driverLng;
    private long driverToPickupDuration;
    private final String phoneNumber;

    public MotoTaxiDriver(String displayName, String photoUrl, String vehiclePlate, double driverLat,
                          double driverLng, long driverToPickupDuration, String phoneNumber) {
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.vehiclePlate = vehiclePlate;
        this.driverLat = driverLat;
        this.driverLng = driverLng;
        this.driverToPickupDuration = driverToPickupDuration;
        this.phoneNumber = phoneNumber;
    }

    protected MotoTaxiDriver(Parcel in) {
        // Reads three Strings, two doubles, a long and a String, exactly the order writeToParcel
        // writes them.
        this(in.readString(), in.readString(), in.readString(), in.readDouble(), in.readDouble(),
                in.readLong(), in.readString());
    }

    public String getDisplayName() { return displayName; }

    public String getPhotoUrl() { return photoUrl; }

    public String getVehiclePlate() { return vehiclePlate; }

    public String getPhoneNumber() { return phoneNumber; }

    public double getDriverLat() { return driverLat; }

    public void setDriverLat(double driverLat) { this.driverLat = driverLat; }

    public double getDriverLng() { return driverLng; }

    public void setDriverLng(double driverLng) { this.driverLng = driverLng; }

    /** Milliseconds until the driver reaches the pickup point. */
    public long getDriverToPickupDuration() { return driverToPickupDuration; }

    /**
     * Takes milliseconds, the same unit the getter returns.
     */
    public void setDriverToPickupDuration(long driverToPickupDuration) { this.driverToPickupDuration = driverToPickupDuration; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(displayName);
        out.writeString(photoUrl);
        out.writeString(vehiclePlate);
        out.writeDouble(driverLat);
        out.writeDouble(driverLng);
        // Must keep the place and type that the Parcel constructor reads: after the two doubles
        // and before the phone number.
        out.writeLong(driverToPickupDuration);
        out.writeString(phoneNumber);
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Android finds this public static CREATOR field by name to rebuild drivers from a Parcel, so
     * it must keep this name.
     */
    public static final Creator<MotoTaxiDriver> CREATOR = new Creator<MotoTaxiDriver>() {
        @Override
        public MotoTaxiDriver createFromParcel(Parcel in) { return new MotoTaxiDriver(in); }

        @Override
        public MotoTaxiDriver[] newArray(int size) { return new MotoTaxiDriver[size]; }
    };
}
