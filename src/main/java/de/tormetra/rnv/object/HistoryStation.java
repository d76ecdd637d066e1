package de.tormetra.rnv.object;

/**
 *	Class which holds information about a searched station for the station history
 */
public class HistoryStation extends Station implements IHistoryEntry {
	
	/**
	 * timeStamp decides where this entry lands when HistoryComperator sorts history.
	 */
	public HistoryStation(long id, String stationId, String stationName, String lineId, long timeStamp) {
		this.id = id;
		this.stationId = stationId;
		this.stationName = stationName;
		this.lineId = lineId;
		this.timeStamp = timeStamp;
	}

	public long getId() {
		return id;
	}
	
	/**
	 * Stored exactly as passed to the constructor.
	 */
	public String getLineId() {
		return lineId;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	private long id;
	private String lineId;
	private long timeStamp;
	
}
