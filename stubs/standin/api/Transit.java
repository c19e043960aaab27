// Stand-in for the app's REST API, part of standin.api.ApiStandIn: the transit network of
// stubs/api-data (cities, stops, routes with their trips and shapes) and what the API computes
// from it: routes, trips, frequencies, a stop's times and next arrivals, trip details and trip
// plans, the lines and stops near a point, paths snapped onto the lines, and the arrivals of the
// vehicles riders report live, each in the JSON shape the app's objects/ parse (Gson or kotlinx
// names, as each parser).
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import static standin.api.Backend.dbl;
import static standin.api.Backend.m;
import static standin.api.Backend.num;
import static standin.api.Backend.str;

final class Transit {
    static final double WALK_MPS = 1.2, WALK_DETOUR = 1.25;

    static final class City {
        int id, countryId;
        String name;
        ZoneId zone;
        boolean enabled;
        JsonObject raw, fare;
        final Map<Integer, JsonObject> types = new HashMap<>();
        final Map<String, Stop> stops = new LinkedHashMap<>();
        final List<Route> routes = new ArrayList<>();
    }

    static final class Stop {
        String id, name;
        double lat, lng;
        City city;
    }

    static final class Route {
        String id, shortName, longName, color, agencyId, agencyName;
        int type, typeId, crowd, order;
        City city;
        final List<Pattern> patterns = new ArrayList<>();
    }

    /** One direction of a route: its stops, seconds from the first stop and metres along the way. */
    static final class Pattern {
        Route route;
        String shapeId, headsign;
        int dir;
        final List<Stop> stops = new ArrayList<>();
        int[] offsets;
        double[] metres;
        final List<int[]> services = new ArrayList<>(); // {service_id, start s, end s, headway s}
    }

    final Map<Integer, City> cities = new LinkedHashMap<>();
    /** Reports affecting a route (and shape, when given) and the crowd level of a route's shape. */
    BiFunction<String, String, List<Object>> reports = (r, s) -> List.of();
    BiFunction<Route, String, Integer> crowd = (r, s) -> r.crowd;

    Transit(JsonObject citiesFile, JsonObject transitFile) {
        for (JsonElement e : citiesFile.getAsJsonArray("cities")) {
            JsonObject o = e.getAsJsonObject();
            City c = new City();
            c.id = num(o, "city_id", 0);
            c.name = str(o, "name");
            c.zone = ZoneId.of(str(o, "timezone"));
            c.countryId = num(o, "country_id", 0);
            c.enabled = o.get("enabled").getAsBoolean();
            c.fare = o.getAsJsonObject("fare");
            c.raw = o;
            for (JsonElement t : o.getAsJsonArray("transport_types")) {
                c.types.put(num(t.getAsJsonObject(), "transport_type_id", 0), t.getAsJsonObject());
            }
            cities.put(c.id, c);
        }
        for (JsonElement e : transitFile.getAsJsonArray("cities")) {
            JsonObject o = e.getAsJsonObject();
            City c = cities.get(num(o, "city_id", 0));
            double mps = dbl(o, "speed_kmh", 18) / 3.6;
            int dwell = num(o, "dwell_s", 30);
            for (JsonElement s : o.getAsJsonArray("stops")) {
                Stop stop = new Stop();
                stop.id = str(s.getAsJsonObject(), "stop_id");
                stop.name = str(s.getAsJsonObject(), "stop_name");
                stop.lat = dbl(s.getAsJsonObject(), "lat", 0);
                stop.lng = dbl(s.getAsJsonObject(), "lng", 0);
                stop.city = c;
                c.stops.put(stop.id, stop);
            }
            for (JsonElement re : o.getAsJsonArray("routes")) {
                JsonObject ro = re.getAsJsonObject();
                Route r = new Route();
                r.id = str(ro, "route_id");
                r.shortName = str(ro, "route_short_name");
                r.longName = str(ro, "route_long_name");
                r.color = str(ro, "route_color");
                r.agencyId = str(ro, "agency_id");
                r.agencyName = str(ro, "agency_name");
                r.type = num(ro, "route_type", 3);
                r.typeId = num(ro, "transport_type_id", 1);
                r.crowd = num(ro, "crowded_average", 0);
                r.order = c.routes.size();
                r.city = c;
                List<Stop> line = new ArrayList<>();
                for (JsonElement id : ro.getAsJsonArray("stops")) line.add(c.stops.get(id.getAsString()));
                JsonArray headsigns = ro.getAsJsonArray("headsigns");
                for (int dir = 0; dir < 2; dir++) {
                    Pattern p = new Pattern();
                    p.route = r;
                    p.dir = dir;
                    p.shapeId = r.id + dir;
                    p.headsign = headsigns.get(dir).getAsString();
                    for (int i = 0; i < line.size(); i++) p.stops.add(line.get(dir == 0 ? i : line.size() - 1 - i));
                    p.offsets = new int[line.size()];
                    p.metres = new double[line.size()];
                    for (int i = 1; i < line.size(); i++) {
                        double d = metres(p.stops.get(i - 1).lat, p.stops.get(i - 1).lng, p.stops.get(i).lat, p.stops.get(i).lng);
                        p.metres[i] = p.metres[i - 1] + d;
                        // Whole minutes, as a timetable shows them.
                        p.offsets[i] = p.offsets[i - 1] + (int) Math.ceil((d / mps + dwell) / 60) * 60;
                    }
                    for (JsonElement se : ro.getAsJsonArray("services")) {
                        JsonObject so = se.getAsJsonObject();
                        p.services.add(new int[]{num(so, "service_id", 1), clock(str(so, "start")), clock(str(so, "end")),
                                num(so, "headway_min", 10) * 60});
                    }
                    r.patterns.add(p);
                }
                c.routes.add(r);
            }
        }
    }

