package de.tormetra.rnv.util.map;

import android.content.Context;
import android.location.Location;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;

/**
 * osmdroid's location overlay that can also be given a fix from outside, for example the last
 * known location before the location provider delivers one.
 */
public class MyLocationOverlay_mod extends MyLocationOverlay {

	public MyLocationOverlay_mod(Context context, MapView mapView, ResourceProxy resourceProxy) {
		super(context, mapView, resourceProxy);
	}

	/**
	 * Takes the location as the overlay's last fix, just as a provider update would.
	 */
	public void setLocation(Location location) {
		onLocationChanged(location);
	}
}
