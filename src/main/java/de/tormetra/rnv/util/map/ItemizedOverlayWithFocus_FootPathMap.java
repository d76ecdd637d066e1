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

/**
 * An itemizedoverlay manages a list of {@link org.osmdroid.views.overlay.OverlayItem}
 * <p/>
 * It can adding marker, drawing them when drawn and calling the tap routine
 * when clicked
 */
public class ItemizedOverlayWithFocus_FootPathMap<Item extends ExtendedOverlayItem> extends ItemizedOverlayWithBubble<ExtendedOverlayItem> {
	/**
	 * Index of the focused item in mItemList. Integer.MIN_VALUE is the "no focus" sentinel, which
	 * getFocusedItem() checks for.
	 */
	protected int mFocusedItemIndex;
	public Drawable selectedStationDrawable;
	public Drawable stationDrawable;
	protected boolean mFocusItemsOnTap;
	/**
	 * lastItem is the most recently focused item. draw() highlights every item whose station id
	 * matches it. preLastItem is the item focused before that.
	 */
	private ExtendedOverlayItem lastItem;
	private ExtendedOverlayItem preLastItem;
	private MapView map;

	private RNVBaseFragment fragment = null;

	/**
	 * @param fragment          The fragment showing the map
	 * @param list              A java list containing the items.
	 * @param onItemTapListener the onItemTapListener for all items
	 * @param requestTime       the request time passed to the info window
	 * @param map               the MapView where items are displayed
	 */
	public ItemizedOverlayWithFocus_FootPathMap(RNVBaseFragment fragment, List<ExtendedOverlayItem> list,
			ItemizedIconOverlay.OnItemGestureListener<ExtendedOverlayItem> onItemTapListener, String requestTime, MapView map) {
		// The overlay context and the info window both come from the fragment's activity, so the
		// fragment must be attached when this is constructed.
		super(fragment.getActivity().getApplicationContext(), list, map, new RNVInfoWindow(map, fragment, requestTime, false, false));
		this.fragment = fragment;
		this.map = map;

		selectedStationDrawable = fragment.getActivity().getResources().getDrawable(R.drawable.icon_station_sel);
		stationDrawable = fragment.getActivity().getResources().getDrawable(R.drawable.icon_station);

		// lastItem is still null here, so this only sets the "no focus" sentinel and requests a
		// redraw.
		unSetFocusedItem();
	}

	/**
	 * @return the currently focused item, or null if no item is currently
	 *         focused. Provided as a utility method for sub-classes maintaining
	 *         the concept of a "selected item" as a special "focus".
	 */
	public ExtendedOverlayItem getFocusedItem() {
		// Returns null for the sentinel and for an index at or beyond the list size, for example
		// after items were removed.
		return (mFocusedItemIndex == Integer.MIN_VALUE || mItemList.size() <= mFocusedItemIndex) ? null : mItemList.get(mFocusedItemIndex);
	}

	/**
	 * Set focus on the item at pIndex and reset the marker of the previously
	 * focused item.
	 *
	 * @param pIndex (index in the underlying collection)
	 */
	public void setFocusedItem(final int pIndex) {
		mFocusedItemIndex = pIndex;

		// erase old icon
		if(lastItem != null && mItemList.size() > 0) {
			for(int i = 0; i < mItemList.size(); i++) {
				ExtendedOverlayItem itemTmp = mItemList.get(i);
				// Every title must contain a comma. The part after the first comma is the station
				// id, so "Main,123" gives "123". A title without a comma throws
				// ArrayIndexOutOfBoundsException.
				String stationIdTmp = itemTmp.getTitle().split(",")[1];
				String lastStationId = lastItem.getTitle().split(",")[1];

				if(stationIdTmp.equals(lastStationId)) {
					lastItem.setMarker(stationDrawable);
					break;
				}
			}
		}

		if(lastItem == null) {
			// lastItem is taken from the index only when none is recorded yet. After that, taps
			// move it.
			lastItem = mItemList.get(mFocusedItemIndex);
		}

		if(map != null) {
			map.postInvalidate();
		}

	}

