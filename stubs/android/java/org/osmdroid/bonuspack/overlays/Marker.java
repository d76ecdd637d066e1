// Stand-in for the unserved osmbonuspack library, written from the callers.
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * A single icon at a position. The anchor is the point of the icon, as fractions of its width and
 * height, that sits on the position. A tap on the icon opens the info window, if any, and centres
 * the map on it when pan to view is set.
 */
public class Marker extends Overlay {

	private Drawable mIcon;
	private GeoPoint mPosition;
	private float mAnchorU = 0.5f;
	private float mAnchorV = 1.0f;
	private DefaultInfoWindow mInfoWindow;
	private Object mRelatedObject;
	private boolean mPanToView = true;
	private final Rect mBounds = new Rect();

	public Marker(MapView mapView) {
		super(mapView.getContext());
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setAnchor(float anchorU, float anchorV) {
		mAnchorU = anchorU;
		mAnchorV = anchorV;
	}

	public void setPosition(GeoPoint position) {
		mPosition = position;
	}

	public void setInfoWindow(DefaultInfoWindow infoWindow) {
		mInfoWindow = infoWindow;
	}

	public void setRelatedObject(Object relatedObject) {
		mRelatedObject = relatedObject;
	}

	public void setPanToView(boolean panToView) {
		mPanToView = panToView;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mIcon == null || mPosition == null) {
			return;
		}
		Point point = mapView.getProjection().toMapPixels(mPosition, null);
		int width = mIcon.getIntrinsicWidth();
		int height = mIcon.getIntrinsicHeight();
		int left = point.x - (int) (width * mAnchorU);
		int top = point.y - (int) (height * mAnchorV);
		mBounds.set(left, top, left + width, top + height);
		mIcon.setBounds(mBounds);
		mIcon.draw(canvas);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		if (mIcon == null || mPosition == null) {
			return false;
		}
		Point touch = mapView.getProjection().fromMapPixels((int) event.getX(), (int) event.getY(), null);
		if (!mBounds.contains(touch.x, touch.y)) {
			return false;
		}
		if (mPanToView) {
			mapView.getController().animateTo(mPosition);
		}
		if (mInfoWindow != null) {
			mInfoWindow.open(this, mPosition, 0, -(int) (mIcon.getIntrinsicHeight() * mAnchorV));
		}
		return true;
	}
}