    // ---- time and geometry ----

    static int clock(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60;
    }

    static String hms(int s) {
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** GTFS-style service of a day: 1 weekdays, 2 Saturday, 3 Sunday. */
    static int service(ZonedDateTime t) {
        DayOfWeek d = t.getDayOfWeek();
        return d == DayOfWeek.SATURDAY ? 2 : d == DayOfWeek.SUNDAY ? 3 : 1;
    }

    /** Departures (seconds after midnight) of the pattern's trips from its first stop on a service. */
    static List<Integer> starts(Pattern p, int service) {
        List<Integer> out = new ArrayList<>();
        for (int[] s : p.services) {
            if (s[0] == service) for (int t = s[1]; t <= s[2]; t += s[3]) out.add(t);
        }
        return out;
    }

    static String tripId(Pattern p, int service, int start) {
        return p.shapeId + service + hms(start).substring(0, 5).replace(":", "");
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Google encoded polyline of the points ({lat, lng} each), the form the app decodes. */
    static String polyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] q : points) {
            long lat = Math.round(q[0] * 1e5), lng = Math.round(q[1] * 1e5);
            encode(sb, lat - lastLat);
            encode(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static List<double[]> points(List<Stop> stops) {
        List<double[]> out = new ArrayList<>();
        for (Stop s : stops) out.add(new double[]{s.lat, s.lng});
        return out;
    }

    // ---- lookups ----

    Route route(City c, String id) {
        for (Route r : c.routes) if (r.id.equals(id)) return r;
        return null;
    }

    Pattern pattern(City c, String shapeId) {
        for (Route r : c.routes) for (Pattern p : r.patterns) if (p.shapeId.equals(shapeId)) return p;
        return null;
    }

    // ---- JSON shapes ----

    /** A Route (route_* names, shared by Gson and kotlinx); the agency object only for kotlinx and org.json readers. */
    Map<String, Object> route(Route r, boolean agency) {
        Map<String, Object> agencyJson = m("agency_id", r.agencyId, "agency_name", r.agencyName, "provider", r.agencyName);
        return m("route_id", r.id, "agency_id", r.agencyId, "route_short_name", r.shortName, "route_long_name", r.longName,
                "route_desc", r.longName, "route_type", r.type, "route_color", r.color, "route_sort_order", String.valueOf(r.order),
                "continuous_pickup", "1", "continuous_drop_off", "1", "transport_type", r.city.types.get(r.typeId),
                "affected_route", !reports.apply(r.id, null).isEmpty(), "provider", r.agencyName, "agency", agency ? agencyJson : null);
    }

    /** A Stop in the keys both parsers read. */
    Map<String, Object> stop(Stop s, Route r, int order) {
        if (r == null) r = routesAt(s).stream().findFirst().orElse(null);
        return m("stop_id", s.id, "stop_name", s.name, "stop_lat", String.valueOf(s.lat), "stop_lon", String.valueOf(s.lng),
                "stopOrder", order, "transport_type", r == null ? null : s.city.types.get(r.typeId), "has_time", r != null);
    }

    List<Object> stops(Pattern p, int from, int to) {
        List<Object> out = new ArrayList<>();
        for (int i = from; i <= to; i++) out.add(stop(p.stops.get(i), p.route, i));
        return out;
    }

    List<Route> routesAt(Stop s) {
        List<Route> out = new ArrayList<>();
        for (Route r : s.city.routes) for (Pattern p : r.patterns) if (p.stops.contains(s) && !out.contains(r)) out.add(r);
        return out;
    }

    /** A Trip (kotlinx names); stops and shape only when asked. */
    Map<String, Object> trip(Pattern p, int service, int start, boolean full, boolean withRoute) {
        Map<String, Object> t = m("shape_id", p.shapeId, "route_id", p.route.id, "trip_id", tripId(p, service, start),
                "trip_headsign", p.headsign, "direction_id", p.dir, "wheelchair_accessible", 1,
                "reports_affected", reports.apply(p.route.id, p.shapeId), "crowded_average", crowd.apply(p.route, p.shapeId),
                "service_id", service);
        if (full) {
            t.put("stops", stops(p, 0, p.stops.size() - 1));
            t.put("shape", polyline(points(p.stops)));
            t.put("frequencies", frequencies(p, service, start));
        }
        if (withRoute) t.put("route", route(p.route, false));
        return t;
    }

    List<Object> frequencies(Pattern p, int service, int start) {
        List<Object> out = new ArrayList<>();
        for (int[] s : p.services) {
            if (s[0] == service) {
                out.add(m("trip_id", tripId(p, service, start), "headway_secs", (double) s[3], "start_time", hms(s[1]),
                        "end_time", hms(s[2]), "service_id", service, "exact_times", 0));
            }
        }
        return out;
    }

    /** routes/getTrips: the route with its agency and one trip per direction (the next one today). */
    Map<String, Object> routeTrips(Route r) {
        Map<String, Object> out = route(r, true);
        List<Object> trips = new ArrayList<>();
        ZonedDateTime now = ZonedDateTime.now(r.city.zone);
        for (Pattern p : r.patterns) {
            int service = service(now);
            List<Integer> st = starts(p, service);
            if (st.isEmpty()) st = starts(p, service = 1);
            int sec = now.toLocalTime().toSecondOfDay(), pick = st.isEmpty() ? 0 : st.get(0);
            for (int s : st) if (s >= sec) { pick = s; break; }
            trips.add(trip(p, service, pick, true, false));
        }
        out.put("trips", trips);
        return out;
    }

    /** routes/getFrequencies: one trip per service of that shape and direction, with its frequencies (Gson). */
    List<Object> routeFrequencies(Route r, String shapeId, int dir) {
        List<Object> out = new ArrayList<>();
        for (Pattern p : r.patterns) {
            if (!p.shapeId.equals(shapeId) && !(shapeId == null && p.dir == dir)) continue;
            for (int service = 1; service <= 3; service++) {
                List<Integer> st = starts(p, service);
                if (st.isEmpty()) continue;
                out.add(m("shape_id", p.shapeId, "route_id", r.id, "trip_id", tripId(p, service, st.get(0)),
                        "trip_headsign", p.headsign, "direction_id", p.dir, "service_id", service,
                        "frequencies", frequencies(p, service, st.get(0))));
            }
        }
        return out;
    }

    /** stops/getTimes: every scheduled passing at the stop, per service, of one shape or all. */
    List<Object> stopTimes(Stop s, String shapeId) {
        List<Object> out = new ArrayList<>();
        for (Route r : s.city.routes) {
            for (Pattern p : r.patterns) {
                int i = p.stops.indexOf(s);
                if (i < 0 || (shapeId != null && !shapeId.equals(p.shapeId))) continue;
                for (int service = 1; service <= 3; service++) {
                    for (int st : starts(p, service)) {
                        String at = hms(st + p.offsets[i]);
                        out.add(m("service_id", service, "trip_id", tripId(p, service, st), "route_id", r.id,
                                "route_short_name", r.shortName, "shape_id", p.shapeId, "trip_headsign", p.headsign,
                                "stop_id", s.id, "stop_sequence", i + 1, "arrival_time", at, "departure_time", at));
                    }
                }
            }
        }
        return out;
    }

    /** stops/getArrivals: the next passing of each shape at the stop after the given time (StopArrival, kotlinx). */
    List<Object> arrivals(Stop s, ZonedDateTime now) {
        List<Object[]> found = new ArrayList<>();
        int service = service(now), sec = now.toLocalTime().toSecondOfDay();
        for (Route r : s.city.routes) {
            for (Pattern p : r.patterns) {
                int i = p.stops.indexOf(s);
                if (i < 0 || i == p.stops.size() - 1) continue;
                for (int st : starts(p, service)) {
                    if (st + p.offsets[i] < sec) continue;
                    String at = hms(st + p.offsets[i]);
                    List<Object> rep = reports.apply(r.id, p.shapeId);
                    found.add(new Object[]{st + p.offsets[i], m("trip_id", tripId(p, service, st), "arrival_time", at,
                            "departure_time", at, "stop_id", s.id, "stop_sequence", i + 1, "trip", trip(p, service, st, false, true),
                            "reports_affected", rep, "affected", !rep.isEmpty())});
                    break;
                }
            }
        }
        found.sort(Comparator.comparingInt(o -> (Integer) o[0]));
        List<Object> out = new ArrayList<>();
        for (Object[] o : found) out.add(o[1]);
        return out;
    }

    /** stops/getById: the stop with its next arrivals, the routes that pass and today's times. */
    Map<String, Object> stopDetails(Stop s, ZonedDateTime now) {
        Map<String, Object> out = stop(s, null, 0);
        List<Object> transfers = new ArrayList<>();
        for (Route r : routesAt(s)) {
            transfers.add(m("route_id", r.id, "route_short_name", r.shortName, "route_color", r.color, "transport_type_id", r.typeId));
        }
        List<Object> today = new ArrayList<>();
        for (Object t : stopTimes(s, null)) {
            if (((Map<?, ?>) t).get("service_id").equals(service(now))) today.add(t);
        }
        out.put("transfers", transfers);
        out.put("stop_times", today);
        out.put("arrivals", arrivals(s, now));
        return out;
    }

    /**
     * A TripDetail of one shape: its next trip, shape, route and stops, reduced to the stops between
     * two of them when given. kotlinx reads shapeId/routeId/tripId where Gson reads shape_id/route_id/trip_id.
     */
    Map<String, Object> tripDetail(Pattern p, String fromStop, String toStop, boolean gson, ZonedDateTime now) {
        int service = service(now), sec = now.toLocalTime().toSecondOfDay(), pick = -1;
        for (int st : starts(p, service)) if (st >= sec) { pick = st; break; }
        if (pick < 0) pick = starts(p, service = 1).get(0);
        int from = 0, to = p.stops.size() - 1;
        for (int i = 0; i < p.stops.size(); i++) {
            if (p.stops.get(i).id.equals(fromStop)) from = i;
            if (p.stops.get(i).id.equals(toStop)) to = i;
        }
        List<Object> stops = stops(p, 0, p.stops.size() - 1);
        if (gson) {
            for (int i = 0; i < stops.size(); i++) {
                String at = hms(pick + p.offsets[i]);
                ((Map<String, Object>) stops.get(i)).put("stop_times",
                        List.of(m("trip_id", tripId(p, service, pick), "arrival_time", at, "departure_time", at)));
            }
        }
        return m(gson ? "shape_id" : "shapeId", p.shapeId, gson ? "route_id" : "routeId", p.route.id,
                gson ? "trip_id" : "tripId", tripId(p, service, pick), "trip_headsign", p.headsign, "trip_short_name", p.route.shortName,
                "direction_id", p.dir, "wheelchair_accessible", 1, "shape", polyline(points(p.stops)), "route", route(p.route, !gson),
                "stops", stops, "reducedRouteStops", stops(p, Math.min(from, to), Math.max(from, to)));
    }

    // ---- nearness, snapping and live vehicles ----

    /**
     * Where a point falls on a pattern's line (drawn through its stops): {seconds from the first
     * stop, metres along, metres off the line, segment index, the nearest point's lat and lng}.
     */
    static double[] along(Pattern p, double lat, double lng) {
        double[] best = null;
        for (int i = 0; i + 1 < p.stops.size(); i++) {
            Stop a = p.stops.get(i), b = p.stops.get(i + 1);
            double k = Math.cos(Math.toRadians(lat)), dx = (b.lng - a.lng) * k, dy = b.lat - a.lat;
            double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, ((lng - a.lng) * k * dx + (lat - a.lat) * dy) / (dx * dx + dy * dy)));
            double qLat = a.lat + t * dy, qLng = a.lng + t * (b.lng - a.lng), off = metres(lat, lng, qLat, qLng);
            if (best == null || off < best[2]) {
                best = new double[]{p.offsets[i] + t * (p.offsets[i + 1] - p.offsets[i]), p.metres[i] + t * (p.metres[i + 1] - p.metres[i]),
                        off, i, qLat, qLng};
            }
        }
        return best;
    }

