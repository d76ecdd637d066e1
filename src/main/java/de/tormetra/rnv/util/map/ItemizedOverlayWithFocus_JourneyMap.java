package de.tormetra.rnv.util.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;

import java.util.List;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.views.MapView;

/**
 * An itemizedoverlay manages a list of {@link org.osmdroid.views.overlay.OverlayItem}
 * <p/>
 * It can adding marker, drawing them when drawn and calling the tap routine
 * when clicked
 */
public class ItemizedOverlayWithFocus_JourneyMap<Item extends ExtendedOverlayItem> extends ItemizedOverlayWithBubble<ExtendedOverlayItem> {
	protected int mFocusedItemIndex;
	public Drawable stationDrawableGrey;
	public Drawable selectedStationDrawableGrey;

	public Drawable selectedStationDrawable;
	public Drawable stationDrawable;
	protected boolean mFocusItemsOnTap;
	private ExtendedOverlayItem lastItem;
	private ExtendedOverlayItem preLastItem;
	private MapView map;

	/**
	 * Items at a position below this are drawn grey, and items from it on are drawn in colour. For
	 * example, with 3, items 0 to 2 are grey.
	 */
	int mValidIndex;

	/**
	 * @param fragment   The fragment showing the map
	 * @param list       A java list containing the items.
	 * @param map        the MapView where items are displayed
	 * @param validIndex items from this index on are drawn in color, earlier ones grey
	 */
	public ItemizedOverlayWithFocus_JourneyMap(RNVBaseFragment fragment, List<ExtendedOverlayItem> list, MapView map, int validIndex) {
		// The map field is assigned only in focusItemOnTap, so redraw requests from the focus
		// methods are skipped until the first tap.
		super(fragment.getActivity().getApplicationContext(), list, map, new RNVInfoWindow(map, fragment, null, true, true));
		mValidIndex = validIndex;

		selectedStationDrawable = fragment.getActivity().getResources().getDrawable(R.drawable.icon_station_sel);
		stationDrawable = fragment.getActivity().getResources().getDrawable(R.drawable.icon_station);

		selectedStationDrawableGrey = fragment.getActivity().getResources().getDrawable(R.drawable.icon_station_grey_sel);
		stationDrawableGrey = fragment.getActivity().getResources().getDrawable(R.drawable.icon_station_grey);

		unSetFocusedItem();
	}


	/**
	 * Set focus on the pItem.
	 * Does nothing if item is not in the underlying list.
	 *
	 * @param pItem any of items in the list of added items
	 */
	public void setFocusedItem(final ExtendedOverlayItem pItem) {
		final int indexFound = mItemList.indexOf(pItem);
		if (indexFound >= 0) {
			setFocusedItem(indexFound);
			// This is assigned after setFocusedItem(int), so that call first restores the marker
			// of the previously focused item.
			lastItem = pItem;
		}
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
				// Every title must contain a comma. The station id is the part after the first
				// comma, so "Main,123" gives "123".
				String stationIdTmp = itemTmp.getTitle().split(",")[1];
				String lastStationId = lastItem.getTitle().split(",")[1];

				if(stationIdTmp.equals(lastStationId)) {
					// Grey or colour is chosen by the matching item's position in the list, not by
					// pIndex.
					if(i >= mValidIndex) {
						lastItem.setMarker(stationDrawable);
					}
					else {
						lastItem.setMarker(stationDrawableGrey);
					}

					break;
				}
			}
		}

		if(lastItem == null) {
			// lastItem is set from the index only when none is recorded yet.
			lastItem = mItemList.get(mFocusedItemIndex);
		}

		if(map != null) {
			map.postInvalidate();
		}

	}

	public void unSetFocusedItem() {
		mFocusedItemIndex = Integer.MIN_VALUE;

		if(lastItem != null && mItemList.size() > 0) {
			// only the first item is looked at
			for(int i = 0; i < mItemList.size(); i++) {
				ExtendedOverlayItem itemTmp = mItemList.get(i);
				String stationIdTmp = itemTmp.getTitle().split(",")[1];
				String lastStationId = lastItem.getTitle().split(",")[1];

				if(i >= mValidIndex) {
					lastItem.setMarker(selectedStationDrawable);
				}
				else {
					lastItem.setMarker(selectedStationDrawableGrey);
				}

				break;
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
	 * When tap on item: set the item as Focused Item and reset the marker
	 * of the item focused before the previous one.
	 */
	public void focusItemOnTap(final int index, final ExtendedOverlayItem item, final MapView mapView, Boolean startServerTask) {
		this.map = mapView;

		if (mFocusItemsOnTap) {
			mFocusedItemIndex = index;
			ExtendedOverlayItem focusedItem = mItemList.get(mFocusedItemIndex);

			if(preLastItem != null) {
				// The colour for preLastItem's plain marker follows the tapped index, compared
				// against mValidIndex.
				if(index >= mValidIndex) {
					preLastItem.setMarker(stationDrawable);
				}
				else {
					preLastItem.setMarker(stationDrawableGrey);
				}
			}

			// The focus shifts one step: the old lastItem becomes preLastItem, and the tapped item
			// becomes lastItem, which draw() highlights.
			preLastItem = lastItem;
			lastItem = focusedItem;


		}
	}

	@Override
	protected boolean onSingleTapUpHelper(final int index, final ExtendedOverlayItem item, final MapView mapView) {
		// Focus state is updated before the listener runs. When focus-on-tap is enabled, the
		// listener already sees the tapped item as focused.
		focusItemOnTap(index, item, mapView, true);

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

				if(itemTmp != null) {
					String stationIdTmp = itemTmp.getTitle().split(",")[1];
					String lastStationId = lastItem.getTitle().split(",")[1];

					// All items sharing the last item's station id get the selected marker. Each
					// one is grey or coloured by its own position.
					if(stationIdTmp.equals(lastStationId)) {
						if(i >= mValidIndex) {
							itemTmp.setMarker(selectedStationDrawable);
						}
						else {
							itemTmp.setMarker(selectedStationDrawableGrey);
						}
					}
					else {
						if(i >= mValidIndex) {
							itemTmp.setMarker(stationDrawable);
						}
						else {
							itemTmp.setMarker(stationDrawableGrey);
						}
					}
				}
			}
		}


		// Syncs the base overlay with mItemList before drawing, so removed or added items are
		// reflected.
		populate();
		super.draw(canvas, mapView, shadow);
	}

	/** adds a collection of overlaItems to the ItemizedOverlay */
	@Override
	public boolean addItems(List<ExtendedOverlayItem> items) {
		// Every change to mItemList is followed by populate() so the base overlay stays consistent
		// with the list.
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
}
