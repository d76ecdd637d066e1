/*
 * Builds a connection module configuration from the "styles" array. The array, or null when the
 * key is absent, goes to TimeStyleJSONParser.
 */
package de.ixrolor.baselib.logic;

import de.ixrolor.baselib.logic.objects.ConnectionModuleConfiguration;

import org.json.JSONObject;

public class ConnectionJSONParser {

    public static ConnectionModuleConfiguration getConfiguration(JSONObject config) {
        ConnectionModuleConfiguration configuration = new ConnectionModuleConfiguration();

        configuration.setStyles(TimeStyleJSONParser.getStyles(config.optJSONArray("styles")));

        return configuration;
    }

}
