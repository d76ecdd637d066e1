/*
 * Turns a JSON array of style objects into TimeStyle instances, reading each object's
 * "internalName" as the exact name of a TimeStyle.Style constant.
 */
package de.ixrolor.baselib.logic;

import de.ixrolor.base.types.objects.TimeStyle;
import de.tormetra.tafdroid.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeStyleJSONParser {
	public static ArrayList<TimeStyle> getStyles(JSONArray styleJSONArray) {
		// A null array yields null, not an empty list.
		ArrayList<TimeStyle> styles = null;
		if (styleJSONArray != null) {
			styles = new ArrayList<TimeStyle>(); 
			for (int i = 0; i < styleJSONArray.length(); i++) {
				try {
					TimeStyle style = getStyle(styleJSONArray.getJSONObject(i));
					styles.add(style);
				} catch (Exception e) {
					Log.e("TimeStyleJSONParser", "Failed to parse style", e);
				}
			}
		}
		return styles;
	}
	
	private static TimeStyle getStyle(JSONObject styleJSONObject) throws JSONException {
		return new TimeStyle(getStyleName(styleJSONObject));
	}

	private static TimeStyle.Style getStyleName(JSONObject styleJSONObject) throws JSONException {
		return TimeStyle.Style.valueOf(styleJSONObject.getString("internalName"));
	}
}
