package de.tormetra.rnv.object;

import java.util.ArrayList;

/**
 * A station near a location or on the map, with its distance (m) and bearing (degrees) from that
 * location. Sorting puts the nearest first. Lines, direction, departures and ticker are filled in
 * later by the lists and maps that show it.
 */
public class NextStation extends Station implements Comparable<NextStation> {

	private double distance;
	private double bearing;
	private double latitude;
	private double longitude;
	private String lines;
	private String direction;
	/**
	 * Row state in the nearby list: 0 collapsed, 1 loading, 2 loaded.
	 */
	private int status = 0;
	private ArrayList<Departure> departures;
	private String ticker;

	public NextStation(String stationId, String stationName, double distance, double bearing,
			double latitude, double longitude) {
		this.stationId = stationId;
		this.stationName = stationName;
		this.distance = distance;
		this.bearing = bearing;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public int compareTo(NextStation other) {
		return Double.compare(distance, other.distance);
	}

	public double getDistance() {
		return distance;
	}

	public double getBearing() {
		return bearing;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getLines() {
		return lines;
	}

	public void setLines(String lines) {
		this.lines = lines;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public ArrayList<Departure> getDepartures() {
		return departures;
	}

	public void setDepartures(ArrayList<Departure> departures) {
		this.departures = departures;
	}

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}
}
