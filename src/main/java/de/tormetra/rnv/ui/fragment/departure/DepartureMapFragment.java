/*
 * Shows stations from a local database as markers on an osmdroid map and keeps them in step with
 * the area the user is looking at. onActivityCreated builds the map. A helper task then polls
 * until the map has a real size, and initMapSettings places the map from the arguments or around
 * the current location once a location is also available. Zooms, scrolls and a second polling
 * helper that compares bounding boxes request a RefreshTask, which queries stations for the
 * visible box in the background and rebuilds the marker overlay on the UI thread. Pausing or
 * hiding saves the map position to shared preferences, stops location updates and cancels the
 * tasks.
 */
package de.tormetra.rnv.ui.fragment.departure;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.NextStation;
import de.tormetra.rnv.ui.fragment.BaseMapFragment;
import de.tormetra.rnv.util.db.StationDBHelper;
import de.tormetra.rnv.util.map.CircleOverlay;
import de.tormetra.rnv.util.map.ItemizedOverlayWithFocus_DepartureMap;
import de.tormetra.rnv.util.map.MyLocationOverlay_mod;
import de.tormetra.rnv.util.map.RNVInfoWindow;
import de.tormetra.rnv.util.map.ResourceProxyImpl;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class DepartureMapFragment extends BaseMapFragment implements ItemizedOverlayWithFocus_DepartureMap.OverlayDepartureMapInterface, RNVInfoWindow.RNVInfoWindowListener {

    /**
     * Backing list handed to mStationsOverlay at construction; refreshOverlayItems clears it and
     * refills it through the overlay on every refresh.
     */
    private final List<ExtendedOverlayItem> mItems = new ArrayList<ExtendedOverlayItem>();
    public RelativeLayout rl = null;
    /**
     * Becomes true only in refreshGUI; RefreshTask shows the too-many-stations info view only
     * while this is true.
     */
    boolean firstStart = true;
    boolean isInRNVArea = false;
    private RefreshTask mRefreshTask;
    private SharedPreferences mPrefs;
    private ResourceProxy mResourceProxy;
    private ItemizedOverlayWithFocus_DepartureMap<ExtendedOverlayItem> mStationsOverlay;
    /**
     * Holds the ten-tick polling task started by startRefreshWorkaroundHelperTask; a new start
     * cancels the previous one.
     */
    private AsyncTask<BoundingBoxE6, Void, Void> mRefreshWorkaroundHelperTask;
    /**
     * Holds the task that waits for the map to get a non-zero size; it sets isMapViewInitialized.
     */
    private AsyncTask<Void, Void, Void> mWindowFocusHelperTask;
    private AsyncTask<Void, Void, Void> mWaitForScrollFinishedTask;
    private MyLocationOverlay_mod mLocationOverlay = null;
    /**
     * Gate for all station refreshes. Until initMapSettings or zoomToSpanRNVArea sets it, zoom and
     * scroll events do not start any database query.
     */
    private boolean isMappSettingsApplied = false;
    /**
     * Written on the UI thread and read in RefreshTask.doInBackground, hence volatile; true means
     * the visible box has changed since the last query.
     */
    private volatile boolean isChanged = true;
    private boolean isMapViewInitialized = false;
    /**
     * Replaced from the RefreshTask worker thread and from zoomToSpanStations, and read on the UI
     * thread in onPostExecute and refreshOverlayItems.
     */
    private ArrayList<NextStation> mStationsForBB = new ArrayList<NextStation>();
    /**
     * Makes the past-request dialog appear once; showFragment, processDateTimeDialog and
     * changeDepartureTimeFromCallback reset it.
     */
    private Boolean pastRequestHintShown = false;
    private View progressDialog = null;
    private View mainGUI = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two views below switch roles: the progress view is shown until refreshGUI hides it
        // and reveals the main layout.
        View view = inflater.inflate(R.layout.fragment_departuremap, container, false);
        progressDialog = view.findViewById(R.id.RL_progress_dialog);
        mainGUI = view.findViewById(R.id.fragment_departuremap_rl);
        // The request time from the arguments is handed to the station overlay in
        // initStationsOverlay, so it must be read before onActivityCreated runs.
        if (getArguments() != null) {
            requestTime = getArguments().getString("request_time");
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setCustomTitle(getString(R.string.activity_departure));
        super.onActivityCreated(savedInstanceState);
        // Stays visible until refreshGUI runs, so the map is hidden while the location check is
        // pending.
        progressDialog.setVisibility(View.VISIBLE);
        mResourceProxy = new ResourceProxyImpl(getActivity().getApplicationContext());
        // MapView that reports touches as user input
        mOSMView = new MapView(getActivity(), 256 /* tilesize */) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                notifyListenerAboutUserInput();
                return super.onTouchEvent(event);
            }
        };
        // The same preferences file is written by saveMapSettingsToPrefs and read back below and
        // in getSettings.
        mPrefs = getActivity().getSharedPreferences("org.andnav.osm.prefs", Context.MODE_PRIVATE);
        rl = (RelativeLayout) getView()
                .findViewById(R.id.fragment_departuremap_rl);

        mLocationOverlay = new MyLocationOverlay_mod(getActivity(), mOSMView, mResourceProxy);

        mLocationOverlay.enableCompass();
        mOSMView.setBuiltInZoomControls(true);
        mOSMView.setMultiTouchControls(true);
        final MyLocationOverlay_mod l = mLocationOverlay;
        // Lets the location overlay see every touch as a possible tap; returning false leaves the
        // event to the map's own handling.
        mOSMView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                l.onSingleTapConfirmed(event, mOSMView);
                return false;
            }
        });
        // The circle is added before the stations overlay, so station markers are drawn on top of
        // it.
        drawRNVRegion();
        initStationsOverlay();
        rl.addView(mOSMView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Restores the last saved view; defaults are zoom 1 and scroll 0,0 on a first run.
        // initMapSettings may later override this.
        mOSMView.getController().setZoom(mPrefs.getInt("zoomLevel", 1));
        mOSMView.scrollTo(mPrefs.getInt("scrollX", 0), mPrefs.getInt("scrollY", 0));

        // Both events first go through callStationsRefreshTask, which does nothing until the
        // initial map placement is applied. Only zoom counts as user input here; touches are
        // already reported by the MapView subclass.
        mOSMView.setMapListener(new MapListener() {

            @Override
            public boolean onZoom(ZoomEvent evt) {
                callStationsRefreshTask();
                saveMapSettingsToPrefs();
                notifyListenerAboutUserInput();
                return false;
            }

            @Override
            public boolean onScroll(ScrollEvent evt) {
                callStationsRefreshTask();
                saveMapSettingsToPrefs();
                return false;
            }
        });
        // The host activity must implement DepartureMapListener, or this cast throws.
        final DepartureMapListener l2 = (DepartureMapListener) getBaseListener();
        l2.checkMemorySpace();
    }

    private void initStationsOverlay() {
        // Tapping a station marker stops the map from following the location, so the bubble stays
        // in view. Long presses are not consumed. A tap on empty map hides the open bubble before
        // normal handling.
        mStationsOverlay = new ItemizedOverlayWithFocus_DepartureMap<ExtendedOverlayItem>(
                this, mItems, new ItemizedIconOverlay.OnItemGestureListener<ExtendedOverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final ExtendedOverlayItem item) {
                mLocationOverlay.disableFollowLocation();
                return true;
            }

            @Override
            public boolean onItemLongPress(final int index, final ExtendedOverlayItem item) {
                return false;
            }
        }, requestTime, mOSMView) {
            @Override
            public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
                hideBubble();
                return super.onSingleTapUp(event, mapView);
            }

        };

        mStationsOverlay.setFocusItemsOnTap(true);
        mOSMView.getOverlays().add(mStationsOverlay);
    }

    /**
     * Called from map events and helper tasks; requests a refresh only after the first placement,
     * so the start-up zoom does not query a half-laid-out map.
     */
    private void callStationsRefreshTask() {
        Log.i("DepMap", "callStationsRefreshTask: " + isMappSettingsApplied);
        if (isMappSettingsApplied) {
            callStationsRefreshTask(true);
        }
    }

    /**
     * Setting the flag first matters. If a task is already running, its loop or its onPostExecute
     * sees the flag and queries again, so no second task is started in parallel.
     */
    private void callStationsRefreshTask(boolean changedFlag) {
        isChanged = changedFlag;
        if (mRefreshTask == null
                || mRefreshTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            Log.i("DepMap", "refresh started");
            mRefreshTask = new RefreshTask();
            AsyncUtil.execute(mRefreshTask);
        }
    }

    /**
     * Runs the station query for the current map box off the UI thread and then rebuilds the
     * markers on it.
     */
    private class RefreshTask extends
            AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.i("DepMap", String.valueOf(isChanged));
            // The flag is cleared just before the query, so a scroll during the query sets it
            // again and the loop runs once more with the new box. An all-zero coordinate means the
            // map has no size yet, so the loop retries.
            while (isChanged) {
                if (mOSMView != null) {
                    BoundingBoxE6 bb = mOSMView.getBoundingBox();
                    // Converts the E6 integers to degrees, e.g. a north edge of 49500000 becomes
                    // 49.5.
                    final double scale = 1e6;
                    double lat_max = bb.getLatNorthE6() / scale;
                    double lat_min = bb.getLatSouthE6() / scale;
                    double lon_max = bb.getLonEastE6() / scale;
                    double lon_min = bb.getLonWestE6() / scale;
                    if (lat_max != 0 && lat_min != 0 && lon_max != 0 && lon_min != 0) {
                        isChanged = false;
                        mStationsForBB = new StationDBHelper(getActivity()).getNextStations(lat_min, lat_max, lon_min, lon_max);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
            super.onPostExecute(v);
            final View view1 = getView();
            if (view1 != null) {
                final View info = view1.findViewById(R.id.fragment_departuremap_info);
                // The click listener is reattached on every run; the view only appears when the
                // box holds more than 50 stations, matching the limit in refreshOverlayItems.
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(getActivity(), getString(R.string.msg_too_many_stations_50));
                        mDialogBuilder.showDialog();
                    }
                });
                if (mStationsForBB != null && mStationsForBB.size() > 50 && isInRNVArea) {
                    info.setVisibility(View.VISIBLE);
                } else {
                    info.setVisibility(View.GONE);
                }
                refreshOverlayItems();
                mOSMView.invalidate();
                // A change that came in after the loop ended is picked up by a new task here,
                // since this task still counts as running until this method returns.
                if (isChanged) {
                    mRefreshTask = new RefreshTask();
                    AsyncUtil.execute(mRefreshTask);
                }
            } else {
                Log.e("DepartureMapFragment", "RefreshTask.onPostExecute: view not availabe");
            }
        }
    }

    /**
     * Adds a fixed circle of radius 40000 around a fixed center point as a map overlay.
     * zoomToSpanRNVArea uses the same center and radius.
     */
    public void drawRNVRegion() {
        Location center = new Location("RNV");
        center.setLatitude(49.4871708333333);
        center.setLongitude(8.4656558333333);
        CircleOverlay rnvAreaOverlay = new CircleOverlay(getActivity(), mOSMView, center, 40000.0);
        mOSMView.getOverlays().add(rnvAreaOverlay);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("DepartureMapFragment", "onHiddenChanged: " + hidden);
        if (getView() != null) {
            if (hidden) {
                saveMapSettingsToPrefs();
                mStationsOverlay.unSetFocusedItem();
                mStationsOverlay.hideBubble();
                // Clearing the flag makes a running RefreshTask loop stop after its current pass.
                isChanged = false;
                if (mLocationOverlay != null) {
                    mLocationOverlay.disableMyLocation();
                    mLocationOverlay.disableCompass();
                }
                cancelAllTasks();
                mOSMView.getTileProvider().clearTileCache();

            } else {
                showFragment(true);
            }
        }
    }

    /**
     * Cancels with interruption, so the helper tasks' sleeps throw and their loops break at once.
     */
    private void cancelAllTasks() {
        if (mRefreshTask != null)
            mRefreshTask.cancel(true);
        if (mRefreshWorkaroundHelperTask != null)
            mRefreshWorkaroundHelperTask.cancel(true);
        if (mWindowFocusHelperTask != null)
            mWindowFocusHelperTask.cancel(true);
        if (mWaitForScrollFinishedTask != null)
            mWaitForScrollFinishedTask.cancel(true);
    }

    /**
     * Writes the keys that onActivityCreated and getSettings read back; commit writes
     * synchronously, so the values are stored when this returns.
     */
    private void saveMapSettingsToPrefs() {
        int zoom = mOSMView.getZoomLevel();
        int scrollX = mOSMView.getScrollX();
        int scrollY = mOSMView.getScrollY();
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("renderer", mOSMView.getTileProvider().getTileSource()
                .name());
        edit.putInt("scrollX", scrollX);
        edit.putInt("scrollY", scrollY);
        edit.putInt("zoomLevel", zoom);
        edit.putBoolean("showLocation", mLocationOverlay.isMyLocationEnabled());
        edit.putBoolean("followLocation", mLocationOverlay.isFollowLocationEnabled());
        edit.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveMapSettingsToPrefs();
        mStationsOverlay.unSetFocusedItem();
        mStationsOverlay.hideBubble();
        // Same cleanup as hiding the fragment: save the view, close the bubble, stop the refresh
        // loop, stop location and compass, and cancel all tasks.
        isChanged = false;
        if (mLocationOverlay != null) {
            mLocationOverlay.disableMyLocation();
            mLocationOverlay.disableCompass();
        }
        cancelAllTasks();
    }

    /**
     * Marks the box as changed so the next refresh queries again. It then starts both polling
     * helpers, which in turn trigger initMapSettings and refreshes once the map has a size.
     */
    public void showFragment(boolean refresh) {
        isChanged = true;
        pastRequestHintShown = false;
        mLocationOverlay.enableCompass();
        mLocationOverlay.enableMyLocation();

        startRefreshWorkaroundHelperTask();
        startWindowFocusHelperTask();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a fragment the user can see starts location updates; the progress view covers the
        // map until refreshGUI runs.
        if (getIsVisibleToUser()) {
            progressDialog.setVisibility(View.VISIBLE);
            mainGUI.setVisibility(View.GONE);
            this.showFragment(true);
        }
    }

    @Override
    public void onDestroyView() {
        if (mRefreshTask != null)
            mRefreshTask.cancel(true);
        if (mRefreshWorkaroundHelperTask != null)
            mRefreshWorkaroundHelperTask.cancel(true);
        if (mWindowFocusHelperTask != null)
            mWindowFocusHelperTask.cancel(true);
        if (mWaitForScrollFinishedTask != null)
            mWaitForScrollFinishedTask.cancel(true);
        // The map view is removed from the layout and the field is nulled after the tile cache is
        // cleared; later code that uses mOSMView needs a new view from onActivityCreated.
        mOSMView.getTileProvider().clearTileCache();
        rl = (RelativeLayout) this.getView().findViewById(R.id.fragment_departuremap_rl);
        rl.removeView(mOSMView);
        mOSMView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
        } catch (final Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {

        }
    }

    @Override
    protected void checkCurrentLocation() {
        super.checkCurrentLocation();
        initMapSettings();
    }

    protected void onMapViewInitialized() {
        initMapSettings();
    }

    /**
     * Runs once: the three conditions hold together only after the map has a size and a location
     * is known. Arguments holding all three view keys restore that view and follow mode. Otherwise
     * the map zooms to at least five stations around the location and follows it.
     */
    private void initMapSettings() {
        Log.i("DepMap", "callStationsRefreshTask initMapSettings");
        if (!isMappSettingsApplied && isMapViewInitialized && mLocationAvailable) {
            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("zoomLevel") && arguments.containsKey("scrollX") && arguments.containsKey("scrollY")) {

                int zoom = arguments.getInt("zoomLevel", 1);
                int scrollX = arguments.getInt("scrollX", 0);
                int scrollY = arguments.getInt("scrollY", 0);
                mOSMView.getController().setZoom(zoom);
                mOSMView.scrollTo(scrollX, scrollY);

                if (arguments.getBoolean("followLocation", true)) {
                    mLocationOverlay.enableFollowLocation();
                } else {
                    mLocationOverlay.disableFollowLocation();
                }

            } else {
                zoomToSpanStations(600, 5);
                mLocationOverlay.enableFollowLocation();
            }
            // Set before the refresh call, because callStationsRefreshTask ignores requests while
            // this is false.
            isMappSettingsApplied = true;
            callStationsRefreshTask();
        }
    }

    /**
     * Rebuilds the markers from mStationsForBB. Up to 50 stations become markers. Above that the
     * overlay is emptied and any open bubble is closed, so a crowded area shows no markers.
     */
    private void refreshOverlayItems() {
        // The location overlay is taken out and added back at the end, so it stays last in the
        // overlay list and is drawn above the station markers.
        mOSMView.getOverlays().remove(mLocationOverlay);
        mItems.clear();
        if (mStationsForBB.size() <= 50) {

            for (NextStation station : mStationsForBB) {
                final String mClipText = station.getStationName();
                String snippetText = station.getLines();
                if (snippetText != null) {
                    snippetText = getString(R.string.text_station_lines) + " " + snippetText;
                } else {
                    snippetText = "";
                }
                // The snippet joins the lines text and the please-wait text with an ampersand; a
                // station without lines gives an empty first part.
                snippetText = snippetText + "&" + getString(R.string.text_please_wait);
                final double lat = station.getLatitude();
                final double lon = station.getLongitude();
                // The item title packs name and id with a comma, e.g. name Hbf and id 123 give
                // "Hbf,123"; the station object itself is kept as the related object.
                String startIdAndName = mClipText + "," + station.getStationId();
                ExtendedOverlayItem item = new ExtendedOverlayItem(startIdAndName, snippetText, new GeoPoint(lat, lon));
                item.setMarker(getResources().getDrawable(R.drawable.icon_station));
                item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                item.setRelatedObject(station);
                mStationsOverlay.addItem(item);
            }
        } else if (mStationsForBB.size() > 50) {
            mStationsOverlay.unSetFocusedItem();
            mStationsOverlay.hideBubble();
        }
        mStationsOverlay.populateItems();
        mOSMView.getOverlays().add(mLocationOverlay);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared before inflating, so only this fragment's departure items are shown.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.departure, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // change time action
            case R.id.menu_iteration:
                // The focus is cleared before the dialog opens, so no bubble stays open while the
                // time is changed.
                mStationsOverlay.unSetFocusedItem();
                openDateTimeDialog();
                handled = true;
                break;

            case R.id.item_centerOnMap:
                mLocationOverlay.enableFollowLocation();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void refreshGUI() {
        super.refreshGUI();
        // Reaching refreshGUI marks the user as inside the area, which enables the
        // too-many-stations info view, and swaps the progress view for the map.
        isInRNVArea = true;
        progressDialog.setVisibility(View.GONE);
        mainGUI.setVisibility(View.VISIBLE);
    }

    @Override
    public void showErrorMessage() {
        // After the dialog, the host switches to the stations tab, because the map cannot be
        // placed without a location.
        CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(getActivity(), getString(R.string.msg_location_unavailable));
        mDialogBuilder.showDialog();
        ((DepartureMapListener) getBaseListener()).changeToStationsTab();
    }

    @Override
    protected void showNotInRNVMessage() {
        CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(getActivity(), getString(R.string.msg_location_not_in_rnv));
        mDialogBuilder.showDialog();
        ((DepartureMapListener) getBaseListener()).changeToStationsTab();
    }

    /**
     * Fallback view when no location is known: the map centers on the fixed point and zooms to a
     * box about 40000 north, south, east and west of it. It marks the settings as applied itself.
     */
    private void zoomToSpanRNVArea() {
        Location center = new Location("RNV");
        center.setLatitude(49.4871708333333);
        center.setLongitude(8.4656558333333);
        BoundingBoxE6 bb = getBoundingBoxForRadius(new GeoPoint(center), 40000);
        mOSMView.getController().setCenter(new GeoPoint(center));
        mOSMView.zoomToBoundingBox(bb);
        isMappSettingsApplied = true;
    }

    /**
     * Fits the view to the area around the current location. It starts from a box of half
     * minRadius in each direction and widens it to the map's aspect ratio. If fewer than
     * minNumberOfStations fall inside, it uses the database's larger half-spans instead.
     */
    private void zoomToSpanStations(double minRadius, int minNumberOfStations) {
        Location currentLocation = getCurrentLocation();
        if (currentLocation != null) {
            BoundingBoxE6 bb = getBoundingBoxForRadius(new GeoPoint(currentLocation), minRadius / 2);
            final double scale = 1e6;
            double lat_max = bb.getLatNorthE6() / scale;
            double lat_min = bb.getLatSouthE6() / scale;
            double lon_max = bb.getLonEastE6() / scale;
            double lon_min = bb.getLonWestE6() / scale;
            BoundingBoxE6 mapViewBB = mOSMView.getBoundingBox();
            // Widens the narrower axis so the box matches the screen shape. With a lon span of
            // 2000000 and a lat span of 1000000 the ratio is 2, and a 0.008 degree longitude span
            // becomes 0.016 around the same center.
            final double aspectRatio = ((double) mapViewBB.getLongitudeSpanE6()) / (double) mapViewBB.getLatitudeSpanE6();
            if (aspectRatio > 1) {
                final double newLongitudeSpan = (lon_max - lon_min) * aspectRatio;
                final double lonCenter = (lon_min + lon_max) / 2;
                lon_min = lonCenter - newLongitudeSpan / 2;
                lon_max = lonCenter + newLongitudeSpan / 2;

            } else {
                // For ratio 0.5, a 0.0054 degree latitude span becomes 0.0108, keeping the center.
                final double newLatitudeSpan = (lat_max - lat_min) / aspectRatio;
                final double latCenter = (lat_min + lat_max) / 2;
                lat_min = latCenter - newLatitudeSpan / 2;
                lat_max = latCenter + newLatitudeSpan / 2;

            }

            mStationsForBB = new StationDBHelper(getActivity()).getNextStations(lat_min, lat_max, lon_min, lon_max);
            // if number of stations requested is to low, use max spaned bb
            if (mStationsForBB.size() < minNumberOfStations) {
                // The result is read as half-spans in degrees: index 0 for latitude and index 1
                // for longitude, each applied both ways from the current location.
                double[] maxBB = new StationDBHelper(getActivity()).getMaxBoundingBox(currentLocation, minNumberOfStations);
                lon_min = currentLocation.getLongitude() - maxBB[1];
                lon_max = currentLocation.getLongitude() + maxBB[1];
                lat_min = currentLocation.getLatitude() - maxBB[0];
                lat_max = currentLocation.getLatitude() + maxBB[0];
            }
            // This BoundingBoxE6 constructor takes north, east, south and west in that order.
            BoundingBoxE6 fitBB = new BoundingBoxE6(lat_max, lon_max, lat_min, lon_min);
            mOSMView.getController()
                    .setCenter(new GeoPoint(currentLocation));
            mOSMView.zoomToBoundingBox(fitBB);
            // The center is set again after zooming, so the map ends up centered on the current
            // location whatever center the zoom call chose.
            mOSMView.getController().setCenter(new GeoPoint(currentLocation));
        } else {
            zoomToSpanRNVArea();
        }
    }

    /**
     * Builds a square-like box whose half-height is the latitude offset of a point radius due
     * north, and whose half-width is the longitude offset of a point radius due east.
     * destinationPoint takes the distance in meters.
     */
    private BoundingBoxE6 getBoundingBoxForRadius(GeoPoint center, double radius) {
        GeoPoint pointLatOffset = center.destinationPoint(radius, 0);
        GeoPoint pointLonOffset = center.destinationPoint(radius, 90);
        int spanLatitude = Math.abs(center.getLatitudeE6() - pointLatOffset.getLatitudeE6());
        int spanLongitude = Math.abs(center.getLongitudeE6() - pointLonOffset.getLongitudeE6());
        int centerLatitude = center.getLatitudeE6();
        int centerLongitude = center.getLongitudeE6();
        return new BoundingBoxE6(centerLatitude + spanLatitude, centerLongitude + spanLongitude, centerLatitude - spanLatitude, centerLongitude - spanLongitude);
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        if (mLocationOverlay != null) {
            mLocationOverlay.onLocationChanged(location);
        }
    }

    /**
     * Passes the request time to the overlay as the super call left it, and allows the
     * past-request hint to appear again.
     */
    @Override
    protected void processDateTimeDialog(int year, int month, int day,
                                         int hours, int minutes) {
        super.processDateTimeDialog(year, month, day, hours, minutes);
        pastRequestHintShown = false;
        mStationsOverlay.changeRequestTime(requestTime);
    }

    public void showPastRequestHint(String text) {

        // The request time is cleared on every call, even when the dialog is not shown again.
        requestTime = null;
        if (!pastRequestHintShown) {
            CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(getActivity(), text);
            mDialogBuilder.showDialog();
            pastRequestHintShown = true;
        }
    }

    @Override
    public Bundle getSettings(Bundle settings) {
        super.getSettings(settings);
        if (mPrefs != null) {
            settings.putInt("scrollX", mPrefs.getInt("scrollX", 0));
            settings.putInt("scrollY", mPrefs.getInt("scrollY", 0));
            settings.putInt("zoomLevel", mPrefs.getInt("zoomLevel", 1));
            settings.putBoolean("followLocation", mPrefs.getBoolean("followLocation", true));
        }
        return settings;
    }

    /**
     * Polls the visible box every 500 ms, ten times, so for about five seconds. This catches map
     * moves that arrive without zoom or scroll events. It cancels any earlier run so only one
     * polls at a time.
     */
    private void startRefreshWorkaroundHelperTask() {
        if (mRefreshWorkaroundHelperTask != null) {
            mRefreshWorkaroundHelperTask.cancel(true);
            mRefreshWorkaroundHelperTask = null;
        }
        mRefreshWorkaroundHelperTask = new AsyncTask<BoundingBoxE6, Void, Void>() {
            BoundingBoxE6 lastBox = null;

            @Override
            protected Void doInBackground(BoundingBoxE6... params) {
                lastBox = params[0];
                int i = 0;
                while (i < 10) {
                    publishProgress();
                    try {
                        Thread.sleep(500);
                        i++;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                // Runs on the UI thread. A refresh is requested only when the map has a non-zero
                // size and at least one edge differs from the last box seen.
                if (!isCancelled()) {
                    BoundingBoxE6 currentBox = mOSMView.getBoundingBox();
                    if (currentBox.getLatitudeSpanE6() > 0
                            && currentBox.getLongitudeSpanE6() > 0
                            && (lastBox.getLatNorthE6() != currentBox.getLatNorthE6()
                            || lastBox.getLatSouthE6() != currentBox
                            .getLatSouthE6()
                            || lastBox.getLonEastE6() != currentBox
                            .getLonEastE6()
                            || lastBox.getLonWestE6() != currentBox
                            .getLonWestE6())) {
                        callStationsRefreshTask();
                        lastBox = currentBox;
                    }
                }
            }
        };
        AsyncUtil.execute(mRefreshWorkaroundHelperTask, mOSMView.getBoundingBox());
    }

    /**
     * Waits up to 20 ticks of 200 ms, about four seconds, for the map to be laid out. The first
     * tick that sees non-zero spans marks it initialized and calls initMapSettings through
     * onMapViewInitialized.
     */
    private void startWindowFocusHelperTask() {
        if (mWindowFocusHelperTask != null) {

            mWindowFocusHelperTask.cancel(true);
            mWindowFocusHelperTask = null;
        }
        mWindowFocusHelperTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                int i = 0;
                // isMapViewInitialized is set on the UI thread in onProgressUpdate, so the loop
                // ends on the next check after that.
                while (!isMapViewInitialized && i < 20) {
                    publishProgress();
                    try {
                        Thread.sleep(200);
                        i++;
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
                    if (!isMapViewInitialized) {
                        if (mOSMView.getBoundingBox()
                                .getLatitudeSpanE6() > 0
                                && mOSMView.getBoundingBox()
                                .getLongitudeSpanE6() > 0) {
                            isMapViewInitialized = true;
                            onMapViewInitialized();
                        }
                    }
                }
            }
        };
        AsyncUtil.execute(mWindowFocusHelperTask);
    }

    @Override
    public void onStationSelected(Bundle bundle) {
        if (mStationsOverlay != null) {
            mStationsOverlay.hideBubble();
            DepartureMapListener l = (DepartureMapListener) getBaseListener();
            l.openDepartureTimesFromDepartureMap(bundle);
        }
    }

    @Override
    public void onFootPathSelected(Bundle bundle) {
        mStationsOverlay.hideBubble();
        ((DepartureMapListener) getBaseListener()).openFootpathFromDepartureMap(bundle);
    }

    @Override
    public void onStationSelected() {
        if (mLocationOverlay != null) {
            mLocationOverlay.disableFollowLocation();
        }
        if (mStationsOverlay != null)
            mStationsOverlay.hideBubble();
    }

    @Override
    public void changeDepartureTimeFromCallback(String newDepartureTime) {
        super.changeDepartureTimeFromCallback(newDepartureTime);
        pastRequestHintShown = false;
        mStationsOverlay.changeRequestTime(requestTime);
    }

    @Override
    public void onPastRequestHint(String message) {
        showPastRequestHint(message);
    }

    /**
     * Must be implemented by the host activity, since getBaseListener is cast to this type for
     * navigation and the memory check.
     */
    public interface DepartureMapListener extends BaseFragment.BaseListener {
        public void changeToStationsTab();

        public void openDepartureTimesFromDepartureMap(Bundle bundle);

        public void openFootpathFromDepartureMap(Bundle bundle);

        public void checkMemorySpace();
    }
}
