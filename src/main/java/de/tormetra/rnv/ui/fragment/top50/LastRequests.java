/*
 * Lists the user's past station and journey requests so one can be reopened, filtered or deleted.
 * Both history tables are read through their database helpers and merged into one list that feeds
 * a ListView through HistoryAdapter. Tapping a row hands a Bundle to the Favorites.Top50Listener
 * to open departures or a journey. Long-pressing records which row to delete, and
 * onContextItemSelected later acts on it. The text filter re-queries both tables on every
 * keystroke, and each reload is followed by initItemFilter so the visible list keeps matching the
 * typed text.
 */
package de.tormetra.rnv.ui.fragment.top50;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.tormetra.rnv.R;
import de.tormetra.rnv.object.HistoryComperator;
import de.tormetra.rnv.object.HistoryJourney;
import de.tormetra.rnv.object.HistoryStation;
import de.tormetra.rnv.object.IHistoryEntry;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.db.JourneyHistoryDBHelper;
import de.tormetra.rnv.util.db.StationHistoryDBHelper;

import java.util.ArrayList;
import java.util.Collections;

public class LastRequests extends RNVBaseFragment {

	/**
	 * Rebuilt from the database on every reload or filter change; the adapter wraps this same
	 * list.
	 */
	ArrayList<IHistoryEntry> historyEntries = null;
	HistoryAdapter             adapter               = null;
	private TextWatcher        itemFilterWatcher     = null;

	// context menu variables
	private enum DELETE_TYPE {
		STATION, JOURNEY
	}

	/**
	 * Set by a row's context menu listener and read by onContextItemSelected, so a delete always
	 * acts on the row last long-pressed.
	 */
	private DELETE_TYPE deleteType = DELETE_TYPE.STATION;
	private long        deleteId   = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.last_requests, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get request_time parameter
		Bundle extras = getArguments();
		if (extras != null) {
			// Kept for station rows, whose click passes this time on; journey rows use their own
			// stored time instead.
			requestTime = extras.getString("request_time");
		}

		// set custom title
		setCustomTitle(getString(R.string.activity_top50));

		// initialize list and adapter
		initListView();

