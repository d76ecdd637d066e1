/*
 * Stand-in for the widgets' GraphQL server and its OAuth2 token endpoint (app/widget2/StationApi),
 * which cannot be had here: a plain loopback HTTP server. POST .../oauth2/token issues a bearer token;
 * POST to any other path answers the four queries StationApi sends (stations / vrnStations near a
 * location, vrnStops by globalID, station(id) with journeys), computed from /standin/backend/network.json
 * and /standin/graphql/vrn.json. Every response is one line of JSON; times are {"X": epoch seconds}.
 */
package standin.graphql;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.common.Network;
import standin.common.Network.Call;
import standin.common.Network.Station;
import standin.common.StandinHttp;

import java.io.IOException;
import java.time.Clock;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphQLServer extends StandinHttp {

    private final Network net = Network.get();
    private final JsonArray stopPoints = resource("/standin/graphql/vrn.json").getAsJsonObject().getAsJsonArray("stopPoints");
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private volatile Clock clock = Clock.systemDefaultZone();

    public static GraphQLServer start(int port) throws IOException {
        GraphQLServer s = new GraphQLServer();
        s.listen(port);
        return s;
    }

    public static void main(String[] args) throws IOException {
        GraphQLServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("GraphQL stand-in at " + s.url() + "/ , token endpoint " + s.url() + "/TENANT/oauth2/token");
    }

    /** The clock "now" and token expiry are computed from (default: system clock and zone). */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    @Override
    protected Response handle(Request r) {
        // Only POST is served here, while GraphQL-over-HTTP servers may also take queries by GET.
        if (!r.method.equals("POST")) {
            return json(405, errors("Only POST is supported"));
        }
        if (r.path.endsWith("/oauth2/token")) {
            // A token goes to any caller whose grant_type is client_credentials, and no client id
            // or secret is checked, whereas OAuth2 requires the client to authenticate for this
            // grant.
            return token(parseForm(r.body));
        }
        String auth = r.header("Authorization");
        // Issued tokens stay accepted for the life of the server, although the token reply names
        // an expiry an hour ahead.
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
            return json(401, errors("Unauthorized"));
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(r.body).getAsJsonObject();
        } catch (RuntimeException e) {
            return json(400, errors("Body must be JSON {query, variables}"));
        }
        String query = body.has("query") ? body.get("query").getAsString().replaceAll("\\s+", "") : "";
        JsonObject vars = body.has("variables") && body.get("variables").isJsonObject()
                ? body.getAsJsonObject("variables") : new JsonObject();
        // Queries are chosen by substrings of the whitespace-free text rather than parsed. Each
        // reply carries the same fields whatever the selection set asks for, unlike a GraphQL
        // server, which returns just the selected fields. vrnStations( must be tested before
        // stations( since the second is part of the first.
        if (query.contains("vrnStations(")) {
            return json(obj("data", obj("vrnStations", obj("elements", vrnStationsNear(vars)))));
        }
        if (query.contains("stations(")) {
            return json(obj("data", obj("stations", obj("elements", stationsNear(vars)))));
        }
        if (query.contains("station(id")) {
            return json(obj("data", obj("station", station(vars, query))));
        }
        if (query.contains("vrnStops(globalID")) {
            String id = str(vars, "idString");
            return json(obj("data", obj("vrnStops", vrnStops(id, time(vars, "time", now()), 15))));
        }
        if (query.matches("(query\\w*)?\\{__typename\\}")) {
            return json(obj("data", obj("__typename", "Query")));
        }
        return json(obj("errors", errors("This stand-in does not know the query").get("errors"), "data", null));
    }

    private static Map<String, Object> errors(String message) {
        return obj("errors", List.of(obj("message", message)));
    }

    private Response token(Map<String, String> form) {
        if (!"client_credentials".equals(form.get("grant_type"))) {
            return json(400, obj("error", "unsupported_grant_type", "error_description", "grant_type must be client_credentials"));
        }
        String token = "standin-" + UUID.randomUUID();
        tokens.add(token);
        long now = clock.millis() / 1000;
        return json(obj("token_type", "Bearer", "expires_in", "3600", "expires_on", String.valueOf(now + 3600),
                "resource", form.getOrDefault("resource", ""), "access_token", token));
    }

    private ZonedDateTime now() {
        return ZonedDateTime.now(clock).withZoneSameInstant(ZoneId.systemDefault());
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** Reads StationApi's "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ" (any ISO offset form); else the fallback. */
    private static ZonedDateTime time(JsonObject vars, String key, ZonedDateTime fallback) {
        String v = str(vars, key);
        if (v == null) {
            return fallback;
        }
        Matcher m = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?").matcher(v.trim());
        if (!m.matches()) {
            return fallback;
        }
        String offset = m.group(3) == null ? "Z" : m.group(3);
        if (offset.matches("[+-]\\d{4}")) {
            offset = offset.substring(0, 3) + ":" + offset.substring(3);
        }
        return OffsetDateTime.parse(m.group(1) + offset, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                .atZoneSameInstant(fallback.getZone());
    }

    private static Map<String, Object> x(ZonedDateTime t) {
        return t == null ? obj() : obj("X", t.toEpochSecond());
    }

    private static double[] center(JsonObject vars) {
        return new double[] {vars.has("lat") ? vars.get("lat").getAsDouble() : 0, vars.has("long") ? vars.get("long").getAsDouble() : 0,
                vars.has("distance") ? vars.get("distance").getAsDouble() : 1};
    }

    private List<Object> stationsNear(JsonObject vars) {
        double[] c = center(vars);
        List<Object> list = new ArrayList<>();
        for (Station s : net.stations.values()) {
            if (Network.km(c[0], c[1], s.lat, s.lon) <= c[2]) {
                list.add(obj("id", s.id, "location", obj("lat", s.lat, "long", s.lon)));
            }
        }
        return list;
    }

    private List<Object> vrnStationsNear(JsonObject vars) {
        double[] c = center(vars);
        List<Object> list = new ArrayList<>();
        for (JsonElement e : stopPoints) {
            JsonObject p = e.getAsJsonObject();
            double lat = p.get("lat").getAsDouble(), lon = p.get("lon").getAsDouble();
            if (Network.km(c[0], c[1], lat, lon) <= c[2]) {
                String station = str(p, "stationGlobalID");
                list.add(obj(
                        "point", obj("__typename", "StopPoint", "ref", p.get("ref").getAsString(),
                                "station", station == null ? null : obj("globalID", station),
                                "stopPointName", p.get("stopPointName").getAsString()),
                        "place", p.get("place").getAsString(),
                        "location", obj("lat", lat, "long", lon)));
            }
        }
        return list;
    }

    /** Departures of regional services at the points with this ref or belonging to this station id. */
    private List<Object> vrnStops(String id, ZonedDateTime from, int max) {
        List<Object[]> found = new ArrayList<>();
        ZonedDateTime now = now();
        for (JsonElement e : stopPoints) {
            JsonObject p = e.getAsJsonObject();
            String ref = p.get("ref").getAsString();
            // A point matches its own ref, its stop area (ref "de:08222:5210:1:1" is in "de:08222:5210") or its station.
            if (id == null || !(id.equals(ref) || ref.startsWith(id + ":") || id.equals(str(p, "stationGlobalID")))) {
                continue;
            }
            for (JsonElement se : p.getAsJsonArray("services")) {
                JsonObject s = se.getAsJsonObject();
                int first = Network.minutes(s.get("first").getAsString()), last = Network.minutes(s.get("last").getAsString());
                int headway = s.get("headway").getAsInt();
                for (LocalDate day = from.toLocalDate().minusDays(1); !day.isAfter(from.toLocalDate().plusDays(1)); day = day.plusDays(1)) {
                    for (int m = first; m <= last; m += headway) {
                        ZonedDateTime planned = day.atStartOfDay(from.getZone()).plusMinutes(m);
                        long ahead = java.time.Duration.between(now, planned).toMinutes();
                        // Delays are made up here. They are 0 to 3 minutes taken from a hash of
                        // service name and planned time, and only realtime services due between an
                        // hour ago and two hours ahead get them.
                        boolean live = s.get("realtime").getAsBoolean() && ahead >= -60 && ahead <= 120;
                        ZonedDateTime estimated = planned.plusMinutes(live ? Network.mix(s.get("name").getAsString() + planned) % 4 : 0);
                        if (!estimated.isBefore(from)) {
                            found.add(new Object[] {estimated, obj(
                                    "timetabledTime", x(planned),
                                    "estimatedTime", x(estimated),
                                    "service", obj("name", s.get("name").getAsString(), "vrnType", s.get("vrnType").getAsString(),
                                            "type", s.get("type").getAsString(), "description", s.get("description").getAsString(),
                                            "destinationLabel", s.get("destinationLabel").getAsString(), "cancelled", false,
                                            "productType", s.get("productType").getAsString(), "label", s.get("label").getAsString()))});
                        }
                    }
                }
            }
        }
        found.sort(Comparator.comparing(o -> (ZonedDateTime) o[0]));
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < found.size() && i < max; i++) {
            list.add(found.get(i)[1]);
        }
        return list;
    }

    private Map<String, Object> station(JsonObject vars, String query) {
        Station s = net.stations.get(String.valueOf(str(vars, "idString")));
        if (s == null) {
            return null;
        }
        ZonedDateTime now = now();
        ZonedDateTime start = time(vars, "startTime", now);
        ZonedDateTime end = time(vars, "endTime", start.plusHours(24));
        // The page size comes only from a literal first:N in the query text, so a first given
        // through a variable is not read and 15 is used, where a GraphQL server would take the
        // variable's value.
        Matcher first = Pattern.compile("first:(\\d+)").matcher(query);
        int max = first.find() ? Integer.parseInt(first.group(1)) : 15;
        List<String> lineIds = vars.has("lineIDs") && vars.get("lineIDs").isJsonArray() ? Network.strings(vars.getAsJsonArray("lineIDs")) : null;
        List<String> platformIds = vars.has("platformIDs") && vars.get("platformIDs").isJsonArray() ? Network.strings(vars.getAsJsonArray("platformIDs")) : null;

        List<Call> calls = net.departures(s.id, start, end, max,
                (line, dir) -> (lineIds == null || lineIds.isEmpty() || lineIds.contains(line.id))
                        && (platformIds == null || platformIds.isEmpty() || platformIds.contains(platformId(s.id, dir))),
                now);
        List<Object> journeys = new ArrayList<>();
        for (Call c : calls) {
            String hex = c.line.color;
            ZonedDateTime realtime = c.realtime ? c.expected() : null;
            // Loads are not measured but picked from a hash of the tour id.
            String[] loads = {"LOW", "MEDIUM", "HIGH"};
            journeys.add(obj(
                    "id", c.tourId,
                    "canceled", c.cancelled,
                    "line", obj("id", c.line.id, "style", obj("primary", obj("hex", hex)),
                            "lineGroup", obj("label", c.line.id, "type", c.line.graphqlType, "style", obj("primary", obj("hex", hex)))),
                    "loads", List.of(obj("loadType", loads[Network.mix(c.tourId) % 3])),
                    "stops", List.of(obj(
                            "id", s.id,
                            "destinationLabel", c.terminus,
                            "plannedDeparture", x(c.planned),
                            "realtimeDeparture", x(realtime),
                            "plannedArrival", x(c.planned),
                            "realtimeArrival", x(realtime),
                            "pole", obj("platform", obj("id", platformId(s.id, c.dir), "type", "STEIG",
                                    "label", c.dir == 0 ? "1" : "2", "barrierFreeType", "FULL"))))));
        }
        return obj("id", s.id, "longName", s.name, "place", s.place,
                "vrnStops", vrnStops(s.id, start, 5),
                "journeys", obj("elements", journeys));
    }

    /** Platform "<station>-1" serves direction 0 of every line at a station, "<station>-2" direction 1. */
    public static String platformId(String stationId, int dir) {
        return stationId + "-" + (dir + 1);
    }
}
