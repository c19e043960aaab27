// Stand-in for the app's REST API and the outside services it calls, part of standin.api.ApiStandIn:
// what each request gets, by host and path. Answers are computed from the request, the data files in
// stubs/api-data and what earlier requests stored here (reports, pictures, users, crowd levels,
// trip heartbeats, connection heartbeats, survey answers, fare quotes and rides, captchas); a
// different request gets the answer that fits it. Chat moderation writes the Firestore stand-in,
// where the app reads the chat.
package standin.api;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Backend {
    /** One request as the server read it: host, decoded path, query, headers (lower-case names), body. */
    static final class Req {
        String method, host, path, remote;
        final Map<String, String> query = new HashMap<>(), headers = new HashMap<>();
        byte[] body = new byte[0];

        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JsonObject();
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    static final class Res {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final long REPORT_VALID_MS = 2 * 3600_000L, LIVE_MS = 3 * 60_000L, CONNECTED_MS = 15 * 60_000L;
    /** Radius (m) of the users counted as nearby when one sends a connection heartbeat. */
    private static final double NEARBY_USERS_M = 2000;
    private static final String[] ENDPOINTS = {"countries/getAll", "cities/getByLatLng", "cities/getByStatus", "cities/getConfig",
            "cities/getAvgVehicleOccupancy", "routes/getAll", "routes/getById", "routes/getTrips", "routes/getFrequencies",
            "stops/getById", "stops/getArrivals", "stops/getTimes", "stops/getPictures", "stops/uploadPicture",
            "tripPlanner/findTrips", "tripPlanner/findTripsBike", "tripPlanner/getTripsDetails", "tripMode/pushTripHeartbeat",
            "tripMode/setVehiclePassengerCrowd", "userReports/sendReport", "userReports/getValidatedStopReports",
            "users/getRanking", "sustainability/getGeneralStatistics", "auth/getCustomToken", "ads/getByCity", "routes/getNearby",
            "routes/snapToRoads", "routes/getGpsArrivals", "stops/getNearby", "stops/getRealtimeArrivals", "userReports/getNearby",
            "userReports/getByCity", "users/getConnectionHeartbeats", "users/pushConnectionHeartbeat", "users/setTransportTypes",
            "rechargeSpots/getNearby", "cities/getTransportTypeSurvey", "motoTaxi/getFare", "motoTaxi/getTripStatus",
            "motoTaxi/cancelTrip", "community/pinMessage", "community/unpinMessage", "community/banUser", "users"};
    private static final int[] DIGITS = {0x7b6f, 0x2c97, 0x73e7, 0x72cf, 0x5bc9, 0x79cf, 0x79ef, 0x7292, 0x7bef, 0x7bcf};

    private final Transit transit;
    private final List<JsonObject> countries = new ArrayList<>(), places = new ArrayList<>(), ipLocations = new ArrayList<>(),
            levels = new ArrayList<>(), cards = new ArrayList<>();
    private final JsonObject points, services;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final List<Map<String, Object>> reports = new ArrayList<>(), pictures = new ArrayList<>(), crowds = new ArrayList<>(),
            heartbeats = new ArrayList<>();
    private final Map<String, Object> tripEnds = new HashMap<>(), providerLinks = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    /** Latest connection heartbeat per user; the survey answers per user; fare quotes and rides by user and city. */
    private final Map<String, Map<String, Object>> connections = new LinkedHashMap<>(), rides = new HashMap<>();
    private final Map<String, Object> surveyAnswers = new HashMap<>();
    private final Map<String, JsonObject> fareQuotes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Backend(Path data) throws IOException {
        transit = new Transit(read(data, "cities.json"), read(data, "transit.json"));
        read(data, "countries.json").getAsJsonArray("countries").forEach(e -> countries.add(e.getAsJsonObject()));
        JsonObject geo = read(data, "geo.json");
        geo.getAsJsonArray("places").forEach(e -> places.add(e.getAsJsonObject()));
        geo.getAsJsonArray("ip_locations").forEach(e -> ipLocations.add(e.getAsJsonObject()));
        JsonObject accounts = read(data, "accounts.json");
        services = read(data, "services.json");
        // The user levels are the app's own, kept in the Firestore seed: {score, name, color, icon} each.
        Path seed = data.resolveSibling("seed").resolve("firestore.json");
        if (Files.exists(seed)) {
            JsonObject docs = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
            for (String path : docs.keySet()) {
                if (!path.startsWith("global/maintenance/levels/")) continue;
                JsonObject level = docs.getAsJsonObject(path).deepCopy();
                level.addProperty("level_id", path.substring(path.lastIndexOf('/') + 1));
                levels.add(level);
            }
            levels.sort(Comparator.comparingInt(l -> num(l, "score", 0)));
        }
        accounts.getAsJsonArray("cards").forEach(e -> cards.add(e.getAsJsonObject()));
        points = accounts.getAsJsonObject("points");
        for (JsonElement e : accounts.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(str(u, "id"), m("id", str(u, "id"), "nickname", str(u, "nickname"), "photo_url", str(u, "photo_url"),
                    "city_id", num(u, "city_id", 0), "score", (long) num(u, "score", 0)));
        }
        transit.reports = (routeId, shapeId) -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> r : validReports()) {
                for (Object a : (List<?>) r.get("affected_routes_json_array")) {
                    Map<?, ?> ar = (Map<?, ?>) a;
                    if (routeId.equals(ar.get("route_id")) && (shapeId == null || ar.get("shape_id") == null
                            || shapeId.equals(ar.get("shape_id")))) {
                        out.add(r);
                        break;
                    }
                }
            }
            return out;
        };
        transit.crowd = (route, shapeId) -> {
            double sum = 0;
            int n = 0;
            for (Map<String, Object> c : crowds) {
                if (route.id.equals(c.get("route_id")) && (c.get("shape_id") == null || shapeId.equals(c.get("shape_id")))) {
                    sum += (Integer) c.get("crowded_value");
                    n++;
                }
            }
            return n == 0 ? route.crowd : (int) Math.round(sum / n);
        };
    }

    private static JsonObject read(Path dir, String name) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve(name))).getAsJsonObject();
    }

    // ---- routing ----

    synchronized Res handle(Req q) throws Exception {
        String p = q.path;
        if ("ip-api.com".equals(q.host)) return json(ipApi(q));
        if (p.equals("/places/v1/autosuggest")) return here(q);
        if (p.equals("/api")) return photon(q);
        if (p.equals("/reverse")) return photonReverse(q);
        if (p.endsWith("/tripModeStopHttp")) return tripModeStop(q.json());
        if ("saveuserdata.example".equals(q.host)) return providerLink(q.json());
        if (p.startsWith("/stop_times/")) return stopTimesPage(p.substring(12).split("/"));
        if (p.startsWith("/cards/")) return cards(q);
        Matcher img = Pattern.compile(".*/img/([0-9a-fA-F]{6})\\.png").matcher(p);
        if (img.matches()) {
            int rgb = Integer.parseInt(img.group(1), 16);
            return new Res(200, "image/png", png(48, 48, (x, y) -> rgb));
        }
        String key = p.replaceAll("^/+|/+$", "");
        for (String e : ENDPOINTS) {
            if (key.equals(e) || key.endsWith("/" + e)) return api(e, q);
        }
        if (p.equals("/premios/") || p.equals("/tienda/")) return shopPage(p.equals("/premios/"), q);
        return new Res(404, "application/json", GSON.toJson(m("error", "no such path: " + q.host + p)).getBytes(StandardCharsets.UTF_8));
    }

    private Res api(String endpoint, Req q) {
        JsonObject in = q.json();
        Transit.City city = transit.cities.get(num(in, "city_id", -1));
        Object result;
        switch (endpoint) {
            case "countries/getAll":
                result = countries;
                break;
            case "cities/getByLatLng":
                result = cityAt(dbl(in, "lat", Double.NaN), dbl(in, "lng", Double.NaN));
                break;
            case "cities/getByStatus": {
                List<Object> out = new ArrayList<>();
                boolean enabledOnly = !"false".equals(str(in, "city_enabled"));
                for (Transit.City c : transit.cities.values()) {
                    if (c.countryId != num(in, "country_id", -1) || (enabledOnly && !c.enabled)) continue;
                    double[] center = Transit.center(c);
                    out.add(m("city_id", c.id, "country_id", c.countryId, "name", c.name, "map_center_lat", center[0],
                            "map_center_lng", center[1], "landscape_picture", str(c.raw.getAsJsonObject("map"), "landscape_picture")));
                }
                result = out;
                break;
            }
            case "cities/getConfig":
                if (city == null) return status(404);
                result = config(city);
                break;
            case "cities/getAvgVehicleOccupancy": {
                if (city == null) return status(404);
                double sum = 0;
                int n = 0;
                for (Map<String, Object> c : crowds) {
                    if (c.get("city_id").equals(city.id)) {
                        sum += (Integer) c.get("crowded_value");
                        n++;
                    }
                }
                if (n == 0) {
                    for (Transit.Route r : city.routes) {
                        sum += r.crowd;
                        n++;
                    }
                }
                if (n == 0) return json(m());
                // The mean level (1 to 4) as a share of a full vehicle, which the map multiplies by four
                result = sum / n / 4;
                break;
            }
            case "routes/getAll": {
                if (city == null) return status(404);
                List<Object> out = new ArrayList<>();
                for (Transit.Route r : city.routes) out.add(transit.route(r, true));
                result = out;
                break;
            }
            case "routes/getById":
            case "routes/getTrips":
            case "routes/getFrequencies": {
                Transit.Route r = city == null ? null : transit.route(city, str(in, "route_id"));
                if (r == null) return status(404);
                result = endpoint.equals("routes/getById") ? transit.route(r, false)
                        : endpoint.equals("routes/getTrips") ? transit.routeTrips(r)
                        : transit.routeFrequencies(r, str(in, "shape_id"), num(in, "direction_id", 0));
                break;
            }
            case "stops/getById":
            case "stops/getArrivals":
            case "stops/getTimes": {
                Transit.Stop s = city == null ? null : city.stops.get(str(in, "stop_id"));
                if (s == null) return status(404);
                ZonedDateTime now = ZonedDateTime.now(city.zone);
                result = endpoint.equals("stops/getById") ? transit.stopDetails(s, now)
                        : endpoint.equals("stops/getArrivals") ? transit.arrivals(s, now)
                        : transit.stopTimes(s, str(in, "shape_id"));
                break;
            }
            case "stops/getPictures": {
                List<Object> out = new ArrayList<>();
                for (int i = pictures.size() - 1; i >= 0; i--) {
                    Map<String, Object> pic = pictures.get(i);
                    if (pic.get("city_id").equals(num(in, "city_id", -1)) && pic.get("stop_id").equals(str(in, "stop_id"))) out.add(pic);
                }
                result = out;
                break;
            }
            case "stops/uploadPicture":
                return uploadPicture(in);
            case "tripPlanner/findTrips": {
                if (city == null) return status(404);
                Set<Integer> types = new HashSet<>();
                Matcher ids = Pattern.compile("\\d+").matcher(String.valueOf(str(in, "transport_types")));
                while (ids.find()) types.add(Integer.parseInt(ids.group()));
                types.retainAll(city.types.keySet());
                long ts = in.has("timestamp") ? (long) dbl(in, "timestamp", -1) : -1;
                Map<String, Object> plan = transit.plan(city, latLng(in, "from"), latLng(in, "to"), num(in, "radius", 1000), types, ts,
                        "true".equals(str(in, "arrive_by")));
                JsonObject taxi = services(city).getAsJsonObject("moto_taxi");
                if (taxi != null) {
                    plan.put("itinerariesCar", List.of(car(city, taxi, latLng(in, "from"), latLng(in, "to"), ts,
                            "true".equals(str(in, "arrive_by")))));
                }
                result = plan;
                break;
            }
            case "tripPlanner/findTripsBike": {
                if (city == null) return status(404);
                long ts = in.has("timestamp") ? (long) dbl(in, "timestamp", -1) : -1;
                double[] from = latLng(in, "from"), to = latLng(in, "to");
                result = m("itinerariesBikeQuick", Transit.bike(city, from, to, ts, 18, 1.25),
                        "itinerariesBikeFlat", Transit.bike(city, from, to, ts, 15, 1.4),
                        "itinerariesBikeFriendly", Transit.bike(city, from, to, ts, 12, 1.55));
                break;
            }
            case "tripPlanner/getTripsDetails": {
                if (city == null || !in.has("shapes")) return status(404);
                List<Object> out = new ArrayList<>();
                for (JsonElement e : in.getAsJsonArray("shapes")) {
                    JsonObject step = e.isJsonObject() ? e.getAsJsonObject() : null;
                    Transit.Pattern pt = transit.pattern(city, step == null ? e.getAsString() : str(step, "shape_id"));
                    if (pt != null) {
                        out.add(transit.tripDetail(pt, str(step, "stop_id_start"), str(step, "stop_id_end"), true,
                                ZonedDateTime.now(city.zone)));
                    }
                }
                result = out;
                break;
            }
            case "tripMode/pushTripHeartbeat": {
                JsonObject beat = in.getAsJsonObject("trip_heartbeat");
                if (beat == null) return status(400);
                heartbeats.add(m("city_id", num(beat, "city_id", -1), "search_uuid", str(beat, "search_uuid"), "lat", dbl(beat, "lat", 0),
                        "lng", dbl(beat, "lng", 0), "timestamp", (long) dbl(beat, "timestamp", System.currentTimeMillis()),
                        "route_id", str(beat, "route_id"), "trip_id", str(beat, "trip_id")));
                result = heartbeats.stream().filter(h -> h.get("search_uuid").equals(str(beat, "search_uuid"))).count();
                break;
            }
            case "tripMode/setVehiclePassengerCrowd": {
                JsonObject unit = in.getAsJsonObject("vehicle_unit");
                int value = num(unit, "crowded_value", 0);
                boolean ok = unit != null && value >= 1 && value <= 4 && transit.cities.containsKey(num(unit, "city_id", -1));
                if (ok) {
                    crowds.add(m("city_id", num(unit, "city_id", -1), "route_id", str(unit, "route_id"), "shape_id", str(unit, "shape_id"),
                            "crowded_value", value, "timestamp", (long) dbl(unit, "timestamp", System.currentTimeMillis())));
                }
                result = ok;
                break;
            }
            case "userReports/sendReport":
                return sendReport(in, user(q));
            case "userReports/getValidatedStopReports":
                return stopReports(q, in);
            case "users/getRanking":
                result = ranking(num(in, "city_id", 0) != 0 ? num(in, "city_id", -1) : null, num(in, "limit", 50));
                break;
            case "sustainability/getGeneralStatistics":
                result = statistics(in.has("city_id") && !in.get("city_id").isJsonNull() ? num(in, "city_id", -1) : null);
                break;
            case "auth/getCustomToken": {
                String uid = user(q);
                if (uid == null) return status(401);
                long now = System.currentTimeMillis() / 1000;
                return json(m("customToken", jwt(m("uid", uid, "iat", now, "exp", now + 3600))));
            }
            case "ads/getByCity": {
                if (city == null) return status(404);
                List<Object> ads = new ArrayList<>(), timing = new ArrayList<>();
                Set<Integer> types = new HashSet<>();
                for (JsonElement e : array(services(city), "ads")) {
                    JsonObject ad = e.getAsJsonObject().deepCopy();
                    for (JsonElement marker : ad.getAsJsonArray("markers")) marker.getAsJsonObject().add("ad_id", ad.get("ad_id"));
                    types.add(num(ad, "ad_type_id", 0));
                    ads.add(ad);
                }
                for (JsonElement t : services.getAsJsonArray("ad_types")) if (types.contains(num(t.getAsJsonObject(), "ad_type_id", 0))) timing.add(t);
                result = m("ads", ads, "ads_timing", timing);
                break;
            }
            case "routes/getNearby":
                if (city == null) return status(404);
                result = transit.routesNear(city, dbl(in, "lat", 0), dbl(in, "lng", 0), dbl(in, "radius", 300));
                break;
            case "routes/snapToRoads": {
                if (city == null || !in.has("points")) return status(404);
                List<double[]> pts = new ArrayList<>();
                for (JsonElement e : in.getAsJsonArray("points")) {
                    pts.add(new double[]{dbl(e.getAsJsonObject(), "lat", 0), dbl(e.getAsJsonObject(), "lng", 0)});
                }
                result = m("polyline", transit.snap(city, pts));
                break;
            }
            case "routes/getGpsArrivals": {
                Transit.Route r = city == null ? null : transit.route(city, str(in, "route_id"));
                if (r == null) return status(404);
                result = Transit.gpsArrivals(r, num(in, "direction_id", 0), str(in, "stop_id"), live(city), System.currentTimeMillis());
                break;
            }
            case "stops/getNearby": {
                if (city == null) return status(404);
                List<Object> out = new ArrayList<>();
                for (Transit.Stop s : Transit.stopsNear(city, dbl(in, "lat", 0), dbl(in, "lng", 0), dbl(in, "radius", 500))) {
                    Map<String, Object> stop = transit.stop(s, null, 0);
                    stop.put("affected", !reportsAt(city, s.id).isEmpty());
                    out.add(stop);
                }
                result = out;
                break;
            }
            case "stops/getRealtimeArrivals": {
                Transit.Stop s = city == null ? null : city.stops.get(str(in, "stop_id"));
                if (s == null) return status(404);
                result = transit.realtimeArrivals(s, ZonedDateTime.now(city.zone), live(city));
                break;
            }
            case "userReports/getNearby":
            case "userReports/getByCity": {
                if (city == null) return status(404);
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> r : validReports()) {
                    boolean far = endpoint.endsWith("getNearby") && Transit.metres(dbl(in, "lat", 0), dbl(in, "lng", 0), (Double) r.get("lat"),
                            (Double) r.get("lng")) > dbl(in, "radius", 1000);
                    if (!String.valueOf(city.id).equals(r.get("city_id")) || far) continue;
                    Map<String, Object> report = new LinkedHashMap<>(r), u = users.get(String.valueOf(r.get("user_id")));
                    if (u != null && u.get("photo_url") != null) report.put("user_photo_url", u.get("photo_url"));
                    out.add(0, report); // newest first
                }
                result = out;
                break;
            }
            case "users/pushConnectionHeartbeat": {
                String uid = user(q);
                JsonObject beat = in.getAsJsonObject("connection_heartbeat");
                if (uid == null) return status(401);
                if (beat == null || !transit.cities.containsKey(num(beat, "city_id", -1))) return status(400);
                Double lat = beat.has("lat") ? dbl(beat, "lat", 0) : null, lng = beat.has("lng") ? dbl(beat, "lng", 0) : null;
                connections.put(uid, m("user_id", uid, "city_id", num(beat, "city_id", -1), "lat", lat, "lng", lng,
                        "custom_marker_id", num(beat, "custom_heartbeat_marker_id", 1), "time", System.currentTimeMillis()));
                result = connected(num(beat, "city_id", -1), lat, lng, NEARBY_USERS_M).size();
                break;
            }
            case "users/getConnectionHeartbeats": {
                if (city == null) return status(404);
                String uid = user(q);
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> h : connected(city.id, dbl(in, "lat", 0), dbl(in, "lng", 0), dbl(in, "radius", 1000))) {
                    if (h.get("user_id").equals(uid)) continue; // the others around the user
                    String url = null;
                    for (JsonElement mk : services.getAsJsonArray("heartbeat_markers")) {
                        JsonObject marker = mk.getAsJsonObject();
                        if (url == null || num(marker, "id", 0) == (Integer) h.get("custom_marker_id")) url = str(marker, "url");
                    }
                    out.add(m("user_id", h.get("user_id"), "lat", h.get("lat"), "lng", h.get("lng"), "custom_marker_id", h.get("custom_marker_id"),
                            "custom_marker_url", url));
                }
                result = out;
                break;
            }
            case "rechargeSpots/getNearby": {
                if (city == null) return status(404);
                double lat = dbl(in, "lat", 0), lng = dbl(in, "lng", 0);
                List<JsonObject> spots = new ArrayList<>();
                for (JsonElement e : array(services(city), "recharge_spots")) spots.add(e.getAsJsonObject());
                spots.removeIf(s -> Transit.metres(lat, lng, dbl(s, "lat", 0), dbl(s, "lng", 0)) > dbl(in, "radius", 1000));
                spots.sort(Comparator.comparingDouble(s -> Transit.metres(lat, lng, dbl(s, "lat", 0), dbl(s, "lng", 0))));
                List<Object> out = new ArrayList<>();
                for (JsonObject s : spots) {
                    out.add(m("enabled", s.get("enabled").getAsBoolean(), "latitude", dbl(s, "lat", 0), "longitude", dbl(s, "lng", 0),
                            "address", str(s, "address")));
                }
                result = out;
                break;
            }
            case "cities/getTransportTypeSurvey":
                if (city == null) return status(404);
                result = survey(city);
                break;
            case "users/setTransportTypes":
                return transportTypes(user(q), city, in);
            case "motoTaxi/getFare":
                return fare(city, user(q), in);
            case "motoTaxi/getTripStatus": {
                Map<String, Object> ride = ride(city, user(q), str(in, "ride_id"));
                if (ride == null || (Boolean) ride.get("canceled")) return status(404);
                result = rideStatus(ride, System.currentTimeMillis());
                break;
            }
            case "motoTaxi/cancelTrip": {
                Map<String, Object> ride = ride(city, user(q), str(in, "ride_id"));
                // A ride can be cancelled until the passenger is picked up.
                boolean ok = ride != null && !(Boolean) ride.get("canceled") && rideStatus(ride, System.currentTimeMillis()).get("phase").equals(0);
                if (ok) ride.put("canceled", true);
                result = ok;
                break;
            }
            case "community/pinMessage":
            case "community/unpinMessage":
            case "community/banUser":
                return community(endpoint, user(q), in);
            case "users": {
                String uid = user(q);
                if (uid == null) return status(401);
                if (q.method.equals("DELETE")) {
                    boolean known = users.remove(uid) != null;
                    reports.removeIf(r -> uid.equals(r.get("user_id")));
                    pictures.removeIf(r -> uid.equals(r.get("user_id")));
                    result = known;
                } else {
                    boolean known = users.containsKey(uid);
                    if (!known) users.put(uid, m("id", uid, "city_id", null, "score", 0L));
                    result = known ? 200 : 201;
                }
                break;
            }
            default:
                return status(404);
        }
        return json(m("result", result == null ? JsonNull.INSTANCE : result));
    }

    // ---- cities ----

    /** The enabled city whose map bounds hold the point, the nearest to its centre when several do. */
    private Object cityAt(double lat, double lng) {
        Transit.City best = null;
        double bestDist = Double.MAX_VALUE;
        for (Transit.City c : transit.cities.values()) {
            double[] center = Transit.center(c);
            double d = Transit.metres(lat, lng, center[0], center[1]);
            if (c.enabled && Transit.inside(c, lat, lng) && d < bestDist) {
                best = c;
                bestDist = d;
            }
        }
        return best == null ? null : config(best);
    }

    /** The ConfigCiudad of a city: its data with the country object under country_id. */
    private JsonObject config(Transit.City c) {
        JsonObject out = c.raw.deepCopy();
        out.remove("enabled");
        out.remove("fare");
        for (JsonObject country : countries) if (num(country, "country_id", 0) == c.countryId) out.add("country_id", country);
        return out;
    }

    // ---- reports, pictures, users ----

    private Res sendReport(JsonObject in, String uid) {
        JsonObject r = in.getAsJsonObject("user_report");
        if (r == null || !r.has("report_location")) return status(400);
        long now = System.currentTimeMillis();
        List<Object> affected = new ArrayList<>();
        if (r.has("affected_routes") && r.get("affected_routes").isJsonArray()) {
            for (JsonElement a : r.getAsJsonArray("affected_routes")) {
                Map<String, Object> route = new LinkedHashMap<>();
                a.getAsJsonObject().keySet().forEach(k -> route.put(k, str(a.getAsJsonObject(), k)));
                affected.add(route);
            }
        }
        JsonObject at = r.getAsJsonObject("report_location");
        Map<String, Object> report = m("id", UUID.randomUUID().toString().substring(0, 8), "user_id", uid,
                "user_nickname", str(r, "user_nickname"), "city_id", str(r, "city_id"), "city_name", str(r, "city_name"),
                "created_at", now, "valid_date_to", now + REPORT_VALID_MS, "status_name", str(r, "status_name"),
                "status_id", num(r, "status_id", 0), "duration", str(r, "duration"), "report_text", str(r, "report_text"),
                "report_type", str(r, "report_type"), "address", str(r, "address"), "icon_url", str(r, "icon_url"),
                "lat", dbl(at, "lat", 0), "lng", dbl(at, "lng", 0), "affected_routes_json_array", affected,
                "report_picture_url", str(r, "report_picture_url"), "option_value", str(r, "option_value"),
                "entity_type_id", str(r, "entity_type_id"), "entity_id", str(r, "entity_id"),
                "transport_type_id", r.has("transport_type_id") ? num(r, "transport_type_id", 0) : null);
        reports.add(report);
        contributed(uid, str(r, "user_nickname"), null, num(r, "city_id", 0));
        return json(m("result", "ok", "report_id", report.get("id")));
    }

    private List<Map<String, Object>> validReports() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : reports) if ((Long) r.get("valid_date_to") > System.currentTimeMillis()) out.add(r);
        return out;
    }

    /** Reports still valid at a stop: made on it, or placed within 150 m of it. */
    private List<Map<String, Object>> reportsAt(Transit.City city, String stopId) {
        Transit.Stop stop = city == null ? null : city.stops.get(stopId);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> r : validReports()) {
            boolean sameCity = city != null && String.valueOf(city.id).equals(r.get("city_id"));
            boolean near = stop != null && Transit.metres(stop.lat, stop.lng, (Double) r.get("lat"), (Double) r.get("lng")) <= 150;
            if (sameCity && (stopId != null && stopId.equals(r.get("entity_id")) || near)) found.add(r);
        }
        return found;
    }

    /** userReports/getValidatedStopReports: the reports at a stop (reportsAt). */
    private Res stopReports(Req q, JsonObject in) {
        boolean get = q.method.equals("GET");
        Transit.City city = transit.cities.get(get ? parseInt(q.query.get("cityId")) : num(in, "city_id", -1));
        List<Map<String, Object>> found = reportsAt(city, get ? q.query.get("stopId") : str(in, "stop_id"));
        if (!get) return json(m("result", found));
        // The GET form answers the report types seen at the stop, as a bare array.
        Map<String, Object> types = new LinkedHashMap<>();
        for (Map<String, Object> r : found) {
            Object text = r.get("report_text") == null || r.get("report_text").toString().isEmpty() ? r.get("report_type") : r.get("report_text");
            types.putIfAbsent(String.valueOf(r.get("report_type")), m("id", r.get("report_type"), "name", text, "icon_url", r.get("icon_url")));
        }
        return json(new ArrayList<>(types.values()));
    }

    private Res uploadPicture(JsonObject in) {
        String uri = str(in, "stop_picture_uri"), stopId = str(in, "stop_id");
        int cityId = num(in, "city_id", -1);
        if (uri == null || stopId == null || !transit.cities.containsKey(cityId)) return status(400);
        Map<String, Object> pic = m("id", pictures.size() + 1, "stop_firestore_id", "", "stop_picture_uri", uri, "stop_id", stopId,
                "city_id", cityId, "city_name", str(in, "city_name"), "status_id", 1, "status_name", "approved",
                "created_at", LocalDateTime.now(transit.cities.get(cityId).zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                "user_display_name", str(in, "user_display_name"), "user_id", str(in, "user_id"), "user_nickname", str(in, "user_nickname"),
                "user_photo_url", str(in, "user_photo_url"), "likes_count", 0, "report_count", 0, "reclaimed", false);
        pictures.add(pic);
        contributed(str(in, "user_id"), str(in, "user_nickname"), str(in, "user_photo_url"), cityId);
        return json(pic);
    }

    /** Remembers a contributor: known users keep their data, new ones are added with what the request told. */
    private void contributed(String uid, String nickname, String photo, int cityId) {
        if (uid == null) return;
        Map<String, Object> u = users.computeIfAbsent(uid, k -> m("id", k, "score", 0L));
        if (nickname != null) u.put("nickname", nickname);
        if (photo != null) u.put("photo_url", photo);
        if (cityId > 0) u.put("city_id", cityId);
    }

    private long score(Map<String, Object> u) {
        long s = (Long) u.get("score");
        for (Map<String, Object> r : reports) if (u.get("id").equals(r.get("user_id"))) s += num(points, "report", 0);
        for (Map<String, Object> p : pictures) if (u.get("id").equals(p.get("user_id"))) s += num(points, "stop_picture", 0);
        return s;
    }

    /** users/getRanking: users (of the city, when given; city 0 or none: of all cities) by score, with their level and the next one's score. */
    private List<Object> ranking(Integer cityId, int limit) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> u : users.values()) if (cityId == null || cityId.equals(u.get("city_id"))) list.add(u);
        list.sort(Comparator.comparingLong(u -> -score(u)));
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < list.size() && i < limit; i++) {
            Map<String, Object> u = list.get(i);
            long score = score(u);
            // A level's score is the one that completes it: the user is at the first level whose
            // score is still ahead (or the last one), and the next level's score comes after it.
            JsonObject level = null, next = null;
            for (JsonObject l : levels) {
                if (level == null && num(l, "score", 0) > score) level = l;
                else if (level != null && next == null) next = l;
            }
            if (level == null && !levels.isEmpty()) level = levels.get(levels.size() - 1);
            String id = (String) u.get("id");
            out.add(m("photo_url", u.get("photo_url"), "id", id,
                    "nickname", u.get("nickname") != null ? u.get("nickname") : "usuario-" + id.substring(0, Math.min(6, id.length())),
                    "score", score, "level_id", str(level, "level_id"), "level_name", str(level, "name"),
                    "level_score", str(level, "score"), "level_icon", str(level, "icon"), "level_color", str(level, "color"),
                    "next_score_level", next == null ? "" : str(next, "score"), "podium", i + 1));
        }
        return out;
    }

    /** The caller's user id: the bearer token's user_id/uid/sub claim when it is a JWT, the token itself otherwise. */
    private static String user(Req q) {
        String auth = q.headers.get("authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7 || auth.endsWith("null")) return null;
        String token = auth.substring(7).trim();
        return subject(token);
    }

    private static String subject(String token) {
        String[] parts = token.split("\\.", -1);
        if (parts.length == 3) {
            try {
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                for (String k : new String[]{"user_id", "uid", "sub"}) if (str(claims, k) != null) return str(claims, k);
            } catch (RuntimeException ignored) {
                // not a JWT: the token names the user
            }
        }
        return token;
    }

    /**
     * Unlike a Firebase custom token, which is signed with RS256 by a service account and carries
     * iss, sub and aud claims, this token is unsigned ("alg":"none", empty signature part). It
     * holds only uid, iat and exp.
     */
    private static String jwt(Map<String, Object> claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    // ---- city services: ads and recharge spots data, live vehicles, connected users, survey, moto-taxi ----

    private JsonObject services(Transit.City c) {
        for (JsonElement e : services.getAsJsonArray("cities")) if (num(e.getAsJsonObject(), "city_id", -1) == c.id) return e.getAsJsonObject();
        return new JsonObject();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** The vehicles riders on them report now: the latest trip heartbeat (of the last 3 minutes) of each trip of the city. */
    private List<Transit.Vehicle> live(Transit.City c) {
        Map<String, Map<String, Object>> latest = new HashMap<>();
        long now = System.currentTimeMillis();
        for (Map<String, Object> h : heartbeats) {
            if (!h.get("city_id").equals(c.id) || h.get("trip_id") == null || now - (Long) h.get("timestamp") > LIVE_MS) continue;
            latest.merge((String) h.get("trip_id"), h, (a, b) -> (Long) a.get("timestamp") >= (Long) b.get("timestamp") ? a : b);
        }
        List<Transit.Vehicle> out = new ArrayList<>();
        for (Map<String, Object> h : latest.values()) {
            Transit.Vehicle v = transit.vehicle(c, (String) h.get("trip_id"), (Double) h.get("lat"), (Double) h.get("lng"), (Long) h.get("timestamp"));
            if (v != null) out.add(v);
        }
        return out;
    }

    /**
     * Users connected lately (a connection heartbeat of the last 15 minutes) in the city, within the
     * radius of the point when there is one; nearest first.
     */
    private List<Map<String, Object>> connected(int cityId, Double lat, Double lng, double radius) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> h : connections.values()) {
            if (!h.get("city_id").equals(cityId) || System.currentTimeMillis() - (Long) h.get("time") > CONNECTED_MS) continue;
            if (lat == null || h.get("lat") != null && Transit.metres(lat, lng, (Double) h.get("lat"), (Double) h.get("lng")) <= radius) out.add(h);
        }
        if (lat != null) out.sort(Comparator.comparingDouble(h -> Transit.metres(lat, lng, (Double) h.get("lat"), (Double) h.get("lng"))));
        return out;
    }

    /**
     * The city's transport-type survey: its own transport types as the public-transport group, then
     * the private-vehicle groups; none when the city has no survey.
     */
    private List<Object> survey(Transit.City c) {
        List<Object> out = new ArrayList<>(), types = new ArrayList<>();
        if (!services(c).has("transport_type_survey")) return out;
        for (JsonObject t : c.types.values()) {
            types.add(m("transport_type", m("transport_type_id", num(t, "transport_type_id", 0), "name", str(t, "name"))));
        }
        out.add(m("transport_type_group", m("transport_type_group_id", 1, "name", "Transporte público", "property_name", "has_public_transport"),
                "transport_types", types));
        services.getAsJsonArray("transport_type_survey_groups").forEach(out::add);
        return out;
    }

    /**
     * users/setTransportTypes: keeps the user's answers (replacing those of their previous id) when
     * each names a type, and fuel, of the city's survey.
     */
    private Res transportTypes(String uid, Transit.City city, JsonObject in) {
        if (uid == null) return status(401);
        if (city == null || !in.has("transport_types") || !in.get("transport_types").isJsonArray()) return status(400);
        Map<Integer, Set<Integer>> fuels = new HashMap<>();
        for (JsonElement g : GSON.toJsonTree(survey(city)).getAsJsonArray()) {
            for (JsonElement t : g.getAsJsonObject().getAsJsonArray("transport_types")) {
                JsonObject type = t.getAsJsonObject().getAsJsonObject("transport_type");
                Set<Integer> set = fuels.computeIfAbsent(num(type, "transport_type_id", 0), k -> new HashSet<>());
                for (JsonElement f : array(t.getAsJsonObject(), "transport_type_fuels")) set.add(num(f.getAsJsonObject(), "transport_type_fuel_id", 0));
            }
        }
        for (JsonElement a : in.getAsJsonArray("transport_types")) {
            Set<Integer> set = fuels.get(num(a.getAsJsonObject(), "transport_type_id", -1));
            String fuel = str(a.getAsJsonObject(), "transport_type_fuel_id");
            if (set == null || fuel != null && !set.contains(num(a.getAsJsonObject(), "transport_type_fuel_id", -1))) return status(400);
        }
        if (str(in, "previous_user_id") != null) surveyAnswers.remove(str(in, "previous_user_id"));
        surveyAnswers.put(uid, m("city_id", city.id, "transport_types", in.get("transport_types"), "updated_at", System.currentTimeMillis()));
        return json(m("result", true));
    }

    /** The moto-taxi zone (a circle) of the service that holds the point, or null. */
    private static JsonObject zone(JsonObject taxi, double[] at) {
        for (JsonElement z : taxi.getAsJsonArray("zones")) {
            JsonObject o = z.getAsJsonObject();
            if (Transit.metres(at[0], at[1], dbl(o, "lat", 0), dbl(o, "lng", 0)) <= dbl(o, "radius_m", 0)) return o;
        }
        return null;
    }

    /**
     * motoTaxi/getFare: base + per km + per minute of the ride (the given distance in m and duration
     * in s, else the straight line 1.3 times at the service's speed), in the city's currency cents;
     * a pickup outside the service's zones is refused (response_code 403).
     */
    private Res fare(Transit.City city, String uid, JsonObject in) {
        JsonObject taxi = city == null ? null : services(city).getAsJsonObject("moto_taxi");
        if (taxi == null) return status(404);
        double[] from = latLng(in, "from"), to = latLng(in, "to");
        JsonObject pickup = zone(taxi, from), dropoff = zone(taxi, to);
        if (pickup == null) return json(m("result", m("response_code", 403)));
        double km = dbl(in, "distance", 0) > 0 ? dbl(in, "distance", 0) / 1000 : Transit.metres(from[0], from[1], to[0], to[1]) * 1.3 / 1000;
        double min = dbl(in, "duration", 0) > 0 ? dbl(in, "duration", 0) / 60 : km / dbl(taxi, "kmh", 30) * 60;
        JsonObject quote = in.deepCopy();
        quote.addProperty("duration_s", min * 60);
        fareQuotes.put(uid + "/" + city.id, quote);
        double cost = cost(taxi, km, min);
        return json(m("result", m("cost", cost, "pickup_zone_id", num(pickup, "zone_id", -1),
                "dropoff_zone_id", dropoff == null ? -1 : num(dropoff, "zone_id", -1))));
    }

    /** The service's fare of a ride of km and minutes: base + per km + per minute, in the city's currency cents. */
    private static double cost(JsonObject taxi, double km, double min) {
        return Math.round(dbl(taxi, "base_cents", 0) + km * dbl(taxi, "per_km_cents", 0) + min * dbl(taxi, "per_min_cents", 0));
    }

    /**
     * The car itinerary tripPlanner/findTrips gives in a city with the moto-taxi service (SearchResult,
     * kotlinx names; the app makes its moto-taxi option from it): one CAR leg from origin to
     * destination, the straight line 1.3 times at the service's speed, priced as motoTaxi/getFare
     * prices it; leaving now or at the given time, or arriving at it.
     */
    private static Map<String, Object> car(Transit.City c, JsonObject taxi, double[] from, double[] to, long timestamp,
                                           boolean arriveBy) {
        double km = Transit.metres(from[0], from[1], to[0], to[1]) * 1.3 / 1000, min = km / dbl(taxi, "kmh", 30) * 60;
        long dur = Math.round(min * 60);
        long start = timestamp <= 0 ? System.currentTimeMillis() : arriveBy ? timestamp - dur * 1000 : timestamp, end = start + dur * 1000;
        Map<String, Object> leg = m("startTime", start, "endTime", end, "duration", dur, "distance", (double) Math.round(km * 1000),
                "mode", "CAR", "points", Transit.polyline(List.of(from, to)),
                "from", Transit.point(from[0], from[1], "Origen", null, -1, start), "to", Transit.point(to[0], to[1], "Destino", null, -1, end));
        return m("startTime", start, "endTime", end, "duration", dur, "walkDistance", 0.0, "walkTime", 0,
                "fare", m("cents", cost(taxi, km, min), "currency", str(c.fare, "currency"), "default_fraction_digits", num(c.fare, "default_fraction_digits", 2)),
                "legs", List.of(leg), "secondaryLegs", List.of(leg));
    }

    /**
     * A moto-taxi ride. Rides are booked outside this API (their id comes in the push message that
     * tells a driver took the ride), so it learns of one when the app first asks about it: the ride
     * of the user's last fare quote in the city, whose driver sets out from the centre of the pickup
     * zone at the service's speed, waits a minute at the pickup and then takes the quoted time to
     * the dropoff. Null when the user has no quote there.
     */
    private Map<String, Object> ride(Transit.City city, String uid, String rideId) {
        if (city == null || rideId == null) return null;
        Map<String, Object> ride = rides.get(uid + "/" + city.id + "/" + rideId);
        JsonObject quote = fareQuotes.get(uid + "/" + city.id), taxi = services(city).getAsJsonObject("moto_taxi");
        if (ride != null || quote == null || taxi == null) return ride;
        double[] pickup = latLng(quote, "from");
        JsonObject base = zone(taxi, pickup);
        ride = m("start", base == null ? pickup : new double[]{dbl(base, "lat", 0), dbl(base, "lng", 0)}, "pickup", pickup,
                "dropoff", latLng(quote, "to"), "mps", dbl(taxi, "kmh", 30) / 3.6, "trip_ms", (long) (dbl(quote, "duration_s", 0) * 1000),
                "created", System.currentTimeMillis(), "canceled", false);
        rides.put(uid + "/" + city.id + "/" + rideId, ride);
        return ride;
    }

    /**
     * Where the ride's driver is at a time: {lat, lng, distance_to_start_point_ms, bearing, speed,
     * phase: 0 going to the pickup, 1 waiting there, 2 riding, 3 arrived}.
     */
    private static Map<String, Object> rideStatus(Map<String, Object> ride, long now) {
        double[] start = (double[]) ride.get("start"), pickup = (double[]) ride.get("pickup"), dropoff = (double[]) ride.get("dropoff");
        long t = now - (Long) ride.get("created");
        long toPickup = (long) (Transit.metres(start[0], start[1], pickup[0], pickup[1]) / (Double) ride.get("mps") * 1000);
        long trip = Math.max(1, (Long) ride.get("trip_ms")), riding = t - toPickup - 60_000;
        int phase = t < toPickup ? 0 : riding < 0 ? 1 : riding < trip ? 2 : 3;
        double[] a = phase < 2 ? start : pickup, b = phase < 2 ? pickup : dropoff;
        double f = phase == 0 ? (double) t / Math.max(1, toPickup) : phase == 2 ? (double) riding / trip : 1;
        double lat = a[0] + (b[0] - a[0]) * f, lng = a[1] + (b[1] - a[1]) * f, dLng = Math.toRadians(b[1] - a[1]);
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
        double speed = phase == 0 ? (Double) ride.get("mps") : phase == 2 ? Transit.metres(a[0], a[1], b[0], b[1]) / (trip / 1000.0) : 0;
        return m("lat", lat, "lng", lng, "distance_to_start_point_ms", Math.max(0, toPickup - t), "bearing", (bearing + 360) % 360, "speed", speed,
                "phase", phase);
    }

    // ---- community chat moderation, on the Firestore stand-in where the app reads the chat ----

    /**
     * community/pinMessage, unpinMessage, banUser, for community moderators (users/{uid}
     * community_moderator): pin sets the message's id and text on its topic of
     * cities/{city}/community/chat, unpin clears them, ban sets chat_restricted on the user.
     */
    @SuppressWarnings("unchecked")
    private Res community(String endpoint, String uid, JsonObject in) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        if (uid == null) return status(401);
        // getResult() is read straight after get(). With the Firebase Android SDK, a Task's
        // getResult() throws IllegalStateException until the task has completed, and a Firestore
        // read completes later.
        if (!Boolean.TRUE.equals(db.document("users/" + uid).get().getResult().getBoolean("community_moderator"))) return status(403);
        if (endpoint.equals("community/banUser")) {
            if (str(in, "user_id") == null) return status(400);
            db.document("users/" + str(in, "user_id")).set(Map.of("chat_restricted", true), SetOptions.merge());
            return json(m("result", true));
        }
        String chat = "cities/" + num(in, "city_id", -1) + "/community/chat", topicId = str(in, "topic_id"), messageId = str(in, "message_id");
        boolean pin = endpoint.equals("community/pinMessage");
        // The same immediate getResult() applies to the message read. A missing message id, or a
        // document that does not exist, answers result false without touching the topics.
        DocumentSnapshot message = pin && messageId != null ? db.document(chat + "/messages/" + messageId).get().getResult() : null;
        if (pin && (message == null || !message.exists())) return json(m("result", false));
        Object topics = db.document(chat).get().getResult().get("topics");
        List<Object> list = new ArrayList<>();
        boolean found = false;
        for (Object t : topics instanceof List ? (List<Object>) topics : List.of()) {
            Map<String, Object> topic = new LinkedHashMap<>((Map<String, Object>) t);
            if (String.valueOf(topic.get("id")).equals(topicId)) {
                found = true;
                topic.remove("pinned_message_id");
                topic.remove("pinned_message_text");
                if (pin) {
                    topic.put("pinned_message_id", messageId);
                    topic.put("pinned_message_text", message.getString("text") == null ? "" : message.getString("text"));
                }
            }
            list.add(topic);
        }
        // The merge write replaces the whole topics array, not single entries. Topics other than
        // the matched one are written back as read.
        if (found) db.document(chat).set(Map.of("topics", list), SetOptions.merge());
        return json(m("result", found));
    }

    // ---- trip mode and statistics ----

    private Res tripModeStop(JsonObject in) {
        JsonObject params = in.getAsJsonObject("params");
        if (params == null) return status(400);
        String search = str(params, "search_uuid");
        double metres = tripMetres(search, null);
        long beats = heartbeats.stream().filter(h -> h.get("search_uuid").equals(search)).count();
        Map<String, Object> end = m("search_uuid", search, "heartbeats", beats, "distance_m", Math.round(metres),
                "trip_duration_ms", (long) dbl(params, "trip_duration_ms", 0));
        tripEnds.put(search, end);
        return json(m("result", end));
    }

    /** Metres between a search's consecutive heartbeats; perRoute, when given, gets them per route ("" walking). */
    private double tripMetres(String search, Map<String, Double> perRoute) {
        List<Map<String, Object>> beats = new ArrayList<>();
        for (Map<String, Object> h : heartbeats) if (h.get("search_uuid").equals(search)) beats.add(h);
        beats.sort(Comparator.comparingLong(h -> (Long) h.get("timestamp")));
        double sum = 0;
        for (int i = 1; i < beats.size(); i++) {
            Map<String, Object> a = beats.get(i - 1), b = beats.get(i);
            double d = Transit.metres((Double) a.get("lat"), (Double) a.get("lng"), (Double) b.get("lat"), (Double) b.get("lng"));
            String on = b.get("route_id") == null ? "" : (String) b.get("route_id");
            if (perRoute != null) perRoute.merge(on, d, Double::sum);
            sum += d;
        }
        return sum;
    }

    /**
     * sustainability/getGeneralStatistics: distances travelled in the trips heartbeats tell of (in the
     * city, when given), and what riding instead of driving saved: car 0.171 kg CO2/km against 0.105 by
     * bus, one tree taking up 21 kg a year, driving at the city's fare-per-10-km cost, and the minutes
     * the ride saved against walking (5 km/h against 18 km/h).
     */
    private Map<String, Object> statistics(Integer cityId) {
        Map<String, Double> perRoute = new LinkedHashMap<>();
        Set<String> searches = new HashSet<>();
        for (Map<String, Object> h : heartbeats) if (cityId == null || cityId.equals(h.get("city_id"))) searches.add((String) h.get("search_uuid"));
        for (String s : searches) tripMetres(s, perRoute);
        double walk = perRoute.getOrDefault("", 0.0) / 1000, transitKm = 0;
        List<Object> routes = new ArrayList<>();
        for (Map.Entry<String, Double> e : perRoute.entrySet()) {
            if (e.getKey().isEmpty()) continue;
            transitKm += e.getValue() / 1000;
            Transit.Route r = null;
            for (Transit.City c : transit.cities.values()) if (r == null) r = transit.route(c, e.getKey());
            routes.add(m("route_id", e.getKey(), "route_short_name", r == null ? e.getKey() : r.shortName,
                    "route_color", r == null ? null : r.color, "transport_type_id", r == null ? null : r.typeId,
                    "distance", round1(e.getValue() / 1000)));
        }
        Transit.City city = cityId == null ? null : transit.cities.get(cityId);
        double farePerKm = city == null ? 0 : dbl(city.fare, "cents", 0) / 100 / 10;
        double co2 = walk * 0.171 + transitKm * (0.171 - 0.105);
        return m("distance_traveled", m("total", round1(walk + transitKm), "walk", round1(walk), "transit", (int) Math.round(transitKm),
                        "routes", routes),
                "saved", m("time", (int) Math.round(transitKm * (60 / 5.0 - 60 / 18.0)), "money", (int) Math.round(transitKm * farePerKm),
                        "co2", round1(co2), "trees", (int) (co2 / 21)));
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    private Res providerLink(JsonObject in) {
        String uid = str(in, "token") == null ? null : subject(str(in, "token"));
        if (uid == null || str(in, "providerId") == null) return status(400);
        providerLinks.put(uid + "/" + str(in, "providerId"), str(in, "tokenProvider"));
        return json(m("result", true));
    }

    // ---- outside services: ip-api, HERE autosuggest, Photon ----

    private Map<String, Object> ipApi(Req q) {
        String ip = q.path.startsWith("/json/") ? q.path.substring(6) : q.remote;
        for (JsonObject l : ipLocations) {
            if (ip.startsWith(str(l, "prefix"))) {
                return m("status", "success", "country", str(l, "country"), "countryCode", str(l, "countryCode"),
                        "regionName", str(l, "regionName"), "city", str(l, "city"), "lat", dbl(l, "lat", 0), "lon", dbl(l, "lon", 0),
                        "timezone", str(l, "timezone"), "query", ip);
            }
        }
        // Any address that matches no prefix in the data fails here with "reserved range".
        // ip-api.com gives that message only for reserved addresses and locates public ones.
        return m("status", "fail", "message", "reserved range", "query", ip);
    }

    /** Places and stops whose names hold every word of the text, nearest to the point first. */
    private List<Object[]> search(String text, String cityName, double[] near, double radius, int limit) {
        List<String> words = new ArrayList<>(List.of(fold(text).split("[^a-z0-9]+")));
        words.removeIf(String::isEmpty);
        List<Object[]> found = new ArrayList<>(); // {name, category, lat, lng, city, distance}
        for (Transit.City c : transit.cities.values()) {
            if (cityName != null && !fold(c.name).equals(fold(cityName))) continue;
            for (JsonObject p : places) {
                if (num(p, "city_id", 0) == c.id) {
                    found.add(new Object[]{str(p, "name"), str(p, "category"), dbl(p, "lat", 0), dbl(p, "lng", 0), c.name, 0.0});
                }
            }
            for (Transit.Stop s : c.stops.values()) found.add(new Object[]{s.name, "public-transport", s.lat, s.lng, c.name, 0.0});
        }
        found.removeIf(f -> {
            String name = fold((String) f[0]);
            for (String w : words) if (!name.contains(w)) return true;
            f[5] = near == null ? 0 : Transit.metres(near[0], near[1], (Double) f[2], (Double) f[3]);
            return words.isEmpty() || (Double) f[5] > radius;
        });
        found.sort(Comparator.comparingDouble(f -> (Double) f[5]));
        return found.subList(0, Math.min(limit, found.size()));
    }

    private Res here(Req q) {
        double[] at = pair(q.query.get("at"));
        String in = q.query.get("in");
        double radius = Double.MAX_VALUE;
        // Only the circle form of in ("lat,lng;r=metres") is read; any other in value is ignored,
        // and at then stays the only point.
        if (in != null && in.contains(";r=")) {
            at = pair(in.substring(0, in.indexOf(';')));
            radius = Double.parseDouble(in.substring(in.indexOf(";r=") + 3));
        }
        List<Object> results = new ArrayList<>();
        for (Object[] f : search(String.valueOf(q.query.get("q")), null, at, radius, parseInt(q.query.getOrDefault("size", "5")))) {
            results.add(m("title", f[0], "category", f[1], "position", List.of(f[2], f[3]), "vicinity", f[4],
                    "distance", Math.round((Double) f[5]), "resultType", "place"));
        }
        return json(m("results", results));
    }

    private Res photon(Req q) {
        String text = String.valueOf(q.query.get("q"));
        int comma = text.lastIndexOf(',');
        String cityName = comma < 0 ? null : text.substring(comma + 1).trim();
        if (comma >= 0) text = text.substring(0, comma);
        // Photon uses lat and lon only to favour nearby results. Here they order the results
        // purely by distance, and without them the results keep the data's order. A lat without
        // lon makes parseDouble throw on null.
        double[] near = q.query.containsKey("lat") ? new double[]{Double.parseDouble(q.query.get("lat")), Double.parseDouble(q.query.get("lon"))} : null;
        List<Object> features = new ArrayList<>();
        for (Object[] f : search(text, cityName, near, Double.MAX_VALUE, parseInt(q.query.getOrDefault("limit", "5")))) {
            // osm_id here is the name's hash code made positive, not an OpenStreetMap id, so two
            // features with the same name share one. osm_type is absent, osm_key is always
            // amenity, and the lang parameter Photon honours is ignored.
            features.add(m("type", "Feature", "geometry", m("type", "Point", "coordinates", List.of(f[3], f[2])),
                    "properties", m("osm_id", (long) Math.abs(f[0].hashCode()), "name", f[0], "city", f[4], "osm_key", "amenity", "osm_value", f[1])));
        }
        return json(m("type", "FeatureCollection", "features", features));
    }

    /**
     * Photon reverse: the named place or stop nearest the point (within 200 m) in the city whose map holds it, with the
     * forward search's osm_id for that name (or one made from the point when nothing is named there).
     */
    private Res photonReverse(Req q) {
        double lat = Double.parseDouble(q.query.getOrDefault("lat", "0")), lng = Double.parseDouble(q.query.getOrDefault("lon", "0"));
        List<Object> features = new ArrayList<>();
        for (Transit.City c : transit.cities.values()) {
            if (!Transit.inside(c, lat, lng)) continue;
            String name = null, country = null;
            double best = 200;
            for (JsonObject p : places) {
                double d = Transit.metres(lat, lng, dbl(p, "lat", 0), dbl(p, "lng", 0));
                if (num(p, "city_id", 0) == c.id && d <= best) {
                    best = d;
                    name = str(p, "name");
                }
            }
            for (Transit.Stop s : c.stops.values()) {
                double d = Transit.metres(lat, lng, s.lat, s.lng);
                if (d <= best) {
                    best = d;
                    name = s.name;
                }
            }
            // The country is always the Spanish name from the data, whatever language the request
            // asks for.
            for (JsonObject o : countries) if (num(o, "country_id", 0) == c.countryId) country = str(o, "name_es");
            features.add(m("type", "Feature", "geometry", m("type", "Point", "coordinates", List.of(lng, lat)),
                    "properties", m("osm_id", (long) Math.abs((name != null ? name : lat + "," + lng).hashCode()), "name", name, "city", c.name,
                            "country", country, "osm_key", "place", "osm_value", name == null ? "city" : "poi")));
            break;
        }
        return json(m("type", "FeatureCollection", "features", features));
    }

    // ---- the card-balance provider a city config names ----

    private Res cards(Req q) throws IOException {
        String p = q.path;
        JsonObject type = null;
        for (Transit.City c : transit.cities.values()) {
            for (JsonElement t : c.raw.getAsJsonArray("card_types")) {
                if (String.valueOf(num(t.getAsJsonObject(), "card_type_id", 0)).equals(q.query.get("card_type_id"))) type = t.getAsJsonObject();
            }
        }
        if (p.equals("/cards/captcha")) {
            String code = String.format("%04d", random.nextInt(10000)), session = UUID.randomUUID().toString();
            captchas.put(session, code);
            Res res = new Res(200, "image/png", png(102, 42, (x, y) -> {
                int d = (x - 6) / 24, col = (x - 6) % 24 / 6, row = (y - 6) / 6;
                boolean on = x >= 6 && d < 4 && col < 3 && y >= 6 && row < 5
                        && (DIGITS[code.charAt(d) - '0'] >> (14 - row * 3 - col) & 1) == 1;
                return on ? 0x263238 : ((x * 7 + y * 13) % 11 == 0 ? 0xb0bec5 : 0xeceff1);
            }));
            res.headers.put("Set-Cookie", "captcha_session=" + session + "; Path=/");
            return res;
        }
        if (p.equals("/cards/balance") && q.method.equals("POST")) {
            Map<String, String> form = form(new String(q.body, StandardCharsets.UTF_8));
            JsonObject card = card(form.get("numero_tarjeta"));
            if (card == null) return json(m("error", true, "mensaje", "Tarjeta inexistente"));
            return json(m("error", false, "saldo_tarjeta", "$" + String.format(Locale.GERMANY, "%,d", Math.round(dbl(card, "balance", 0))),
                    "fecha_saldo_tarjeta", cardTime(card).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))));
        }
        if (p.startsWith("/cards/balance/")) {
            String[] parts = p.substring(15).split("/");
            String session = null;
            for (String c : q.headers.getOrDefault("cookie", "").split(";")) {
                if (c.trim().startsWith("captcha_session=")) session = c.trim().substring(16);
            }
            String expected = session == null ? null : captchas.remove(session);
            if (parts.length < 2 || expected == null || !expected.equals(parts[1])) return json(m("error", 1));
            JsonObject card = card(parts[0]);
            if (card == null) return json(m("error", 2));
            return json(m("error", 0, "saldos", List.of(m("saldo", dbl(card, "balance", 0))),
                    "fechaSaldo", cardTime(card).toInstant().toEpochMilli()));
        }
        if (type != null && (p.equals("/cards/recharge") || p.equals("/cards/info"))) {
            String token = q.query.get("custom_token"), who = token == null ? null : subject(token);
            String body = p.equals("/cards/info")
                    ? "<h1>" + str(type, "name") + "</h1><p>Consultá el saldo y recargá tu tarjeta desde la app.</p>"
                    : "<h1>Recarga en línea: " + str(type, "name") + "</h1><p>" + (who == null ? "Iniciá sesión para recargar."
                    : "Cuenta " + who + ": elegí el monto a recargar.") + "</p>";
            return html(str(type, "name"), body);
        }
        return status(404);
    }

    private JsonObject card(String id) {
        for (JsonObject c : cards) if (str(c, "card_id").equals(id)) return c;
        return null;
    }

    private ZonedDateTime cardTime(JsonObject card) {
        for (Transit.City c : transit.cities.values()) {
            for (JsonElement t : c.raw.getAsJsonArray("card_types")) {
                if (num(t.getAsJsonObject(), "card_type_id", 0) == num(card, "card_type_id", -1)) {
                    return LocalDateTime.parse(str(card, "updated_at"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).atZone(c.zone);
                }
            }
        }
        return ZonedDateTime.now(ZoneId.of("UTC"));
    }

    // ---- the shared stop-times page (https://{deep_link_host}/stop_times/{city}/{shape}/{stop}) ----

    private Res stopTimesPage(String[] parts) {
        Transit.City city = parts.length < 3 ? null : transit.cities.get(parseInt(parts[0]));
        Transit.Stop stop = city == null ? null : city.stops.get(parts[2]);
        if (stop == null) return status(404);
        ZonedDateTime now = ZonedDateTime.now(city.zone);
        StringBuilder rows = new StringBuilder();
        for (Object o : transit.stopTimes(stop, "null".equals(parts[1]) ? null : parts[1])) {
            Map<?, ?> t = (Map<?, ?>) o;
            if (t.get("service_id").equals(Transit.service(now))) {
                rows.append("<tr><td>").append(t.get("route_short_name")).append("</td><td>").append(t.get("trip_headsign"))
                        .append("</td><td>").append(t.get("arrival_time").toString(), 0, 5).append("</td></tr>");
            }
        }
        return html(stop.name, "<h1>" + stop.name + "</h1><table><tr><th>Línea</th><th>Destino</th><th>Hora</th></tr>" + rows + "</table>");
    }

    // ---- the ticket rewards and marketplace pages (remote config ticket_rewards_url, marketplace_url) ----

    /** Rewards: the user's points in the city, as users/getRanking counts them; marketplace: the city's cards. */
    private Res shopPage(boolean rewards, Req q) {
        Transit.City city = transit.cities.get(parseInt(q.query.getOrDefault("city_id", "-1")));
        if (city == null) return status(404);
        if (rewards) {
            Map<String, Object> u = users.get(q.query.get("user_id"));
            return html("Premios", "<h1>Premios en " + city.name + "</h1><p>Tenés " + (u == null ? 0 : score(u)) + " puntos para canjear por pasajes.</p>");
        }
        StringBuilder items = new StringBuilder();
        if (city.raw.has("card_types")) {
            for (JsonElement t : city.raw.getAsJsonArray("card_types")) items.append("<li>").append(str(t.getAsJsonObject(), "name")).append("</li>");
        }
        return html("Tienda", "<h1>Tienda de " + city.name + "</h1><ul>" + items + "</ul>");
    }

    // ---- helpers ----

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) out.put((String) kv[i], kv[i + 1]);
        return out;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double dbl(JsonObject o, String k, double def) {
        String s = str(o, k);
        try {
            return s == null ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int num(JsonObject o, String k, int def) {
        return (int) dbl(o, k, def);
    }

    private static int parseInt(String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double[] latLng(JsonObject in, String which) {
        return new double[]{dbl(in, "lat_" + which, 0), dbl(in, "lng_" + which, 0)};
    }

    private static double[] pair(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static Map<String, String> form(String s) {
        Map<String, String> out = new HashMap<>();
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static Res json(Object body) {
        return new Res(200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Res status(int code) {
        return new Res(code, "application/json; charset=utf-8", GSON.toJson(m("result", code)).getBytes(StandardCharsets.UTF_8));
    }

    private static Res html(String title, String body) {
        String page = "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
        return new Res(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** A PNG (8-bit RGB) of the given size, each pixel's colour from rgb(x, y). */
    static byte[] png(int w, int h, IntBinaryOperator rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        int c = rgb.applyAsInt(x, y);
                        z.write(c >> 16 & 255);
                        z.write(c >> 8 & 255);
                        z.write(c & 255);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(header);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
