package de.tormetra.rnv.object;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding the station ids of a specific line
 */
public class LineJourney {
	
	public LineJourney () {
		
	}
	
	/**
	 * lineId and the "lineIDs" array are required; a missing one throws JSONException.
	 */
	public LineJourney(JSONObject jsonJourney) throws JSONException {
		this.lineId = jsonJourney.getString("lineId");
		
		stationIds = new ArrayList<String>();
		
		JSONArray jsonStations = jsonJourney.getJSONArray("lineIDs");
		
		if (jsonStations != null) {
			
			int cnt = jsonStations.length();
			
			// Station ids keep the order of the JSON array.
			for (int i = 0; i < cnt; i++) {
			
				String stationId = jsonStations.getString(i);
				
				stationIds.add(stationId);
			}
		}
	}
	
	/** Returns the LineID of the journey. */
	public String getLineId() {
		return lineId;
	}
	
	/** Returns the ArrayList of the station Ids of the line stations */
	public ArrayList<String> getStationIds() {
		return stationIds;
	}
	
	private String lineId;
	private ArrayList<String> stationIds;

}
