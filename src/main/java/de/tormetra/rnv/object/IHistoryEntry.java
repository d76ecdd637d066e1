package de.tormetra.rnv.object;

/*
 * Interface to ensure that all history objects have a timestamp for sorting 
 * and an id
 */

public interface IHistoryEntry {
	
	/**
	 * Lets stations and journeys be sorted together by getTimeStamp.
	 */
	public long getId();
	public long getTimeStamp();
	
}
