/*
 * Serves station data from the DBHelper singleton: it saves and clears stations, lists them by
 * language or by line, looks up coordinates, ids and line strings, and finds stations around a
 * location or inside a latitude/longitude box. Each method gets the singleton, synchronizes on it,
 * opens the database writable, delegates one call and closes the database before returning the
 * captured result. Because every helper locks on the same instance, only one open-call-close
 * sequence runs at a time.
 */
package de.tormetra.rnv.util.db;

import android.content.Context;
import android.location.Location;

import de.tormetra.rnv.object.DatabaseStation;
import de.tormetra.rnv.object.NextStation;

import java.util.ArrayList;

public class StationDBHelper extends BaseDBHelper {

	public StationDBHelper(Context ctx) {
		super(ctx);
	}

	public boolean saveStations(ArrayList<DatabaseStation> stationList) {
		DBHelper db = DBHelper.getInstance(mContext);
		// Holds whatever DBHelper.saveStations reports; it is returned only after the lock is
		// released.
		Boolean result = false;
		synchronized (db) {
			db.openWritableDatabase();
			result = db.saveStations(stationList);
			db.closeDatabase();
		}
		return result;
	}

	public void deleteStations() {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			db.deleteStations();
			db.closeDatabase();
		}
	}

	/**
	 * Returns the Object arrays built by DBHelper.getIndexforStations, read while the database is
	 * open.
	 */
	public ArrayList<Object[]> getIndex() {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			ArrayList<Object[]> result = db.getIndexforStations();
			db.closeDatabase();
			return result;
		}
	}

	/**
	 * language, orderByField and orderWay go straight to DBHelper.getStationCursor; the String
	 * arrays it returns are handed back as is.
	 */
	public ArrayList<String[]> getStationList(String language, String orderByField,
			String orderWay) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			ArrayList<String[]> stations = db.getStationCursor(language,
					orderByField, orderWay);
			db.closeDatabase();
			return stations;
		}
	}

	public ArrayList<String[]> getStationListForLine(String lineId,
			String language) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			ArrayList<String[]> result = db.getStationCursorForLine(lineId,
					language);
			db.closeDatabase();
			return result;
		}
	}
	
	/**
	 * Longitude and latitude are fetched by separate methods, each with its own open and close, so
	 * reading both coordinates of a station opens the database twice.
	 */
	public double getLongitudeForStationId(String stationId) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			double result = db.getLongitudeForStationId(stationId);
			db.closeDatabase();
			return result;
		}
	}
	
	public double getLatitudeForStationId(String stationId) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			double result = db.getLatitudeForStationId(stationId);
			db.closeDatabase();
			return result;
		}
	}

	/**
	 * Passes location and radius to the DBHelper overload that searches around a point; the
	 * four-bound overload below takes an explicit box instead.
	 */
	public ArrayList<NextStation> getNextStations(Location location, int radius) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			ArrayList<NextStation> result = db.getNextStations(location, radius);
			db.closeDatabase();
			return result;
		}
	}

	/**
	 * Returns the double array that DBHelper.getMaxBoundingBox computes from the same location and
	 * radius inputs that getNextStations takes.
	 */
	public double[] getMaxBoundingBox(Location location, int radius) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			double[] result = db.getMaxBoundingBox(location, radius);
			db.closeDatabase();
			return result;
		}
	}

	/**
	 * Unlike the other methods, this one is also synchronized on the helper instance, so it takes
	 * that monitor first and then the DBHelper lock; the bounds are passed on in the order
	 * lat_min, lat_max, lon_min, lon_max.
	 */
	public synchronized ArrayList<NextStation> getNextStations(double lat_min,
			double lat_max, double lon_min, double lon_max) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			ArrayList<NextStation> result = db.getNextStations(lat_min, lat_max,
					lon_min, lon_max);
			db.closeDatabase();
			return result;
		}
	}

	/**
	 * Returns the single NextStation that DBHelper.getNextStation builds for this id.
	 */
	public NextStation getNextStation(String stationid) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			NextStation result = db.getNextStation(stationid);
			db.closeDatabase();
			return result;
		}
	}

	/**
	 * Maps a station name to its id through DBHelper.getStationId.
	 */
	public String getStationId(String stationname) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			String result = db.getStationId(stationname);
			db.closeDatabase();
			return result;
		}
	}

	/**
	 * Returns the station's lines as one String built by DBHelper, whereas
	 * LineDBHelper.getStationLines returns them as a list.
	 */
	public String getStationLinesAsStr(String stationid) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			String result = db.getStationLinesAsStr(stationid);
			db.closeDatabase();
			return result;
		}
	}

}
