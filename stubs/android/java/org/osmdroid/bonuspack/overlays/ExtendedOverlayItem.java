// Stand-in for the unserved osmbonuspack library, written from the callers.
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Overlay item with a title, a description and an object of the caller's attached to it.
 */
public class ExtendedOverlayItem extends OverlayItem {

	private Object mRelatedObject;

	public ExtendedOverlayItem(String title, String description, GeoPoint point) {
		super(title, description, point);
	}

	public void setRelatedObject(Object relatedObject) {
		mRelatedObject = relatedObject;
	}

	public Object getRelatedObject() {
		return mRelatedObject;
	}
}
