package de.tormetra.tafdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Loads bitmaps and files over HTTP.
 */
public class BitmapHelper {

	private static final int TIMEOUT = 20000;

	/**
	 * Returns null when the URL cannot be loaded or is not an image.
	 */
	public static Bitmap loadBitmapFromURL(String url) {
		try {
			byte[] data = load(url);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			Log.e("BitmapHelper", "Failed to load " + url, e);
			return null;
		}
	}

	/**
	 * Decodes the image subsampled so that it is still at least reqWidth x reqHeight (a
	 * reqHeight of 1 lets the width alone decide).
	 */
	public static Bitmap loadBitmapFromURL(String url, int reqWidth, int reqHeight) throws IOException {
		byte[] data = load(url);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * The largest power of two that keeps both sides of the decoded image at or above the
	 * requested size, e.g. 4000x3000 for 1000x700 gives 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Saves the URL's content as <external storage>/Download/fileName, where the callers look for
	 * it. Returns false if the request or the write fails; a partly written file is deleted.
	 */
	public static boolean downloadFile(Context context, String url, String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		File file = new File(dir, fileName);
		HttpURLConnection connection = null;
		try {
			dir.mkdirs();
			connection = open(url);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				IOUtils.copy(in, out);
			}
			return true;
		} catch (IOException e) {
			Log.e("BitmapHelper", "Failed to download " + url + " to " + file, e);
			file.delete();
			return false;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		int status = connection.getResponseCode();
		if (status < 200 || status > 299) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " for " + url);
		}
		return connection;
	}

	private static byte[] load(String url) throws IOException {
		HttpURLConnection connection = open(url);
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toByteArray(in);
		} finally {
			connection.disconnect();
		}
	}
}
