/*
 * Wraps the shared DBHelper singleton for favorite stations: each method gets the instance, locks
 * on it, opens the database writable, delegates one call and closes it again. Every helper in this
 * package locks on that same instance, so no other open-call-close sequence can run or close the
 * database in the middle of this one.
 */
package de.tormetra.rnv.util.db;

import android.content.Context;

import de.tormetra.rnv.object.Favorite;

import java.util.ArrayList;

public class FavoriteDBHelper extends BaseDBHelper {

	public FavoriteDBHelper(Context ctx) {
		super(ctx);
	}
	
	public void addFavoriteEntry(String stationid) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			db.addFavoriteEntry(stationid);
			db.closeDatabase();
		}
	}
	
	public void deleteFavoritesEntry(String stationid) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			db.deleteFavoritesEntry(stationid);
			db.closeDatabase();
		}
	}

	public ArrayList<Favorite> getFavorites(String lang) {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			// The list is taken before closeDatabase, so the read finishes while the database is
			// still open.
			ArrayList<Favorite> result = db.getFavorites(lang);
			db.closeDatabase();
			return result;
		}
	}
	
	public void deleteFavorites() {
		DBHelper db = DBHelper.getInstance(mContext);
		synchronized (db) {
			db.openWritableDatabase();
			db.deleteFavorites();
			db.closeDatabase();
		}
	}

}
