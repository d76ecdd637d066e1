/*
 * Static helpers for geographic values: they convert degree differences to kilometres with fixed
 * factors, map a bearing in degrees or a compass abbreviation to a localized string resource, and
 * test whether a location lies within a radius of a center. The methods share no state and each
 * stands alone.
 */
package de.tormetra.tafdroid;

import android.content.Context;
import android.location.Location;

public class GeoUtils {

    /*
     * Transformierungstabelle Koordinaten on GIS nach KM 1 Breitengrad = 110.6 KM 1 Längengrag = 111.3 KM *
     * cos (deg/180*3.1415926) 1° Breitengrad = 60 Bogenminuten = 60 Nautische Meilen (NM) 1 Bogenminute entspricht 1
     * Seemeile
     */

    /**
     * Transforms latitude degrees to km
     * 
     * @param lat_degree
     * @return
     */
    public static double latitude2km(double lat_degree) {
        // Uses a constant 110.6 km per degree of latitude; for example, 0.5 degrees gives 55.3 km.
        return 110.6 * lat_degree;
    }

    /**
     * Transforms longitude degrees at the given latitude to km
     * 
     * @param lon_degree
     * @param lat_degree
     * @return
     */
    public static double longitude2km(double lon_degree, double lat_degree) {
        // Scales 111.3 km per degree by the cosine of the latitude converted to radians, so at 60
        // degrees latitude one degree of longitude gives 111.3 * 0.5 = 55.65 km; at 90 degrees the
        // result is about zero.
        return (111.3 * lon_degree) * Math.cos(Math.PI * lat_degree / 180);
    }

    /**
     * @param ctx Context for the string resources
     * @param bearing Grad
     * @return return formatted bearing ("bearing", f.eks. nord = 0/360 grad)
     */
    public static String getFormattedBearing(Context ctx, double bearing) {
        String bearingStr = null;
        // Only one 360 is added, so -30 becomes 330 (north-north-west), but a value below -360
        // stays negative, matches no branch and yields null.
        if (bearing < 0) {
            bearing = bearing + 360;
        }
        // North wraps around zero and spans 350 to 10; the sectors differ in width, e.g.
        // north-north-east covers 25 degrees (10 to 35) while north-east covers 20 (35 to 55).
        if ((bearing >= 0 && bearing < 10) || (bearing >= 350 && bearing <= 360)) {
            bearingStr = ctx.getString(R.string.text_bearing_north);
        } else if (bearing >= 10 && bearing < 35) {
            bearingStr = ctx.getString(R.string.text_bearing_northnortheast);
        } else if (bearing >= 35 && bearing < 55) {
            bearingStr = ctx.getString(R.string.text_bearing_northeast);
        } else if (bearing >= 55 && bearing < 80) {
            bearingStr = ctx.getString(R.string.text_bearing_eastnortheast);
        } else if (bearing >= 80 && bearing < 100) {
            bearingStr = ctx.getString(R.string.text_bearing_east);
        } else if (bearing >= 100 && bearing < 125) {
            bearingStr = ctx.getString(R.string.text_bearing_eastsoutheast);
        } else if (bearing >= 125 && bearing < 145) {
            bearingStr = ctx.getString(R.string.text_bearing_southeast);
        } else if (bearing >= 145 && bearing < 170) {
            bearingStr = ctx.getString(R.string.text_bearing_southsoutheast);
        } else if (bearing >= 170 && bearing < 190) {
            bearingStr = ctx.getString(R.string.text_bearing_south);
        } else if (bearing >= 190 && bearing < 215) {
            bearingStr = ctx.getString(R.string.text_bearing_southsouthwest);
        } else if (bearing >= 215 && bearing < 235) {
            bearingStr = ctx.getString(R.string.text_bearing_southwest);
        } else if (bearing >= 235 && bearing < 260) {
            bearingStr = ctx.getString(R.string.text_bearing_westsouthwest);
        } else if (bearing >= 260 && bearing < 280) {
            bearingStr = ctx.getString(R.string.text_bearing_west);
        } else if (bearing >= 280 && bearing < 305) {
            bearingStr = ctx.getString(R.string.text_bearing_westnorthwest);
        } else if (bearing >= 305 && bearing < 325) {
            bearingStr = ctx.getString(R.string.text_bearing_northwest);
        } else if (bearing >= 325 && bearing < 350) {
            bearingStr = ctx.getString(R.string.text_bearing_northnorthwest);
        }
        // Null for any value above 360 or still below zero after the single adjustment.
        return bearingStr;
    }

    /**
     * Matches German compass abbreviations case-insensitively, with O for east, so "no" gives the
     * north-east string; any other input returns the empty string, and a null shortCut throws a
     * NullPointerException.
     */
    public static String getBearingFromShortcut(Context ctx, String shortCut) {
        String fullBearing = "";
        if (shortCut.equalsIgnoreCase("N")) {
            fullBearing += ctx.getString(R.string.text_north);
        } else if (shortCut.equalsIgnoreCase("NO")) {
            fullBearing += ctx.getString(R.string.text_northeast);
        } else if (shortCut.equalsIgnoreCase("O")) {
            fullBearing += ctx.getString(R.string.text_east);
        } else if (shortCut.equalsIgnoreCase("SO")) {
            fullBearing += ctx.getString(R.string.text_southeast);
        } else if (shortCut.equalsIgnoreCase("S")) {
            fullBearing += ctx.getString(R.string.text_south);
        } else if (shortCut.equalsIgnoreCase("SW")) {
            fullBearing += ctx.getString(R.string.text_southwest);
        } else if (shortCut.equalsIgnoreCase("W")) {
            fullBearing += ctx.getString(R.string.text_west);
        } else if (shortCut.equalsIgnoreCase("NW")) {
            fullBearing += ctx.getString(R.string.text_northwest);
        }
        return fullBearing;
    }

    /**
     * Checks if location is in the area of center.
     * 
     * @param currentLocation
     * @param center
     * @param radius
     * @return true if in area, otherwise false.
     */
    public static boolean inArea(Location currentLocation, Location center, double radius) {
        // Missing data counts as inside, so callers get true when either location is null.
        boolean isInArea = true;
        if (currentLocation == null || center == null) {
            isInArea = true; // default when empty values
        } else {
            // Location.distanceTo yields metres, so radius is compared in metres; a distance
            // exactly equal to the radius still counts as inside.
            if (center.distanceTo(currentLocation) > radius)
                isInArea = false;
        }
        return isInArea;
    }

}
