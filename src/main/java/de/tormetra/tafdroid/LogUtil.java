package de.tormetra.tafdroid;

import android.content.Context;

public class LogUtil {
	/**
	 * Logging is off until setEnabled(true). The flag is static, so it applies process-wide.
	 */
	private static boolean DEBUG = false;

	/**
	 * Enables or disables the log output.
	 * 
	 * @param enable
	 */
	public static void setEnabled(boolean enable) {
		DEBUG = enable;
	}

	/**
	 * Prints a log message (standard, no error message) with the class name of the context object.
	 * 
	 * @param ctx
	 * @param tag
	 * @param msg
	 */
	public static void log(Context ctx, String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, ctx.getClass().getSimpleName() + ": " + msg);
		}
	}

	/**
	 * Prints a log error message (exceptions, etc.) with the class name of the context object.
	 * 
	 * @param ctx
	 * @param tag
	 * @param msg
	 * @param e
	 */
	public static void log(Context ctx, String tag, String msg, Exception e) {
		if (DEBUG) {
			// Errors also go out through Log.i, at the same level as plain messages.
			Log.i(tag, ctx.getClass().getSimpleName() + ": " + msg, e);
		}
	}

	/**
	 * Prints standard log message with the class name of the context object and default tag (LOG).
	 * 
	 * @param ctx
	 * @param msg
	 */
	public static void log(Context ctx, String msg) {
		log(ctx, "LOG", msg);
	}
	
	/**
	 * Prints a log message (standard, no error message) without an context object.
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void log(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, msg);
		}
	}

	/**
	 * Prints a log error message (exceptions, etc.) without an context object.
	 * 
	 * @param tag
	 * @param msg
	 * @param e
	 */
	public static void log(String tag, String msg, Exception e) {
		if (DEBUG) {
			// Errors also go out through Log.i, at the same level as plain messages.
			Log.i(tag, msg, e);
		}
	}

	/**
	 * Prints standard log message with default tag (LOG) and without an class object.
	 * 
	 * @param msg
	 */
	public static void log(String msg) {
		log("LOG", msg);
	}
	
	
}
