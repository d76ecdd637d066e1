/*
 * A Station built from explicit values that also stores a numeric id in a private field.
 */
package de.tormetra.rnv.object;

/**
 * Class defining favorite Station
 */
public class Favorite extends Station {
	
	public Favorite(long id, String stationId, String stationName) {
		this.id = id;
		this.stationId = stationId;
		this.stationName = stationName;
	}
	
	private long id;
}