    /** routes/getNearby: each direction of the routes whose line passes within the radius (AffectedRoute, Gson). */
    List<Object> routesNear(City c, double lat, double lng, double radius) {
        List<Object> out = new ArrayList<>();
        for (Route r : c.routes) {
            for (Pattern p : r.patterns) {
                if (along(p, lat, lng)[2] > radius) continue;
                out.add(m("route_id", r.id, "route_short_name", r.shortName, "route_long_name", r.longName, "color", r.color,
                        "trip_headsign", p.headsign, "direction_id", String.valueOf(p.dir), "shape_id", p.shapeId));
            }
        }
        return out;
    }

    /** The city's stops within the radius of a point, nearest first. */
    static List<Stop> stopsNear(City c, double lat, double lng, double radius) {
        List<Stop> out = new ArrayList<>();
        for (Stop s : c.stops.values()) if (metres(lat, lng, s.lat, s.lng) <= radius) out.add(s);
        out.sort(Comparator.comparingDouble(s -> metres(lat, lng, s.lat, s.lng)));
        return out;
    }

    /**
     * routes/snapToRoads: the points in order, moved onto the line of the city that passes within
     * 300 m of them all (the nearest such), else each onto its nearest line within 300 m (kept as it
     * is when none), joined through the stops of a line that lie between two points on it; an
     * encoded polyline.
     */
    String snap(City c, List<double[]> points) {
        Pattern whole = null;
        double bestSum = Double.MAX_VALUE;
        for (Route r : c.routes) {
            for (Pattern p : r.patterns) {
                double sum = 0;
                for (double[] pt : points) sum += along(p, pt[0], pt[1])[2] > 300 ? Double.POSITIVE_INFINITY : along(p, pt[0], pt[1])[2];
                if (sum < bestSum) {
                    bestSum = sum;
                    whole = p;
                }
            }
        }
        List<double[]> path = new ArrayList<>();
        Pattern lastLine = null;
        int lastSegment = 0;
        for (double[] pt : points) {
            Pattern line = whole;
            double[] best = whole == null ? null : along(whole, pt[0], pt[1]);
            for (Route r : whole == null ? c.routes : List.<Route>of()) {
                for (Pattern p : r.patterns) {
                    double[] a = along(p, pt[0], pt[1]);
                    if (best == null || a[2] < best[2]) {
                        best = a;
                        line = p;
                    }
                }
            }
            if (best == null || best[2] > 300) {
                path.add(pt);
                lastLine = null;
                continue;
            }
            int segment = (int) best[3];
            if (line == lastLine) {
                for (int k = lastSegment + 1; k <= segment; k++) path.add(new double[]{line.stops.get(k).lat, line.stops.get(k).lng});
                for (int k = lastSegment; k > segment; k--) path.add(new double[]{line.stops.get(k).lat, line.stops.get(k).lng});
            }
            path.add(new double[]{best[4], best[5]});
            lastLine = line;
            lastSegment = segment;
        }
        return polyline(path);
    }

