package com.fenrevo.fenrevo.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Position of a vehicle in a trip status, parsed from its "lat" and "lon" keys.
 */
public class ObaArrivalsAndDeparturesPosition {
    private final double lat;
    private final double lon;

    public ObaArrivalsAndDeparturesPosition(JSONObject position) throws JSONException {
        this.lat = position.getDouble("lat");
        this.lon = position.getDouble("lon");
    }
}
