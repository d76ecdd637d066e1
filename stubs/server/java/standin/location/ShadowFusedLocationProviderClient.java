/*
 * Stand-in for the device's fused location (Play services' FusedLocationProviderClient), which
 * needs the Play services app that this host lacks: a Robolectric shadow that answers the client's
 * calls from Android's LocationManager. The tests and the start register it and {@link NoConnect}
 * with @Config(shadows = ...).
 */
package standin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	private static LocationManager manager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest fix LocationManager holds from an enabled provider; null when there is none. */
	@Implementation
	protected Task<Location> getLastLocation() {
		Location newest = null;
		for (String provider : manager().getProviders(true)) {
			Location fix = manager().getLastKnownLocation(provider);
			if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
				newest = fix;
			}
		}
		return Tasks.forResult(newest);
	}

	/** Hands each fix of the enabled providers to the callback, on the looper (null: the caller's). */
	@Implementation
	protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
		removeLocationUpdates(callback);
		LocationListener listener = fix -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
		listeners.put(callback, listener);
		for (String provider : manager().getProviders(true)) {
			manager().requestLocationUpdates(provider, request.getFastestInterval(), 0, listener, looper);
		}
		return Tasks.forResult(null);
	}

	@Implementation
	protected Task<Void> removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null) {
			manager().removeUpdates(listener);
		}
		return Tasks.forResult(null);
	}

	/**
	 * Play services' client manager: with no Play services app here, a new client's registration
	 * (zaa, in play-services-base 16.0.1) is dropped, so it tries no connection.
	 */
	@Implements(className = "com.google.android.gms.common.api.internal.GoogleApiManager")
	public static class NoConnect {
		@Implementation
		protected void zaa(GoogleApi<?> client) {
		}
	}
}
