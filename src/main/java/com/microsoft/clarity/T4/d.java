/*
 * Room entity mapped to the search_history table: each public field is one column, named by its
 * @ColumnInfo, so renaming a Java field leaves the table as it is, while changing a name string
 * changes the schema Room checks. The one-letter methods are plain getters and setters over those
 * fields, with no checks, defaults or conversions.
 */
package com.microsoft.clarity.T4;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A place the user searched for in one city, with the text typed to find it; the recent ones
 * come back as search suggestions.
 */
@Entity(tableName = "search_history")
public class d {
    /**
     * With autoGenerate, Room treats 0 as unset and assigns the next id on insert, so a new row
     * keeps the default 0 here.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "category")
    public String category;
    @ColumnInfo(name = "city")
    public String city;
    @ColumnInfo(name = "city_id")
    public int cityId;
    /**
     * Only stored through t(); nothing in this class counts or increments it.
     */
    @ColumnInfo(name = "uses")
    public int uses;
    @ColumnInfo(name = "house_number")
    public String houseNumber;
    /**
     * Latitude and longitude are kept as doubles in their own columns, written with w() and y()
     * and read with g() and i().
     */
    @ColumnInfo(name = "lat")
    public double lat;
    /**
     * Stored as a long and written with x(); this class never fills it in itself.
     */
    @ColumnInfo(name = "timestamp")
    public long timestamp;
    @ColumnInfo(name = "lng")
    public double lng;
    @ColumnInfo(name = "place_id")
    public String placeId;
    @ColumnInfo(name = "name")
    public String name;
    @ColumnInfo(name = "provider")
    public String provider;
    @ColumnInfo(name = "entered_text")
    public String enteredText;
    @ColumnInfo(name = "state")
    public String state;
    @ColumnInfo(name = "street")
    public String street;

    /**
     * Getter and setter letters do not pair: category is read with a() but written with q().
     * Values pass through unchanged, so a null String stays null in its column.
     */
    public String a() {
        return category;
    }

    public String b() {
        return city;
    }

    public String f() {
        return houseNumber;
    }

    public double g() {
        return lat;
    }

    public double i() {
        return lng;
    }

    public String j() {
        return placeId;
    }

    public String k() {
        return name;
    }

    public String l() {
        return provider;
    }

    public String n() {
        return state;
    }

    public String o() {
        return street;
    }

    public void q(String category) {
        this.category = category;
    }

    public void r(String city) {
        this.city = city;
    }

    public void s(int cityId) {
        this.cityId = cityId;
    }

    public void t(int uses) {
        this.uses = uses;
    }

    public void v(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void w(double lat) {
        this.lat = lat;
    }

    public void x(long timestamp) {
        this.timestamp = timestamp;
    }

    public void y(double lng) {
        this.lng = lng;
    }

    public void z(String placeId) {
        this.placeId = placeId;
    }

    public void A(String name) {
        this.name = name;
    }

    public void B(String provider) {
        this.provider = provider;
    }

    public void C(String enteredText) {
        this.enteredText = enteredText;
    }

    public void D(String state) {
        this.state = state;
    }

    public void E(String street) {
        this.street = street;
    }
}