    /** A vehicle on a trip, where a rider on it reported it at a time (ms): its progress along the pattern (along). */
    static final class Vehicle {
        Pattern p;
        int service, start;
        double lat, lng;
        double[] at;
        long time;
    }

    /**
     * The vehicle of a trip id (as tripId makes them) at a reported position, or null when the trip
     * is unknown or the position off its line (> 150 m).
     */
    Vehicle vehicle(City c, String tripId, double lat, double lng, long time) {
        for (Route r : c.routes) {
            for (Pattern p : r.patterns) {
                String rest = tripId.startsWith(p.shapeId) ? tripId.substring(p.shapeId.length()) : "";
                if (!rest.matches("\\d{5}")) continue;
                Vehicle v = new Vehicle();
                v.p = p;
                v.service = rest.charAt(0) - '0';
                v.start = clock(rest.substring(1, 3) + ":" + rest.substring(3));
                v.lat = lat;
                v.lng = lng;
                v.at = along(p, lat, lng);
                v.time = time;
                return v.at[2] <= 150 ? v : null;
            }
        }
        return null;
    }

    /**
     * stops/getRealtimeArrivals: per route and direction passing the stop, its next three scheduled
     * passings and those the live vehicles not yet past it will make (ms), at the timetable's pace
     * from where they were reported.
     */
    List<Object> realtimeArrivals(Stop s, ZonedDateTime now, List<Vehicle> live) {
        List<Object> out = new ArrayList<>();
        long midnight = now.toLocalDate().atStartOfDay(s.city.zone).toInstant().toEpochMilli(), ms = now.toInstant().toEpochMilli();
        int service = service(now);
        for (Route r : s.city.routes) {
            for (Pattern p : r.patterns) {
                int i = p.stops.indexOf(s);
                if (i < 0 || i == p.stops.size() - 1) continue;
                List<Object> schedules = new ArrayList<>(), realtimes = new ArrayList<>();
                for (int st : starts(p, service)) {
                    long at = midnight + (st + p.offsets[i]) * 1000L;
                    if (at >= ms - 120_000 && schedules.size() < 3) schedules.add(m("scheduledArrival", at, "tripId", tripId(p, service, st)));
                }
                for (Vehicle v : live) {
                    if (v.p != p || v.at[0] > p.offsets[i]) continue;
                    realtimes.add(m("realtimeArrival", v.time + Math.round((p.offsets[i] - v.at[0]) * 1000), "tripId", tripId(p, v.service, v.start)));
                }
                if (schedules.isEmpty() && realtimes.isEmpty()) continue;
                out.add(m("routeId", r.id, "routeName", r.shortName, "shapeId", p.shapeId, "directionId", p.dir, "wheelchairAccessible", 1,
                        "realtimes", realtimes, "schedules", schedules));
            }
        }
        return out;
    }

