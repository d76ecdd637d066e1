package de.tormetra.rnv.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked image Uri into a file path.
 */
public class RealPathUtil {

	/**
	 * A file Uri gives its path; a content Uri gives the MediaStore DATA column of its row.
	 * Returns null for other Uris or when the provider has no path.
	 */
	public static String getRealPathFromURISomeWay(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			try {
				int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (column >= 0 && cursor.moveToFirst()) {
					path = cursor.getString(column);
				}
			} finally {
				cursor.close();
			}
		}
		return path;
	}
}
