/*
 * Stores, clears and queries transit lines through the DBHelper singleton, wrapping each delegated
 * call in a lock on that instance between openWritableDatabase and closeDatabase.
 */
package de.tormetra.rnv.util.db;

import android.content.Context;

import de.tormetra.rnv.object.Line;

import java.util.ArrayList;
import java.util.List;

public class LineDBHelper extends BaseDBHelper {

	public LineDBHelper(Context ctx) {
		super(ctx);
	}
	
	public boolean saveLines(ArrayList<Line> lineList) {
		DBHelper db = DBHelper.getInstance(mContext);
		Boolean result = false;
		synchronized (db) {
			db.openWritableDatabase();
			result = db.saveLines(lineList);
			db.closeDatabase();
		}
		return result;
	}
	
	public void deleteLines() {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			db.deleteLines();
			db.closeDatabase();
		}
	}
	
	/**
	 * Returns the list that DBHelper.getLineCursor builds, with orderBy passed through unchanged;
	 * the result is captured before the database is closed.
	 */
	public List<Line> getLineList(String orderBy) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			List<Line> result = db.getLineCursor(orderBy);
			db.closeDatabase();
			return result;
		}
	}
	
	/**
	 * Gets the line strings for a station, ordered by sortBy, through the same lock, open, call
	 * and close sequence.
	 */
	public List<String> getStationLines(String stationid, String sortBy) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			List<String> result = db.getStationLines(stationid, sortBy);
			db.closeDatabase();
			return result;
		}
	}

}
