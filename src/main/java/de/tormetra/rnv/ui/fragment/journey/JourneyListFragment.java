/*
 * Shows the stops of one journey, as a list with times, delays, a scrolling ticker and a
 * departure-time header. Parameters arrive through setParameter, or from the saved-state bundle
 * after recreation. onActivityCreated calls getJourneyStations. That method runs a
 * GetJourneyServerTask whose onPostExecute copies the results into this fragment's fields, calls
 * showJourneyStations and writes a journey history entry. refresh, onResume and showing the
 * fragment start loading again; onPause, onDestroyView and hiding cancel the task. Tapping a stop,
 * or the scout button, hands a bundle to the host's JourneyListListener.
 */
package de.tormetra.rnv.ui.fragment.journey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.JourneyStation;
import de.tormetra.rnv.server.GetJourneyServerTask;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.db.JourneyHistoryDBHelper;
import de.tormetra.rnv.util.db.StationDBHelper;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.Log;

import java.util.ArrayList;

public class JourneyListFragment extends RNVBaseFragment implements
		View.OnClickListener {

	/**
	 * Filled from the task's result; showTicker hides the ticker when this is null, empty or equal
	 * to the text_na string.
	 */
	public String mTickerText = null;

	/**
	 * Stays true until the first non-empty list is shown. It decides whether the adapter is set
	 * without restoring scroll, and whether onResume refreshes or only restarts a cancelled first
	 * load.
	 */
	Boolean firstStart = true;
	/**
	 * Set only by updateSelectedInstruction; makes the adapter highlight selectedIndex instead of
	 * the first valid stop.
	 */
	boolean isFromMap = false;

	private JourneyStationsAdapter adapter;
	private ArrayList<JourneyStation> mJourneyStations;
	/**
	 * Holds at most one request. It is set to null on pause and on view destruction, which
	 * onResume uses to detect a first load that never finished.
	 */
	private GetJourneyServerTask mServerTask = null;

	private AlertDialog journyOverAlertDialog;

	private View progressDialog = null;
	private View mainGUI = null;

	// bundle parameters

	private String stationName = null;
	private String lineId = null;
	private String direction = null;
	private String requestTime = null;

	private String stationId = null;
	private String stopIndex = null;
	private String tourType = null;
	private String tourId = null;
	/**
	 * First stop still ahead: rows before it are greyed without a time. A value of -1 means the
	 * journey is over and triggers the dialog; 0 with an empty list selects the technical no-data
	 * message.
	 */
	private int mValidIndex;
	private String source = null;

	private int selectedIndex;

	public void onRegisterListener(SelectedInstructionListenerList listener) {

		selectedInstructionListener = listener;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_journey, container,
				false);

		progressDialog = view.findViewById(R.id.progress);
		mainGUI = view.findViewById(R.id.main_ui);

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		getView().findViewById(R.id.button_scout).setOnClickListener(this);

		// Only fields still null are filled from the bundle, so values already given by
		// setParameter win over saved state; the keys match onSaveInstanceState.
		if (savedInstanceState != null) {
			// rotation

			stationId = (stationId == null) ? savedInstanceState
					.getString("station_id") : stationId;
			stationName = (stationName == null) ? savedInstanceState
					.getString("station_name") : stationName;
			direction = (direction == null) ? savedInstanceState
					.getString("direction") : direction;
			lineId = (lineId == null) ? savedInstanceState.getString("line_id")
					: lineId;
			stopIndex = (stopIndex == null) ? savedInstanceState
					.getString("stop_index") : stopIndex;
			tourType = (tourType == null) ? savedInstanceState
					.getString("tour_type") : tourType;
			tourId = (tourId == null) ? savedInstanceState
					.getString("tour_id") : tourId;
			requestTime = (requestTime == null) ? savedInstanceState
					.getString("request_time") : requestTime;
			source = (source == null) ? savedInstanceState.getString("source")
					: source;
		}
		// Without refresh an existing task is reused: a running one is left to deliver through its
		// onPostExecute, and a finished one has its stored results shown with no new request.
		getJourneyStations(false);
	}

	@Override
	public void onPause() {

		super.onPause();
		// Nulling the task lets onResume, while firstStart is still true, start the interrupted
		// first load again.
		if (mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}

	}

	@Override
	public void refresh() {
		super.refresh();

		// Passing true always builds a new request and cancels any pending one.
		getJourneyStations(true);

	}

	@Override
	public void onResume() {

		super.onResume();
		// After the first display every visible resume reloads the data; before it, a load starts
		// only if no task exists.
		if (!firstStart && getIsVisibleToUser()) {

			refresh();
		} else if (firstStart && mServerTask == null && getIsVisibleToUser()) {
			// A first load that was cancelled by onPause starts again.
			getJourneyStations(false);
		}

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();// only show journeylist
		getActivity().getMenuInflater().inflate(R.menu.menu_journey, menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save variables
		outState.putString("station_id", stationId);
		outState.putString("station_name", stationName);
		outState.putString("direction", direction);
		outState.putString("line_id", lineId);
		outState.putString("stop_index", stopIndex);
		outState.putString("tour_type", tourType);
		outState.putString("tour_id", tourId);
		outState.putString("request_time", requestTime);
		outState.putString("source", source);

	}

	@Override
	public void setParameter(Bundle extras) {
		super.setParameter(extras);

		// A key missing from extras sets its field to null, since Bundle.getString returns null
		// for absent keys.
		stationId = extras.getString("station_id");
		stationName = extras.getString("station_name");
		direction = extras.getString("direction");
		lineId = extras.getString("line_id");
		stopIndex = extras.getString("stop_index");
		tourType = extras.getString("tour_type");
		tourId = extras.getString("tour_id");
		requestTime = extras.getString("request_time");
		source = extras.getString("source");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}
	}

	private void getJourneyStations(final Boolean refresh) {
		// hide gui elements and show progresswheel
		mainGUI.setVisibility(View.GONE);
		progressDialog.setVisibility(View.VISIBLE);
		Log.v("JourneyListFragment", "getJourneyStations; this=" + this);
		if (!refresh) {
			if (mServerTask == null) {
				// The anonymous subclass pushes the task's stations, valid index and ticker text
				// into the fragment. The history entry is then written with the fragment's current
				// parameters.
				mServerTask = new GetJourneyServerTask(this, stationId, lineId,
						stopIndex, tourType, tourId, requestTime) {
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						((JourneyListFragment) fragment).mJourneyStations = mJourneyStations;
						((JourneyListFragment) fragment).mValidIndex = validIndex;
						((JourneyListFragment) fragment).mTickerText = tickerText;
						((JourneyListFragment) fragment).showJourneyStations();
						new JourneyHistoryDBHelper(appContext)
								.addJourneyHistoryEntry(JourneyListFragment.this.stationId,
										JourneyListFragment.this.lineId,
										JourneyListFragment.this.stopIndex,
										JourneyListFragment.this.tourType,
										JourneyListFragment.this.tourId,
										JourneyListFragment.this.requestTime,
										JourneyListFragment.this.direction);
					}
				};
				AsyncUtil.execute(mServerTask);
			} else if (mServerTask.getStatus() == AsyncTask.Status.FINISHED) {
				mJourneyStations = mServerTask.mJourneyStations;
				mValidIndex = mServerTask.validIndex;
				showJourneyStations();
			}
		} else {
			if (mServerTask != null) {
				// AsyncTask does not call onPostExecute for a cancelled task, so an older request
				// cannot overwrite the newer result.
				mServerTask.cancel(true);
			}
			mServerTask = new GetJourneyServerTask(this, stationId, lineId,
					stopIndex, tourType, tourId, requestTime) {
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					((JourneyListFragment) fragment).mJourneyStations = mJourneyStations;
					((JourneyListFragment) fragment).mValidIndex = validIndex;
					((JourneyListFragment) fragment).mTickerText = tickerText;
					((JourneyListFragment) fragment).showJourneyStations();
					new JourneyHistoryDBHelper(appContext)
							.addJourneyHistoryEntry(JourneyListFragment.this.stationId,
									JourneyListFragment.this.lineId,
									JourneyListFragment.this.stopIndex,
									JourneyListFragment.this.tourType,
									JourneyListFragment.this.tourId,
									JourneyListFragment.this.requestTime,
									JourneyListFragment.this.direction);
				}
			};
			AsyncUtil.execute(mServerTask);
		}
	}

	private void showTicker() {
		if (mTickerText == null || mTickerText.equals("")
				|| mTickerText.equals(getString(R.string.text_na))) {
			((TextView) getView().findViewById(R.id.ticker))
					.setVisibility(View.GONE);
		} else {
			TextView tv = ((TextView) getView().findViewById(R.id.ticker));

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);

			// Text width is estimated at 6 px per character, and the free screen width divided by
			// 6 gives the count of trailing spaces padding the marquee. Example: 100 characters on
			// 1080 px gives tickerSize 600 and (1080 - 600) / 6 = 80 spaces. Text wider than the
			// screen gives a negative count and no padding.
			int tickerSize = mTickerText.length() * 6;
			int difference = (metrics.widthPixels - tickerSize) / 6;
			tv.setText(mTickerText + repeatChar(' ', difference));
			tv.setVisibility(View.VISIBLE);
			// A TextView with marquee ellipsizing only scrolls while it is selected.
			tv.setSelected(true);
		}
	}

	/**
	 * Returns an empty string for zero or negative counts, since the loop body never runs.
	 */
	public String repeatChar(char character, int number) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number; i++) {
			sb.append(character);
		}
		String result = sb.toString();
		return result;
	}

	private void showJourneyStations() {

		// The task can finish after the fragment has lost its activity or view; in that case only
		// a log entry is written.
		if (getActivity() != null && getView() != null) {

			// show gui elements and hide progresswheel
			mainGUI.setVisibility(View.VISIBLE);
			progressDialog.setVisibility(View.GONE);

			showTextView(R.id.title, stationName);

			showTextView(R.id.line, lineId);
			showTextView(R.id.destination, direction);

			// A task error takes precedence: its message goes to the no_entries view, the list
			// stays hidden and no dialog appears.
			if (mServerTask != null && mServerTask.getErrorMessage() != null) {
				showNoEntries(de.ixrolor.baselib.R.id.no_entries,
						mServerTask.getErrorMessage());
				((LinearLayout) getView().findViewById(R.id.main_ui))
						.setVisibility(View.GONE);
				return;
			}

			if (mJourneyStations != null && mJourneyStations.size() != 0) {

				showDepartureTime();
				showTicker();

				// show listview
				((LinearLayout) getView().findViewById(R.id.main_ui))
						.setVisibility(View.VISIBLE);
				ListView list_items = (ListView) getView().findViewById(
						R.id.list_journey_stations);

				if (adapter != null) {
					adapter = null;
				}

				// selectedIndex only affects the adapter when isFromMap is true.
				adapter = new JourneyStationsAdapter(getActivity()
						.getApplicationContext(), R.id.list_journey_stations,
						mJourneyStations, mValidIndex, selectedIndex, isFromMap);

				// Later displays keep the scroll position unless the valid stop lies below it, in
				// which case the list jumps to one row above that stop. Example: first visible 2
				// and valid index 7 scroll to row 6; first visible 9 keeps row 9; a valid index of
				// -1 keeps the position.
				if (firstStart) {

					list_items.setAdapter(adapter);
					list_items.setCacheColorHint(0);

					firstStart = false;
				} else {
					int lastScrollPosition = list_items
							.getFirstVisiblePosition();

					list_items.setAdapter(adapter);
					list_items.setCacheColorHint(0);
					if (mValidIndex > lastScrollPosition) {
						list_items.setSelectionFromTop(mValidIndex - 1, 0);
					} else {
						list_items.setSelectionFromTop(lastScrollPosition, 0);
					}

				}

				// user reached destination?
				if (mValidIndex == -1
						&& getIsVisibleToUser()
						&& (journyOverAlertDialog == null || !journyOverAlertDialog
								.isShowing())) {
					journyOverAlertDialog = new AlertDialog.Builder(
							getActivity()).create();
					journyOverAlertDialog.setMessage(getActivity().getString(
							R.string.journey_over));
					journyOverAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
							getActivity().getString(R.string.text_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					journyOverAlertDialog.show();
				}

				list_items
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> av, View v,
									int position, long id) {

								// The lookup uses the adapter current at click time, which is
								// always the one built from the latest result.
								JourneyStation item = adapter.items
										.get(position);

								// The predicted time is preferred; the scheduled time is used when
								// it is null or empty.
								String requestTime = item.getPredictedTime();
								if (requestTime == null
										|| requestTime.equals("")) {
									requestTime = item.getTime();
								}

								String stationName = item.getName();
								// Rows named exactly "Betriebshalt" do nothing on tap. Other names
								// are resolved to an id through the local station database before
								// the departure-times request is built.
								if (!stationName.equals("Betriebshalt")) {

									String stationId = getStationId(stationName);

									Bundle extras = new Bundle();

									extras.putString("request_time", requestTime);
									extras.putString("station_id", stationId);
									extras.putString("station_name",
											stationName);

									((JourneyListFragment.JourneyListListener) getBaseListener())
											.openDepartureTimesListener(extras);
								}
							}

						});

			} else {
				String message = null;
				// When the list is null or empty, index 0 picks the technical message and any
				// other value picks the past-journey message. Both OK and cancel report
				// noDataAvailable(source) to the host.
				if (mValidIndex == 0) {
					message = getActivity().getString(
							R.string.journey_no_data_technical);
				} else {
					message = getActivity().getString(
							R.string.journey_no_data_past);
				}

				AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
						.create();
				alertDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								((JourneyListFragment.JourneyListListener) mListener)
										.noDataAvailable(source);

							}
						});
				alertDialog.setMessage(message);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getActivity().getString(R.string.text_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								((JourneyListFragment.JourneyListListener) mListener)
										.noDataAvailable(source);
							}
						});
				alertDialog.show();
			}
		} else {
			de.tormetra.tafdroid.Log.e("JourneyStationsList", "no activity or view");
		}
	}

	private void showDepartureTime() {
		// requestTime is inserted into the localized text_departure_times format string.
		String departureTime = String.format(
				getString(R.string.text_departure_times), requestTime);
		TextView text_departureTime = ((TextView) getView().findViewById(
				R.id.deptart_time));
		text_departureTime.setText(departureTime);

	}

	SelectedInstructionListenerList selectedInstructionListener;

	public interface SelectedInstructionListenerList {

	}

	/**
	 * Renders one stop per row, greying stops before the valid index and colouring the delay of
	 * the others.
	 */
	private class JourneyStationsAdapter extends ArrayAdapter<JourneyStation> {

		private int validIndex;
		private ArrayList<JourneyStation> items;
		private int seletedIndex;

		public JourneyStationsAdapter(Context context, int textViewResourceId,
				ArrayList<JourneyStation> items, int validIndex,
				int selectedIndex, boolean isFromMap) {
			// super receives the fragment's mJourneyStations while rows are read from items. The
			// only caller passes that same list, so the count and rows agree.
			super(context, textViewResourceId, mJourneyStations);
			this.items = items;
			this.validIndex = validIndex;
			// seletedIndex is taken from the original validIndex, before -1 is replaced, so a
			// finished journey highlights no row unless opened from the map.
			if (isFromMap) {

				seletedIndex = selectedIndex;

			} else {
				seletedIndex = validIndex;
			}
			if (validIndex == -1) {
				// With MAX_VALUE no position satisfies position >= validIndex, so every row of a
				// finished journey is greyed and shows no time.
				this.validIndex = Integer.MAX_VALUE;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.journey_stations_entry, null);
			}

			LinearLayout layout = (LinearLayout) v;

			// Rows are recycled through convertView, so background, colours and texts are set on
			// every call rather than only on inflation.
			layout.setBackgroundResource((position == seletedIndex) ? R.drawable.selected_foot_path_entry
					: R.drawable.selector_custombutton);

			JourneyStation tmpJourneyStation = items.get(position);

			TextView text_time = (TextView) v
					.findViewById(R.id.journey_station_entry_time);
			TextView text_name = (TextView) v
					.findViewById(R.id.journey_station_entry_name);

			// get time
			String stationTime = tmpJourneyStation.getTime();
			stationTime = getTimeFromDate(stationTime);
			// Binding the valid or selected row also rewrites the header's destination with that
			// stop's direction.
			if (position == validIndex || position == seletedIndex) {
				showTextView(R.id.destination,
						tmpJourneyStation.getDirection());

			}
			if (position >= validIndex) {
				String delay = tmpJourneyStation.getDelay();
				// Only the exact string "+0" counts as on time (green); any other delay is red,
				// and the markup is rendered by Html.fromHtml.
				if (delay.equals("+0")) {
					// no delay
					stationTime += " <font color='green'>" + delay + "</font>";
				} else {
					stationTime += " <font color='red'>" + delay + "</font>";
				}

				text_name
						.setTextColor(getResources().getColor(R.color.light));
				text_time.setText(Html.fromHtml(stationTime));
			} else {
				text_time.setText("");

				text_name
						.setTextColor(getResources().getColor(R.color.darker));
			}

			text_name.setText(tmpJourneyStation.getName());

			return v;
		}

	}

	/**
	 * Returns the second space-separated token, for example "a b c" gives "b"; with no space in
	 * the input it returns null.
	 */
	private String getTimeFromDate(String dateStr) {
		String timeStr = null;
		String[] dateArr = dateStr.split(" ");
		if (dateArr.length > 1){
			timeStr = dateArr[1];
		}
		return timeStr;
	}

	/**
	 * The new selection takes effect only when showJourneyStations next builds an adapter.
	 */
	public void updateSelectedInstruction(int selectedInstruction) {
		this.isFromMap = true;
		this.selectedIndex = selectedInstruction;

	}

	public interface JourneyListListener extends BaseFragment.BaseListener {

		void noDataAvailable(String source);

		void openDepartureTimesListener(Bundle parameters);

		void openJourneyScout(Bundle parameters);

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding cancels the request without clearing the field. Showing refreshes only when
		// mainGUI exists, because getJourneyStations changes its visibility.
		if (getView() != null) {
			if (hidden) {
				if (mServerTask != null) {
					mServerTask.cancel(true);
				}
			} else if (mainGUI != null) {
				refresh();
			}
		}
	}

	private String getStationId(String stationName) {
		// A new StationDBHelper is created for each lookup, using the application context.
		return new StationDBHelper(getActivity().getApplicationContext())
				.getStationId(stationName);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_scout) {
			Bundle extras = new Bundle();
			extras.putString("direction", direction);
			// The line is put under the key "line", not the "line_id" key used by the other
			// bundles in this class.
			extras.putString("line", lineId);
			((JourneyListFragment.JourneyListListener) getBaseListener())
					.openJourneyScout(extras);
		}

	}
}
