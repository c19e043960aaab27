// Part of the Cloud Firestore stand-in: loads documents into the in-memory store from JSON (for
// the start and for tests) and empties it (reset, for tests that start clean).
//
// Seed format: one JSON object; each key is a document path, each value that document's fields:
//   { "cities/1": { "name": "Lima", "stops": 3, "ratio": 0.5, "enabled": true, "date_to": null,
//                   "tags": ["a", "b"], "info": { "k": "v" } },
//     "cities/1/info/a": { ... } }
// Whole numbers load as Long, other numbers as Double. Two one-key objects stand for Firestore
// types: {"$geo": [latitude, longitude]} is a GeoPoint and {"$time": "2024-01-31T12:00:00Z"}
// (ISO-8601 instant) is a Timestamp. A seeded document replaces any stored one at its path.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirestoreSeed {
    private FirestoreSeed() {
    }

    /** Loads every document of the JSON seed into FirebaseFirestore.getInstance(). */
    public static void load(InputStream json) {
        JsonObject root = JsonParser.parseReader(new InputStreamReader(json, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> doc : root.entrySet()) {
            FirebaseFirestore.getInstance().document(doc.getKey()).set(value(doc.getValue()));
        }
    }

    /** Removes every document and every snapshot listener. */
    public static void reset() {
        FirebaseFirestore.getInstance().clear();
    }

    private static Object value(JsonElement e) {
        if (e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            String number = p.getAsString();
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) list.add(value(item));
            return list;
        }
        JsonObject o = e.getAsJsonObject();
        if (o.size() == 1 && o.has("$geo")) {
            JsonArray latLng = o.getAsJsonArray("$geo");
            return new GeoPoint(latLng.get(0).getAsDouble(), latLng.get(1).getAsDouble());
        }
        if (o.size() == 1 && o.has("$time")) {
            return new Timestamp(new Date(Instant.parse(o.get("$time").getAsString()).toEpochMilli()));
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> field : o.entrySet()) map.put(field.getKey(), value(field.getValue()));
        return map;
    }
}
