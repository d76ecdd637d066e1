/*
 * Builds a station monitor configuration from the "styles" array. The array, or null when the key
 * is absent, goes to TimeStyleJSONParser.
 */
package de.ixrolor.baselib.logic;

import de.ixrolor.baselib.logic.objects.StationMonitorModuleConfiguration;

import org.json.JSONObject;

public class DepartureJSONParser {

    public static StationMonitorModuleConfiguration getConfiguration(JSONObject config) {
        StationMonitorModuleConfiguration configuration = new StationMonitorModuleConfiguration();

        configuration.setStyles(TimeStyleJSONParser.getStyles(config.optJSONArray("styles")));

        return configuration;
    }

}
