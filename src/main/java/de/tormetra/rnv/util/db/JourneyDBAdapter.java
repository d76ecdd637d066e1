/*
 * Saves and deletes line journeys through the shared DBHelper singleton, locking on it around each
 * open, delegate and close sequence.
 */
package de.tormetra.rnv.util.db;

import android.content.Context;

import de.tormetra.rnv.object.LineJourney;

import java.util.ArrayList;

public class JourneyDBAdapter extends BaseDBHelper {
	
	public JourneyDBAdapter(Context ctx) {
		super(ctx);
	}
	
	public boolean saveJourneys(ArrayList<LineJourney> journeys) {
		DBHelper db = DBHelper.getInstance(mContext);
		// Set inside the lock and returned after it is released, so the caller gets DBHelper's
		// result unchanged.
		Boolean result = false;
		synchronized (db) {
			db.openWritableDatabase();
			result = db.saveJourneys(journeys);
			db.closeDatabase();
		}
		return result;
	}
	
	public void deleteJourneys() {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			db.deleteJourneys();
			db.closeDatabase();
		}
	}
}
