/*
 * Holds the Context that each database helper subclass passes to DBHelper.getInstance.
 */
package de.tormetra.rnv.util.db;

import android.content.Context;

public class BaseDBHelper {
	
	protected Context mContext;

	public BaseDBHelper(Context ctx) {
		this.mContext = ctx;
	}

}