	public void unSetFocusedItem() {
		mFocusedItemIndex = Integer.MIN_VALUE;

		if(lastItem != null && mItemList.size() > 0) {
			for(int i = 0; i < mItemList.size(); i++) {
				ExtendedOverlayItem itemTmp = mItemList.get(i);
				String stationIdTmp = itemTmp.getTitle().split(",")[1];
				String lastStationId = lastItem.getTitle().split(",")[1];

				if(stationIdTmp.equals(lastStationId)) {
					lastItem.setMarker(selectedStationDrawable);
					break;
				}
			}
		}

		if(map != null) {
			map.postInvalidate();
		}
	}

	/**
	 * default = false
	 *
	 * @param doit if true, on taping on an item, the item is focused: it becomes special and is displayed in the bubble, unlike the other items.
	 */
	public void setFocusItemsOnTap(boolean doit) {
		mFocusItemsOnTap = doit;
	}

	/**
	 * When tap on item: set the item as Focused Item And show Popup
	 */
	@Override
	protected boolean onSingleTapUpHelper(final int index, final ExtendedOverlayItem item, final MapView mapView) {
		this.map = mapView;

		if (mFocusItemsOnTap) {
			mFocusedItemIndex = index;
			ExtendedOverlayItem focusedItem = mItemList.get(mFocusedItemIndex);

			// The item focused two taps ago gets its plain marker back. Markers are recomputed
			// from lastItem in draw() anyway.
			if(preLastItem != null) {
				preLastItem.setMarker(stationDrawable);
			}

			preLastItem = lastItem;
			lastItem = focusedItem;

			showBubbleOnItem(index, map, false);
		}

		// The listener's result decides whether the tap counts as handled.
		return mOnItemGestureListener.onItemSingleTapUp(index, item);
	}

	@Override public void onDetach(final MapView mapView) {
		super.onDetach(mapView);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// highlight the item of the last clicked station, reset all others
		if(lastItem != null && mItemList.size() > 0) {
			for(int i = 0; i < mItemList.size(); i++) {
				ExtendedOverlayItem itemTmp = mItemList.get(i);

				if(itemTmp != null && fragment != null && fragment.getActivity() != null) {
					String stationIdTmp = itemTmp.getTitle().split(",")[1];
					String lastStationId = lastItem.getTitle().split(",")[1];

					if(stationIdTmp.equals(lastStationId)) {
						itemTmp.setMarker(selectedStationDrawable);
					}
					else {
						itemTmp.setMarker(stationDrawable);
					}
				}
			}
		}

		// Syncs the base overlay with mItemList before drawing, so the items drawn match the
		// current list.
		populate();
		super.draw(canvas, mapView, shadow);
	}

	/** adds a collection of overlaItems to the ItemizedOverlay */
	@Override
	public boolean addItems(List<ExtendedOverlayItem> items) {
		// Every change to mItemList is followed by populate() so the base overlay does not work on
		// a stale item count.
		boolean result = mItemList.addAll(items);
		populate();
		return result;
	}

	/** remove all items of the ItemizedOverlay */
	@Override
	public void removeAllItems() {
		removeAllItems(true);
	}

	/** remove all items */
	@Override
	public void removeAllItems(boolean pWithPopulate) {
		mItemList.clear();
		if (pWithPopulate)
			populate();
	}

	/** remove a single items */
	@Override
	public ExtendedOverlayItem removeItem(final int position) {
		ExtendedOverlayItem result = mItemList.remove(position);
		populate();
		return result;
	}

	public void changeRequestTime(String requestTime) {
		hideBubble();

		// The request time lives in the info window, so it is replaced rather than updated. The
		// bubble is then reopened on the focused item.
		mBubble = new RNVInfoWindow(map, fragment, requestTime, false, false);

		if(getFocusedItem() != null) {
			showBubbleOnItem(mFocusedItemIndex, map, false);
		}
	}


}
