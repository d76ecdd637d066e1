/*
 * Records one journey in the history: where, which line and tour, and when it was seen. Through
 * IHistoryEntry, its id and timeStamp let it sit in one list with HistoryStation.
 * HistoryComperator can sort that list, newest first. After construction, only direction and
 * station name can change.
 */
package de.tormetra.rnv.object;

public class HistoryJourney implements IHistoryEntry {
	
	/**
	 * Direction and station name go through their setters, and the other values are assigned
	 * directly. timeStamp is the value that history ordering compares.
	 */
	public HistoryJourney(long id, String hafasId, String lineId, String stopIndex, String tourType, String tourId, String time, String direction, String stationName, long timeStamp) {
		this.id = id;
		this.hafasId = hafasId;
		this.lineId = lineId;
		this.stopIndex = stopIndex;
		this.tourType = tourType;
		this.tourId = tourId;
		this.time = time;
		setDirection(direction);
		setStationName(stationName);
		this.timeStamp = timeStamp;
	}
	
	public long getId() {
		return id;
	}
	
	public String getHafasId() {
		return hafasId;
	}
	
	public String getLineId() {
		return lineId;
	}
	
	public String getStopIndex() {
		return stopIndex;
	}
	
	public String getTourType() {
		return tourType;
	}
	
	public String getTourId() {
		return tourId;
	}
	
	public String getTime() {
		return time;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
	
	public String getStationName() {
		return stationName;
	}
	
	public void setStationName(String stationName) {
		this.stationName = stationName;
	}
	
	/**
	 * HistoryComperator subtracts timestamps, so an entry with a larger value sorts before one
	 * with a smaller value.
	 */
	public long getTimeStamp() {
		return timeStamp;
	}
	
	private long id;
	private String hafasId;
	private String lineId;
	private String stopIndex;
	private String tourType;
	private String tourId;
	private String time;
	private String direction;
	private String stationName;
	private long timeStamp;
}
