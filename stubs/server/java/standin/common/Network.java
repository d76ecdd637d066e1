/*
 * Stand-in support, not part of the app: the small transit network (stations, lines, timetable)
 * read from /standin/backend/network.json, and the departures and trips computed from it. Used by
 * the stand-ins for the app's backend and for the widgets' GraphQL server, which cannot be had here.
 */
package standin.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Loads the network lazily, once, under a lock in get(), then answers queries from it. departures
 * skips a direction that does not serve the station or ends there. For every other line and
 * direction it generates each scheduled trip, for each day from the day before from's date through
 * until's date. It keeps the calls whose expected time falls in the window. trip rebuilds every
 * call of one trip by splitting the tourId that call() writes. Delays and cancellations are not
 * read from the data but derived from mix() of the tourId.
 */
public final class Network {

    public static final class Station {
        public String id, shortName, name, place;
        public double lat, lon;
        public List<String> infos = new ArrayList<>();
    }

    public static final class Line {
        public String id, type, graphqlType, icon, color;
        public boolean realtime;
        public List<String> stops = new ArrayList<>();
        public int[] travelMinutes;
        /** Per direction: first departure, last departure (minutes after midnight), headway. */
        public int[][] directions = new int[2][];
        public List<String> journeyInfos = new ArrayList<>();

        /** Stop ids in the order a trip of this direction serves them. */
        public List<String> order(int dir) {
            List<String> list = new ArrayList<>(stops);
            if (dir == 1) {
                Collections.reverse(list);
            }
            return list;
        }

        /** Minutes from the trip's first stop to each stop of order(dir). */
        public int[] offsets(int dir) {
            int n = stops.size();
            int[] off = new int[n];
            for (int i = 1; i < n; i++) {
                int leg = dir == 0 ? travelMinutes[i - 1] : travelMinutes[n - 1 - i];
                off[i] = off[i - 1] + leg;
            }
            return off;
        }
    }

    /** One trip of a line calling at one stop. */
    public static final class Call {
        public Line line;
        public int dir;
        public int stopIndex;
        public String stationId;
        public String tourId;
        public String terminus;
        public ZonedDateTime planned;
        public boolean realtime;
        public int delayMinutes;
        public boolean cancelled;

        public ZonedDateTime expected() {
            return planned.plusMinutes(delayMinutes);
        }
    }

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    public final Map<String, Station> stations = new LinkedHashMap<>();
    public final List<Line> lines = new ArrayList<>();
    public final LocalDateTime stationPackageUpdated;
    public final LocalDateTime linesUpdated;

    private static Network instance;

    public static synchronized Network get() {
        if (instance == null) {
            instance = new Network(StandinHttp.resource("/standin/backend/network.json").getAsJsonObject());
        }
        return instance;
    }

    private Network(JsonObject root) {
        stationPackageUpdated = LocalDateTime.parse(root.get("stationPackageUpdated").getAsString());
        linesUpdated = LocalDateTime.parse(root.get("linesUpdated").getAsString());
        for (JsonElement e : root.getAsJsonArray("stations")) {
            JsonObject o = e.getAsJsonObject();
            Station s = new Station();
            s.id = o.get("id").getAsString();
            s.shortName = o.get("shortName").getAsString();
            s.name = o.get("name").getAsString();
            s.place = o.get("place").getAsString();
            s.lat = o.get("lat").getAsDouble();
            s.lon = o.get("lon").getAsDouble();
            s.infos = strings(o.getAsJsonArray("infos"));
            stations.put(s.id, s);
        }
        for (JsonElement e : root.getAsJsonArray("lines")) {
            JsonObject o = e.getAsJsonObject();
            Line l = new Line();
            l.id = o.get("id").getAsString();
            l.type = o.get("type").getAsString();
            l.graphqlType = o.get("graphqlType").getAsString();
            l.icon = o.get("icon").getAsString();
            l.color = o.get("color").getAsString();
            l.realtime = o.get("realtime").getAsBoolean();
            l.stops = strings(o.getAsJsonArray("stops"));
            JsonArray travel = o.getAsJsonArray("travelMinutes");
            l.travelMinutes = new int[travel.size()];
            for (int i = 0; i < travel.size(); i++) {
                l.travelMinutes[i] = travel.get(i).getAsInt();
            }
            JsonArray dirs = o.getAsJsonArray("directions");
            for (int d = 0; d < 2; d++) {
                JsonObject dj = dirs.get(d).getAsJsonObject();
                l.directions[d] = new int[] {minutes(dj.get("first").getAsString()),
                        minutes(dj.get("last").getAsString()), dj.get("headway").getAsInt()};
            }
            l.journeyInfos = strings(o.getAsJsonArray("journeyInfos"));
            lines.add(l);
        }
    }

