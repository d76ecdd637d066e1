// Stand-in for the unserved osmbonuspack library, written from the callers.
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A bubble view placed on the map above a position. By default it shows an item's title and
 * snippet in the views bubble_title and bubble_description of its layout.
 */
public class DefaultInfoWindow {

	protected View mView;
	protected MapView mMapView;
	private boolean mIsOpen = false;

	public DefaultInfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
	}

	/**
	 * Shows the bubble with its bottom centre at position, moved by the offsets in pixels, and
	 * then fills it through onOpen.
	 */
	public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
		close();
		mMapView.addView(mView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER,
				offsetX, offsetY));
		mIsOpen = true;
		onOpen(item);
	}

	public void close() {
		if (mIsOpen) {
			mIsOpen = false;
			mMapView.removeView(mView);
			onClose();
		}
	}

	public void onOpen(Object item) {
		OverlayItem overlayItem = (OverlayItem) item;
		((TextView) mView.findViewById(de.ixrolor.baselib.R.id.bubble_title)).setText(overlayItem.getTitle());
		((TextView) mView.findViewById(de.ixrolor.baselib.R.id.bubble_description)).setText(overlayItem.getSnippet());
	}

	public void onClose() {
	}
}