    /**
     * routes/getGpsArrivals: the live vehicles of a route in one direction (GpsArrival JSON), timed
     * to the given stop when there is one, to their next stop otherwise.
     */
    static List<Object> gpsArrivals(Route r, int dir, String stopId, List<Vehicle> live, long now) {
        List<Object> out = new ArrayList<>();
        for (Vehicle v : live) {
            if (v.p.route != r || v.p.dir != dir) continue;
            int target = -1;
            for (int i = 0; i < v.p.stops.size() && target < 0; i++) {
                if (stopId != null ? v.p.stops.get(i).id.equals(stopId) : v.p.offsets[i] > v.at[0]) target = i;
            }
            if (target < 0 || v.p.offsets[target] < v.at[0]) continue;
            long eta = v.time + Math.round((v.p.offsets[target] - v.at[0]) * 1000);
            out.add(m("error", 0, "detalles", "Próxima parada: " + v.p.stops.get(target).name, "resultados", m(
                    "numero_interno", r.shortName + "-" + hms(v.start).substring(0, 5).replace(":", ""), "latitud", v.lat, "longitud", v.lng,
                    "piso_bajo", true, "adaptado", true, "articulado", false,
                    "distancia_km", Math.round(v.p.metres[target] - v.at[1]) / 1000.0,
                    "tiempo_minutos", Math.max(0, Math.round((eta - now) / 60000.0)), "currentStopSequence", target + 1)));
        }
        return out;
    }

