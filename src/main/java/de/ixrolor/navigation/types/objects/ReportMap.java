/*
 * A HashMap from String keys to arbitrary values, used for route reports.
 */
package de.ixrolor.navigation.types.objects;

import java.util.HashMap;

public class ReportMap extends HashMap<String, Object> {

}
