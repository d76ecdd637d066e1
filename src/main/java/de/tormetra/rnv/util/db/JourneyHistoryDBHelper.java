/*
 * Records, removes and lists journey history entries by delegating to the DBHelper singleton.
 * Every call locks on that instance, opens it writable, runs one operation and closes it, so calls
 * from different threads run one after another.
 */
package de.tormetra.rnv.util.db;

import android.content.Context;

import de.tormetra.rnv.object.IHistoryEntry;

import java.util.ArrayList;

public class JourneyHistoryDBHelper extends BaseDBHelper {

	public JourneyHistoryDBHelper(Context ctx) {
		super(ctx);
	}

	/**
	 * All seven values are passed unchanged, in the same order, to
	 * DBHelper.addJourneyHistoryEntry.
	 */
	public void addJourneyHistoryEntry(String routeID, String tripId, String kindOfTour, String tourNumber,
									   String stopPointId, String date, String time) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			db.addJourneyHistoryEntry(routeID, tripId, kindOfTour, tourNumber, stopPointId, date, time);
			db.closeDatabase();
		}
	}

	public void deleteJourneyHistoryEntry(long id) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			db.deleteJourneyHistoryEntry(id);
			db.closeDatabase();
		}
	}

	/**
	 * Reads use the writable open as well; lang is passed straight to DBHelper.getHistoryJourneys.
	 */
	public ArrayList<IHistoryEntry> getHistoryJourneys(String lang) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			ArrayList<IHistoryEntry> result = db.getHistoryJourneys(lang);
			db.closeDatabase();
			return result;
		}
	}

}
