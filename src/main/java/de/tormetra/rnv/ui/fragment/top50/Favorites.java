/*
 * Shows saved favourite stations in a drag-and-drop list filtered by a text field: a tap opens
 * departure times, the context menu deletes a station and dragging reorders them. initListView
 * loads favourites from FavoriteDBHelper into a DragNDropAdapter over parallel name and id lists.
 * initItemFilter then reapplies any existing filter text and attaches a single TextWatcher that
 * rebuilds the adapter through updateListView on each change. That pair runs in this order on
 * resume, refresh, unhide and after a delete. Drops reach the current adapter through
 * mDropListenerNew, which reorders its lists and writes the order back to the database.
 */
package de.tormetra.rnv.ui.fragment.top50;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Favorite;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.db.FavoriteDBHelper;
import de.tormetra.rnv.util.ui.dragndrop.TouchInterceptor;

import java.util.ArrayList;

/**
 * Fragment which displays the favorites. User can select a favorite and to open the departure times of this station
 * Also user can edit his favorites: delete, sort them
 * 
 */
public class Favorites extends RNVBaseFragment {

	DragNDropAdapter adapter = null;
	/**
	 * Id of the row whose context menu was opened last; it is set in the adapter's context-menu
	 * callback and read when delete is chosen.
	 */
	private String selectedStationID = null;
	/**
	 * The one watcher attached to the filter field; it is swapped out on each setup.
	 */
	private TextWatcher itemFilterWatcher = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_top50, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setCustomTitle(getString(R.string.activity_top50));
	}

	@Override
	public void onResume() {

		super.onResume();
		initListView();
		initItemFilter();

	}
	@Override
	public void refresh() {
		super.refresh();
		initListView();
		initItemFilter();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keyboard opened by the filter field is dismissed when the fragment pauses, using
		// that field's window token.
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(((EditText) getView().findViewById(R.id.dragDropItem_filter)).getWindowToken(), 0);
	}

	@Override
	public void onPrepareOptionsMenu(android.view.Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Clears items added earlier before inflating this screen's menu, so at this point the
		// menu holds just the log_and_refresh entries.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.log_and_refresh, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		
			case R.id.action_edit_timestamp:
				
				openDateTimeDialog();
				
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// getView() is null when the change arrives before the view exists or after it is gone,
		// and then nothing is done; becoming visible again rereads the list from the database.
		if (getView() != null) {
			if (hidden) {
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(((EditText) getView().findViewById(R.id.dragDropItem_filter)).getWindowToken(), 0);
			} else {
				initListView();
				initItemFilter();
			}
		}
	}

	@Override
	public void onStop() {

		super.onStop();
	}


	/**
	 * setup the favorites list.
	 */
	private void initListView() {

		TouchInterceptor dragndropList = (TouchInterceptor) getView().findViewById(R.id.dragDrop_listview);
		// An empty filter string is passed here; filtering by the text field is applied afterwards
		// by initItemFilter.
		ArrayList<Favorite> favorites = new FavoriteDBHelper(getActivity()).getFavorites("");

		// With no favourites, the early return shows the no-entries message instead of the list
		// and leaves adapter holding whatever it held before.
		if (favorites == null || favorites.size() == 0) {
			showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(R.string.msg_no_favorites));
			dragndropList.setVisibility(View.GONE);
			return;
		} else {
			hideView(de.ixrolor.baselib.R.id.no_entries);
			dragndropList.setVisibility(View.VISIBLE);
		}
		dragndropList.setCacheColorHint(0);

		ArrayList<String> stationNameString = new ArrayList<String>();
		ArrayList<String> stationIdString = new ArrayList<String>();

		for (Favorite fav : favorites) {
			stationNameString.add(fav.getStationName());
			stationIdString.add(fav.getStationId());
		}

		adapter = new DragNDropAdapter(getActivity(), new int[] { R.layout.list_item_dragndrop }, new int[] { R.id.TextView01 }, stationNameString,
				stationIdString);
		dragndropList.setAdapter(adapter);
		dragndropList.setDropListener(mDropListenerNew);
	}

	/**
	 * updating the favorites list. update the list as long as the user enters a string in the filter
	 * 
	 * @param editString
	 *            gets this string from the user, to filter the entries
	 */
	private void updateListView(String editString) {

		TouchInterceptor dragndropList = (TouchInterceptor) getView().findViewById(R.id.dragDrop_listview);
		// Unlike initListView, this neither toggles the no-entries view nor sets the drop
		// listener; the listener already on the list reads the adapter field at drop time, so it
		// reaches this new adapter.
		ArrayList<Favorite> favorites = new FavoriteDBHelper(getActivity()).getFavorites(editString);

		ArrayList<String> stationNameString = new ArrayList<String>();
		ArrayList<String> stationIdString = new ArrayList<String>();

		for (Favorite fav : favorites) {
			stationNameString.add(fav.getStationName());
			stationIdString.add(fav.getStationId());
		}

		adapter = new DragNDropAdapter(getActivity(), new int[] { R.layout.list_item_dragndrop }, new int[] { R.id.TextView01 }, stationNameString,
				stationIdString);
		dragndropList.setAdapter(adapter);
	}

	/**
	 * prepare the filter and updating the list.
	 * it displays the whole list while the user not starts to enter something in the textbox to filter the entries
	 */
	private void initItemFilter() {

		EditText item_filter = (EditText) getView().findViewById(R.id.dragDropItem_filter);

		// initListView has just shown the unfiltered list, so any text still in the field, for
		// example after a refresh, is applied again here.
		if (item_filter.getText().toString().length() > 0) {
			updateListView(item_filter.getText().toString());
		}
		// initItemFilter runs on every resume, refresh, unhide and delete; removing the previous
		// watcher first keeps one attached, otherwise each keystroke would rebuild the list once
		// per accumulated watcher.
		item_filter.removeTextChangedListener(itemFilterWatcher);
		itemFilterWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Each keystroke queries the database again with the full current text and
				// replaces the adapter.
				updateListView(s.toString());
				notifyListenerAboutUserInput();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		item_filter.addTextChangedListener(itemFilterWatcher);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_delete_entry:
				// Deletes the id recorded when the context menu was built, then rebuilds the list
				// and reapplies the filter so the removed row also leaves the filtered view.
				new FavoriteDBHelper(getActivity()).deleteFavoritesEntry(selectedStationID);
				initListView();
				initItemFilter();
				showToastMessage(getString(R.string.entry_deleted));
				return true;
				
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Custom adapter for the list
	 * 
	 * 
	 */
	public final class DragNDropAdapter extends BaseAdapter {

		private Context mContext;
		private int[] mLayouts;
		private int[] mIds;
		private LayoutInflater mInflater;
		/**
		 * Parallel lists: index i of stationIds belongs to index i of stationNames, and onDrop
		 * moves both together to keep that pairing.
		 */
		private ArrayList<String> stationNames, stationIds;

		public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<String> names, ArrayList<String> ids) {

			mContext = context;
			mInflater = LayoutInflater.from(context);
			mIds = itemIDs;
			mLayouts = itemLayouts;
			stationNames = names;
			stationIds = ids;
		}

		public int getCount() {

			return stationNames.size();
		}

		public String getItem(int position) {
			return stationNames.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
			// only when convertView is null; otherwise the cached views are reused.
			if (convertView == null) {
				convertView = mInflater.inflate(mLayouts[0], null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(mIds[0]);
				holder.clicklayout = convertView.findViewById(R.id.clicklayout);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(stationNames.get(position));

			// The id and name are captured on each bind, and the click and context-menu listeners
			// are replaced on each call, so a recycled row never keeps the previous station's
			// values.
			final String stationId = stationIds.get(position);
			final String stationName = stationNames.get(position);

			holder.clicklayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getParent() != null && ((View) v.getParent() instanceof LinearLayout)) {
						((LinearLayout) v.getParent()).setSelected(true);
					}

					// These extras go to the host through Top50Listener, so the host activity must
					// implement that interface.
					Bundle extras = new Bundle();
					extras.putString("station_id", stationId);
					extras.putString("station_name", stationName);
					extras.putString("request_time", requestTime);
					extras.putString("source", "top50");

					((Top50Listener) getBaseListener()).openDepartureTimes(extras);
				}
			});

			holder.clicklayout.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					((FragmentActivity) mContext).getMenuInflater().inflate(R.menu.context_favorites, menu);
					// Recording the id while the menu is built lets onContextItemSelected, which
					// only receives the MenuItem, know which station to delete.
					selectedStationID = stationId;
				}
			});
			return convertView;
		}

		public void onDrop(int from, int to) {

			// Removing and then inserting moves one element: names [A,B,C] with from 0 and to 2
			// give [B,C] and then [B,C,A].
			String temp = stationNames.get(from);
			stationNames.remove(from);
			stationNames.add(to, temp);

			String temp1 = stationIds.get(from);
			stationIds.remove(from);
			stationIds.add(to, temp1);
			
			FavoriteDBHelper db = new FavoriteDBHelper(mContext);
			// The shown ids are added again from the last position to the first; for [B,C,A] the
			// inserts are A, then C, then B. Re-adding moves each to the top, so favourites hidden
			// by the filter stay, below the shown ones.
			for (int i = stationIds.size() - 1; i >= 0; i--) {
				String tmpId = stationIds.get(i);
				db.addFavoriteEntry(tmpId);
			}
			notifyDataSetChanged();
		}

		class ViewHolder {

			TextView text;
			View clicklayout;
		}
	}

	/**
	 * Forwards drops to whichever adapter the field holds at drop time; initListView registers it
	 * on the list.
	 */
	private TouchInterceptor.DropListener mDropListenerNew = new TouchInterceptor.DropListener() {

		@Override
		public void drop(int from, int to) {

			adapter.onDrop(from, to);
		}
	};
	
	/**
	 * Callbacks the host activity must implement; the fragment reaches them by casting
	 * getBaseListener().
	 */
	public interface Top50Listener extends BaseFragment.BaseListener {
		void openDepartureTimes(Bundle extras);

		void openJourney(Bundle extras);
	}
}
