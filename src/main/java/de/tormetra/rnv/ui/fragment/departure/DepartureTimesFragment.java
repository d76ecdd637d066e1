/*
 * Shows the departures for one station. The station, line filter, request time and UI source come
 * from the fragment arguments or saved state. Each refresh starts a background JourneyServerTask
 * that fetches an RNVJourney through RESTUtil; its onPostExecute stores the result on the fragment
 * and calls showJourneys, which swaps the progress view for the main view and fills the header,
 * news ticker and RecyclerView. An alarm sliding tray is added beside the list and dims the main
 * view while open. The line filter is kept in the "rnv_prefs" shared preferences, which the line
 * selection dialog reads and writes.
 */
package de.tormetra.rnv.ui.fragment.departure;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalio.android.view.SlidingTray;
import com.evlalio.util.Side;

import de.ixrolor.base.types.objects.Station;
import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Departure;
import de.tormetra.rnv.object.RNVJourney;
import de.tormetra.rnv.ui.SelectLinesDialog;
import de.tormetra.rnv.ui.TabBarActivity;
import de.tormetra.rnv.ui.adapter.JourneyAdapter;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.db.LineDBHelper;
import de.tormetra.rnv.util.db.StationHistoryDBHelper;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.rnv.util.ui.RNVSlidingTray;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.file.InternalFile;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;

