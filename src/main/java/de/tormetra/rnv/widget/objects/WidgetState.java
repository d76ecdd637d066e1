/*
 * Stores one widget's configuration (station name, station id, line id and way time) in the
 * private "RNV_WIDGET" preferences file, each value under a key made of a fixed prefix plus the
 * widget id. saveConfig writes the values, getState reads them back into a fresh instance whose
 * getters callers then use, and deleteState removes them again.
 */
package de.tormetra.rnv.widget.objects;

import android.content.Context;
import android.content.SharedPreferences;

import de.tormetra.tafdroid.Log;

public class WidgetState {
	private String stationName;
	private String stationId;
	private String lineId;
	private int wayTime;

	public static WidgetState getState(Context context, int widgetID) {
		WidgetState state = new WidgetState();
		// Keys carry the widget id as a suffix, e.g. widget 7 reads "STATION_NAME7", so several
		// widgets share one file without clashing.
		SharedPreferences prefs = context.getSharedPreferences("RNV_WIDGET",
				Context.MODE_PRIVATE);
		state.setStationName(prefs.getString("STATION_NAME" + widgetID, null));
		state.setStationId(prefs.getString("STATION_ID" + widgetID, null));
		state.setLineId(prefs.getString("LINE_ID" + widgetID, null));
		// For a widget that was never saved, the strings come back null and the way time comes
		// back 0.
		state.setWayTime(prefs.getInt("WAYTIME" + widgetID, 0));
		return state;
	}

	public static void deleteState(Context context, int widgetID) {
		SharedPreferences prefs = context.getSharedPreferences("RNV_WIDGET",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Log.v("RNV WidgetState", "Delete widget state for widget: " + widgetID);
		editor.remove("STATION_NAME" + widgetID);
		editor.remove("STATION_ID" + widgetID);
		editor.remove("LINE_ID" + widgetID);
		editor.remove("PREFS_TICKER" + widgetID);
		editor.remove("WAYTIME" + widgetID);
		// commit writes synchronously, so the entries are gone once this method returns.
		editor.commit();

	}

	public static void saveConfig(Context context, int widgetID,
			String stationId, String stationName, String lineId, int waytime) {
		SharedPreferences prefs = context.getSharedPreferences("RNV_WIDGET",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("STATION_ID" + widgetID, stationId);
		editor.putString("STATION_NAME" + widgetID, stationName);
		editor.putString("LINE_ID" + widgetID, lineId);
		editor.putInt("WAYTIME" + widgetID, waytime);
		// Because the commit is synchronous, a getState right after this call already sees the new
		// values.
		editor.commit();
	}

	public int getWayTime() {
		return wayTime;
	}

	public void setWayTime(int wayTime) {
		this.wayTime = wayTime;
	}

	public String getLineId() {
		return lineId;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

}