		// initialize filter
		initItemFilter();
	}

	@Override
	public void onResume() {
		super.onResume();
		initListView();
		initItemFilter();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clears items left by other fragments so only this fragment's menu is shown.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_last_requests, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.lr_set_time:
				openDateTimeDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Skipped until the layout exists, since both branches look up views in it.
		if (this.getView() != null) {
			if (hidden) {
				// hide key board
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Dismisses the keyboard opened for the filter field, so it does not stay up over
				// the next screen.
				mgr.hideSoftInputFromWindow(((EditText) getView().findViewById(R.id.item_filter)).getWindowToken(), 0);
			}
			else {
				// initialize list and adapter
				initListView();

				// initialize filter
				initItemFilter();
			}
		}
	}

	/************************************************************************************************************
	 * member functions
	 ***********************************************************************************************************/

	private void initListView() {
		// get list view
		ListView list_items = (ListView) getView().findViewById(R.id.items_list);

		// get history list
		historyEntries = new StationHistoryDBHelper(getActivity()).getHistoryStations("");
		historyEntries.addAll(new JourneyHistoryDBHelper(getActivity()).getHistoryJourneys(""));
		// Sorting after the merge interleaves stations and journeys in one order instead of two
		// blocks.
		Collections.sort(historyEntries, new HistoryComperator());

		// if no history entries are available
		if (historyEntries == null || historyEntries.size() == 0) {
			// With no entries the list is emptied and a message is shown in its place.
			list_items.setAdapter(null);
			showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(R.string.text_no_last_requests));
		}
		else {
			hideView(de.ixrolor.baselib.R.id.no_entries);

			// populate new items to list
			adapter = new HistoryAdapter(getActivity(), R.id.items_list, historyEntries);
			list_items.setAdapter(adapter);

			// remove color hint
			list_items.setCacheColorHint(0);
		}
	}

	/**
	 * Runs the typed text as the filter for both helpers and swaps in a new adapter; unlike
	 * initListView, it does not sort and has no empty-list message.
	 */
	private void updateListView(String editString) {
		// get list view
		ListView list_items = (ListView) getView().findViewById(R.id.items_list);

		// get history list
		historyEntries = new StationHistoryDBHelper(getActivity()).getHistoryStations(editString);
		historyEntries.addAll(new JourneyHistoryDBHelper(getActivity()).getHistoryJourneys(editString));

		// populate new items to list
		adapter = new HistoryAdapter(getActivity(), R.id.items_list, historyEntries);
		list_items.setAdapter(adapter);
	}

	private void initItemFilter() {
		EditText item_filter = (EditText) getView().findViewById(R.id.item_filter);
		// initListView just loaded the unfiltered list, so any text still in the field is applied
		// again here.
		if (item_filter.getText().toString().length() > 0)
			updateListView(item_filter.getText().toString());

		// initItemFilter runs on every resume, show, refresh and delete; removing the old watcher
		// first keeps one watcher, so each keystroke triggers one query and not several.
		if (itemFilterWatcher != null)
			item_filter.removeTextChangedListener(itemFilterWatcher);
		itemFilterWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateListView(s.toString());

				// inform user about this action
				notifyListenerAboutUserInput();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing here
			}

			@Override
			public void afterTextChanged(Editable s) {
				// do nothing here
			}
		};
		item_filter.addTextChangedListener(itemFilterWatcher);
	}

	private class HistoryAdapter extends ArrayAdapter<IHistoryEntry> {
		public HistoryAdapter(Context context, int textViewResourceId, ArrayList<IHistoryEntry> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.last_requests_item, null);

				holder = new ViewHolder();
				holder.stationName = (TextView) convertView.findViewById(R.id.station_name);
				holder.lineName = (TextView) convertView.findViewById(R.id.line_name);
				holder.icon = (ImageView) convertView.findViewById(R.id.image);

				// View holder as a tag
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();

			// Final so the click and context menu listeners below can capture the row's entry.
			final IHistoryEntry entry = getItem(position);

			// get station object
			if (entry instanceof HistoryStation) {
				HistoryStation tmpHistoryStation = (HistoryStation) entry;
				String lineName = getLineName(tmpHistoryStation.getLineId());

				// write info into view
				holder.stationName.setText(tmpHistoryStation.getStationName());
				holder.lineName.setText(lineName);
				holder.icon.setImageResource(R.drawable.list_icon_station);
			}
			// get journey object
			else if (entry instanceof HistoryJourney) {
				HistoryJourney tmpHistoryJourney = (HistoryJourney) entry;

				// write info into view
				holder.stationName.setText(tmpHistoryJourney.getLineId() + ", " + tmpHistoryJourney.getStationName());
				holder.lineName.setText(getString(R.string.last_requests_direction,
						tmpHistoryJourney.getDirection(),
						tmpHistoryJourney.getTime()));
				holder.icon.setImageResource(R.drawable.list_icon_fahrtverlauf);
			}

			// make list item clickable
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle extras = new Bundle();
					// put station info on the bundle
					if (entry instanceof HistoryStation) {
						HistoryStation tmpHistoryStation = (HistoryStation) entry;
						extras.putString("station_id", tmpHistoryStation.getStationId());
						extras.putString("station_name", tmpHistoryStation.getStationName());
						extras.putString("line_id", tmpHistoryStation.getLineId());
						// Station rows use the fragment's chosen request time; journey rows below
						// pass the time stored with the journey.
						extras.putString("request_time", requestTime);
						extras.putString("source", "top50");

						((Favorites.Top50Listener) getBaseListener()).openDepartureTimes(extras);
					}
					// put journey info on the bundle
					else if (entry instanceof HistoryJourney) {
						HistoryJourney tmpHistoryJourney = (HistoryJourney) entry;
						extras.putString("station_id", tmpHistoryJourney.getHafasId());
						extras.putString("station_name", tmpHistoryJourney.getStationName());
						extras.putString("line_id", tmpHistoryJourney.getLineId());
						extras.putString("stop_index", tmpHistoryJourney.getStopIndex());
						extras.putString("tour_type", tmpHistoryJourney.getTourType());
						extras.putString("tour_id", tmpHistoryJourney.getTourId());
						extras.putString("request_time", tmpHistoryJourney.getTime());
						extras.putString("direction", tmpHistoryJourney.getDirection());
						extras.putString("source", "top50");

						((Favorites.Top50Listener) getBaseListener()).openJourney(extras);
					}
				}
			});

			// make list item long clickable and remember the entry for deletion
			convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					getActivity().getMenuInflater().inflate(R.menu.menu_last_requests_context, menu);

					// Only records the target; nothing is deleted until the delete item is chosen.
					deleteId = entry.getId();
					if (entry instanceof HistoryStation)
						deleteType = DELETE_TYPE.STATION;
					else if (entry instanceof HistoryJourney)
						deleteType = DELETE_TYPE.JOURNEY;
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView  stationName;
			TextView  lineName;
			ImageView icon;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.lr_delete_entry:
				// Picks the helper that matches the entry's type, since both tables have their own
				// ids.
				if (deleteType == DELETE_TYPE.STATION)
					new StationHistoryDBHelper(getActivity()).deleteStationHistoryEntry(deleteId);
				else if (deleteType == DELETE_TYPE.JOURNEY)
					new JourneyHistoryDBHelper(getActivity()).deleteJourneyHistoryEntry(deleteId);

				// Reloads and reapplies the filter so the deleted row disappears without losing
				// the typed text.
				initListView();
				initItemFilter();

				showToastMessage(getString(R.string.entry_deleted));
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void refresh() {
		// update list view
		initListView();
		initItemFilter();
	}
}
