/*
 * Adds, deletes and lists station history entries via the DBHelper singleton, each inside a lock
 * on it between openWritableDatabase and closeDatabase.
 */
package de.tormetra.rnv.util.db;

import android.content.Context;

import de.tormetra.rnv.object.IHistoryEntry;

import java.util.ArrayList;

public class StationHistoryDBHelper extends BaseDBHelper {

	public StationHistoryDBHelper(Context ctx) {
		super(ctx);
	}

	/**
	 * Records the station together with a line id; both strings go to DBHelper unchanged.
	 */
	public void addStationHistoryEntry(String stationid, String lineid) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			db.addStationHistoryEntry(stationid, lineid);
			db.closeDatabase();
		}
	}

	public void deleteStationHistoryEntry(long id) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			db.deleteStationHistoryEntry(id);
			db.closeDatabase();
		}
	}

	/**
	 * lang is handed to DBHelper.getHistoryStations, and the entries come back as the
	 * IHistoryEntry type shared with journey history.
	 */
	public ArrayList<IHistoryEntry> getHistoryStations(String lang) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			ArrayList<IHistoryEntry> result = db.getHistoryStations(lang);
			db.closeDatabase();
			return result;
		}
	}

}
