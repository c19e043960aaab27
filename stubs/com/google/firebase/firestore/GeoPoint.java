// Stand-in for Cloud Firestore's GeoPoint: a latitude/longitude pair stored as a document value.
package com.google.firebase.firestore;

/**
 * Holds a coordinate pair; unlike Firestore's, it does not reject out-of-range latitude or
 * longitude.
 */
public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeoPoint && ((GeoPoint) o).latitude == latitude && ((GeoPoint) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "GeoPoint { latitude=" + latitude + ", longitude=" + longitude + " }";
    }
}
