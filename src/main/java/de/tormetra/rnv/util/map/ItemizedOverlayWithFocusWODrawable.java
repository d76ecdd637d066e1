/*
 * Map overlay of tappable items in which each item has its own request time string, kept in a list
 * that is parallel to the items by index. A single tap focuses the item, if focusing on tap is
 * enabled, and rebuilds the info bubble so it shows that item's time before the base class opens
 * it; the tap is then handed to the gesture listener. The focused index uses Integer.MIN_VALUE for
 * no focus, and every change to the item list repopulates the overlay.
 */
package de.tormetra.rnv.util.map;

import de.tormetra.rnv.ui.fragment.RNVBaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

public class ItemizedOverlayWithFocusWODrawable<Item extends ExtendedOverlayItem>
		extends ItemizedOverlayWithBubble<ExtendedOverlayItem> {

	protected int mFocusedItemIndex;
	protected boolean mFocusItemsOnTap;
	ArrayList<String> requestTimes = null;
	private MapView map;
	private RNVBaseFragment fragment = null;
	private boolean showDepartureTimesFrom = false;
	
	private ExtendedOverlayItem lastItem;
	private ExtendedOverlayItem preLastItem;

	public ItemizedOverlayWithFocusWODrawable(
			RNVBaseFragment frag,
			List<ExtendedOverlayItem> aList,
			ItemizedIconOverlay.OnItemGestureListener<ExtendedOverlayItem> aOnItemTapListener, ArrayList<String> requestTimes, MapView m, boolean departuremapTime) {
		// The initial bubble is built with no request time; showBubbleOnItem replaces it for each
		// shown item.
		super(frag.getActivity().getApplicationContext(), aList, m, new RNVInfoWindow(m, frag, null, Boolean.valueOf(true), departuremapTime));
		this.fragment = frag;
		this.map = m;
		this.requestTimes = requestTimes;
		this.mOnItemGestureListener = aOnItemTapListener;
		showDepartureTimesFrom = departuremapTime;
		unSetFocusedItem();
	}

	@Override
	public void showBubbleOnItem(int index, MapView mapView,
			boolean centerOnItem) {

		// requestTimes must have an entry at every index that is shown, otherwise get throws.
		mBubble = new RNVInfoWindow(map, fragment, requestTimes.get(index), true, showDepartureTimesFrom);
		super.showBubbleOnItem(index, mapView, centerOnItem);
	}

	public ExtendedOverlayItem getFocusedItem() {
		// Null when nothing is focused, or when the stored index has fallen out of range after
		// items were removed.
		return (mFocusedItemIndex == Integer.MIN_VALUE || mItemList.size() <= mFocusedItemIndex ? null
				: mItemList.get(mFocusedItemIndex));
	}

	public void unSetFocusedItem() {
		mFocusedItemIndex = Integer.MIN_VALUE;
		if (map != null){
			map.postInvalidate();
		}
	}

	public void setFocusItemsOnTap(boolean doit) {
		mFocusItemsOnTap = doit;
	}

	public void focusItemOnTap(int index, ExtendedOverlayItem item, MapView mapView, Boolean serverRequest) {
		// map is replaced by the view that was tapped, so later bubbles and redraws use it.
		map = mapView;
		if (mFocusItemsOnTap) {
			mFocusedItemIndex = index;
			ExtendedOverlayItem focusedItem = mItemList.get(mFocusedItemIndex);
			preLastItem = lastItem;
			lastItem = focusedItem;
			showBubbleOnItem(index, map, false);
		}
	}

	@Override
	protected boolean onSingleTapUpHelper(int index, ExtendedOverlayItem item,
			MapView mapView) {
		focusItemOnTap(index, item, mapView, true);
		// Focus is set before the listener runs, so the listener can already read getFocusedItem.
		return mOnItemGestureListener.onItemSingleTapUp(index, item);
	}

	@Override
	public void onDetach(MapView mapView) {
		super.onDetach(mapView);
	}

	@Override
	public boolean addItems(List<ExtendedOverlayItem> items) {
		boolean result = mItemList.addAll(items);
		// populate rebuilds the base class's internal item state after the list changes.
		populate();
		return result;
	}
	

	@Override
	public void removeAllItems() {
		removeAllItems(true);
	}

	@Override
	public void removeAllItems(boolean withPopulate) {
		mItemList.clear();
		if (withPopulate) {
			populate();
		}
	}

	@Override
	public ExtendedOverlayItem removeItem(int position) {
		ExtendedOverlayItem result = mItemList.remove(position);
		populate();
		return result;
	}

}