    // ---- trip planning ----

    /**
     * tripPlanner/findTrips: rides on one route from a stop within the radius of the origin to a later
     * stop within the radius of the destination, walking to and from them; the radius doubles (twice at
     * most) while nothing is found, and radioDistance says which one gave the results.
     */
    Map<String, Object> plan(City c, double[] from, double[] to, int radius, Set<Integer> types, long timestamp, boolean arriveBy) {
        ZonedDateTime at = timestamp > 0 ? Instant.ofEpochMilli(timestamp).atZone(c.zone) : ZonedDateTime.now(c.zone);
        int r = Math.max(radius, 100);
        List<Object> its = itineraries(c, from, to, r, types, at, arriveBy);
        for (int k = 0; k < 2 && its.isEmpty(); k++) its = itineraries(c, from, to, r *= 2, types, at, arriveBy);
        return m("itineraries", its, "radioDistance", r, "itinerariesCar", List.of(), "itinerariesMotorcycle", List.of());
    }

    private List<Object> itineraries(City c, double[] from, double[] to, int radius, Set<Integer> types, ZonedDateTime at,
                                     boolean arriveBy) {
        long midnight = at.toLocalDate().atStartOfDay(c.zone).toInstant().toEpochMilli();
        int service = service(at), sec = at.toLocalTime().toSecondOfDay();
        List<Object[]> found = new ArrayList<>();
        for (Route r : c.routes) {
            if (!types.isEmpty() && !types.contains(r.typeId)) continue;
            for (Pattern p : r.patterns) {
                int bi = -1, bj = -1;
                double best = Double.MAX_VALUE, d1 = 0, d2 = 0;
                for (int i = 0; i < p.stops.size() - 1; i++) {
                    double a = walk(from, p.stops.get(i));
                    if (a > radius) continue;
                    for (int j = i + 1; j < p.stops.size(); j++) {
                        double b = walk(to, p.stops.get(j));
                        double cost = (a + b) / WALK_MPS + p.offsets[j] - p.offsets[i];
                        if (b <= radius && cost < best) {
                            best = cost;
                            bi = i;
                            bj = j;
                            d1 = a;
                            d2 = b;
                        }
                    }
                }
                if (bi < 0) continue;
                int w1 = (int) Math.round(d1 / WALK_MPS), w2 = (int) Math.round(d2 / WALK_MPS), start = -1;
                for (int st : starts(p, service)) {
                    if (arriveBy ? st + p.offsets[bj] + w2 <= sec : st + p.offsets[bi] >= sec + w1) {
                        start = st;
                        if (!arriveBy) break;
                    }
                }
                if (start < 0) continue;
                long dep = midnight + (start + p.offsets[bi]) * 1000L, arr = midnight + (start + p.offsets[bj]) * 1000L;
                found.add(new Object[]{arriveBy ? -(dep - w1 * 1000L) : arr + w2 * 1000L,
                        itinerary(c, p, bi, bj, from, to, d1, d2, w1, w2, dep, arr, tripId(p, service, start))});
            }
        }
        found.sort(Comparator.comparingLong(o -> (Long) o[0]));
        List<Object> out = new ArrayList<>();
        for (int k = 0; k < found.size() && k < 5; k++) out.add(found.get(k)[1]);
        return out;
    }

