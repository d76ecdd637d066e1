package de.ixrolor.navigation.types.route;

import android.text.TextUtils;

import org.osmdroid.util.GeoPoint;

/**
 * A stop of a route step with station, coordinates and time.
 */
public class RouteStop {

	/**
	 * The name of the station.
	 */
	private String station;

	/**
	 * The id of the station.
	 */
	private String stationId;

	/**
	 * The geographical coordinates of this stop.
	 */
	private GeoPoint point;

	/**
	 * The delay of this stop in milliseconds.
	 */
	private long delay;

	/**
	 * The time of arrival or departure in milliseconds.
	 */
	private long scheduleTime;

	@Override
	public int hashCode() {
		// Without a station ID the coordinates are hashed; a null point adds 0 to the hash.
		int hashCode = 0;
		if (!this.hasStationId() && this.point != null) {
			hashCode = this.point.hashCode(); 
		}
		if (!TextUtils.isEmpty(this.stationId)) {
			hashCode += (this.stationId.hashCode() * 17);
		}
		return hashCode;
	}

	/**
	 * Checks {@link #equalsWithoutTimeCheck(Object)} and additionally
	 * compares the schedule time.
	 */
	@Override
	public boolean equals(Object obj) {
		// Needs the same class, an equal location and the same schedule time; delay is ignored.
		return this.equalsWithoutTimeCheck(obj) && obj.getClass().equals(this.getClass()) && (((RouteStop) obj).scheduleTime == this.scheduleTime);
	}

	public boolean equalsWithoutTimeCheck(Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		if (!obj.getClass().equals(this.getClass())) return false;
		RouteStop that = (RouteStop)obj;
		// A stop with an ID matches only another stop with the same ID. Two stops without an ID
		// compare coordinates, so point must be set or a NullPointerException follows.
		return this.hasStationId() ? ( that.hasStationId() ? this.stationId.equals(that.getStationId()) : false) : (!that.hasStationId() && this.point.equals(that.getCoordinates()));
	}

	public boolean hasStationId() {
		// An empty ID counts as absent.
		return this.stationId != null && this.stationId.length() > 0;
	}

	/**
	 * Returns the station ID.
	 * May be null if not set.
	 * 
	 * @return The station ID.
	 */
	public String getStationId() {
		return this.stationId;
	}

	/**
	 * Returns the geographical coordinates of this stop.
	 * May be null if not set.
	 * 
	 * @return The geographical coordinates of this stop.
	 */
	public GeoPoint getCoordinates() {
		return this.point;
	}

	/**
	 * Returns the updated time in milliseconds of this stop
	 * taking {@link #delay} into account.
	 * 
	 * @return The updated time of this stop or 0.
	 */
	public synchronized long getTime() {
		// Schedule time plus delay, e.g. 1000 ms and a delay of 120000 ms give 121000 ms.
		return scheduleTime + delay;
	}
	
	/**
	 * Returns the schedule time of this stop
	 * 
	 * @return The schedule time of this stop or 0.
	 */
	public long getScheduleTime() {
		return scheduleTime;
	}
}
