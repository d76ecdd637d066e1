/*
 * Departure-map overlay of station markers in which the tapped station is drawn with a selected
 * icon and all others with the normal one. A tap stores the item as lastItem, notifies the owning
 * fragment through OverlayDepartureMapInterface and opens the info bubble; each draw then compares
 * the second comma-separated field of every title with lastItem's and sets the markers before
 * populating and drawing. changeRequestTime rebuilds the bubble for a new time and reopens it on
 * the item with the same title.
 */
package de.tormetra.rnv.util.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;

import java.util.List;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class ItemizedOverlayWithFocus_DepartureMap<Item extends ExtendedOverlayItem>
		extends ItemizedOverlayWithBubble<ExtendedOverlayItem> {

	protected int mFocusedItemIndex;
	protected boolean mFocusItemsOnTap;
	private MapView map;
	private RNVBaseFragment fragment = null;
	private OverlayDepartureMapInterface mListener;
	
	private ExtendedOverlayItem lastItem;
	private ExtendedOverlayItem preLastItem;

	public Drawable selectedStationDrawable;
	public Drawable stationDrawable;

	/**
	 * Implemented by the fragment, which the constructor casts to this type; onStationSelected is
	 * called on each tap that focuses an item.
	 */
	public interface OverlayDepartureMapInterface {

		public void onStationSelected();

	}

	public ItemizedOverlayWithFocus_DepartureMap(
			RNVBaseFragment frag,
			List<ExtendedOverlayItem> aList,
			ItemizedIconOverlay.OnItemGestureListener<ExtendedOverlayItem> aOnItemTapListener, String dateTime, MapView map) {
		super(frag.getActivity().getApplicationContext(), aList, map, new RNVInfoWindow(map, frag, dateTime, Boolean.valueOf(true), false));
		this.fragment = frag;
		// Throws ClassCastException if the fragment does not implement
		// OverlayDepartureMapInterface.
		mListener = (OverlayDepartureMapInterface) frag;
		this.map = map;
		selectedStationDrawable = frag.getActivity().getResources().getDrawable(R.drawable.icon_station_sel);
		stationDrawable = frag.getActivity().getResources().getDrawable(R.drawable.icon_station);
		unSetFocusedItem();
	}

	public void unSetFocusedItem() {
		mFocusedItemIndex = Integer.MIN_VALUE;
		
		if (lastItem != null && mItemList.size() > 0) {
			for(int i = 0;i < mItemList.size();i++) {
				OverlayItem itemTmp = (OverlayItem) mItemList.get(i);
				// Titles must hold the station id as the second comma-separated field, so
				// "Name,123" gives "123"; a title without a comma makes index 1 throw
				// ArrayIndexOutOfBoundsException.
				String stationIdTmp = itemTmp.getTitle().split(",")[1];
				String lastStationId = lastItem.getTitle().split(",")[1];
				
				if(stationIdTmp.equals(lastStationId)) {
					// Only lastItem itself is marked, and only when some listed item shares its
					// station id; this comparison is case-sensitive, unlike the one in draw.
					lastItem.setMarker(selectedStationDrawable);
					break;
				}
			}
		}
		
		if (map != null){
			map.postInvalidate();
		}
	}

	public void setFocusItemsOnTap(boolean doit) {
		mFocusItemsOnTap = doit;
	}

	@Override
	protected boolean onSingleTapUpHelper(int index, ExtendedOverlayItem item,
			MapView mapView) {

		map = mapView;
		if (mFocusItemsOnTap) {
			mFocusedItemIndex = index;
			ExtendedOverlayItem focusedItem = mItemList.get(mFocusedItemIndex);
			// The item focused two taps ago gets the normal marker back, although draw resets all
			// markers anyway.
			if (preLastItem != null) {
				preLastItem.setMarker(stationDrawable);
			}
			preLastItem = lastItem;
			lastItem = focusedItem;
			if (mListener != null) {
				mListener.onStationSelected();
			}
			showBubbleOnItem(index, map, false);
		}
		// The gesture listener receives every tap, even when focusing on tap is off.
		return mOnItemGestureListener.onItemSingleTapUp(index, item);
	}

	@Override
	public void draw(Canvas c, MapView osmv, boolean shadow) {
		
		// Markers are reset on every draw: each item whose station id matches lastItem's, ignoring
		// case, gets the selected icon and every other item the normal one; nothing changes until
		// a station has been tapped.
		if (lastItem != null && mItemList.size() > 0) {

			for(int i = 0;i < mItemList.size();i++) {
				OverlayItem itemTmp = (OverlayItem) mItemList.get(i);
				// Items are left unchanged while the fragment is detached from its activity.
				if (itemTmp !=null && fragment != null && fragment.getActivity() != null) {
					String stationIdTmp = itemTmp.getTitle().split(",")[1];
					String lastStationId = lastItem.getTitle().split(",")[1];
	
					if(stationIdTmp.equalsIgnoreCase(lastStationId)) {
						itemTmp.setMarker(selectedStationDrawable);			
					} else {
						itemTmp.setMarker(stationDrawable);						
					}
				}
			}
		}
		
		// populate runs on every draw, after the markers have been changed.
		populate();
		
		super.draw(c, osmv, shadow);
	}
		
	public void populateItems() {
		populate();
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
	
	public void changeRequestTime(String requestTime) {
		// The bubbled item is read before hideBubble runs, then the bubble is replaced with one
		// that carries the new request time.
		ExtendedOverlayItem currentItem = (ExtendedOverlayItem) getBubbledItem();
		hideBubble();
		mBubble = new RNVInfoWindow(map, fragment, requestTime, true, false);
		
		if(currentItem != null) {
			// search for the same title in the changed list
			int i = 0;
			mFocusedItemIndex = Integer.MIN_VALUE;
			// The first item whose title matches the old one, ignoring case, becomes focused; i
			// counts positions because the for-each loop gives none.
			for(ExtendedOverlayItem tmpItem : mItemList) {
				// If no title matches, mFocusedItemIndex stays at the "no focus" value.
				if(tmpItem.getTitle().equalsIgnoreCase(currentItem.getTitle())) {
					mFocusedItemIndex = i;
					break;
				}
				i++;
			}
			if(mFocusedItemIndex >= 0 && mFocusedItemIndex < mItemList.size()) {
				showBubbleOnItem(mFocusedItemIndex, map, false);
			}
		}
	}

}
