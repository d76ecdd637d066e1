/*
 * Stand-in for the MapQuest directions service (FootPathMain's route request), which cannot be had
 * here: a plain loopback HTTP server answering GET /directions/v2/route?...&from=lat,lng&to=lat,lng
 * with a walking route it computes itself (an L: first along the meridian, then along the parallel),
 * in the JSON shape MapQuestParser reads. Distances in km (haversine), times in s at 5 km/h.
 */
package standin.mapquest;

import standin.common.Network;
import standin.common.StandinHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DirectionsServer extends StandinHttp {

    private static final double WALK_KMH = 5.0;
    private static final int POINTS_PER_LEG = 4;

    public static DirectionsServer start(int port) throws IOException {
        DirectionsServer s = new DirectionsServer();
        s.listen(port);
        return s;
    }

    public static void main(String[] args) throws IOException {
        DirectionsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("directions stand-in at " + s.url() + "/directions/v2/route");
    }

    @Override
    protected Response handle(Request r) {
        if (!r.path.endsWith("/directions/v2/route")) {
            return error(404, "Unknown path: " + r.path);
        }
        // No key parameter is checked here, unlike MapQuest, which rejects requests without a
        // valid key.
        double[] from = latLng(r.param("from"));
        double[] to = latLng(r.param("to"));
        if (from == null || to == null) {
            // MapQuest reports routing errors in info.statuscode with HTTP 200.
            return json(obj("info", obj("statuscode", 400, "messages", List.of("from and to must be given as lat,lng")),
                    "route", obj()));
        }
        return json(route(from, to));
    }

    private static double[] latLng(String value) {
        if (value == null) {
            return null;
        }
        String[] p = value.split(",");
        try {
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The route is an L along a meridian and a parallel, not along streets as MapQuest's routes
     * are. Distances are always km whatever unit the request names, while MapQuest gives miles
     * unless asked otherwise.
     */
    static Map<String, Object> route(double[] from, double[] to) {
        double[] corner = {to[0], from[1]};
        List<double[]> shape = new ArrayList<>();
        shape.add(from);
        List<Object> maneuvers = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        double totalKm = 0;
        String heading = null;

        double[][][] legs = {{from, corner}, {corner, to}};
        for (double[][] leg : legs) {
            double km = Network.km(leg[0][0], leg[0][1], leg[1][0], leg[1][1]);
            if (km < 0.001) {
                continue; // no walk along this axis
            }
            String dir = leg == legs[0] ? (leg[1][0] > leg[0][0] ? "Norden" : "Süden")
                    : (leg[1][1] > leg[0][1] ? "Osten" : "Westen");
            String narrative;
            int turnType;
            if (heading == null) {
                // Narratives are always German whatever locale the request gives, while MapQuest
                // writes them in the requested locale, English by default.
                narrative = "Gehen Sie Richtung " + dir + ".";
                turnType = 0;
            } else {
                boolean right = heading.equals("Norden") == dir.equals("Osten");
                narrative = "Biegen Sie " + (right ? "rechts" : "links") + " ab Richtung " + dir + ".";
                turnType = right ? 2 : 6;
            }
            heading = dir;
            indexes.add(shape.size() - 1);
            maneuvers.add(maneuver(km, narrative, turnType));
            totalKm += km;
            for (int i = 1; i <= POINTS_PER_LEG; i++) {
                double f = (double) i / POINTS_PER_LEG;
                shape.add(new double[] {leg[0][0] + (leg[1][0] - leg[0][0]) * f, leg[0][1] + (leg[1][1] - leg[0][1]) * f});
            }
        }
        if (shape.size() == 1) {
            shape.add(to); // from == to: one empty step, so the arrival below has a point before it
            indexes.add(0);
            maneuvers.add(maneuver(0, "Gehen Sie zum Ziel.", 0));
        }
        // MapQuestParser takes the last maneuver's points as [index-1, index]: the arrival sits on the last point.
        indexes.add(shape.size() - 1);
        maneuvers.add(maneuver(0, "Sie haben Ihr Ziel erreicht.", -1));

        List<Double> flat = new ArrayList<>();
        for (double[] p : shape) {
            flat.add(round(p[0]));
            flat.add(round(p[1]));
        }
        int seconds = seconds(totalKm);
        return obj(
                "info", obj("statuscode", 0, "messages", List.of()),
                "route", obj(
                        "distance", round(totalKm),
                        "time", seconds,
                        "formattedTime", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60),
                        "locations", List.of(
                                obj("street", "", "latLng", obj("lat", from[0], "lng", from[1])),
                                obj("street", "", "latLng", obj("lat", to[0], "lng", to[1]))),
                        "legs", List.of(obj("distance", round(totalKm), "time", seconds, "maneuvers", maneuvers)),
                        "shape", obj("maneuverIndexes", indexes, "shapePoints", flat)));
    }

    private static Map<String, Object> maneuver(double km, String narrative, int turnType) {
        return obj("distance", round(km), "time", seconds(km), "narrative", narrative, "turnType", turnType);
    }

    private static int seconds(double km) {
        return (int) Math.round(km / WALK_KMH * 3600);
    }

    private static double round(double v) {
        return Math.round(v * 1e6) / 1e6;
    }
}