    public static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    /** "HH:mm" to minutes after midnight. */
    public static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    public Line line(String id) {
        for (Line l : lines) {
            if (l.id.equals(id)) {
                return l;
            }
        }
        return null;
    }

    public List<Line> linesAt(String stationId) {
        List<Line> list = new ArrayList<>();
        for (Line l : lines) {
            if (l.stops.contains(stationId)) {
                list.add(l);
            }
        }
        return list;
    }

    /**
     * The next departures at a station whose expected time lies in [from, until), soonest first,
     * at most max. The terminus of a direction has no departures. filter(line, dir) selects trips.
     */
    public List<Call> departures(String stationId, ZonedDateTime from, ZonedDateTime until, int max,
            BiPredicate<Line, Integer> filter, ZonedDateTime now) {
        List<Call> calls = new ArrayList<>();
        for (Line line : lines) {
            for (int dir = 0; dir < 2; dir++) {
                List<String> order = line.order(dir);
                int idx = order.indexOf(stationId);
                if (idx < 0 || idx == order.size() - 1 || !filter.test(line, dir)) {
                    continue;
                }
                int offset = line.offsets(dir)[idx];
                int[] d = line.directions[dir];
                for (LocalDate day = from.toLocalDate().minusDays(1); !day.isAfter(until.toLocalDate()); day = day.plusDays(1)) {
                    for (int k = 0; d[0] + k * d[2] <= d[1]; k++) {
                        Call c = call(line, dir, day, k, idx, from.getZone(), now);
                        ZonedDateTime t = c.expected();
                        if (!t.isBefore(from) && t.isBefore(until)) {
                            calls.add(c);
                        }
                    }
                }
            }
        }
        calls.sort(Comparator.comparing(Call::expected).thenComparing(c -> c.line.id));
        return calls.size() > max ? new ArrayList<>(calls.subList(0, max)) : calls;
    }

    /** All calls of the trip named by tourId (as made by departures), or null if there is none. */
    public List<Call> trip(String tourId, ZoneId zone, ZonedDateTime now) {
        // tourId = lineId-dir-yyyyMMdd-k
        String[] p = tourId == null ? new String[0] : tourId.split("-");
        if (p.length < 4) {
            return null;
        }
        try {
            String lineId = String.join("-", java.util.Arrays.copyOf(p, p.length - 3));
            Line line = line(lineId);
            int dir = Integer.parseInt(p[p.length - 3]);
            LocalDate day = LocalDate.parse(p[p.length - 2], DAY);
            int k = Integer.parseInt(p[p.length - 1]);
            if (line == null || dir < 0 || dir > 1 || k < 0
                    || line.directions[dir][0] + k * line.directions[dir][2] > line.directions[dir][1]) {
                return null;
            }
            List<Call> calls = new ArrayList<>();
            for (int i = 0; i < line.stops.size(); i++) {
                calls.add(call(line, dir, day, k, i, zone, now));
            }
            return calls;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Call call(Line line, int dir, LocalDate day, int k, int idx, ZoneId zone, ZonedDateTime now) {
        int[] d = line.directions[dir];
        List<String> order = line.order(dir);
        ZonedDateTime start = day.atStartOfDay(zone).plusMinutes(d[0] + (long) k * d[2]);
        Call c = new Call();
        c.line = line;
        c.dir = dir;
        c.stopIndex = idx;
        c.stationId = order.get(idx);
        c.tourId = line.id + "-" + dir + "-" + DAY.format(day) + "-" + k;
        c.terminus = stations.get(order.get(order.size() - 1)).name;
        c.planned = start.plusMinutes(line.offsets(dir)[idx]);
        int h = mix(c.tourId);
        // Realtime data exists only for realtime lines and for trips starting from 3 h ago to 2 h ahead.
        long startDiff = ChronoUnit.MINUTES.between(now, start);
        c.realtime = line.realtime && startDiff >= -180 && startDiff <= 120;
        c.delayMinutes = c.realtime ? h % 4 : 0;
        c.cancelled = c.realtime && h % 29 == 3;
        return c;
    }

    /** A deterministic non-negative number derived from a text. */
    public static int mix(String s) {
        return ((s.hashCode() * 0x9E3779B9) >>> 8) & 0x7fffff;
    }

    /** Great-circle distance in km. */
    public static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
