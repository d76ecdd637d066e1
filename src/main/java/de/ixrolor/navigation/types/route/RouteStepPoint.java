package de.ixrolor.navigation.types.route;

import org.osmdroid.util.GeoPoint;

/**
 * An class used to map points which lie on a map. It extends {@link GeoPoint}
 * to make display on a map easier and returns decimal coordinates.
 */
public class RouteStepPoint extends GeoPoint {

	/**
	 * Back reference to the owning step; transient, so Java serialization skips it.
	 */
	private transient RouteStep step = null;

	public RouteStepPoint(double latitude, double longitude) {
		super(latitude, longitude);
	}

	/**
	 * A helper to get latitude in decimal coordinates instead of E6.
	 */
	@Override
	public double getLatitude() {
		// Derived from the E6 integer, so precision stops at six decimals, e.g. 49487459 gives
		// 49.487459.
		return super.getLatitudeE6() / 1000000d;
	}

	/**
	 * A helper to get longitude in decimal coordinates instead of E6.
	 */
	@Override
	public double getLongitude() {
		return super.getLongitudeE6() / 1000000d;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
	
	/**
	 * Assigns the step of this point. A point can only belong to one step.
	 */
	public void setStep(RouteStep step) {
		// Setting the same step again is allowed, which lets a step append one point twice.
		if (this.step == null || this.step == step) {
			this.step = step;
		} else {
			throw new IllegalArgumentException("Can't change the step of a RouteStepPoint");
		}
	}
}
