/*
 * Holds one point-of-interest type: an id, a name and an icon URI. Gson can fill it from JSON, and
 * it is passed between Android components as a Parcelable. toString returns only the name, so
 * anything that renders the object as text shows just that. writeToParcel and the Parcel
 * constructor handle the three strings in the same order.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TipoLugarInteres implements Parcelable {

    @SerializedName(value = "id", alternate = {"Tipo_Lugar_Interes_ID"})
    private String id;

    @SerializedName(value = "name", alternate = {"Nombre"})
    private String name;

    private String icon_uri;

    public String getIcon() {
        return icon_uri;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }


    public void setIcon(String icon_uri) {
        this.icon_uri = icon_uri;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the name alone, or null when no name is set, so text built from this object shows
     * the name and nothing else.
     */
    @Override
    public String toString() {
        return name;
    }

    public TipoLugarInteres(String id, String name, String icon_uri) {
        this.id = id;
        this.name = name;
        this.icon_uri = icon_uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, name, then icon_uri. TipoLugarInteres(Parcel) reads them in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.icon_uri);
    }

    public TipoLugarInteres(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.icon_uri = in.readString();
    }

    /**
     * Declared after the constructors, which makes no difference, because Android looks up a
     * static field named CREATOR by reflection.
     */
    public static final Parcelable.Creator<TipoLugarInteres> CREATOR =
            new Parcelable.Creator<TipoLugarInteres>() {
        @Override
        public TipoLugarInteres createFromParcel(Parcel source) {
            return new TipoLugarInteres(source);
        }

        @Override
        public TipoLugarInteres[] newArray(int size) {
            return new TipoLugarInteres[size];
        }
    };
}
