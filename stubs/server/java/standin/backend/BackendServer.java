/*
 * Stand-in for the transit app's backend (AppBuildSettings server URL), which cannot be had here:
 * a plain loopback HTTP server that answers the paths and JSON the app's parsers read (RESTUtil,
 * object/*, InfoItem, push subscribe, time.php), computed from the small data set in
 * /standin/backend/network.json and content.json on the test class path. url() is the server URL;
 * the app's REST base is url() + "/ixrolor2/rest" (paths without that prefix are answered too).
 */
package standin.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.common.Network;
import standin.common.Network.Call;
import standin.common.Network.Line;
import standin.common.Network.Station;
import standin.common.StandinHttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the app's REST calls over loopback HTTP. handle strips the optional REST prefix and any
 * trailing slashes from the path. It then serves images, net-plan PDFs, time.php, update and
 * impress directly, and otherwise dispatches a module under /regions/rnv/modules/, where
 * push/subscribe takes POST or GET and every other module only GET. Each answer is built per
 * request from the Network data and the content JSON against the clock. Requests change only the
 * subscriptions map, keyed by device token and topic type; the clock and both data-set times are
 * volatile, so values set from another thread are seen by request handling.
 */
public class BackendServer extends StandinHttp {

    /** What the app compares with R.string.text_na: "nothing to say" for pastRequestText and a trip's ticker. */
    public static final String NOT_AVAILABLE = "n/a";
    public static final String PAST_REQUEST_TEXT =
            "Der gewählte Zeitpunkt liegt in der Vergangenheit. Es werden die nächsten Abfahrten ab jetzt angezeigt.";
    private static final String PREFIX = "/ixrolor2/rest";
    private static final int MAX_DEPARTURES = 20;
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DMY_HM = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final DateTimeFormatter YMD_HM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final Network net = Network.get();
    private final JsonObject content = resource("/standin/backend/content.json").getAsJsonObject();
    private final Map<String, List<String>> subscriptions = new ConcurrentHashMap<>();
    private volatile Clock clock = Clock.systemDefaultZone();
    private volatile long stationPackageUpdated;
    private volatile long linesUpdated;

    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer();
        s.listen(port);
        return s;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in at " + s.url() + " (app REST base " + s.url() + PREFIX + ")");
    }

    private BackendServer() {
        ZoneId zone = ZoneId.systemDefault();
        stationPackageUpdated = net.stationPackageUpdated.atZone(zone).toInstant().toEpochMilli();
        linesUpdated = net.linesUpdated.atZone(zone).toInstant().toEpochMilli();
    }

    /** Data-set version of the station package (epoch ms); later than the app's last update = listed in update. */
    public void setStationPackageUpdated(long epochMillis) {
        stationPackageUpdated = epochMillis;
    }

    /** Data-set version of lines and line journeys (epoch ms). */
    public void setLinesUpdated(long epochMillis) {
        linesUpdated = epochMillis;
    }

    /** The clock departures, "now" and time.php are computed from (default: system clock and zone). */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Topics stored by push/subscribe for a device token and type ("NEWS" or "TICKER"). */
    public List<String> subscription(String deviceToken, String type) {
        return subscriptions.getOrDefault(deviceToken + "|" + type, new ArrayList<>());
    }

    @Override
    protected Response handle(Request r) throws Exception {
        String path = r.path.startsWith(PREFIX) ? r.path.substring(PREFIX.length()) : r.path;
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.startsWith("/img/")) {
            Response img = image(path);
            return img != null ? img : error(404, "Bild nicht gefunden");
        }
        if (path.matches("/files/netplan-[^/]+\\.pdf")) {
            return netPlanPdf(path.substring("/files/netplan-".length(), path.length() - 4));
        }
        if (path.equals("/time.php")) {
            return text(String.valueOf(clock.millis() / 1000));
        }
        if (path.equals("/update")) {
            return updates(r.param("time"));
        }
        if (path.equals("/regions/rnv/impress")) {
            return json(List.of(obj("text", content.get("impress").getAsString())));
        }
        String m = "/regions/rnv/modules/";
        if (!path.startsWith(m)) {
            return notFound(path);
        }
        String module = path.substring(m.length());
        if (module.equals("push/subscribe")) {
            return r.method.equals("POST") ? subscribe(r.body) : json(subscription(nz(r.param("deviceToken")), nz(r.param("type"))));
        }
        if (!r.method.equals("GET")) {
            return error(405, "Methode nicht erlaubt");
        }
        switch (module) {
            case "news":
            case "ticker":
            case "faq":
            case "paymentinfo":
                return json(infoItems(module));
            case "scout":
                return scout(r.param("category"));
            case "maps":
                return netPlans(r.param("thumbnailSize"));
            case "stationmonitor/element":
                return stationMonitor(r);
            case "stationmonitor/footpath":
                return json(List.of());
            case "lines":
                return trip(r);
            case "lines/all":
                return lines();
            case "lines/allJourney":
                return lineJourneys();
            default:
                break;
        }
        if (module.matches("(news|ticker)/numberOfNewEntries/[^/]*")) {
            String kind = module.substring(0, module.indexOf('/'));
            return numberOfNewEntries(kind, module.substring(module.lastIndexOf('/') + 1), r.param("lineFilter"));
        }
        if (module.matches("stations/packages/[^/]+")) {
            return stationPackage();
        }
        return notFound(path);
    }

    private static Response notFound(String path) {
        return error(404, "Unbekannte Ressource: " + path);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private ZonedDateTime now() {
        return ZonedDateTime.now(clock).withZoneSameInstant(ZoneId.systemDefault());
    }

    // ---- update ----

    private Response updates(String time) {
        // time = stations$lines$tickets, each "yyyy-MM-dd+HH:mm" ('+' may arrive decoded as a space).
        String[] parts = nz(time).split("\\$");
        List<Object> list = new ArrayList<>();
        if (newer(stationPackageUpdated, parts, 0)) {
            list.add(obj("element", "STATIONPACKAGE", "elementID", "1", "description", "Neues Haltestellenpaket"));
        }
        if (newer(linesUpdated, parts, 1)) {
            list.add(obj("element", "LINE", "elementID", "all", "description", "Neue Liniendaten"));
        }
        return json(list);
    }

    /** True if the data-set time is after the end of the minute the app last updated in. */
    private boolean newer(long updated, String[] parts, int index) {
        if (index >= parts.length) {
            return false;
        }
        try {
            LocalDateTime last = LocalDateTime.parse(parts[index].trim().replace('+', ' ').replace(' ', 'T'));
            return updated > last.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + 59_999;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- stations, lines ----

    private Response stationPackage() {
        List<Object> stations = new ArrayList<>();
        for (Station s : net.stations.values()) {
            stations.add(obj("hafasID", s.id, "shortName", s.shortName, "longName", s.name,
                    "longitude", String.valueOf(s.lon), "latitude", String.valueOf(s.lat)));
        }
        return json(List.of(obj("elementID", "1", "stations", stations)));
    }

    private Response lines() {
        List<Object> list = new ArrayList<>();
        for (Line l : net.lines) {
            list.add(obj("lineID", l.id, "lineType", l.type, "iconName", l.icon, "hexcolor", l.color));
        }
        return json(list);
    }

    private Response lineJourneys() {
        List<Object> list = new ArrayList<>();
        for (Line l : net.lines) {
            list.add(obj("lineId", l.id, "lineIDs", l.stops));
        }
        return json(list);
    }

    // ---- station monitor ----

    /** Parses the app's request times: "yyyy-MM-dd HH:mm", "dd.MM.yyyy HH:mm", "HH:mm" (today); else null. */
    private ZonedDateTime parseTime(String value, ZonedDateTime now) {
        if (value == null || value.isBlank() || value.equals("null")) {
            return null;
        }
        String v = value.trim().replace('+', ' ');
        ZoneId zone = now.getZone();
        try {
            if (v.matches("\\d{1,2}:\\d{2}")) {
                return LocalDateTime.of(now.toLocalDate(), LocalTime.parse(v.length() == 4 ? "0" + v : v)).atZone(zone);
            }
            if (v.matches("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}")) {
                return LocalDateTime.parse(v, DMY_HM).atZone(zone);
            }
            return LocalDateTime.parse(v, YMD_HM).atZone(zone);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Response stationMonitor(Request r) {
        Station station = net.stations.get(nz(r.param("hafasID")));
        if (station == null) {
            return error(404, "Haltestelle nicht gefunden");
        }
        ZonedDateTime now = now().truncatedTo(ChronoUnit.MINUTES);
        ZonedDateTime asked = parseTime(r.param("time"), now);
        boolean past = asked != null && asked.isBefore(now);
        ZonedDateTime ref = asked == null || past ? now : asked;

        Set<String> filter = lineFilter(r.param("transportFilter"));
        List<Call> calls = net.departures(station.id, ref, ref.plusHours(24), MAX_DEPARTURES,
                (line, dir) -> filter == null || filter.contains(line.id), now());
        List<Object> departures = new ArrayList<>();
        for (Call c : calls) {
            departures.add(departure(c, ref));
        }
        Map<String, Object> journey = obj(
                "ticker", tickerFor(station.id),
                "pastRequestText", past ? PAST_REQUEST_TEXT : NOT_AVAILABLE,
                "time", DMY_HM.format(ref),
                "updateTime", "1",
                "updateIterations", "0",
                "listOfDepartures", departures);
        if (!station.infos.isEmpty()) {
            journey.put("stationInfos", station.infos);
        }
        return json(List.of(journey));
    }

    /** The app's line filter: ids joined by ';'; empty, absent or "noSelectedFilter" = all lines (null). */
    private static Set<String> lineFilter(String value) {
        if (value == null || value.isBlank() || value.equals("noSelectedFilter")) {
            return null;
        }
        Set<String> set = new HashSet<>();
        for (String s : value.split(";")) {
            if (!s.isBlank()) {
                set.add(s.trim());
            }
        }
        return set.isEmpty() ? null : set;
    }

    private Map<String, Object> departure(Call c, ZonedDateTime ref) {
        String time = (c.planned.toLocalDate().equals(ref.toLocalDate()) ? HM : DMY_HM).format(c.planned);
        long difference = Math.max(0, ChronoUnit.MINUTES.between(now(), c.expected()));
        Map<String, Object> d = obj(
                "time", c.realtime ? time + "+" + c.delayMinutes : time,
                "direction", c.terminus,
                "tourId", c.tourId,
                "kindOfTour", c.realtime ? "454AUS" : "454SOLL",
                "positionInTour", String.valueOf(c.stopIndex),
                "lineId", c.line.id,
                "lineLabel", c.line.id,
                "differenceTime", String.valueOf(difference),
                "foreignLine", "false",
                "newsAvailable", String.valueOf(!tickerItemsFor(List.of(c.line.id)).isEmpty()),
                "status", c.cancelled ? "CANCELED" : "OK",
                "statusNote", c.cancelled ? "Fahrt fällt aus" : "",
                "transportation", c.line.type);
        if (!c.line.journeyInfos.isEmpty()) {
            d.put("journeyInfos", c.line.journeyInfos);
        }
        return d;
    }

    private List<JsonObject> tickerItemsFor(List<String> lineIds) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : content.getAsJsonArray("ticker")) {
            JsonObject o = e.getAsJsonObject();
            for (String l : Network.strings(o.getAsJsonArray("lines"))) {
                if (lineIds.contains(l)) {
                    list.add(o);
                    break;
                }
            }
        }
        return list;
    }

    private String tickerFor(String stationId) {
        List<String> ids = new ArrayList<>();
        for (Line l : net.linesAt(stationId)) {
            ids.add(l.id);
        }
        List<JsonObject> items = tickerItemsFor(ids);
        return items.isEmpty() ? "" : items.get(0).get("text").getAsString();
    }

    // ---- stops of one trip ----

    private Response trip(Request r) {
        ZonedDateTime now = now();
        List<Call> calls = net.trip(r.param("tourID"), now.getZone(), now);
        if (calls == null) {
            return error(404, "Fahrt nicht gefunden");
        }
        List<String> times = new ArrayList<>(), predicted = new ArrayList<>(), names = new ArrayList<>(),
                ids = new ArrayList<>(), directions = new ArrayList<>();
        for (Call c : calls) {
            String planned = YMD_HM.format(c.planned);
            times.add(c.realtime ? planned + "+" + c.delayMinutes : planned);
            predicted.add(YMD_HM.format(c.expected()));
            names.add(net.stations.get(c.stationId).name);
            ids.add(c.stationId);
            directions.add(c.terminus);
        }
        int valid = ids.indexOf(nz(r.param("hafasID")));
        try {
            int stopIndex = Integer.parseInt(nz(r.param("stopIndex")));
            if (stopIndex >= 0 && stopIndex < ids.size()) {
                valid = stopIndex;
            }
        } catch (NumberFormatException e) {
            // keep the index of hafasID
        }
        List<JsonObject> ticker = tickerItemsFor(List.of(calls.get(0).line.id));
        return json(List.of(obj(
                "timeList", times,
                "predictedTimeList", predicted,
                "lineIDs", names,
                "stationIDs", ids,
                "directionList", directions,
                "validFromIndex", Math.max(0, valid),
                "ticker", ticker.isEmpty() ? NOT_AVAILABLE : ticker.get(0).get("text").getAsString())));
    }

    // ---- news, ticker, faq, payment info ----

    private List<Object> infoItems(String kind) {
        List<Object> list = new ArrayList<>();
        LocalDate today = now().toLocalDate();
        for (JsonElement e : content.getAsJsonArray(kind)) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("id").getAsString();
            LocalDate day = today.minusDays(o.has("daysAgo") ? o.get("daysAgo").getAsInt() : 30);
            List<String> lines = Network.strings(o.getAsJsonArray("lines"));
            String title = o.get("title").getAsString();
            String text = o.get("text").getAsString();
            Map<String, Object> item = obj(
                    "title", title,
                    "text", text,
                    "elementID", id,
                    "validFrom", day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                    "dateAsString", DMY.format(day),
                    "lines", String.join(", ", lines),
                    "textAsHtml", "<p><b>" + title + "</b></p><p>" + text + "</p>",
                    "imgUrl", "",
                    "thumbUrl", "",
                    "seperatedLines", lines);
            if (o.has("color")) {
                String color = o.get("color").getAsString();
                item.put("imgUrl", url() + imagePath(color, 640, 360));
                item.put("thumbUrl", url() + imagePath(color, 160, 90));
            }
            list.add(item);
        }
        return list;
    }

    private Response numberOfNewEntries(String kind, String lastId, String lineFilter) {
        long last;
        try {
            last = Long.parseLong(lastId.trim());
        } catch (NumberFormatException e) {
            last = 0;
        }
        Set<String> filter = lineFilter(lineFilter);
        int count = 0;
        for (JsonElement e : content.getAsJsonArray(kind)) {
            JsonObject o = e.getAsJsonObject();
            List<String> lines = Network.strings(o.getAsJsonArray("lines"));
            boolean matches = filter == null || lines.isEmpty() || lines.stream().anyMatch(filter::contains);
            if (o.get("id").getAsLong() > last && matches) {
                count++;
            }
        }
        return json(List.of(obj("number", String.valueOf(count))));
    }

    // ---- scout ----

    private Response scout(String category) {
        JsonObject scout = content.getAsJsonObject("scout");
        if (category == null || !scout.has(category)) {
            return error(404, "Unbekannte Kategorie: " + category);
        }
        List<Object> list = new ArrayList<>();
        for (JsonElement e : scout.getAsJsonArray(category)) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("id").getAsString();
            List<Object> subs = new ArrayList<>();
            List<String> subTitles = Network.strings(o.getAsJsonArray("sub"));
            for (int i = 0; i < subTitles.size(); i++) {
                subs.add(obj("title", subTitles.get(i), "elementID", id + (i + 1)));
            }
            list.add(obj("category", category, "title", o.get("title").getAsString(), "elementID", id, "subMessages", subs));
        }
        return json(list);
    }

    // ---- net plans ----

    private Response netPlans(String thumbnailSize) {
        int size;
        try {
            size = Math.max(16, Math.min(1024, Integer.parseInt(nz(thumbnailSize))));
        } catch (NumberFormatException e) {
            size = 200;
        }
        List<Object> list = new ArrayList<>();
        for (JsonElement e : content.getAsJsonArray("netplans")) {
            JsonObject o = e.getAsJsonObject();
            String id = o.get("id").getAsString();
            list.add(obj(
                    "shortName", o.get("shortName").getAsString(),
                    "name", o.get("name").getAsString(),
                    "author", o.get("author").getAsString(),
                    "thumbnailUrl", url() + imagePath(o.get("color").getAsString(), size, size),
                    "mapUrl", url() + "/files/netplan-" + id + ".pdf",
                    "validFrom", o.get("validFrom").getAsString(),
                    "elementID", id));
        }
        return json(list);
    }

    /** A one-page PDF drawn here: the plan's stations and lines, projected from their coordinates. */
    private Response netPlanPdf(String id) {
        JsonObject plan = null;
        for (JsonElement e : content.getAsJsonArray("netplans")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                plan = e.getAsJsonObject();
            }
        }
        if (plan == null) {
            return error(404, "Netzplan nicht gefunden");
        }
        String place = plan.has("place") ? plan.get("place").getAsString() : null;
        List<Station> shown = new ArrayList<>();
        for (Station s : net.stations.values()) {
            if (place == null || place.equals(s.place)) {
                shown.add(s);
            }
        }
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (Station s : shown) {
            minLat = Math.min(minLat, s.lat);
            maxLat = Math.max(maxLat, s.lat);
            minLon = Math.min(minLon, s.lon);
            maxLon = Math.max(maxLon, s.lon);
        }
        double scale = Math.min(700 / Math.max(1e-6, maxLon - minLon), 440 / Math.max(1e-6, maxLat - minLat));
        Map<String, double[]> xy = new java.util.HashMap<>();
        for (Station s : shown) {
            xy.put(s.id, new double[] {70 + (s.lon - minLon) * scale, 60 + (s.lat - minLat) * scale});
        }
        StringBuilder c = new StringBuilder();
        c.append("BT /F1 20 Tf 40 550 Td (").append(pdfText(plan.get("name").getAsString())).append(") Tj ET\n");
        for (Line l : net.lines) {
            int rgb = Integer.parseInt(l.color.substring(1), 16);
            c.append(String.format(java.util.Locale.ROOT, "%.3f %.3f %.3f RG 4 w\n",
                    (rgb >> 16 & 255) / 255.0, (rgb >> 8 & 255) / 255.0, (rgb & 255) / 255.0));
            for (int i = 1; i < l.stops.size(); i++) {
                double[] a = xy.get(l.stops.get(i - 1)), b = xy.get(l.stops.get(i));
                if (a != null && b != null) {
                    c.append(String.format(java.util.Locale.ROOT, "%.1f %.1f m %.1f %.1f l S\n", a[0], a[1], b[0], b[1]));
                }
            }
        }
        c.append("0 g\n");
        for (Station s : shown) {
            double[] p = xy.get(s.id);
            c.append(String.format(java.util.Locale.ROOT, "%.1f %.1f 6 6 re f\n", p[0] - 3, p[1] - 3));
            c.append(String.format(java.util.Locale.ROOT, "BT /F1 9 Tf %.1f %.1f Td (%s) Tj ET\n", p[0] + 6, p[1] + 4, pdfText(s.name)));
        }
        return new Response(200, "application/pdf", pdf(c.toString()));
    }

    private static String pdfText(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static byte[] pdf(String contentStream) {
        byte[] stream = contentStream.getBytes(StandardCharsets.ISO_8859_1);
        List<String> objects = Arrays.asList(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n");
            if (objects.get(i) != null) {
                write(out, objects.get(i) + "\nendobj\n");
            } else {
                write(out, "<< /Length " + stream.length + " >>\nstream\n");
                out.write(stream, 0, stream.length);
                write(out, "\nendstream\nendobj\n");
            }
        }
        int xref = out.size();
        write(out, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(out, String.format("%010d 00000 n \n", offset));
        }
        write(out, "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    // ---- push subscribe ----

    private Response subscribe(String body) {
        JsonObject o;
        try {
            o = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(400, "Ungültiger Inhalt");
        }
        JsonObject client = o.has("client") && o.get("client").isJsonObject() ? o.getAsJsonObject("client") : null;
        if (client == null || !client.has("deviceToken") || !o.has("topicType")) {
            return error(400, "deviceToken und topicType werden benötigt");
        }
        List<String> topics = o.has("topics") && o.get("topics").isJsonArray()
                ? Network.strings(o.getAsJsonArray("topics")) : new ArrayList<>();
        subscriptions.put(client.get("deviceToken").getAsString() + "|" + o.get("topicType").getAsString(), topics);
        return json(topics);
    }
}
