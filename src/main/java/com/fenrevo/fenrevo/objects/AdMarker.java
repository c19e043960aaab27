/*
 * Holds one map advert point, filled by Gson through the SerializedName keys and passed between
 * Android components as a Parcelable. The Parcel constructor and writeToParcel must handle the
 * same fields in the same order, because a Parcel stores values by position, not by name. The map
 * Marker is kept only in memory.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.annotations.SerializedName;

public class AdMarker implements Parcelable {

    @SerializedName("id")
    private int id;
    @SerializedName("description")
    private String description;
    @SerializedName("address")
    private String address;
    /**
     * Final and set only by the Parcel constructor or by Gson's reflection, so a marker's position
     * cannot change after it is built.
     */
    @SerializedName("lat")
    private final float lat;
    @SerializedName("lng")
    private final float lng;
    @SerializedName("highlighted")
    private boolean highlighted;
    @SerializedName("ad_id")
    private int ad_id;
    /**
     * No SerializedName, so Gson matches it by the field name "hidden"; it is still carried
     * through the parcel.
     */
    private boolean hidden;
    /**
     * Not written to the parcel, so a copy read back from a Parcel has a null marker until
     * setMarker is called.
     */
    private Marker marker;
    @SerializedName("name")
    private String name;

    /**
     * Reads the nine parcelled fields in exactly writeToParcel's order; adding a field means
     * inserting it at the same position in both methods.
     */
    public AdMarker(Parcel in) {
        id = in.readInt();
        description = in.readString();
        address = in.readString();
        lat = in.readFloat();
        lng = in.readFloat();
        highlighted = in.readByte() != 0;
        ad_id = in.readInt();
        hidden = in.readByte() != 0;
        name = in.readString();
    }

    public static final Creator<AdMarker> CREATOR = new Creator<AdMarker>() {
        @Override
        public AdMarker createFromParcel(Parcel in) {
            return new AdMarker(in);
        }

        @Override
        public AdMarker[] newArray(int size) {
            return new AdMarker[size];
        }
    };

    public int getAd_id() {
        return ad_id;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public Marker getMarker() {
        return marker;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds a new LatLng on each call, widening the stored floats to double; float precision
     * (about seven digits) limits coordinates to roughly metre level.
     */
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setAd_id(int ad_id) {
        this.ad_id = ad_id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(description);
        dest.writeString(address);
        dest.writeFloat(lat);
        dest.writeFloat(lng);
        // Booleans travel as one byte, 1 or 0, and are read back as "not 0".
        dest.writeByte((byte) (highlighted ? 1 : 0));
        dest.writeInt(ad_id);
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeString(name);
    }
}
