/*
 * A Station read from a station database JSON record, adding a short code and coordinates to the
 * inherited id and name.
 */
package de.tormetra.rnv.object;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class defining information for Stations
 */
public class DatabaseStation extends Station {

	private String code;
	private String latitude;
	private String longitude;
	
	public DatabaseStation() {
		
	}
	
	/**
	 * "hafasID", "shortName" and "longName" are required and throw JSONException when absent.
	 * Latitude and longitude stay strings and become empty when missing.
	 */
	public DatabaseStation(JSONObject jsonTmpStation) throws JSONException {
		this.stationId = jsonTmpStation.getString("hafasID");
		this.code = jsonTmpStation.getString("shortName");
		this.stationName = jsonTmpStation.getString("longName");
		this.longitude = jsonTmpStation.optString("longitude");
		this.latitude = jsonTmpStation.optString("latitude");
		
	}

	/** Returns short name of Station */
	public String getCode() {
		return code;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
	

}
