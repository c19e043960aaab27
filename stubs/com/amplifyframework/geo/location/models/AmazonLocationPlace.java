// Stand-in for Amplify Geo's AmazonLocationPlace (com.amplifyframework:aws-geo-location, not
// served): a place found by the AWSLocationGeoPlugin stand-in, with the address parts the code reads.
package com.amplifyframework.geo.location.models;

import com.amplifyframework.geo.models.Coordinates;
import com.amplifyframework.geo.models.Place;

import java.util.Objects;

/**
 * Holds only the label, address number, street, region and sub-region; Amplify's class of this
 * name also carries the municipality, neighborhood, postal code and country of the place.
 */
public final class AmazonLocationPlace extends Place {
    private final String label;
    private final String addressNumber;
    private final String street;
    private final String region;
    private final String subRegion;

    public AmazonLocationPlace(Coordinates coordinates, String label, String addressNumber, String street,
                               String region, String subRegion) {
        super(coordinates);
        this.label = label;
        this.addressNumber = addressNumber;
        this.street = street;
        this.region = region;
        this.subRegion = subRegion;
    }

    public Coordinates getCoordinates() {
        return (Coordinates) getGeometry();
    }

    public String getLabel() {
        return label;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public String getStreet() {
        return street;
    }

    public String getRegion() {
        return region;
    }

    public String getSubRegion() {
        return subRegion;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AmazonLocationPlace)) {
            return false;
        }
        AmazonLocationPlace place = (AmazonLocationPlace) other;
        return getCoordinates().equals(place.getCoordinates()) && Objects.equals(label, place.label)
            && Objects.equals(addressNumber, place.addressNumber) && Objects.equals(street, place.street)
            && Objects.equals(region, place.region) && Objects.equals(subRegion, place.subRegion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getCoordinates(), label, addressNumber, street, region, subRegion);
    }
}