    private static double walk(double[] point, Stop s) {
        return metres(point[0], point[1], s.lat, s.lng) * WALK_DETOUR;
    }

    /** A CommonResult (kotlinx names): walk, ride, walk. */
    private Map<String, Object> itinerary(City c, Pattern p, int i, int j, double[] from, double[] to, double d1, double d2,
                                          int w1, int w2, long dep, long arr, String tripId) {
        Stop a = p.stops.get(i), b = p.stops.get(j);
        long start = dep - w1 * 1000L, end = arr + w2 * 1000L;
        List<Object> reports = this.reports.apply(p.route.id, p.shapeId);
        Map<String, Object> ride = m("startTime", dep, "endTime", arr, "departureDelay", 0, "duration", (arr - dep) / 1000,
                "distance", Math.round(p.metres[j] - p.metres[i]), "mode", mode(p.route.type),
                "points", polyline(points(p.stops.subList(i, j + 1))), "headsign", p.headsign, "route", p.route.shortName,
                "routeId", p.route.id, "shapeId", p.shapeId, "routeShortName", p.route.shortName, "routeLongName", p.route.longName,
                "routeType", p.route.type, "crowdedAverage", crowd.apply(p.route, p.shapeId), "transportTypeId", p.route.typeId,
                "tripId", tripId, "tripShortName", p.route.shortName, "affected", !reports.isEmpty(),
                "from", point(a.lat, a.lng, a.name, a.id, i, dep), "to", point(b.lat, b.lng, b.name, b.id, j, arr),
                "steps", List.of(), "reportsAffected", reports,
                "details", tripDetail(p, a.id, b.id, false, Instant.ofEpochMilli(dep).atZone(c.zone)), "routeColor", p.route.color.replace("#", ""));
        List<Object> legs = List.of(
                walkLeg(from, null, point(a.lat, a.lng, a.name, a.id, i, dep), start, d1),
                ride,
                walkLeg(new double[]{b.lat, b.lng}, point(b.lat, b.lng, b.name, b.id, j, arr), point(to[0], to[1], "Destino", null, -1, end), arr, d2));
        return m("startTime", start, "endTime", end, "duration", (end - start) / 1000, "walkDistance", Math.round(d1 + d2),
                "walkTime", w1 + w2, "transitTime", (arr - dep) / 1000, "waitingTime", 0, "transfers", 0, "fare", c.fare,
                "legs", legs, "secondaryLegs", legs);
    }

