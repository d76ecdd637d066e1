/*
 * Looks up an Android resource ID by name and type, using static Resources and package fields.
 */
package com.evlalio.android;

import android.content.res.Resources;

public final class Resource {

	private static String    pkg;
	private static Resources res;

    public static int getIdentifier(String name, String defType) {
    	return res.getIdentifier(name, defType, pkg);
    }

}
