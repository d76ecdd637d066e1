package de.tormetra.rnv.util.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Fills a translucent circle of a fixed radius in meters around a geographic point, rescaled to
 * pixels on every draw.
 */
public class CircleOverlay extends Overlay {

	/** center of the circle as Location */
	private Location mGeoCenter = null;

	/**
	 * center of the circle on the map overlay as pixel coordinates relative
	 * to the topleft corner of the map view
	 */
	private final Point mOverlayCenter = new Point();

	/** circle radius in meters */
	private double mRadius = 0.;

	/**
	 * the circle radius in android overlay pixels, not to be used from the
	 * outside
	 */
	private double mOverlayRadius = 0.;

	/** paint to draw on the overlay */
	protected final Paint mCirclePaint = new Paint();

	/**
	 * Create a circle overlay
	 * 
	 * @param ctx
	 *            context
	 * @param mapView
	 *            the mapView on which the circle is to be drawn
	 * @param geoCenter
	 *            center of the circle
	 * @param radius
	 *            in meters
	 */
	public CircleOverlay(Context ctx, MapView mapView, Location geoCenter,
			double radius) {
		super(ctx);

		// Must not be null; draw dereferences it on every frame.
		mGeoCenter = geoCenter;
		mRadius = radius;

		// Create a solid grey Paint with transparency
		mCirclePaint.setARGB(50, 180, 180, 180);
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setStyle(Paint.Style.FILL);

	}

	/**
	 * draws the Circle to the canvas
	 */
	@Override protected void draw(Canvas c, MapView mapView, boolean shadow) {
		// Get the current MapView projection
		MapView.Projection pj = mapView.getProjection();
		// No projection yet means nothing can be placed, so this frame draws nothing.
		if (pj == null)
			return;

		// now we convert geographic to pixel coordinates and scale radius
		// so we later can draw a circle on the canvas

		// First let's scale the radius (geographic to pixel) both geoPoints and
		// get the 'distance': don't care for exact cartesian distance, as it is
		// just a linear interpolation between to (imaginary) pixels
		GeoPoint P1 = new GeoPoint(mGeoCenter);
		// A point 0.1 degree of latitude north of the center (about 11 km) serves as a reference
		// length for converting meters to pixels.
		GeoPoint P2 = new GeoPoint(mGeoCenter.getLatitude() + 0.1,
				mGeoCenter.getLongitude());

		double distance = (double) P1.distanceTo(P2); // in meters

		// Then we need to extract the pixelcoordinates by converting the geo
		// points and get the euclidian distance then
		Point Pixel1;
		Point Pixel2;

		Pixel1 = pj.toMapPixels(P1, null);
		Pixel2 = pj.toMapPixels(P2, null);
		// Example: if the 0.1 degree step is 11,100 m and 222 pixels, a 500 m radius becomes 500 *
		// 222 / 11100 = 10 pixels. Recomputed each draw, so zoom changes apply.
		double pixel12distance = Math.sqrt((Pixel1.x - Pixel2.x)
				* (Pixel1.x - Pixel2.x) + (Pixel1.y - Pixel2.y)
				* (Pixel1.y - Pixel2.y));

		// scale in pixels:
		mOverlayRadius = mRadius * pixel12distance / distance;

		// Convert center geo to pixels on canvas
		GeoPoint tmpPoint = new GeoPoint(mGeoCenter);
		// Writes into the reused mOverlayCenter instead of allocating a Point per frame.
		pj.toMapPixels(tmpPoint, mOverlayCenter);

		// Draw the circle around the projected center
		c.drawCircle(mOverlayCenter.x, mOverlayCenter.y,
				(float) mOverlayRadius, mCirclePaint);
	}
}
