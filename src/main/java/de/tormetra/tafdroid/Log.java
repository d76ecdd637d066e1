/*
 * Each method hands its tag, message and optional throwable unchanged to the android.util.Log
 * method of the same level, from verbose through error, and drops the int that call returns, so
 * output reaches logcat just as a direct call would.
 */
package de.tormetra.tafdroid;

/**
 * Facade over android.util.Log with the same tag/message calls, so the library and the app log
 * through one place.
 */
public class Log {

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	/**
	 * The three-argument forms let the platform logger append the throwable's stack trace to the
	 * message.
	 */
	public static void v(String tag, String msg, Throwable tr) {
		android.util.Log.v(tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		android.util.Log.i(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
