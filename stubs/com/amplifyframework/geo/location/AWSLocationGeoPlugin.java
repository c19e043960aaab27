// Stand-in for Amplify Geo's AWSLocationGeoPlugin (com.amplifyframework:aws-geo-location, not
// served): a Geo category plugin under the key "awsLocationGeoPlugin" of amplifyconfiguration.json.
// It answers the maps of its configuration and searches places with the device's Geocoder instead
// of Amazon Location Service; map style descriptors, which only that service serves, fail.
package com.amplifyframework.geo.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.amplifyframework.core.Consumer;
import com.amplifyframework.geo.GeoCategoryPlugin;
import com.amplifyframework.geo.GeoException;
import com.amplifyframework.geo.location.models.AmazonLocationPlace;
import com.amplifyframework.geo.models.Coordinates;
import com.amplifyframework.geo.models.MapStyle;
import com.amplifyframework.geo.models.MapStyleDescriptor;
import com.amplifyframework.geo.models.Place;
import com.amplifyframework.geo.options.GeoSearchByCoordinatesOptions;
import com.amplifyframework.geo.options.GeoSearchByTextOptions;
import com.amplifyframework.geo.options.GetMapStyleDescriptorOptions;
import com.amplifyframework.geo.result.GeoSearchResult;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds the maps and default map that configure parses, answers the map queries from them, and
 * runs text and coordinate searches one at a time on one background thread through the Geocoder
 * that configure creates; results and errors come back on that thread.
 */
public final class AWSLocationGeoPlugin extends GeoCategoryPlugin<Geocoder> {
    private static final String PLUGIN_KEY = "awsLocationGeoPlugin";

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final List<MapStyle> maps = new ArrayList<>();
    private MapStyle defaultMap;
    private Geocoder geocoder;

    @Override
    public String getPluginKey() {
        return PLUGIN_KEY;
    }

    /** Reads "maps": {"items": {name: {"style": ...}}, "default": name}. */
    @Override
    public void configure(JSONObject pluginConfiguration, Context context) throws GeoException {
        geocoder = new Geocoder(context);
        maps.clear();
        defaultMap = null;
        JSONObject mapsConfig = pluginConfiguration == null ? null : pluginConfiguration.optJSONObject("maps");
        if (mapsConfig == null) {
            return;
        }
        JSONObject items = mapsConfig.optJSONObject("items");
        String defaultName = mapsConfig.optString("default", null);
        if (items == null) {
            throw new GeoException("The maps of " + PLUGIN_KEY + " have no items.", "Check amplifyconfiguration.json.");
        }
        for (Iterator<String> names = items.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject item = items.optJSONObject(name);
            MapStyle map = new MapStyle(name, item == null ? null : item.optString("style", null));
            maps.add(map);
            if (name.equals(defaultName)) {
                defaultMap = map;
            }
        }
    }

    @Override
    public Geocoder getEscapeHatch() {
        // Gives the Geocoder made in configure, so it is null until configure has run; the real
        // plugin's escape hatch is its Amazon Location client instead.
        return geocoder;
    }

    @Override
    public String getVersion() {
        // A fixed string, unlike the real plugin, which reports its library version.
        return "stand-in";
    }

    @Override
    public void getAvailableMaps(Consumer<Collection<MapStyle>> onResult, Consumer<GeoException> onError) {
        onResult.accept(new ArrayList<>(maps));
    }

    @Override
    public void getDefaultMap(Consumer<MapStyle> onResult, Consumer<GeoException> onError) {
        if (defaultMap != null) {
            onResult.accept(defaultMap);
        } else {
            onError.accept(new GeoException("No default map is configured.", "Set maps.default in amplifyconfiguration.json."));
        }
    }

    @Override
    public void getMapStyleDescriptor(Consumer<MapStyleDescriptor> onResult, Consumer<GeoException> onError) {
        getMapStyleDescriptor(GetMapStyleDescriptorOptions.defaults(), onResult, onError);
    }

    @Override
    public void getMapStyleDescriptor(GetMapStyleDescriptorOptions options, Consumer<MapStyleDescriptor> onResult,
                                      Consumer<GeoException> onError) {
        onError.accept(new GeoException("Map style descriptors come from Amazon Location Service, which this stand-in does not reach.",
            "Draw the map with another renderer."));
    }

    @Override
    public void searchByText(String query, Consumer<GeoSearchResult> onResult, Consumer<GeoException> onError) {
        searchByText(query, GeoSearchByTextOptions.defaults(), onResult, onError);
    }

    @Override
    public void searchByText(String query, GeoSearchByTextOptions options, Consumer<GeoSearchResult> onResult,
                             Consumer<GeoException> onError) {
        executor.execute(() -> {
            try {
                onResult.accept(toResult(geocoder.getFromLocationName(query, options.getMaxResults())));
            } catch (IOException | IllegalArgumentException e) {
                onError.accept(new GeoException("Search by text failed.", e, "Check the query and the network."));
            }
        });
    }

    @Override
    public void searchByCoordinates(Coordinates position, Consumer<GeoSearchResult> onResult, Consumer<GeoException> onError) {
        searchByCoordinates(position, GeoSearchByCoordinatesOptions.defaults(), onResult, onError);
    }

    @Override
    public void searchByCoordinates(Coordinates position, GeoSearchByCoordinatesOptions options,
                                    Consumer<GeoSearchResult> onResult, Consumer<GeoException> onError) {
        executor.execute(() -> {
            try {
                onResult.accept(toResult(geocoder.getFromLocation(position.getLatitude(), position.getLongitude(),
                    options.getMaxResults())));
            } catch (IOException | IllegalArgumentException e) {
                onError.accept(new GeoException("Search by coordinates failed.", e, "Check the position and the network."));
            }
        });
    }

    private static GeoSearchResult toResult(List<Address> addresses) {
        List<Place> places = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                places.add(new AmazonLocationPlace(new Coordinates(address.getLatitude(), address.getLongitude()),
                    address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName(),
                    address.getSubThoroughfare(), address.getThoroughfare(), address.getAdminArea(),
                    address.getSubAdminArea()));
            }
        }
        return GeoSearchResult.withPlaces(places);
    }
}
