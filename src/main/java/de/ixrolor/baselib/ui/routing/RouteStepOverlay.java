/*
 * Draws a route step as an osmdroid path with a stroke width of 6, and lets callers set its
 * Paint's path effect.
 */
package de.ixrolor.baselib.ui.routing;

import android.content.Context;
import android.graphics.PathEffect;

import org.osmdroid.views.overlay.PathOverlay;

public class RouteStepOverlay extends PathOverlay {
	public RouteStepOverlay(int color, Context ctx) {
		super(color, ctx);
		mPaint.setStrokeWidth(6);
	}
	public void setPathEffect(PathEffect pathEffect) {
		mPaint.setPathEffect(pathEffect);
	}

}