    private static Map<String, Object> walkLeg(double[] a, Map<String, Object> fromPoint, Map<String, Object> toPoint, long start,
                                               double dist) {
        long end = start + Math.round(dist / WALK_MPS) * 1000;
        if (fromPoint == null) fromPoint = point(a[0], a[1], "Origen", null, -1, start);
        List<double[]> line = List.of(new double[]{(double) fromPoint.get("lat"), (double) fromPoint.get("lon")},
                new double[]{(double) toPoint.get("lat"), (double) toPoint.get("lon")});
        return m("startTime", start, "endTime", end, "duration", (end - start) / 1000, "distance", Math.round(dist), "mode", "WALK",
                "points", polyline(line), "from", fromPoint, "to", toPoint, "steps", List.of(), "reportsAffected", List.of());
    }

    /** A LegPoint: a stop when it has an id, a plain place otherwise. */
    static Map<String, Object> point(double lat, double lng, String name, String stopId, int index, long time) {
        return m("arrival", time, "departure", time, "lat", lat, "lon", lng, "name", name, "stopId", stopId,
                "stopIndex", index < 0 ? null : index, "stopSequence", index < 0 ? null : index + 1,
                "vertexType", stopId == null ? "NORMAL" : "TRANSIT");
    }

    static String mode(int routeType) {
        switch (routeType) {
            case 0: return "TRAM";
            case 1: return "SUBWAY";
            case 2: return "RAIL";
            case 4: return "FERRY";
            case 11: return "TROLLEYBUS";
            default: return "BUS";
        }
    }

    /**
     * tripPlanner/findTripsBike: a ride from origin to destination (SearchResult, Gson) at the speed
     * and detour of each profile, leaving now or arriving at the given time.
     */
    static Map<String, Object> bike(City c, double[] from, double[] to, long timestamp, double kmh, double detour) {
        double dist = metres(from[0], from[1], to[0], to[1]) * detour;
        long dur = Math.round(dist / (kmh / 3.6)), end, start;
        if (timestamp > 0) {
            end = timestamp;
            start = end - dur * 1000;
        } else {
            start = System.currentTimeMillis();
            end = start + dur * 1000;
        }
        Map<String, Object> leg = m("startTime", start, "endTime", end, "duration", dur, "distance", (double) Math.round(dist),
                "mode", "BICYCLE", "points", polyline(List.of(from, to)), "from", point(from[0], from[1], "Origen", null, -1, start),
                "to", point(to[0], to[1], "Destino", null, -1, end));
        return m("startTime", start, "endTime", end, "duration", dur, "walkDistance", 0.0, "walkTime", 0,
                "legs", List.of(leg), "secondaryLegs", List.of(leg));
    }

    static boolean inside(City c, double lat, double lng) {
        JsonObject map = c.raw.getAsJsonObject("map");
        return lat >= dbl(map, "map_southwest_lat", 0) && lat <= dbl(map, "map_northeast_lat", 0)
                && lng >= dbl(map, "map_southwest_lng", 0) && lng <= dbl(map, "map_northeast_lng", 0);
    }

    static double[] center(City c) {
        JsonObject map = c.raw.getAsJsonObject("map");
        return new double[]{dbl(map, "map_center_lat", 0), dbl(map, "map_center_lng", 0)};
    }
}
