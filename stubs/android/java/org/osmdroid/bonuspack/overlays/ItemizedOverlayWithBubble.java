// Stand-in for the unserved osmbonuspack library, written from the callers.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Icon overlay that opens a bubble (mBubble) over an item when it is tapped.
 */
public class ItemizedOverlayWithBubble<Item extends ExtendedOverlayItem> extends ItemizedIconOverlay<Item> {

	protected DefaultInfoWindow mBubble;
	/** The window that is open now; mBubble may have been replaced since it was opened. */
	private DefaultInfoWindow mOpenBubble;
	private Item mItemWithBubble;

	public ItemizedOverlayWithBubble(Context context, List<Item> list, MapView mapView, DefaultInfoWindow bubble) {
		super(context, list, new ItemizedIconOverlay.OnItemGestureListener<Item>() {
			@Override
			public boolean onItemSingleTapUp(int index, Item item) {
				return false;
			}

			@Override
			public boolean onItemLongPress(int index, Item item) {
				return false;
			}
		});
		mBubble = bubble;
	}

	public void showBubbleOnItem(int index, MapView mapView, boolean panIntoView) {
		Item item = mItemList.get(index);
		hideBubble();
		// The bubble sits on top of the marker: its hotspot decides how far the top is above the
		// point.
		Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : mDefaultMarker;
		int height = marker.getIntrinsicHeight();
		int offsetY = item.getMarkerHotspot() == OverlayItem.HotspotPlace.CENTER ? -height / 2 : -height;
		mItemWithBubble = item;
		mOpenBubble = mBubble;
		mBubble.open(item, item.getPoint(), 0, offsetY);
		if (panIntoView) {
			mapView.getController().animateTo(item.getPoint());
		}
		mapView.invalidate();
	}

	public void hideBubble() {
		if (mOpenBubble != null) {
			mOpenBubble.close();
			mOpenBubble = null;
		}
		mItemWithBubble = null;
	}

	public Item getBubbledItem() {
		return mItemWithBubble;
	}

	@Override
	protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
		showBubbleOnItem(index, mapView, true);
		return true;
	}
}
