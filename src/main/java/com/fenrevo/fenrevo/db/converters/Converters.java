/*
 * Room calls these static methods in pairs, each from method turning a field into a column value
 * and the matching to method turning it back, and every one maps null to null. The object
 * converters share one Gson instance whose adapters write a Date as epoch milliseconds and a
 * GeoPoint as a two-element [lat, lng] array inside the JSON. A GeoPoint stored in its own column
 * instead becomes "lat,lng" text, so the two forms cannot be read with each other's converter.
 */
package com.fenrevo.fenrevo.db.converters;

import androidx.room.TypeConverter;

import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.SpecialUserDetails;
import com.fenrevo.fenrevo.objects.TransportType;
import com.google.firebase.firestore.GeoPoint;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

/**
 * Column values for the entity fields SQLite has no type for: dates as epoch milliseconds, a
 * GeoPoint as "lat,lng", kotlinx JSON objects as their text, and the other objects as Gson JSON
 * (with dates and GeoPoints inside them written the same way).
 */
public class Converters {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class,
                    (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class,
                    (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .registerTypeAdapter(GeoPoint.class, (JsonSerializer<GeoPoint>) (point, type, context) -> {
                JsonArray array = new JsonArray();
                array.add(point.getLatitude());
                array.add(point.getLongitude());
                return array;
            })
            .registerTypeAdapter(GeoPoint.class, (JsonDeserializer<GeoPoint>) (json, type, context) ->
                    new GeoPoint(json.getAsJsonArray().get(0).getAsDouble(), json.getAsJsonArray().get(1).getAsDouble()))
            .create();

    @TypeConverter
    public static Long fromDate(Date date) {
        // Example: a Date one second after the epoch is stored as 1000.
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Date toDate(Long time) {
        return time == null ? null : new Date(time);
    }

    @TypeConverter
    public static String fromGeoPoint(GeoPoint point) {
        // Example: -12.05 and -77.04 are stored as "-12.05,-77.04".
        return point == null ? null : point.getLatitude() + "," + point.getLongitude();
    }

    @TypeConverter
    public static GeoPoint toGeoPoint(String text) {
        if (text == null) {
            return null;
        }
        // Splitting on the comma works because Java's text for a double never contains one, and
        // parseDouble reads back every form it writes, such as "1.0E-4".
        String[] parts = text.split(",");
        return new GeoPoint(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    @TypeConverter
    public static String fromMapList(List<? extends Map<String, ? extends Object>> list) {
        return list == null ? null : GSON.toJson(list);
    }

    @TypeConverter
    public static List<? extends Map<String, ? extends Object>> toMapList(String json) {
        // Map values are typed Object, so Gson reads numbers back as Double: a stored 3 comes back
        // as 3.0.
        return json == null ? null : GSON.fromJson(json, new TypeToken<List<Map<String, Object>>>() { }.getType());
    }

    @TypeConverter
    public static String fromTransportType(TransportType transportType) {
        return transportType == null ? null : GSON.toJson(transportType);
    }

    @TypeConverter
    public static TransportType toTransportType(String json) {
        return json == null ? null : GSON.fromJson(json, TransportType.class);
    }

    @TypeConverter
    public static String fromAlert(Alert alert) {
        return alert == null ? null : GSON.toJson(alert);
    }

    @TypeConverter
    public static Alert toAlert(String json) {
        return json == null ? null : GSON.fromJson(json, Alert.class);
    }

    @TypeConverter
    public static String fromSpecialUserDetails(SpecialUserDetails details) {
        return details == null ? null : GSON.toJson(details);
    }

    @TypeConverter
    public static SpecialUserDetails toSpecialUserDetails(String json) {
        return json == null ? null : GSON.fromJson(json, SpecialUserDetails.class);
    }

    @TypeConverter
    public static String fromJsonObject(JsonObject object) {
        // The kotlinx JsonObject's toString gives its JSON text, which toJsonObject parses back.
        return object == null ? null : object.toString();
    }

    @TypeConverter
    public static JsonObject toJsonObject(String json) {
        // Text holding anything but a JSON object, such as an array, makes the jsonObject
        // conversion throw IllegalArgumentException.
        return json == null ? null : JsonElementKt.getJsonObject(Json.Default.parseToJsonElement(json));
    }
}
