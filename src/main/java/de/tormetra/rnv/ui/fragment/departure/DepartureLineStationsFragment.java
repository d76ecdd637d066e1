/*
 * Lists the stations of one transit line and opens departure times for the tapped station. In
 * onActivityCreated the fragment reads the line id and request time from its arguments, then loads
 * the station rows through StationDBHelper into LineStationAdapter. Each row is a String[] of id
 * and display name. Every edit of the filter field runs the query again and swaps the adapter's
 * list. A tap passes station, line, time and the caller's "uisource" value to the host through
 * DepartureLineStationsListener. initListView must run before initItemFilter, because the text
 * watcher calls the adapter.
 */
package de.tormetra.rnv.ui.fragment.departure;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.db.StationDBHelper;

import java.util.ArrayList;

public class DepartureLineStationsFragment extends RNVBaseFragment {

	/**
	 * The host must implement this, because the click handler casts getBaseListener() to it before
	 * calling openDepartureTimesFromLines.
	 */
	public interface DepartureLineStationsListener extends BaseFragment.BaseListener {
		public void openDepartureTimesFromLines(Bundle args);
	}
	
    // empty constructor
	public DepartureLineStationsFragment() {
		
	}

	// set of Data from fragment
	private LineStationAdapter adapter = null;
	/**
	 * Replaced on every filter change by a fresh query result; the adapter is handed the same list
	 * so both stay in step.
	 */
	private ArrayList<String[]> stations = null;
	/**
	 * Filled from the "line_id" argument in onActivityCreated, then used in the title, in both
	 * station queries and in the click Bundle.
	 */
	private String lineId = null;

	/**
	 * Caches a row's two child views in its tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView text;
		public ImageView favoriteIcon;
	}
	
	/**
	 * Serves the String[] rows of id and display name to the ListView; getView reads index 1 for
	 * the text and passes both to the favorite icon.
	 */
	public class LineStationAdapter extends BaseAdapter {
		
		private ArrayList<String[]> stations = null;
		private Context ctx = null;
		
		public LineStationAdapter(Context ctx, ArrayList<String[]> stations) {
			super();
			this.stations = stations;
			this.ctx = ctx;
		}
		
		@Override
		public int getCount() {
			// Needs a non-null list; the list comes from the constructor or setStations.
			return stations.size();
		}

		@Override
		public Object getItem(int position) {
			// String[]: first element -> id, second element -> string to show
			return stations.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the click handler takes the station id from the String[]
			// instead of the id parameter.
			return 0;
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View v = convertView;
			ViewHolder holder;
	        // Inflates only when the ListView offers no recycled row; otherwise the holder stored
	        // in the tag is reused.
	        if (v == null) {
	            LayoutInflater vi = LayoutInflater.from(ctx);
	            v = vi.inflate(R.layout.list_item_stations, parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(R.id.textView1);
				holder.favoriteIcon = (ImageView) v.findViewById(R.id.imageViewFavoriteYellow);
				v.setTag(holder);
	        } else {
				holder = (ViewHolder) v.getTag();
			}
	        
	        String[] info =(String[]) getItem(position);
			holder.text.setText(info[1]);
	        // The arguments go in as display name first, then id.
	        initFavoriteIconBig(holder.favoriteIcon, info[1], info[0]);
	        
	        return v;
	    }

		public void setStations(ArrayList<String[]> stations) {
			// String[]: first element -> id, second element -> string to show
			this.stations = stations;
			// Makes the ListView rebuild its rows from the newly assigned list.
			notifyDataSetChanged();
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.layout_departure_item_list, container, false);
		
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// read data from arguments
		lineId = getArguments().getString("line_id");
		// set title
		setCustomTitle( String.format(getString(R.string.activity_departure_line_stations), lineId) );
		
		// Runs after the title is set from the "line_id" argument.
		super.onActivityCreated(savedInstanceState);
		
		// hide selected station layout
		getView().findViewById(R.id.layoutSelectedStation).setVisibility(View.GONE);

		// Must be set before any click, because the click handler copies it into the outgoing
		// Bundle.
		requestTime = getArguments().getString("request_time");

		// init list view
		initListView();
		// Must follow initListView, since the text watcher calls adapter.setStations and adapter
		// is null until then.
		initItemFilter();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_global, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case R.id.action_change_time:
			openDateTimeDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void refresh() {
		super.refresh();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// hide input window if user leaves
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Runs on both hiding and showing, so the soft keyboard is closed whenever the hidden
		// state flips.
		mgr.hideSoftInputFromWindow(((EditText) getView().findViewById(R.id.editTextFilter)).getWindowToken(), 0);
	}

	private void initListView() {
		
		// init List
		stations = (new StationDBHelper(getActivity().getApplicationContext())).getStationListForLine(lineId, "");
		// The adapter inflates rows with the application context.
		adapter = new LineStationAdapter(getActivity().getApplicationContext(), stations);
		ListView list_items = (ListView) getView().findViewById(R.id.list_items);
		list_items.setAdapter(adapter);
		
		// add listener for clicking a station -> opens departure times
		list_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View view, int position, long id) {
				
				// Both values come from the same row: index 0 is the id and index 1 is the name.
				String stationID = ((String[])adapter.getItem(position))[0];
				String stationName = ((String[])adapter.getItem(position))[1];
				
				Bundle args = new Bundle();
				args.putString("station_id", stationID);
				args.putString("station_name", stationName);
				args.putString("line_id", lineId);
				args.putString("request_time", requestTime); 
				// Passes on the "uisource" value this fragment itself received, rather than
				// setting a new one.
				args.putString("uisource", getArguments().getString("uisource"));
				
				((DepartureLineStationsListener)getBaseListener()).openDepartureTimesFromLines(args);				
			}
		});
	
	}
	
	private void initItemFilter() {
		// add filter to list
		EditText item_filter = (EditText) getView().findViewById(R.id.editTextFilter);
		item_filter.setHint(R.string.station_hint);
		item_filter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// get filterstring
				String filterStr = text.toString();
				
				// update list with new filterstring
				stations = (new StationDBHelper(getActivity().getApplicationContext())).getStationListForLine(lineId, filterStr);
				// Each keystroke makes a new StationDBHelper and a full query; setStations then
				// points the adapter at the result and redraws.
				adapter.setStations(stations);
			}
			
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable text) {
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
