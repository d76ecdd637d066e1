/*
 * Shows one vehicle journey on an osmdroid map: its stops as markers joined by a route line, a pin
 * on the final stop, a header with station, line and direction, and previous/next buttons that
 * step through the stops. Data comes in two asynchronous stages: GetJourneyServerTask loads the
 * journey stations, showJourneyStations then starts GeoPointsTask to look up their coordinates in
 * the station database, and setStationOverlay rebuilds every overlay and parallel list from both
 * results. onActivityCreated fills parameters still null from saved state and starts the first
 * load. Showing, resuming and refreshing go through doShowFragment, which forces a new server
 * request. selectedStationIndex is shared state that indexes mGeoPoints, mItems, mStationName and
 * mDirections, and each change to it is reported through updateSelectedInstruction.
 */
package de.tormetra.rnv.ui.fragment.journey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.ixrolor.baselib.ui.routing.RouteStepOverlay;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.JourneyStation;
import de.tormetra.rnv.object.NextStation;
import de.tormetra.rnv.server.GetJourneyServerTask;
import de.tormetra.rnv.ui.fragment.BaseMapFragment;
import de.tormetra.rnv.util.db.JourneyHistoryDBHelper;
import de.tormetra.rnv.util.db.StationDBHelper;
import de.tormetra.rnv.util.map.ItemizedOverlayWithFocusWODrawable;
import de.tormetra.rnv.util.map.ItemizedOverlayWithFocus_JourneyMap;
import de.tormetra.rnv.util.map.MyLocationOverlay_mod;
import de.tormetra.rnv.util.map.RNVInfoWindow;
import de.tormetra.rnv.util.map.ResourceProxyImpl;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class JourneyMapFragment extends BaseMapFragment implements
		View.OnClickListener, RNVInfoWindow.RNVInfoWindowListener {

	/**
	 * Callback that receives the index of the newly selected stop; when registered,
	 * updateSelectedInstruction prefers it over the parent-fragment fallback.
	 */
	public interface SelectedInstructionListenerMap {
		public void updateSelectedInstruction(int instructionIndex);
	}

	public void onRegisterListener(
			SelectedInstructionListenerMap selectedInstructionListener) {
		this.selectedInstructionListener = selectedInstructionListener;
	}

	/**
	 * Optional; when null, selection changes go to a parent JourneyMainFragment if there is one,
	 * and are otherwise dropped.
	 */
	private SelectedInstructionListenerMap selectedInstructionListener;

	GeoPointsTask geoPointsTask = null;
	/**
	 * True until the first overlay build, which centres on a stop without changing the zoom and
	 * starts the delayed re-centering task; later builds take the other branches in
	 * setStationOverlay.
	 */
	Boolean firstStart = true;
	private ArrayList<GeoPoint> mGeoPoints;
	private ArrayList<JourneyStation> mJourneyStations;
	private ItemizedOverlayWithFocus_JourneyMap<ExtendedOverlayItem> mStationsOverlay;
	private ItemizedOverlayWithFocusWODrawable<ExtendedOverlayItem> mToolTipOverlay;

	/**
	 * mItems, mStationName and mDirections are refilled together in setStationOverlay, one entry
	 * per displayed stop, so they share indices with mGeoPoints and selectedStationIndex.
	 */
	private final List<ExtendedOverlayItem> mItems = new ArrayList<ExtendedOverlayItem>();
	private final List<String> mStationName = new ArrayList<String>();
	private final List<String> mDirections = new ArrayList<String>();
	private String stationName = null;
	private String lineId = null;
	private String direction = null;
	private String requestTime = null; // will be removed in case of
										// unavailable times
	private String stationId = null;
	private String stopIndex = null;
	private String tourType = null;
	private String tourId = null;
	private String source = null;
	private MyLocationOverlay_mod mLocationOverlay;
	private ResourceProxy mResourceProxy;
	private SharedPreferences mPrefs;

	private int mValidIndex; // index of the current journeystation
	private boolean followMyLocation = true;
	public String mTickerText = null;

	private GetJourneyServerTask mServerTask = null;

	/**
	 * Index of the highlighted stop in the parallel lists; reset to 0 in onDestroyView and clamped
	 * forward to the current stop when overlays are rebuilt.
	 */
	private int selectedStationIndex = 0;
	/**
	 * One-shot flag set by doShowFragment and restored to true after every overlay build; when
	 * false, a rebuild keeps the current zoom and only re-highlights the selected stop.
	 */
	private boolean updateAndCenterCurrentSelectedStation = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_journey_map, container,
				false);

		// Exactly one of these two views is shown at a time: the progress bar while loading, the
		// main GUI once overlays are in place.
		progressDialog = fragment.findViewById(R.id.progress_bar);
		mainGUI = fragment.findViewById(R.id.main_gui);
		return fragment;
	}

	@Override
	public void setParameter(Bundle bundle) {
		super.setParameter(bundle);
		// All values are read as strings, including stop index and tour data, and handed unchanged
		// to GetJourneyServerTask.
		stationId = bundle.getString("station_id");
		stationName = bundle.getString("station_name");
		direction = bundle.getString("direction");
		lineId = bundle.getString("line_id");
		stopIndex = bundle.getString("stop_index");
		tourType = bundle.getString("tour_type");
		tourId = bundle.getString("tour_id");
		requestTime = bundle.getString("request_time");
		source = bundle.getString("source");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels every running task so none of their callbacks touch views that no longer exist.
		if (mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}
		if (geoPointsTask != null) {
			geoPointsTask.cancel(true);
			geoPointsTask = null;
		}
		if (refreshWorkaroundHelperTask != null) {
			refreshWorkaroundHelperTask.cancel(true);
			refreshWorkaroundHelperTask = null;
		}
		mOSMView.getTileProvider().clearTileCache();
		// The next view creation starts again at the first stop before clamping moves it forward.
		selectedStationIndex = 0;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		progressDialog.setVisibility(View.VISIBLE);
		mResourceProxy = new ResourceProxyImpl(getActivity()
				.getApplicationContext());
		mPrefs = getActivity().getSharedPreferences("org.andnav.osm.prefs", 0);
		// The MapView is built in code with a 256-pixel tile size and added to map_rl, not
		// inflated from the layout.
		mOSMView = new MapView(getActivity(), 256);
		// add map
		rl = (RelativeLayout) getView().findViewById(R.id.map_rl);
		this.mLocationOverlay = new MyLocationOverlay_mod(getActivity()
				.getBaseContext(), this.mOSMView, this.mResourceProxy);
		// Taps are passed to the location overlay first; returning false lets the map still handle
		// panning, zooming and item taps.
		mOSMView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mLocationOverlay.onSingleTapConfirmed(event, mOSMView);
				return false;
			}
		});
		mOSMView.setBuiltInZoomControls(true);
		mOSMView.setMultiTouchControls(true);
		mOSMView.getController().setZoom(15);
		// Location following starts off so the first centring on a stop is not overridden by the
		// user's position.
		mLocationOverlay.disableFollowLocation();
		mLocationOverlay.disableCompass();

		rl.addView(mOSMView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		// restore app state
		if (savedInstanceState != null) {
			if (stationId == null) {
				stationId = savedInstanceState.getString("station_id");
			}
			if (stationName == null) {
				stationName = savedInstanceState.getString("station_name");
			}
			if (direction == null) {
				direction = savedInstanceState.getString("direction");
			}
			if (lineId == null) {
				lineId = savedInstanceState.getString("line_id");
			}
			if (stopIndex == null) {
				stopIndex = savedInstanceState.getString("stop_index");
			}
			if (tourType == null) {
				tourType = savedInstanceState.getString("tour_type");
			}
			if (tourId == null) {
				tourId = savedInstanceState.getString("tour_id");
			}
			if (requestTime == null) {
				requestTime = savedInstanceState.getString("request_time");
			}
			if (source == null) {
				source = savedInstanceState.getString("source");
			}
		}
		// refresh is false, so an existing finished task is reused instead of issuing a new
		// request.
		getJourneyStations(false);
		((JourneyMapListener) getBaseListener()).checkMemorySpace();
	}

	/**
	 * Hides the ticker when its text is null, empty or the "not available" string; otherwise pads
	 * it with spaces and selects the view so a marquee can scroll it.
	 */
	private void showTicker() {
		if (mTickerText == null || mTickerText.equals("")
				|| mTickerText.equals(getString(R.string.text_na))) {
			if (getView() != null) {
				TextView tv = (TextView) getView().findViewById(
						R.id.tickerTextView);
				tv.setVisibility(View.GONE);
			}
			return;
		}

		TextView tv = (TextView) getView().findViewById(R.id.tickerTextView);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Assumes about 6 pixels per character: on a 1080-pixel-wide screen a 50-character text
		// gives 300, and (1080 - 300) / 6 = 130 trailing spaces. A text wider than the screen
		// gives a negative count, and repeatChar then returns an empty string.
		int tickerSize = mTickerText.length() * 6;

		int difference = (metrics.widthPixels - tickerSize) / 6;
		String spaces = repeatChar(' ', difference);

		tv.setText(mTickerText + spaces);

		tv.setVisibility(View.VISIBLE);
		tv.setSelected(true);
	}

	/**
	 * Returns ch repeated size times; zero or a negative size yields an empty string.
	 */
	public String repeatChar(char ch, int size) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < size; i++) {
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Without refresh, a task is created only if none exists, and a finished one has its stations
	 * and valid index copied (ticker text is left as it was). With refresh, any running task is
	 * cancelled and replaced. In both new-task cases, onPostExecute copies the results into the
	 * fragment, displays them, and adds a journey history entry from the current parameters.
	 */
	private void getJourneyStations(Boolean refresh) {
		progressDialog.setVisibility(View.VISIBLE);
		mainGUI.setVisibility(View.GONE);

		if (!refresh) {
			if (mServerTask == null) {
				mServerTask = new GetJourneyServerTask(this, stationId, lineId,
						stopIndex, tourType, tourId, requestTime) {
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						((JourneyMapFragment) fragment).mJourneyStations = mJourneyStations;
						((JourneyMapFragment) fragment).mValidIndex = validIndex;
						((JourneyMapFragment) fragment).mTickerText = tickerText;
						((JourneyMapFragment) fragment).showJourneyStations();

						JourneyHistoryDBHelper db = new JourneyHistoryDBHelper(
								appContext);

						db.addJourneyHistoryEntry(JourneyMapFragment.this.stationId,
								JourneyMapFragment.this.lineId,
								JourneyMapFragment.this.stopIndex,
								JourneyMapFragment.this.tourType,
								JourneyMapFragment.this.tourId,
								JourneyMapFragment.this.requestTime,
								JourneyMapFragment.this.direction);

					}
				};
				AsyncUtil.execute(mServerTask);
			} else if (mServerTask.getStatus() == AsyncTask.Status.FINISHED) {
				mJourneyStations = mServerTask.mJourneyStations;
				mValidIndex = mServerTask.validIndex;
				showJourneyStations();
			}
		} else {
			// Cancels the previous request so its result cannot overwrite the newer one.
			if (mServerTask != null) {
				mServerTask.cancel(true);
			}
			mServerTask = new GetJourneyServerTask(this, stationId, lineId,
					stopIndex, tourType, tourId, requestTime) {
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					((JourneyMapFragment) fragment).mJourneyStations = mJourneyStations;
					((JourneyMapFragment) fragment).mValidIndex = validIndex;
					((JourneyMapFragment) fragment).mTickerText = tickerText;
					((JourneyMapFragment) fragment).showJourneyStations();

					JourneyHistoryDBHelper db = new JourneyHistoryDBHelper(
							appContext);

					db.addJourneyHistoryEntry(JourneyMapFragment.this.stationId,
							JourneyMapFragment.this.lineId,
							JourneyMapFragment.this.stopIndex,
							JourneyMapFragment.this.tourType,
							JourneyMapFragment.this.tourId,
							JourneyMapFragment.this.requestTime,
							JourneyMapFragment.this.direction);

				}
			};
			AsyncUtil.execute(mServerTask);
		}
	}

	/**
	 * Runs after GeoPointsTask has set mGeoPoints. It rebuilds the parallel lists, markers, route
	 * line and tooltip overlay, replaces all map overlays, then chooses how to position the map.
	 * Nothing is rebuilt when mGeoPoints is null or empty, but the GUI is still switched from
	 * progress to main.
	 */
	public void setStationOverlay() {
		getView().findViewById(R.id.journey_layout_previous).setOnClickListener(
				this);
		getView().findViewById(R.id.journey_layout_next).setOnClickListener(
				this);
		getView().findViewById(R.id.jird_jouney_scout).setOnClickListener(this);
		progressDialog.setVisibility(View.GONE);
		mainGUI.setVisibility(View.VISIBLE);
		hideView(de.ixrolor.baselib.R.id.no_entries);

		StationDBHelper db = new StationDBHelper(getActivity());

		Marker finishMarker = null;

		if (mGeoPoints != null && mGeoPoints.size() > 0) {
			mItems.clear();
			mStationName.clear();
			mDirections.clear();
			ArrayList<String> requestTimes = new ArrayList<String>();

			// A valid index of -1 becomes 999, so with fewer than 999 stops every stop counts as
			// before the current one: grey marker and an empty request time.
			if (mValidIndex == -1)
				mValidIndex = 999;

			// i counts only the displayed stops, matching mGeoPoints, which GeoPointsTask builds
			// by skipping the same case-insensitive "Betriebshalt" names in the same order.
			int i = 0;

			for (JourneyStation tmpStation : mJourneyStations) {
				String stationName = tmpStation.getName();
				String direction = tmpStation.getDirection();
				if (!stationName.equalsIgnoreCase("Betriebshalt")) {

					mStationName.add(stationName);
					mDirections.add(direction);

					// The description is the station's lines (or nothing), then "&" and the
					// please-wait text; the title joins the name and station id with a comma.
					String lines = db.getStationLinesAsStr(tmpStation.getId());
					if (lines != null)
						lines = getString(R.string.text_station_lines) + " "
								+ lines;
					else
						lines = "";

					lines += "&" + getString(R.string.text_please_wait);

					String stationPlusId = stationName + ","
							+ tmpStation.getId();
					ExtendedOverlayItem item = new ExtendedOverlayItem(stationPlusId,
							lines, mGeoPoints.get(i));
					// Stops at or after the valid index get the normal icon, earlier ones the grey
					// icon.
					if (i >= mValidIndex) {
						item.setMarker(getResources().getDrawable(
								R.drawable.icon_station));
					} else {
						item.setMarker(getResources().getDrawable(
								R.drawable.icon_station_grey));
					}
					item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

					// The NextStation is attached to the item so tap handlers can read the station
					// name and the journey direction stored on it.
					NextStation tmpNextStation = new StationDBHelper(
							getActivity()).getNextStation(tmpStation.getId());
					tmpNextStation.setDirection(tmpStation.getDirection());
					item.setRelatedObject(tmpNextStation);

					mItems.add(item);

					// One time per stop, aligned with mItems: the predicted time when it is
					// non-empty, otherwise the scheduled time, and "" for stops before the valid
					// index.
					if (i >= mValidIndex) {
						if (tmpStation.getPredictedTime() != null
								&& tmpStation.getPredictedTime().length() > 0) {
							requestTimes.add(tmpStation.getPredictedTime());
						} else {
							requestTimes.add(tmpStation.getTime());
						}
					} else {
						requestTimes.add("");
					}

					// Only the last displayed stop gets the finish pin, anchored at its bottom
					// centre so the tip marks the position, with no info window and no panning on
					// tap.
					if (i == mGeoPoints.size() - 1) {

						// Marker for final station
						finishMarker = new Marker(mOSMView);
						finishMarker.setIcon(getResources().getDrawable(
								R.drawable.pin_ziel));
						finishMarker.setAnchor(0.5f, 1.0f);
						finishMarker.setPosition(mGeoPoints.get(i));
						finishMarker.setInfoWindow(null);
						finishMarker.setRelatedObject(null);
						finishMarker.setPanToView(false);

					}
					i++;

				}
			}

			RouteStepOverlay pathOverlay = new RouteStepOverlay(Color.parseColor("#002A4E"),
					this.getActivity().getApplicationContext());
			Paint temp = pathOverlay.getPaint();
			temp.setAntiAlias(true);
			pathOverlay.setPaint(temp);

			// Intervals of 10 on and 0 off draw a continuous line.
			pathOverlay.setPathEffect(new DashPathEffect(new float[] { 10, 0 },
					0));

			for (GeoPoint point : mGeoPoints) {
				pathOverlay.addPoint(point);
			}

			// The stations overlay only highlights the focused stop (tap focusing is off below);
			// the tooltip overlay over the same items handles taps and bubbles using requestTimes.
			mStationsOverlay = new ItemizedOverlayWithFocus_JourneyMap<ExtendedOverlayItem>(
					this, mItems, mOSMView, mValidIndex);

			mToolTipOverlay = new ItemizedOverlayWithFocusWODrawable<ExtendedOverlayItem>(
					this, mItems,
					new ItemizedIconOverlay.OnItemGestureListener<ExtendedOverlayItem>() {
						@Override
						public boolean onItemSingleTapUp(final int index,
								final ExtendedOverlayItem item) {

							// A tapped stop becomes the selection; setting and then unsetting
							// focus on the stations overlay updates its highlight without leaving
							// it focused.
							selectedStationIndex = index;
							NextStation station = (NextStation) item.getRelatedObject();
							mStationsOverlay.setFocusedItem(mItems
									.get(selectedStationIndex));
							mStationsOverlay.unSetFocusedItem();

							showTextView(R.id.journey_station_name_text_view,
									station.getStationName());
							showTextView(R.id.journey_direction,
									station.getDirection());
							mLocationOverlay.disableFollowLocation();
							// This goes through updateSelectedInstruction, with its null check and
							// parent fallback.
							JourneyMapFragment.this.updateSelectedInstruction();
							updateNavigationArrows();
							return true;
						}

						@Override
						public boolean onItemLongPress(int index,
								ExtendedOverlayItem item) {
							return false;
						}
					}, requestTimes, mOSMView, true) {

				// A tap on the map clears the station highlight and closes any open bubble before
				// the default tap handling runs.
				@Override
				public boolean onSingleTapUp(final MotionEvent e,
						final MapView mapView) {

					mStationsOverlay.unSetFocusedItem();
					if (getFocusedItem() != null) {
						hideBubble();
					}
					return super.onSingleTapUp(e, mapView);
				}
			};

			mToolTipOverlay.setFocusItemsOnTap(true);
			mStationsOverlay.setFocusItemsOnTap(false);

			// osmdroid draws overlays in list order, so the route lies over the location overlay,
			// markers over the route, and the finish pin on top.
			mOSMView.getOverlays().clear();
			mOSMView.getOverlays().add(mLocationOverlay);
			mOSMView.getOverlays().add(pathOverlay);
			mOSMView.getOverlays().add(mStationsOverlay);
			mOSMView.getOverlays().add(mToolTipOverlay);

			if (finishMarker != null) {
				mOSMView.getOverlays().add(finishMarker);
			}

			// On first build and when a recentre is requested, a selection before the current stop
			// moves to the current stop, capped at the last one: valid index 3 and selection 0
			// give 3; valid index 999 with 12 stops gives 11.
			if (firstStart) {
				/*
				 * center first Station at index
				 */
				if (selectedStationIndex < mValidIndex)
					selectedStationIndex = Math.min(mValidIndex,
							mGeoPoints.size() - 1);

				centerStationAtIndex();
				startRefreshWorkaroundHelperTask();
				firstStart = false;
			} else if(updateAndCenterCurrentSelectedStation) {
				if (selectedStationIndex < mValidIndex)
					selectedStationIndex = Math.min(mValidIndex,
							mGeoPoints.size() - 1);

				centerCurrentSelectedStation(true);
			} else {
				updateSelectedStationOnMap();
			}
			// Restored so only the next rebuild after doShowFragment(false) skips re-centring.
			updateAndCenterCurrentSelectedStation = true;
		}
	}

	@Override
	public void showErrorMessage() {
		CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(
				this.getActivity(), getString(R.string.msg_location_unavailable));
		mDialogBuilder.showDialog();
	}

	@Override
	public void showNotInRNVMessage() {
	}

	/**
	 * Shows the journey stations delivered by the server task, or an error /
	 * no-data message if there are none.
	 */
	public void showJourneyStations() {

		// A server error takes priority over the station list and is shown in the no-entries view
		// with both progress and main GUI hidden.
		if (mServerTask != null && mServerTask.getErrorMessage() != null) {
			progressDialog.setVisibility(View.GONE);
			mainGUI.setVisibility(View.GONE);
			showNoEntries(de.ixrolor.baselib.R.id.no_entries, mServerTask.getErrorMessage());
		} else if (mJourneyStations == null || mJourneyStations.size() == 0) {
			showNoEntries(de.ixrolor.baselib.R.id.no_entries,
					getString(R.string.text_no_departures));

			String s;
			// A valid index of 0 selects the technical-problem message, any other value the
			// message for a journey in the past.
			if (mValidIndex == 0)
				s = getActivity().getString(
						R.string.journey_no_data_technical);
			else
				s = getActivity().getString(R.string.journey_no_data_past);

			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.create();
			// Both cancelling the dialog and pressing OK report noDataAvailable with the source to
			// the listener.
			alertDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							((JourneyListFragment.JourneyListListener) mListener)
									.noDataAvailable(source);

						}
					});

			alertDialog.setMessage(s);

			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getActivity().getString(R.string.text_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((JourneyListFragment.JourneyListListener) mListener)
									.noDataAvailable(source);
						}
					});

			alertDialog.show();
		} else {
			// Header fields come from the fragment parameters, not from the loaded stations; the
			// map appears only after GeoPointsTask finishes.
			showTextView(R.id.journey_station_name_text_view, stationName);
			showTextView(R.id.jird_journey_nummer, lineId);
			showTextView(R.id.journey_direction, direction);
			showTicker();

			geoPointsTask = new GeoPointsTask(this, getActivity(),
					mJourneyStations);
			AsyncUtil.execute(geoPointsTask);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}
		// The renderer name, scroll position, zoom and follow flag are stored under the shared
		// osmdroid preference file; onResume reads back only the renderer.
		final SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("renderer", mOSMView.getTileProvider().getTileSource()
				.name());
		edit.putInt("scrollX", mOSMView.getScrollX());
		edit.putInt("scrollY", mOSMView.getScrollY());
		edit.putInt("zoomLevel", mOSMView.getZoomLevel());
		edit.putBoolean("followLocation", followMyLocation);
		edit.commit();

		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();

		if (geoPointsTask != null) {
			geoPointsTask.cancel(true);
			geoPointsTask = null;
		}

		if (mToolTipOverlay != null)
			mToolTipOverlay.hideBubble();

		if (refreshWorkaroundHelperTask != null)
			refreshWorkaroundHelperTask.cancel(true);

		// Location updates stop while paused; doShowFragment turns the location overlay back on.
		this.disableLocationManager();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Work is only done when the fragment is visible to the user, which also triggers a fresh
		// server request.
		if (getIsVisibleToUser()) {
			doShowFragment(true);

			// update tile source, if changed
			final String rendererName = mPrefs.getString("renderer",
					TileSourceFactory.DEFAULT_TILE_SOURCE.name());
			// An unknown stored renderer name throws IllegalArgumentException, which is swallowed
			// so the current tile source stays.
			try {
				final ITileSource renderer = TileSourceFactory
						.getTileSource(rendererName);
				mOSMView.setTileSource(renderer);
			} catch (final IllegalArgumentException e) {
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Replaces any existing items so only this fragment's menu is shown.
		menu.clear();
		getActivity().getMenuInflater().inflate(
				R.menu.activity_journey_map_menu, menu);
	}

	@Override
	protected void refreshGUI() {
		super.refreshGUI();
		progressDialog.setVisibility(View.GONE);
		mainGUI.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the progress bar, enables location and compass display, and always reloads from the
	 * server; the argument decides whether the following overlay rebuild recentres and zooms or
	 * only re-highlights.
	 */
	protected void doShowFragment(boolean updateAndCenterCurrentSelectedStation) {
		this.updateAndCenterCurrentSelectedStation = updateAndCenterCurrentSelectedStation;
		progressDialog.setVisibility(View.VISIBLE);
		mainGUI.setVisibility(View.GONE);
		mLocationOverlay.enableMyLocation();
		mLocationOverlay.enableCompass();
		getJourneyStations(true);
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		if (this.mLocationOverlay != null) {
			this.mLocationOverlay.onLocationChanged(location);
		}
	}

	/**
	 * Hiding stops both tasks, closes bubbles and focus, clears the tile cache and location
	 * updates; showing again goes through refresh for a full reload.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (getView() != null) {
			if (hidden) {

				if (geoPointsTask != null) {
					geoPointsTask.cancel(true);
					geoPointsTask = null;
				}

				if (mServerTask != null) {
					mServerTask.cancel(true);
					mServerTask = null;
				}

				if (mToolTipOverlay != null)
					mToolTipOverlay.hideBubble();

				if (mStationsOverlay != null)
					mStationsOverlay.unSetFocusedItem();

				mOSMView.getTileProvider().clearTileCache();

				this.disableLocationManager();
			} else {
				refresh();
			}
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		doShowFragment(true);
	}

	/**
	 * Lets the location overlay keep the map on the user's position until a stop is selected or
	 * centred again.
	 */
	public void centerMe() {
		if (mLocationOverlay != null)
			this.mLocationOverlay.enableFollowLocation();
	}

	/**
	 * Centres on the selected stop at the current zoom and reports the selection.
	 */
	public void centerStationAtIndex() {
		GeoPoint p = this.mGeoPoints.get(selectedStationIndex);
		updateSelectedInstruction();
		mOSMView.getController().setCenter(p);
	}
	
	
	/**
	 * The registered listener wins; otherwise a JourneyMainFragment parent is told directly; with
	 * neither, nothing happens.
	 */
	private void updateSelectedInstruction() { 
		// update the selected instruction
		if(selectedInstructionListener != null)
			selectedInstructionListener.updateSelectedInstruction(selectedStationIndex);
		else if(getParentFragment() instanceof JourneyMainFragment)
			((JourneyMainFragment)getParentFragment()).updateSelectedInstruction(selectedStationIndex);
	}
	
	/**
	 * Centres on the selected stop and, when zoomToSpan is set and the map already has a positive
	 * span, zooms so both neighbours fit. The span on each axis is twice the larger offset to the
	 * previous or next stop: offsets of 10,000 and 4,000 microdegrees in latitude give 20,000. At
	 * the first or last stop the missing neighbour is the stop itself, contributing zero.
	 */
	public void centerCurrentSelectedStation(Boolean zoomToSpan) {
		GeoPoint middle = this.mGeoPoints.get(selectedStationIndex);
		GeoPoint pre, post;
		// update the selected instruction
		
		updateSelectedInstruction();

		// Calculate zoom of pre/post pt
		if (this.selectedStationIndex == 0) {
			pre = middle;
		} else {
			pre = mGeoPoints.get(selectedStationIndex - 1);
		}

		if (this.selectedStationIndex == mGeoPoints.size() - 1) {
			post = middle;
		} else {
			post = mGeoPoints.get(selectedStationIndex + 1);
		}

		mOSMView.getController().setCenter(middle);
		mLocationOverlay.disableFollowLocation();

		// A zero span means the map has not been laid out yet; zooming is then skipped and only
		// the centre is set.
		if (zoomToSpan && mOSMView.getBoundingBox().getLatitudeSpanE6() > 0
				&& mOSMView.getBoundingBox().getLongitudeSpanE6() > 0) {
			int latSpanPre = Math.abs((pre.getLatitudeE6() - middle
					.getLatitudeE6()) * 2);
			int lonSpanPre = Math.abs((pre.getLongitudeE6() - middle
					.getLongitudeE6()) * 2);

			int latSpanPost = Math.abs((post.getLatitudeE6() - middle
					.getLatitudeE6()) * 2);
			int lonSpanPost = Math.abs((post.getLongitudeE6() - middle
					.getLongitudeE6()) * 2);

			mOSMView.getController().zoomToSpan(
					Math.max(latSpanPre, latSpanPost),
					Math.max(lonSpanPre, lonSpanPost));
		}

		updateSelectedStationOnMap();
	}

	public void updateSelectedStationOnMap() {
		mStationsOverlay.setFocusedItem(mItems.get(selectedStationIndex));
		mStationsOverlay.unSetFocusedItem();

		showTextView(R.id.journey_station_name_text_view,
				mStationName.get(selectedStationIndex));
		showTextView(R.id.journey_direction,
				mDirections.get(selectedStationIndex));

		mLocationOverlay.disableFollowLocation();

		updateNavigationArrows();
	}

	/**
	 * At the last stop next is disabled, at the first stop previous is disabled, otherwise both
	 * are enabled. With a single stop the first branch applies, leaving previous enabled.
	 */
	private void updateNavigationArrows() {
		if (selectedStationIndex == mItems.size() - 1) {
			getView().findViewById(R.id.journey_layout_next).setEnabled(
					false);
			getView().findViewById(R.id.journey_layout_previous).setEnabled(
					true);
		} else if (selectedStationIndex == 0) {
			getView().findViewById(R.id.journey_layout_previous).setEnabled(
					false);
			getView().findViewById(R.id.journey_layout_next).setEnabled(
					true);
		} else {
			getView().findViewById(R.id.journey_layout_next).setEnabled(
					true);
			getView().findViewById(R.id.journey_layout_previous).setEnabled(
					true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.journey_layout_previous) {
			// Select previous station
			if (this.selectedStationIndex > 0) {
				this.selectedStationIndex--;
				centerCurrentSelectedStation(true);
				// Clear all opened bubbles
				if (mToolTipOverlay != null)
					mToolTipOverlay.hideBubble();

				updateNavigationArrows();
			}
		} else if (v.getId() == R.id.journey_layout_next) {
			// Select next station
			if (this.selectedStationIndex < mGeoPoints.size() - 1) {
				this.selectedStationIndex++;
				centerCurrentSelectedStation(true);
				// Clear all opened bubbles
				if (mToolTipOverlay != null)
					mToolTipOverlay.hideBubble();

				updateNavigationArrows();
			}
		} else if (v.getId() == R.id.jird_jouney_scout) {
			// Only direction and line are passed to the scout screen, under the keys "direction"
			// and "line".
			Bundle bundle = new Bundle();
			bundle.putString("direction", direction);
			bundle.putString("line", lineId);
			((JourneyMapListener) getBaseListener())
					.openJourneyScout(bundle);
		}
	}

	private RelativeLayout rl = null;

	private AsyncTask<BoundingBoxE6, Void, Void> refreshWorkaroundHelperTask;

	private View progressDialog = null;

	private View mainGUI = null;

	/**
	 * Watches the map's bounding box for a short while and re-centers the
	 * selected station afterwards.
	 */
	private void startRefreshWorkaroundHelperTask() {

		if (refreshWorkaroundHelperTask != null)
		{
			refreshWorkaroundHelperTask.cancel(true);
			refreshWorkaroundHelperTask = null;
		}

		refreshWorkaroundHelperTask = new AsyncTask<BoundingBoxE6, Void, Void>() {

			BoundingBoxE6 bb1 = null;

			@Override
			protected Void doInBackground(BoundingBoxE6... params) {

				bb1 = params[0];

				for (int i = 0; i < 10; i++) {
					publishProgress();
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						break;
					}
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				super.onProgressUpdate(values);
				if (!isCancelled()) {
					BoundingBoxE6 bb2 = mOSMView.getBoundingBox();

					// skip while the map has no valid span yet
					if (mOSMView.getBoundingBox().getLatitudeSpanE6() <= 0)
						return;

					if (bb1.getLatNorthE6() != bb2.getLatNorthE6()
							|| bb1.getLatSouthE6() != bb2.getLatSouthE6()
							|| bb1.getLonEastE6() != bb2.getLonEastE6()
							|| bb1.getLonWestE6() != bb2.getLonWestE6()) {
						bb1 = bb2;

					}

				}
			}

			@Override
			protected void onPostExecute(Void result) {
				// refresh
				centerCurrentSelectedStation(true);
			}

		};
		AsyncUtil.execute(refreshWorkaroundHelperTask, mOSMView.getBoundingBox());
	}

	@Override
	public void onStationSelected(Bundle bundle) {
		// The bubble is closed before the listener switches screens so it is not left open on
		// return.
		mToolTipOverlay.hideBubble();
		((JourneyMapListener) getBaseListener())
				.openDepartureTimesFromJourneyMap(bundle);

	}

	@Override
	public void onFootPathSelected(Bundle footPathDetailBundle) {
		mToolTipOverlay.hideBubble();
		((JourneyMapListener) getBaseListener())
				.openFootpathFromJourneyMap(footPathDetailBundle);
	}

	/**
	 * Called with a hint about the requested time; the request time is reset
	 * to null.
	 */
	@Override
	public void onPastRequestHint(String resultMsg) {
		// Cleared so the next server task is created without a request time.
		requestTime = null;

		CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(
				this.getActivity(), resultMsg);

		mDialogBuilder.showDialog();
	}

	/**
	 * Background lookup of coordinates for each journey station from the station database,
	 * skipping "Betriebshalt" stops so the result lines up with the lists built in
	 * setStationOverlay. Its result is handed to the fragment, which builds the overlays only
	 * while it still has a view.
	 */
	static class GeoPointsTask extends RNVBaseServerTask {

		ArrayList<GeoPoint> mGeoPoints;

		ArrayList<JourneyStation> mJourneyStations;

		public GeoPointsTask(JourneyMapFragment fragment, Context mContext,
				ArrayList<JourneyStation> mStations) {
			super(fragment);
			this.mJourneyStations = mStations;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			((JourneyMapFragment) fragment).mGeoPoints = this.mGeoPoints;
			if (fragment.getView() != null)
				((JourneyMapFragment) fragment).setStationOverlay();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mJourneyStations == null || mJourneyStations.size() <= 0)
				return null;

			StationDBHelper db = new StationDBHelper(appContext);

			this.mGeoPoints = new ArrayList<GeoPoint>();

			for (int i = 0; i < mJourneyStations.size(); i++) {
				if (!mJourneyStations.get(i).getName()
						.equalsIgnoreCase("Betriebshalt")) {
					String stationId = mJourneyStations.get(i).getId();

					// Each stop becomes one GeoPoint from the stored latitude and longitude, in
					// journey order.
					double lon = db.getLongitudeForStationId(stationId);
					double lat = db.getLatitudeForStationId(stationId);
					this.mGeoPoints.add(new GeoPoint(lat, lon));
				}
			}

			return null;
		}

	}

	/**
	 * Navigation callbacks the hosting component must implement; the fragment casts its base
	 * listener to this type before each call.
	 */
	public static interface JourneyMapListener extends BaseFragment.BaseListener {

		public void openDepartureTimesFromJourneyMap(Bundle bundle);

		public void openJourneyScout(Bundle extras);

		public void checkMemorySpace();

		public void openFootpathFromJourneyMap(Bundle footPathDetailBundle);
	}
}
