package de.tormetra.rnv.object;

/**
 * Class defining information for Stations
 */
abstract class Station {
	
	/** Returns HAFAS ID of station */
	public String getStationId() {
		return stationId;
	}
	
	/** Returns name of station */
	public String getStationName() {
		return stationName;
	}

	/**
	 * Subclasses assign these directly, since Station has no constructor that sets them.
	 */
	protected String stationId;
	protected String stationName;
}
