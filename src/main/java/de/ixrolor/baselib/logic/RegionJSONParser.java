/*
 * Turns a region JSON object into a Region, including its server modules and named colors. The
 * full JSON text is kept on the region as its JSON description.
 */
package de.ixrolor.baselib.logic;

import android.graphics.Color;

import de.ixrolor.baselib.logic.objects.Region;
import de.ixrolor.baselib.logic.objects.RegionColor;
import de.tormetra.tafdroid.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionJSONParser {

	/**
	 * elementID and shortName are required and throw JSONException when missing. The other text
	 * fields use optString and default to the empty string.
	 */
	public static Region getRegion(JSONObject json) throws JSONException {

		Region region = new Region();

        region.setJsonDescription(json.toString());
		region.setDescription(json.optString("description"));
		region.setId(json.getInt("elementID"));
		region.setName(json.optString("name"));
		region.setShortName(json.getString("shortName"));
		region.setDisplayShortName(json.optString("displayShortname"));
        region.setStatus(json.optString("status"));

		region.setAgb(json.optString("agb"));

        region.setConfigResourceURI(json.optString("configResourceURI"));

        // Without a modules key, setModules is not called; BaseApp.getRegion then fills the
        // modules from the serverModules preference.
        if(json.has("modules")) {
            region.setModules(ServerModulesJSONParser.getServerModules(json.getJSONArray("modules")));
        }

        if (json.has("regionColors")) {
            region.setRegionColors(getRegionsColors(json.getJSONArray("regionColors")));
        }

		return region;
	}

    /**
     * Each color needs a name, a type and a hex color without the leading #, so "FF0000" becomes
     * #FF0000. A bad entry is logged and skipped, and a repeated name replaces the earlier entry.
     */
    private static Map<String, RegionColor> getRegionsColors(JSONArray jsonArray) {
        Map<String, RegionColor> result = new HashMap<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);

                    final String name = jsonObject.getString("name");
                    final String type = jsonObject.getString("type");
                    final int color = Color.parseColor("#" + jsonObject.getString("color"));

                    result.put(name, new RegionColor(name, type, color));
                } catch (Exception e) {
                    Log.e("Region", "Failed to parse a region color. The color is ignored.", e);
                }
            }
        }
        return result;
    }
}
