package com.microsoft.clarity.T4;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A saved place of the user in one city (home, work or another favourite), as cached on the
 * device. j holds the kind: "saved_place_home", "saved_place_work" or "saved_place".
 */
@Entity(tableName = "saved_places")
public class c {
    @PrimaryKey(autoGenerate = true)
    public int a;
    @ColumnInfo(name = "name")
    public String b;
    @ColumnInfo(name = "address")
    public String c;
    @ColumnInfo(name = "uses")
    public int d;
    @ColumnInfo(name = "lat")
    public double e;
    @ColumnInfo(name = "lng")
    public double f;
    @ColumnInfo(name = "updated_at")
    public long h;
    @ColumnInfo(name = "city_id")
    public int i;
    @ColumnInfo(name = "kind")
    public String j;
    @ColumnInfo(name = "city_name")
    public String k;
    @ColumnInfo(name = "place_id")
    public String l;
}
