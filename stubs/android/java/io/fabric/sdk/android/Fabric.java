package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric's SDK entry point (io.fabric.sdk.android.Fabric), which is not served by
 * any Maven repository here. It takes the call the app makes and sends nothing anywhere:
 * crashes stay in the device log.
 */
public class Fabric {

	private static Fabric instance;

	/**
	 * The first call starts the stand-in; later calls return the same instance.
	 */
	public static synchronized Fabric with(Context context, Crashlytics... kits) {
		if (instance == null) {
			instance = new Fabric();
			Log.i("Fabric", "stand-in started with " + kits.length + " kit(s); nothing is reported");
		}
		return instance;
	}
}