@SuppressLint("InflateParams")
public class DepartureTimesFragment extends RNVBaseFragment implements View.OnClickListener,
		SlidingTray.OnDrawerCloseListener, SlidingTray.OnDrawerOpenListener, RNVSlidingTray.RNVSlidingTrayListener {

	/**
	 * Set by JourneyServerTask.onPostExecute just before showJourneys runs; null until the first
	 * fetch completes.
	 */
	private RNVJourney mRNVJourney = null;

	private RecyclerView recyclerViewJourneyAdapter;

	/**
	 * The fetch currently tracked; every replacement or cancel also nulls it, and showJourneys
	 * reads its error message through this field rather than from the task that finished.
	 */
	private JourneyServerTask mServerTask = null;

	/**
	 * Toggled opposite to mainGUI, so either the spinner or the content is visible, never both.
	 */
	private View progressDialog = null;
	private View mainGUI = null;

	/**
	 * Each of these request parameters is filled from the arguments first, and from saved state
	 * only if still null.
	 */
	private String stationName;
	private String stationId;
	private String lineId;
	private String uiSource;

	private RNVSlidingTray mAlarmSlider = null;

	private List<Departure> mDepartures;
	/**
	 * value for remembering if the activity has to be refreshed when the user
	 * task switches to another app in the same task and then returns
	 */
	private boolean mustActivityBeRefreshed = true;
	/**
	 * getJourneys keeps this only when it differs from lastAlarmId (ignoring case); otherwise it
	 * is reset to null.
	 */
	private String alarmId;
	private String lastAlarmId;
	/**
	 * Ticker text as received; mTickerText holds the same text with trailing padding spaces.
	 */
	private String originalTickerText = null;
	private String mTickerText = null;
	
	/**
	 * Written by the drawer open/close callbacks and exposed through getDrawerOpen.
	 */
	private Boolean drawerOpen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Not attached here; the fragment framework attaches the returned view to the container.
		View view = inflater.inflate(R.layout.tab_departure_times, container,
				false);

		recyclerViewJourneyAdapter = (RecyclerView) view.findViewById(R.id.recyclerViewJourneyAdapter);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerViewJourneyAdapter.setLayoutManager(mLayoutManager);

		// The spinner stays up and the content hidden until showJourneys has a result.
		progressDialog = view.findViewById(R.id.progress_dialog);
		mainGUI = view.findViewById(R.id.lv_123);
		progressDialog.setVisibility(View.VISIBLE);
		mainGUI.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		setCustomTitle(getString(R.string.activity_departure_times));
		super.onActivityCreated(savedInstanceState);
		Bundle extras = getArguments();
		// Arguments are applied before saved state and only fill null fields, so an argument value
		// wins. For example, station_id "A" in the arguments and "B" in saved state leaves
		// stationId "A".
		if (extras != null) {
			stationId = stationId == null ? extras.getString("station_id")
					: stationId;
			stationName = stationName == null ? extras
					.getString("station_name") : stationName;
			lineId = lineId == null ? extras.getString("line_id") : lineId;
			requestTime = requestTime == null ? extras
					.getString("request_time") : requestTime;
			uiSource = uiSource == null ? extras.getString("uisource")
					: uiSource;
		}
		if (savedInstanceState != null) {
			stationId = stationId == null ? savedInstanceState
					.getString("station_id") : stationId;
			stationName = stationName == null ? savedInstanceState
					.getString("station_name") : stationName;
			lineId = lineId == null ? savedInstanceState.getString("line_id")
					: lineId;
			requestTime = requestTime == null ? savedInstanceState
					.getString("request_time") : requestTime;
			uiSource = uiSource == null ? savedInstanceState
					.getString("uisource") : uiSource;
		}

		// The same preferences file is used by openLineSelectionDialog and its dismiss callback.
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"rnv_prefs", Context.MODE_PRIVATE);

		// the line filter is reset when it was stored for another station
		String lineFilterStation = preferences.getString("lineFilterStation", "");
		// If the filter was stored for station "X" and this is station "Y", the filter is removed
		// and "Y" recorded, so filters never carry over between stations; StringUtils.equals also
		// tolerates a null stationName.
		if (!StringUtils.equals(lineFilterStation, stationName)) {
			preferences.edit().remove("lineFilter").commit();
			preferences.edit().putString("lineFilterStation", stationName)
					.commit();
		}

		((TabBarActivity) getActivity()).hideCustomImage();

		// Needs getView(), which is available by this point because onCreateView has returned the
		// layout.
		initAlarmSlider();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the fetch while paused; nulling the reference keeps showJourneys from reading a
		// cancelled task's error.
		if (mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}
		((TabBarActivity) getActivity()).hideCustomImage();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// A hidden tab stops its fetch and the filter image; a tab shown again only refreshes the
		// favourite star, not the departures.
		if (hidden) {
			if (mServerTask != null) {
				mServerTask.cancel(true);
				mServerTask = null;
			}
			((TabBarActivity) getActivity()).hideCustomImage();
		} else {
			// Tab selected...
			initFavoriteIcon((ImageView) getView().findViewById(R.id.iv_favorite_star), stationName, stationId);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}
	}

	@Override
	public void refresh() {
		// Starts a new fetch, updates the alarm tray if it already exists, and redraws the
		// favourite star.
		super.refresh();
		getJourneys(true);
		if (mAlarmSlider != null) {
			mAlarmSlider.update();
		}
		initFavoriteIcon((ImageView) getView().findViewById(R.id.iv_favorite_star), stationName, stationId);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on resume only when the flag is set and the user can see the fragment;
		// otherwise the flag is set again so the next resume refreshes.
		if (mustActivityBeRefreshed) {
			if (getIsVisibleToUser())
				refresh();
		} else {
			mustActivityBeRefreshed = true;
		}
		initFavoriteIcon((ImageView) getView().findViewById(R.id.iv_favorite_star), stationName, stationId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read back in onActivityCreated.
		outState.putString("station_id", stationId);
		outState.putString("station_name", stationName);
		outState.putString("line_id", lineId);
		outState.putString("request_time", requestTime);
		outState.putString("uisource", uiSource);
	}

	private void initAlarmSlider() {

		LayoutInflater inflater;
		inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent because the tray becomes their container.
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.sliding_tray_alarm, null);
		LinearLayout handle = (LinearLayout) inflater.inflate(
				R.layout.sliding_tray_main_handle, null);

		mAlarmSlider = new RNVSlidingTray(getActivity(), handle, layout, 1,
				this);

		RelativeLayout rl = (RelativeLayout) getView().findViewById(
				R.id.fl_main_activity);

		// The tray spans the full width of fl_main_activity and only its content height, with the
		// handle on the right.
		mAlarmSlider.setHandlePosition(Side.RIGHT);
		rl.addView(mAlarmSlider, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		// The fragment receives both drawer events and uses them to dim or restore the content.
		mAlarmSlider.setOnDrawerCloseListener(this);
		mAlarmSlider.setOnDrawerOpenListener(this);
	}

	private void getJourneys(Boolean refresh) {
		progressDialog.setVisibility(View.VISIBLE);
		mainGUI.setVisibility(View.GONE);
		// With "7" in the arguments and lastAlarmId null, alarmId stays "7" and lastAlarmId
		// becomes "7". A later refresh with the same "7" sets alarmId to null.
		alarmId = getArguments().getString("alarmId");
		if (alarmId != null && !alarmId.equalsIgnoreCase(lastAlarmId)) {
			lastAlarmId = alarmId;
		} else {
			alarmId = null;
		}
		TextView text_stationName = (TextView) getView().findViewById(
				R.id.text_station_name);
		text_stationName.setText(stationName);

		// The previous task is cancelled without interrupting and dropped, so only the newest
		// request is tracked.
		if (this.mServerTask != null) {
			mServerTask.cancel(false);
			mServerTask = null;
		}
		// The task copies the current values, so changing lineId or requestTime later does not
		// alter a request already running.
		mServerTask = new JourneyServerTask(this, stationId, lineId,
				requestTime, uiSource);
		AsyncUtil.execute(mServerTask);
	}

	/**
	 * Called from JourneyServerTask.onPostExecute. If there is no error and mRNVJourney is null,
	 * only the visibility swap happens.
	 */
	void showJourneys() {

		mainGUI.setVisibility(View.VISIBLE);
		progressDialog.setVisibility(View.GONE);
		if (mServerTask != null && mServerTask.getErrorMessage() != null) {
			Log.i("BUG", "error");
			showDepartureTime(formatRequesTime());
			this.hideView(R.id.recyclerViewJourneyAdapter);
			this.showNoEntries(de.ixrolor.baselib.R.id.no_entries,
					mServerTask.getErrorMessage());
			hideTicker();
			((TabBarActivity) getActivity()).hideCustomImage();
		} else if (mRNVJourney != null) {

			if (mServerTask != null) {
				mServerTask.cancel(true);
				mServerTask = null;
			}
			// The "no departures" message appears only when both departures and station infos are
			// empty; either list being non-empty shows the adapter.
			if (CollectionUtils.isEmpty(mRNVJourney.getDepartures())
					&& CollectionUtils.isEmpty(mRNVJourney.getStationInfos())) {
				showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(R.string.text_no_departures));
				hideView(R.id.recyclerViewJourneyAdapter);
				showDepartureTime(formatRequesTime());
				
			} else {
				mDepartures = mRNVJourney.getDepartures();
				LinearLayout layout = (LinearLayout) getView().findViewById(
						R.id.lv_123);
				layout.setVisibility(View.VISIBLE);
				String pastRequestText = mRNVJourney.getPastRequestText();
				// A past-request text other than text_na clears requestTime in both the field and
				// the arguments, so the next fetch sends no request time and the header falls back
				// to the current time.
				if (pastRequestText != null
						&& !pastRequestText.equals(getString(R.string.text_na))) {
					requestTime = null;
					getArguments()
							.putCharSequence("request_time", requestTime);
					CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(
							getActivity(), pastRequestText);

					mDialogBuilder.showDialog();
				}
				// start showing Journeys via the recycler view
				hideView(de.ixrolor.baselib.R.id.no_entries);
				showListView();
				showTicker();

				// The header prefers the server's time and otherwise uses the current local time
				// in "dd.MM.yyyy HH:mm".
				String time = mRNVJourney.getTime();
				if (StringUtils.isEmpty(time)) {
					time = (new LocalDateTime()).toString("dd.MM.yyyy HH:mm");
				}
				showDepartureTime(time);
				// The filter image is shown only when a real selection covers fewer lines than the
				// station has. For example, lineId "1;5" gives 2 entries against 4 station lines,
				// and 2 < 4 shows the image. A null lineId splits to null and hides it.
				int maxAnzLines = new LineDBHelper(getActivity())
						.getStationLines(stationId, "").size();
				String[] currentLines = StringUtils.split(lineId, ";");
				if (!StringUtils.equals("noSelectedFilter", lineId)
						&& (currentLines != null)
						&& (currentLines.length < maxAnzLines)) {
					((TabBarActivity) getActivity()).showCustomImage();
				} else {
					((TabBarActivity) getActivity()).hideCustomImage();
				}

			}
		}
	}

	private void hideTicker() {
		getView().findViewById(R.id.text_news_ticker).setVisibility(View.GONE);
	}

	private void showTicker() {
		// Saved before padding so getOriginalTickerText returns the unpadded text.
		originalTickerText = mRNVJourney.getTickerText();
		mTickerText = mRNVJourney.getTickerText();

		if (mTickerText != null && !mTickerText.equals("")
				&& !mTickerText.equals(getString(R.string.text_na))
				) {
			TextView tv = (TextView) getView()
					.findViewById(R.id.text_news_ticker);

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			// Assumes about 6 pixels per character and pads with spaces for the remaining width.
			// On a 1080 px screen a 100-character ticker gets (1080 - 600) / 6 = 80 spaces; a
			// ticker wider than the screen gives a negative count and no padding.
			int tickerSize = mTickerText.length() * 6;
			int difference = (metrics.widthPixels - tickerSize) / 6;
			mTickerText = mTickerText + repeatChar(' ', difference);

			tv.setText(mTickerText);
			tv.setVisibility(View.VISIBLE);
			// A TextView runs its marquee only while selected.
			tv.setSelected(true);
		} else {
			((TextView) getView().findViewById(R.id.text_news_ticker))
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the TextView for the departure times
	 * 
	 * @param departureTime
	 *            the time shown in the header
	 */
	private void showDepartureTime(String departureTime) {
		// The listener is set again on every call, replacing the previous one, so tapping the
		// header opens the date-time dialog.
		String time = "Abfahrtszeiten ab " + departureTime + " Uhr";
		TextView text_departureTime = (TextView) getView().findViewById(
				R.id.text_departure_time);
		text_departureTime.setVisibility(View.VISIBLE);
		text_departureTime.setText(time);

		getView().findViewById(R.id.headerRequestTime).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openDateTimeDialog();
					}
				});
	}

	/**
	 * Turns a "Y-M-D hh:mm" request time into "D.M.Y hh:mm"; any other shape is returned
	 * unchanged, and an empty value gives the current time.
	 */
	private String formatRequesTime() {
		String s;

		if (StringUtils.isEmpty(requestTime)) {
			s = (new LocalDateTime()).toString("dd.MM.yyyy HH:mm");
		} else {
			String[] time = requestTime.split(" ");
			if (!ArrayUtils.isEmpty(time) && time.length == 2) {

				String[] date = time[0].split("-");
				if (!ArrayUtils.isEmpty(date) && date.length == 3) {
					s = date[2] + "." + date[1] + "." + date[0] + " "
							+ time[1];
				} else {
					s = requestTime;
				}

			} else {
				s = requestTime;
			}
		}
		return s;
	}

	private void showListView() {

		Station station = new Station();
		station.setId(stationId);
		station.setName(stationName);
		Bundle extras = getArguments();

		// The adapter takes the alarm id from the arguments; the id is then cleared to "", so only
		// the first list build after it is set receives it.
		JourneyAdapter adapter = new JourneyAdapter(station, mDepartures,
				this.getActivity(), extras.getString("alarmId"),
				this, mRNVJourney.getStationInfos());

		extras.putString("alarmId", "");

		recyclerViewJourneyAdapter.setAdapter(adapter);
		recyclerViewJourneyAdapter.setItemAnimator(new DefaultItemAnimator());
		recyclerViewJourneyAdapter.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first keeps the main menu items from being added twice when the menu is
		// prepared again.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.main, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.iv_refresh:
			this.refresh();
			return true;
		case R.id.calendar:
			openDateTimeDialog();
			return true;
		case R.id.iv_filter:
			openLineSelectionDialog();
			return true;
		case R.id.iv_footpath_route:
			((DepartureTimesListener) getBaseListener())
					.openFootpathFromDepTimes(this.getArguments());
			return true;
		case R.id.iv_zoom:
			// The station scout gets only the station name, under the key "station".
			Bundle extra = new Bundle();
			extra.putString("station", stationName);
			((DepartureTimesListener)getBaseListener()).openStationScout(extra);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Static, so the task holds no implicit fragment reference; it reaches the fragment through
	 * the fragment field set by super(fragment) and copies the request values.
	 */
	static class JourneyServerTask extends RNVBaseServerTask {

		private String stationId;
		private String lineId;
		private String requestTime;
		private String uiSource;
		private RNVJourney mRNVJourney;

		public JourneyServerTask(DepartureTimesFragment fragment,
				String stationId, String lineId, String requestTime,
				String uiSource) {
			super(fragment);
			this.stationId = stationId;
			this.lineId = lineId;
			this.requestTime = requestTime;
			this.uiSource = uiSource;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Hands the result to the fragment and renders it, then records the station and line
			// in the history. The history entry is written whether or not the fetch failed.
			super.onPostExecute(result);
			((DepartureTimesFragment) fragment).mRNVJourney = mRNVJourney;
			((DepartureTimesFragment) fragment).showJourneys();
			StationHistoryDBHelper shdb = new StationHistoryDBHelper(appContext);
			shdb.addStationHistoryEntry(stationId, lineId);
		}

		@Override
		protected Void doInBackground(Void... params) {

			status = false;

			// If the news-id file cannot be read, newsId stays null and the request is still sent.
			String newsId = null;
			try {
				newsId = (new InternalFile(appContext))
						.readFile("last_news_id.dat");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Sends the request, then parses the response JSON array into the RNVJourney that
			// onPostExecute passes back.
			serverRequest = RESTUtil.getRNVJourney(stationId, lineId,
					requestTime, newsId, uiSource);
			mRNVJourney = RESTUtil.getRNVJourney(serverRequest
					.getResponseAsJSONArray());

			return null;
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Erzeugt einen String der sich aus der wiederholung des übergebenen Char's
	 * zusammen setzt, dessen Häufigkeit mitübergeben wird
	 * 
	 * @param c
	 *            das wiederhoht anzuzeigende Char
	 * @param number
	 *            wie oft das c angefügt werden soll
	 * @return der daraus resultierende String
	 */
	public String repeatChar(char c, int number) {

		// A count of zero or less skips the loop and returns an empty string.
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < number; i++) {
			sb.append(c);
		}

		String s = sb.toString();
		return s;
	}

	@Override
	protected void processDateTimeDialog(int year, int month, int day,
			int hours, int minutes) {
		// The chosen date and time become the new requestTime, and refresh fetches departures for
		// it.
		requestTime = getFormattedDate(year, month, day, hours, minutes);
		this.refresh();
	}

	public void openLineSelectionDialog() {
		// After dismissal, reads "lineFilter" back (defaulting to ""), stores it in lineId and the
		// arguments, and refreshes so the new filter applies.
		SelectLinesDialog selectLinesDialog = new SelectLinesDialog() {
			@Override
			protected void actionAfterDialogDismiss() {
				SharedPreferences prefs = DepartureTimesFragment.this.getActivity()
						.getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);
				DepartureTimesFragment.this.lineId = prefs.getString("lineFilter", "");
				DepartureTimesFragment.this.getArguments().putString("line_id",
						DepartureTimesFragment.this.lineId);
				DepartureTimesFragment.this.refresh();
			}
		};
		Station station = new Station();
		station.setId(stationId);
		// The station name comes from the arguments, not from the stationName field.
		station.setName(getArguments().getString("station_name"));
		SharedPreferences prefs = getActivity().getSharedPreferences("rnv_prefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The current filter is written first so the dialog opens with the existing selection.
		editor.putString("lineFilter", lineId);
		// apply(), from API 9, writes asynchronously but updates the in-memory values at once;
		// older devices fall back to commit().
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			editor.apply();
		else
			editor.commit();
		selectLinesDialog.openLineSelectionDialog("lineFilter", getActivity(),
				getString(R.string.activity_departure_line_selection), station,
				"Linie ");
	}

	@Override
	public void approachTimeUpdated() {
		// Any alarm change reloads the departures and the tray.
		this.refresh();
	}

	@Override
	public void alarmDeleted() {
		this.refresh();
	}

	@Override
	public void onDrawerOpened() {
		// Content fades to 30% opacity while the tray is open.
		dimGUI(0.3f);
		drawerOpen = true;
	}

	@Override
	public void onDrawerClosed() {
		// Restores full opacity, hides the keyboard opened for the tray and checks the approach
		// time entered.
		dimGUI(1f);
		mAlarmSlider.closeKeyboard(mAlarmSlider);
		mAlarmSlider.checkApproachTimeOnClose();
		drawerOpen = false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void dimGUI(Float value) {
		// View.setAlpha exists from API 11; older devices use a zero-duration AlphaAnimation with
		// fillAfter so the alpha value stays applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mainGUI.setAlpha(value);
			progressDialog.setAlpha(value);
		} else {
			AlphaAnimation alpha = new AlphaAnimation(1f, value);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			mainGUI.startAnimation(alpha);
			progressDialog.startAnimation(alpha);
		}
	}

	/**
	 * Updates the tray without reloading the departures; does nothing before initAlarmSlider has
	 * run.
	 */
	public void updateSlidingTray() {
		if (this.mAlarmSlider != null)
			mAlarmSlider.update();
	}

	/**
	 * The host's base listener is cast to this interface for the footpath and station scout menu
	 * actions.
	 */
	public interface DepartureTimesListener extends BaseFragment.BaseListener {

		public void openFootpathFromDepTimes(Bundle args);

		public void openJourney(Bundle args);

		public void openStationScout(Bundle args);
	}

	public RNVSlidingTray getmAlarmSlider() {
		return mAlarmSlider;
	}

	/**
	 * Returns the ticker without the padding spaces added in showTicker.
	 */
	public String getOriginalTickerText() {
		return originalTickerText;
	}

	public Boolean getDrawerOpen() {
		return drawerOpen;
	}


}
