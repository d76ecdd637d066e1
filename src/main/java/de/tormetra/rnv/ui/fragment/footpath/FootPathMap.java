/*
 * Shows a walking route to a chosen station on an osmdroid map inside a fragment. Route JSON
 * arrives through setFootPath. It is parsed by MapQuestParser into steps and drawn as path
 * overlays with numbered instruction markers. Meanwhile MapTask loads the destination station from
 * the local database on a background thread and adds its marker and tooltip overlays. The marker
 * taps, the two arrow buttons and the registered SelectedInstructionListenerMap all share the
 * selected instruction index, and the selected marker is highlighted with an orange copy. The
 * order of the map's overlay list decides drawing order, so several methods rebuild that list, and
 * a polling task waits for the map's layout before zooming to the route.
 */
package de.tormetra.rnv.ui.fragment.footpath;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.ixrolor.baselib.ui.routing.RouteStepOverlay;
import de.ixrolor.navigation.types.route.MapQuestParser;
import de.ixrolor.navigation.types.route.Route;
import de.ixrolor.navigation.types.route.RouteStep;
import de.ixrolor.navigation.types.route.RouteStepPoint;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.NextStation;
import de.tormetra.rnv.ui.fragment.BaseMapFragment;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.db.StationDBHelper;
import de.tormetra.rnv.util.map.CircleOverlay;
import de.tormetra.rnv.util.map.ItemizedOverlayWithFocus_FootPathMap;
import de.tormetra.rnv.util.map.MyLocationOverlay_mod;
import de.tormetra.rnv.util.map.RNVInfoWindow;
import de.tormetra.rnv.util.map.ResourceProxyImpl;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * The station and foot-path callbacks from RNVInfoWindowListener are left empty here. The hosting
 * activity's base listener must implement FootPathMapListener, because onActivityCreated casts it.
 */
public class FootPathMap extends BaseMapFragment implements
    View.OnClickListener, RNVInfoWindow.RNVInfoWindowListener {

  // Initializers
  private boolean isMapViewInitialized = false;
  /**
   * Position in the map's overlay list where the station marker overlay belongs. -1 means no route
   * has been drawn since the last clear, so MapTask must not insert that overlay by index.
   */
  private int mInstructionsOverlayIndex = -1;

  // Foot Path Information
  private ArrayList<String> mInstructionStrings;

  // Views
  private RelativeLayout rl = null;

  // Overlays
  private MyLocationOverlay_mod mLocationOverlay;
  /**
   * Focus overlay that shows the station's info bubble. MapTask creates it disabled, and it is
   * enabled only after the plain station marker is tapped.
   */
  private ItemizedOverlayWithFocus_FootPathMap<ExtendedOverlayItem> mStationTooltipOverlay;
  /**
   * Holds the plain station marker built by MapTask. When it already exists, setMapView re-adds it
   * at mInstructionsOverlayIndex.
   */
  private ItemizedIconOverlay<OverlayItem> mInstructionsOverlay;
  private CircleOverlay mRnvAreaOverlay;
  /**
   * Grey numbered markers, one per route step, in step order. The index of an item equals the
   * instruction index used everywhere else.
   */
  ArrayList<OverlayItem> mInstructionItems;
  /**
   * Orange copies of the same markers, built in the same order, so index i in both lists refers to
   * the same step.
   */
  ArrayList<OverlayItem> mInstructionItemsOrange;
  /**
   * Overlay holding only the orange marker of the selected instruction. It is removed and rebuilt
   * on each selection change.
   */
  ItemizedIconOverlay<OverlayItem> orangeMarkerOverlay;

  // Asynctasks
  private MapTask mMapTask;
  /**
   * Polls until the map has a non-empty bounding box. Starting a new one cancels the previous one.
   */
  private AsyncTask<Void, Void, Void> mWindowFocusHelperTask;

  private SharedPreferences mPrefs;
  private ResourceProxy mResourceProxy;

  // Other
  private boolean followMyLocation = true;
  /**
   * When true, the next refreshGUI starts loading the station. setFirstCall sets it again.
   */
  private boolean firstCall = true;
  /**
   * Destination station. MapTask writes it on its background thread, and setMapView, centerRoute
   * and setMeToCenter read it.
   */
  protected NextStation station = null;
  protected String stationId = "";

  // Gui Views
  private View progressDialog = null;
  private View mainGUI = null;

  // Selected instruction
  private int selectedInstruction = 0;

  /**
   * Time in milliseconds of the last accepted instruction-marker tap. Taps within 2100 ms of it
   * are ignored.
   */
  private long lastInstructionClicked = 0;

  /**
   * Receives each change of the selected instruction. setMapView and the arrow handlers call it
   * without a null check, so it must be registered before a route is shown.
   */
  private SelectedInstructionListenerMap listener;

  /**
   * Hosting activity's listener type. checkMemorySpace is called once, at the end of
   * onActivityCreated.
   */
  public static interface FootPathMapListener extends BaseFragment.BaseListener {
    void checkMemorySpace();
  }

  public static interface SelectedInstructionListenerMap {
    void updateSelectedInstruction(int pos);
  }

  public void onRegisterListener(SelectedInstructionListenerMap listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The progress and main views are kept in fields so refreshGUI can swap their visibility
    // later.
    View view = inflater.inflate(R.layout.foot_path_map, container, false);

    progressDialog = view.findViewById(R.id.no_entries_progress_layout);
    mainGUI = view.findViewById(R.id.relative_layout);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setCustomTitle(getString(R.string.activity_foot_path));

    // The progress view stays visible until refreshGUI hides it.
    progressDialog.setVisibility(View.VISIBLE);

    mResourceProxy = new ResourceProxyImpl(getActivity().getApplicationContext());

    // Map preferences
    mPrefs = getActivity().getSharedPreferences("org.andnav.osm.prefs",
        Context.MODE_PRIVATE);

    // OSM MapView
    mOSMView = new MapView(getActivity(), 256);

    // mOSMView, created just above with 256 as its tile size argument, must exist before
    // drawRNVRegion and the location overlay are built from it. It is added to this layout only
    // after its overlays and controls are set.
    rl = (RelativeLayout) getView().findViewById(R.id.relative_layout);

    // Draw RNV Region
    drawRNVRegion();

    // Set location overlay
    mLocationOverlay = new MyLocationOverlay_mod(getActivity().getBaseContext(),
        mOSMView, mResourceProxy);

    // Seeds the overlay with the last known location so it can draw a position before the first
    // update arrives.
    if (getCurrentLocation() != null) {
      mLocationOverlay.setLocation(getCurrentLocation());
    }

    // Each touch on the map is handed to the location overlay's single-tap handler. Returning
    // false lets the map still process the event for panning and zooming.
    mOSMView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        mLocationOverlay.onSingleTapConfirmed(event,
            mOSMView);
        return false;
      }
    });

    mOSMView.setBuiltInZoomControls(true);
    mOSMView.setMultiTouchControls(true);

    // Zoom 15 is the starting level until a route or station load zooms to a span.
    mOSMView.getController().setZoom(15);
    mOSMView.getOverlays().add(mLocationOverlay);
    // Follow mode keeps the map on the user's position until a tap, an arrow press or a finished
    // station load calls disableFollowLocation.
    mLocationOverlay.enableFollowLocation();

    rl.addView(mOSMView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT));

    ((FootPathMapListener) getBaseListener()).checkMemorySpace();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Clearing first removes items added earlier to the shared menu, so only this fragment's items
    // show.
    menu.clear();
    getActivity().getMenuInflater().inflate(R.menu.foot_path_map_activity, menu);
  }

  /**
   * Draws a circular area around the RNV region
   */
  public void drawRNVRegion() {
    // The centre coordinates and the value 40000 are fixed and passed straight to CircleOverlay.
    // The overlay is appended here; setMapView later re-inserts it at index 0 so it draws beneath
    // every other overlay.
    final Location center = new Location("RNV");
    center.setLongitude(8.4656558333333);
    center.setLatitude(49.4871708333333);

    mRnvAreaOverlay = new CircleOverlay(getActivity(), mOSMView, center, 40000);
    mOSMView.getOverlays().add(mRnvAreaOverlay);

  }

  @Override
  public void onPause() {
    super.onPause();

    // Map state is written to the preferences file before location updates are turned off. commit
    // writes synchronously.
    final SharedPreferences.Editor edit = mPrefs.edit();
    edit.putString("renderer", mOSMView.getTileProvider().getTileSource().name());
    edit.putInt("scrollX", mOSMView.getScrollX());
    edit.putInt("scrollY", mOSMView.getScrollY());
    edit.putInt("zoomLevel", mOSMView.getZoomLevel());
    edit.putBoolean("followLocation", followMyLocation);
    edit.commit();

    // These are re-enabled in onResume, but only while the fragment is visible to the user.
    mLocationOverlay.disableMyLocation();
    mLocationOverlay.disableCompass();

    mOSMView.getTileProvider().clearTileCache();
    // Resetting the flag makes the next setMapView wait again for a non-empty bounding box before
    // zooming to the route.
    isMapViewInitialized = false;

    disableLocationManager();
  }

  @Override
  protected void showAskEnableLocationProviderDialog() {
    // Left empty so this screen never asks the user to enable a location provider.
    return;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Location and compass are turned on only while the fragment is visible; a hidden fragment
    // keeps them off.
    if (getIsVisibleToUser()) {
      this.mLocationOverlay.enableMyLocation();
      this.mLocationOverlay.enableCompass();

      // Restores the tile source saved in onPause by its name, falling back to osmdroid's default
      // source.
      final String rendererName = mPrefs.getString("renderer",
          TileSourceFactory.DEFAULT_TILE_SOURCE.name());

      // An unknown saved name makes getTileSource throw IllegalArgumentException. That is ignored,
      // and the current tile source stays.
      try {
        final ITileSource renderer = TileSourceFactory.getTileSource(rendererName);
        mOSMView.setTileSource(renderer);
      } catch (final IllegalArgumentException ignore) {
      }

    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // cancel(true) makes AsyncTask skip onPostExecute, so a still-running station load does not
    // add overlays to a map being torn down.
    if ((mMapTask != null)) {
      mMapTask.cancel(true);
      mMapTask = null;
    }

    // The map view is detached and its tiles and overlays released, but the MapView object stays
    // in the field.
    rl = (RelativeLayout) getView().findViewById(R.id.relative_layout);
    rl.removeView(mOSMView);

    // Clean up map tiles from memory
    mOSMView.getTileProvider().clearTileCache();

    mOSMView.getOverlays().clear();

  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    // Hiding drops cached tiles, stops the location manager and resets the layout flag. Showing
    // again only asks for fresh location info.
    if (hidden) { // hide Fragment
      isMapViewInitialized = false;
      mOSMView.getTileProvider().clearTileCache();
      disableLocationManager();

    } else { // back to fragment
      refreshLocationInfo();
    }
  }

  @Override
  protected void showNotInRNVMessage() {
    // Instead of showing a message, an out-of-area result still brings up the map through
    // refreshGUI.
    refreshGUI();
  }

  public void setFootPath(String footPath) {
    updateRoute(footPath);
  }

  public void setFirstCall() {
    // Makes the next refreshGUI clear the overlays and load the station again.
    this.firstCall = true;
  }

  @Override
  protected void refreshGUI() {
    super.refreshGUI();

    // Hide progress view
    progressDialog.setVisibility(View.GONE);

    mainGUI.setVisibility(View.VISIBLE);

    // Station loading starts only on the first refresh after creation or after setFirstCall, so
    // repeated refreshes do not restart MapTask or clear the overlays.
    if (firstCall) {
      firstCall = false;
      showStation();
    }

    ((ImageView) getView().findViewById(R.id.ib_left)).setOnClickListener(this);
    ((ImageView) getView().findViewById(R.id.ib_right)).setOnClickListener(this);
  }

  /** Updates the map view with the foot path **/
  public void updateRoute(String footPath) {

    // A null route string is ignored and leaves the map and selection unchanged. Any other value
    // resets the selection to the first instruction before parsing.
    if (footPath != null) {

      selectedInstruction = 0;

      JSONObject rt = null;
      // A parse failure leaves rt null and shows the server-problem text in the no-entries view.
      try {
        rt = new JSONObject(footPath);
      } catch (JSONException e) {
        e.printStackTrace();
        showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(R.string.msg_server_problem_footpath));
      }

      if (rt != null) {
        try {

          // routeOK decides from the JSON whether a usable route is present; only then is the
          // route built and drawn.
          if (MapQuestParser.routeOK(rt)) {
            setMapView(MapQuestParser.getRouteFromJSON(rt));

          } else {
            showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(R.string.msg_server_problem_footpath));
          }

        } catch (JSONException e) {
          e.printStackTrace();
          showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(R.string.msg_server_problem_footpath));
        }

      } else {
        showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(R.string.msg_server_problem_footpath));
      }
    }
  }

  @Override
  public void onLocationChanged(Location location) { // Forwards location
    // updates to the location overlay
    super.onLocationChanged(location);
    // Updates that arrive before onActivityCreated builds the overlay are handled only by the
    // superclass.
    if ((mLocationOverlay != null)) {

      mLocationOverlay.onLocationChanged(location);
    }
  }

  @Override
  public void onStationSelected(Bundle info) {
  }

  @Override
  public void onFootPathSelected(Bundle info) {
  }

  @Override
  public void onPastRequestHint(String pastRequest) {
    // Shows the past-request text in the app's custom dialog.
    final CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(getActivity(),
        pastRequest);
    mDialogBuilder.showDialog();
  }

  public void centerMe() {
    // Turns follow mode back on, undoing the disableFollowLocation calls made by taps, selection
    // changes and the station load.
    if ((mLocationOverlay != null)) {
      mLocationOverlay.enableFollowLocation();
    }
  }

  public void setStationId(String selectedStationId) {
    // Only stored here; MapTask reads it the next time showStation runs.
    stationId = selectedStationId;
  }

  private void showStation() {

    // Clear any existing items in the overlay
    mOSMView.getOverlays().clear();
    // Marks the station overlay slot as unknown. A MapTask that finishes before a route is drawn
    // then skips inserting the station marker, and setMapView adds it when the route arrives.
    mInstructionsOverlayIndex = -1;

    // Load the station on a background thread
    if ((mMapTask == null) || (mMapTask.getStatus() == AsyncTask.Status.FINISHED)) {
      // A task starts only if none exists or the previous one has finished. While one is still
      // running, this call only clears the overlays.
      mMapTask = new MapTask(this, stationId);
      AsyncUtil.execute(mMapTask);

    }

  }

  public void setMeToCenter() {
    // Without a known user position there is nothing to centre on.
    if (this.getCurrentLocation() == null) {
      return;
    }
    // A zero latitude or longitude span means the map has no visible area yet; the method then
    // only logs a warning.
    if (this.mOSMView.getBoundingBox().getLatitudeSpanE6() != 0
        && this.mOSMView.getBoundingBox().getLongitudeSpanE6() != 0) {

      double lat = this.station.getLatitude();
      double lon = this.station.getLongitude();

      // Each span is twice the distance between station and user in micro-degrees, so centring on
      // the user keeps the station inside the view. Example: a station 0.25 degrees north of the
      // user gives 250000 * 2 = 500000.
      final int latSpan = (int) Math
          .abs((lat - this.getCurrentLocation().getLatitude()) * 1E6) * 2;
      final int lonSpan = (int) Math
          .abs((lon - this.getCurrentLocation().getLongitude()) * 1E6) * 2;
      final GeoPoint me = new GeoPoint(this.getCurrentLocation().getLatitude(),
          this.getCurrentLocation().getLongitude());
      mOSMView.getController().zoomToSpan(latSpan, lonSpan);
      mOSMView.getController().setCenter(me);
    } else
      Log.w("Foot_Path_Map", "setMeToCenter: map view is empty");
  }

  public void setMapView(final Route jsonRoute) {
    // The last step is dropped and the station coordinate is appended to the new last step, so the
    // drawn path ends at the station. The route needs at least two steps, since the first and last
    // steps are read afterwards.
    jsonRoute.getSteps().removeLast();
    mOSMView.getOverlays().clear();

    // Append station points to LastRouteStep; a route that comes before MapTask has read the
    // station reads it here.
    if (station == null) {
      station = new StationDBHelper(getActivity()).getNextStation(stationId);
    }
    double latitude = station.getLatitude();
    double longitude = station.getLongitude();

    final RouteStepPoint endPoint = new RouteStepPoint(latitude, longitude);
    jsonRoute.getSteps().get(jsonRoute.getSteps().size() - 1).appendPoint(endPoint);

    // Create Route overlay-------------------------------

    final ArrayList<PathOverlay> RouteStepOverlayList = new ArrayList<PathOverlay>();

    // Sets the route steps points to overlay Objects
    for (final RouteStep singleStep : jsonRoute.getSteps()) {
      // One path overlay per step. A step with a single point yields an empty overlay.
      RouteStepOverlayList.add(createRouteOverlay(getActivity().getApplicationContext(),
          singleStep));
    }

    // Place created overlays into the Map view

    for (final PathOverlay pathOverlay : RouteStepOverlayList) {
      mOSMView.getOverlays().add(pathOverlay);
    }

    // Create Location overlays----------------------------

    final ArrayList<OverlayItem> overlayItemArray = new ArrayList<OverlayItem>();
    // Set start destination
    RouteStep startRouteStep = jsonRoute.getSteps().getFirst();
    // The start marker sits at the first point of the first step.
    GeoPoint temp = new GeoPoint(startRouteStep.getFirstPoint().getLatitude(),
        startRouteStep.getFirstPoint().getLongitude());

    OverlayItem start = new OverlayItem(null, null, temp);
    start.setMarker(getResources().getDrawable(R.drawable.marker_start));

    // Add to overlay array
    overlayItemArray.add(start);

    // Recorded before the station marker overlay is appended, this is the slot MapTask inserts
    // into when it finishes after the route. When that overlay already exists, it is placed there
    // now.
    mInstructionsOverlayIndex = mOSMView.getOverlays().size();
    if (mInstructionsOverlay != null)
      mOSMView.getOverlays().add(mInstructionsOverlay);

    final Bitmap bm = BitmapFactory.decodeResource(getResources(),
        R.drawable.circle_grey).copy(Bitmap.Config.ARGB_8888, true);

    // One white text paint draws the step numbers onto both marker sets.
    final Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.WHITE);
    paint.setTextSize(15);

    // Create start destination overlay
    ItemizedIconOverlay<OverlayItem> startDestinationOverlay = new ItemizedIconOverlay<OverlayItem>(
        overlayItemArray,
        new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
          @Override
          public boolean onItemSingleTapUp(int index, OverlayItem item) {
            return false;
          }

          @Override
          public boolean onItemLongPress(int index, OverlayItem item) {
            return false;
          }
        }, new DefaultResourceProxyImpl(getActivity().getApplicationContext()));

    // All three lists are rebuilt for each route, so indexes from an earlier route are no longer
    // valid after this point.
    mInstructionItems = new ArrayList<OverlayItem>();
    mInstructionItemsOrange = new ArrayList<OverlayItem>();
    mInstructionStrings = new ArrayList<String>();
    // Step numbers start at 1, while list indexes start at 0.
    int count = 1;
    // Create instruction overlay
    for (final RouteStep singleStep : jsonRoute.getSteps()) {
      mInstructionStrings.add(singleStep.getInstruction());

      // Create overlay item
      GeoPoint tempGeoPoint = new GeoPoint(
          singleStep.getFirstPoint().getLatitude(), singleStep.getFirstPoint()
              .getLongitude());
      OverlayItem item = new OverlayItem(singleStep.getInstruction(),
          singleStep.getInstruction(), tempGeoPoint);

      // Draw in image in overlay item
      Bitmap bm_temp = BitmapFactory.decodeResource(getResources(),
          R.drawable.circle_grey).copy(Bitmap.Config.ARGB_8888, true);

      // Each marker gets its own mutable copy of the grey circle, so the number drawn on it stays
      // on that marker only.
      Canvas c = new Canvas(bm_temp);
      String temp_num = "";
      // Numbers 1 to 99 are drawn as digits. From 100 on, the fixed label "1.." is drawn instead.
      if (count < 10) {
        temp_num = String.valueOf(count);
      } else if (count > 99) {
        temp_num = "1..";
      } else {
        temp_num = String.valueOf(count);
      }
      final int widthNumber = (int) paint.measureText(temp_num);
      // Centres the text horizontally: a 40-pixel bitmap with text 8 pixels wide gives (40 - 8) /
      // 2 = 16. The baseline sits 5 pixels below the vertical middle.
      final int offsetHorizontal = (bm_temp.getWidth() - widthNumber) / 2;
      c.drawText(temp_num, offsetHorizontal, bm_temp.getHeight() / 2 + 5, paint);

      BitmapDrawable bd = new BitmapDrawable(getResources(), bm_temp);
      item.setMarker(bd);
      // A centre hotspot puts the circle's middle on the step's first point.
      item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

      mInstructionItems.add(item);
      count++;
    }

    // A second pass builds the orange variants in the same order and with the same numbering, so
    // each index matches its grey twin.
    count = 1;
    for (final RouteStep singleStep : jsonRoute.getSteps()) {

      // Create overlay item
      GeoPoint tempGeoPoint = new GeoPoint(
          singleStep.getFirstPoint().getLatitude(), singleStep.getFirstPoint()
              .getLongitude());
      OverlayItem item = new OverlayItem(singleStep.getInstruction(),
          singleStep.getInstruction(), tempGeoPoint);

      // Draw in image in overlay item
      Bitmap bm_temp = BitmapFactory.decodeResource(getResources(),
          R.drawable.circle_orange).copy(Bitmap.Config.ARGB_8888, true);

      Canvas c = new Canvas(bm_temp);
      String temp_num = "";
      if (count < 10) {
        temp_num = String.valueOf(count);
      } else if (count > 99) {
        temp_num = "1..";
      } else {
        temp_num = String.valueOf(count);
      }
      final int widthNumber = (int) paint.measureText(temp_num);
      final int offsetHorizontal = (bm_temp.getWidth() - widthNumber) / 2;
      c.drawText(temp_num, offsetHorizontal, bm_temp.getHeight() / 2 + 5, paint);

      BitmapDrawable bd = new BitmapDrawable(getResources(), bm_temp);
      item.setMarker(bd);
      item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

      // Stored only; an orange item is shown through orangeMarkerOverlay once its index is
      // selected.
      mInstructionItemsOrange.add(item);
      count++;
    }

    ItemizedIconOverlay<OverlayItem> instructionOverlay = new ItemizedIconOverlay<OverlayItem>(
        mInstructionItems,
        new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
          @Override
          public boolean onItemSingleTapUp(int index, OverlayItem item) {
            // Taps within 2100 ms of the last accepted one are ignored. An accepted tap shows the
            // step text, stops follow mode, highlights the marker, tells the listener and updates
            // the arrows.
            if (System.currentTimeMillis() - lastInstructionClicked > 2100) {
              Toast toast = Toast.makeText(getActivity(),
                  mInstructionStrings.get(index), Toast.LENGTH_SHORT);
              toast.show();

              mLocationOverlay.disableFollowLocation();
              updateSelectedInstruction(index);
              listener.updateSelectedInstruction(index);
              lastInstructionClicked = System.currentTimeMillis();
              updateNavigationArrows();

            }

            // Returning false reports the tap as not handled, so other overlays can still react to
            // it.
            return false;
          }

          @Override
          public boolean onItemLongPress(int index, OverlayItem item) {
            return false;
          }
        }, new DefaultResourceProxyImpl(getActivity().getApplicationContext()));

    // Set created Instruction Overlay
    mOSMView.getOverlays().add(instructionOverlay);
    // The start marker overlay is added after the instruction overlay, so it draws on top of it.
    mOSMView.getOverlays().add(startDestinationOverlay);

    // Move to first element
    centerCurrentSelectedInstruction(false);
    // The selection is 0 here because updateRoute reset it. The map centres on the first step
    // without changing zoom, and then the listener is told.
    listener.updateSelectedInstruction(selectedInstruction);

    // Switch order of following two lines with care!
    mOSMView.getOverlays().add(0, mRnvAreaOverlay);
    // Inserting the area overlay at index 0 shifts every overlay already in the list up by one.
    // The location overlay is appended after the route, so it draws above it.
    mOSMView.getOverlays().add(mLocationOverlay);

    // The tooltip overlay exists only after MapTask has finished once. It is re-added last so its
    // bubble draws above the route.
    if (mStationTooltipOverlay != null) {
      this.mOSMView.getOverlays().add(mStationTooltipOverlay);
    }

    // If the map is already laid out, the route is zoomed to now; otherwise the helper task polls
    // until it is.
    if (isMapViewInitialized) {
      centerRoute(jsonRoute);

    } else {

      startWindowFocusHelperTask(jsonRoute);
    }

  }

  public void centerRoute(Route jsonRoute) {

    // Zooms to twice the extent between the route's first point and the station, without moving
    // the centre. Example: a first point 1000 micro-degrees south and 500 west of the station
    // gives spans 2000 and 1000.
    RouteStep firstOfWalk = jsonRoute.getSteps().getFirst();
    GeoPoint firstGeoPoint = new GeoPoint(firstOfWalk.getFirstPoint()
        .getLatitude(), firstOfWalk.getFirstPoint().getLongitude());
    GeoPoint LastgeoPoint = new GeoPoint(station.getLatitude(), station.getLongitude());

    final int latSpan = Math.abs(((firstGeoPoint.getLatitudeE6() - LastgeoPoint
        .getLatitudeE6()) * 2));
    final int lonSpan = Math.abs(((firstGeoPoint.getLongitudeE6() - LastgeoPoint
        .getLongitudeE6()) * 2));
    mOSMView.getController().zoomToSpan(latSpan, lonSpan);
  }

  public void updateSelectedInstrutionFromCallback(int pos) {
    // Negative positions fall back to 0. Before a route exists, only the index is stored, and
    // updateRoute's reset to 0 replaces it. Unlike the tap and arrow handlers, this path does not
    // call the listener back.
    selectedInstruction = pos >= 0 ? pos : 0;
    if (mInstructionItems != null) {
      centerCurrentSelectedInstruction(true);
    }
  }

  public void updateSelectedInstruction(int pos) {
    // pos must be a valid index into mInstructionItemsOrange, which setMapView fills.
    selectedInstruction = pos;

    // Delete old orangeOverlay
    mOSMView.getOverlays().remove(orangeMarkerOverlay);

    // Create orangeOverlay
    ArrayList<OverlayItem> item_temp = new ArrayList<OverlayItem>();
    // A one-item overlay with the orange copy replaces the previous highlight. It is appended last
    // so it draws above the grey markers.
    item_temp.add(mInstructionItemsOrange.get(selectedInstruction));
    orangeMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(item_temp,
        new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
          @Override
          public boolean onItemSingleTapUp(int index, OverlayItem item) {
            return false;
          }

          @Override
          public boolean onItemLongPress(int index, OverlayItem item) {
            return false;
          }
        }, new DefaultResourceProxyImpl(getActivity().getApplicationContext()));

    mOSMView.getOverlays().add(orangeMarkerOverlay);

  }

  private void updateNavigationArrows() {
    try {
      // Left is disabled at the first instruction and right at the last. With a single instruction
      // the first branch matches and right stays enabled, while onClick's bound check keeps the
      // index at 0.
      if (selectedInstruction == 0) {
        getView().findViewById(R.id.ib_left).setEnabled(false);
        getView().findViewById(R.id.ib_right).setEnabled(true);
      } else if (selectedInstruction == mInstructionItems.size() - 1) {
        getView().findViewById(R.id.ib_right).setEnabled(false);
        getView().findViewById(R.id.ib_left).setEnabled(true);
      } else {
        getView().findViewById(R.id.ib_right).setEnabled(true);
        getView().findViewById(R.id.ib_left).setEnabled(true);
      }
    } catch (Exception e) {
      // This can happen if updateNavigationArrows() is called before those
      // views have been set up
    }
  }

  public void centerCurrentSelectedInstruction(Boolean withZoom) {
    // Variables
    GeoPoint pre;
    GeoPoint middle;
    GeoPoint post;

    // The zoom span covers the larger distance from the selected marker to its previous or next
    // marker, doubled so both stay in view when the map is centred on it. At either end the
    // missing neighbour is the marker itself, which gives a zero span on that side.
    middle = mInstructionItems.get(selectedInstruction).getPoint();
    if (selectedInstruction == 0) {
      pre = middle;
    } else {
      pre = mInstructionItems.get(selectedInstruction - 1).getPoint();
    }
    if (selectedInstruction == mInstructionItems.size() - 1) {
      post = middle;
    } else {
      post = mInstructionItems.get(selectedInstruction + 1).getPoint();
    }

    // Example: a previous marker 300 micro-degrees north and a next one 800 south give latitude
    // spans 600 and 1600, so 1600 is used.
    int latSpanPre = Math.abs(((pre.getLatitudeE6() - middle.getLatitudeE6()) * 2));
    int lonSpanPre = Math
        .abs(((pre.getLongitudeE6() - middle.getLongitudeE6()) * 2));
    int latSpanPost = Math
        .abs(((post.getLatitudeE6() - middle.getLatitudeE6()) * 2));
    int lonSpanPost = Math.abs(((post.getLongitudeE6() - middle.getLongitudeE6()) * 2));

    // Each explicit selection stops follow mode, so location updates do not move the map away from
    // the chosen step.
    mLocationOverlay.disableFollowLocation();
    if (withZoom) {
      mOSMView.getController().zoomToSpan(Math.max(latSpanPre, latSpanPost),
          Math.max(lonSpanPre, lonSpanPost));
    }
    mOSMView.getController().setCenter(middle);

    // Delete old orangeOverlay
    mOSMView.getOverlays().remove(orangeMarkerOverlay);

    // Create orangeOverlay
    ArrayList<OverlayItem> item_temp = new ArrayList<OverlayItem>();
    // Same highlight rebuild as in updateSelectedInstruction.
    item_temp.add(mInstructionItemsOrange.get(selectedInstruction));
    orangeMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(item_temp,
        new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
          @Override
          public boolean onItemSingleTapUp(int index, OverlayItem item) {
            return false;
          }

          @Override
          public boolean onItemLongPress(int index, OverlayItem item) {
            return false;
          }
        }, new DefaultResourceProxyImpl(getActivity().getApplicationContext()));
    mOSMView.getOverlays().add(orangeMarkerOverlay);

    updateNavigationArrows();

  }

  private PathOverlay createRouteOverlay(final Context ctx, RouteStep rs) {

    // Each step gets its own path overlay in the route colour, with anti-aliasing.
    RouteStepOverlay pathOverlay = new RouteStepOverlay(getActivity()
        .getResources().getColor(R.color.pathColor), ctx);

    final Paint tmp_paint = pathOverlay.getPaint();
    tmp_paint.setAntiAlias(true);
    pathOverlay.setPaint(tmp_paint);

    // A dash of 10 on and 0 off draws the line without gaps.
    pathOverlay.setPathEffect(new DashPathEffect(new float[] { 10, 0 }, 0));

    for (RouteStepPoint point : rs.getPoints()) {

      // Points are added only when the step has more than one, since a single point cannot form a
      // segment.
      if (rs.getPoints().size() > 1) {
        pathOverlay.addPoint(point);
      }
    }

    return pathOverlay;
  }

  @Override
  public void onClick(View v) {

    // Each arrow moves the selection by one within bounds, recentres with zoom and tells the
    // listener. The toast and arrow state are refreshed even when the selection is already at an
    // end.
    if (v.getId() == R.id.ib_left) {

      if (selectedInstruction > 0) {
        selectedInstruction--;
        centerCurrentSelectedInstruction(true);
        listener.updateSelectedInstruction(selectedInstruction);
      }

      showToastForInstruction();
      updateNavigationArrows();
    } else if (v.getId() == R.id.ib_right) {

      if (selectedInstruction < mInstructionItems.size() - 1) {

        selectedInstruction++;
        centerCurrentSelectedInstruction(true);
        listener.updateSelectedInstruction(selectedInstruction);
      }

      showToastForInstruction();
      updateNavigationArrows();
    }

  }

  private void showToastForInstruction() {
    // Shows the text of the selected step, taken from the list built in setMapView.
    Toast.makeText(getActivity(), mInstructionStrings.get(selectedInstruction),
        Toast.LENGTH_SHORT).show();
  }

  /**
   * Loads the destination station from StationDBHelper off the UI thread. Then, on the UI thread,
   * it builds the station marker and its tooltip overlay. The station is written straight into the
   * fragment's field, which setMapView and centerRoute read.
   */
  private class MapTask extends AsyncTask<Void, Void, Void> {

    NextStation nextStation = null;
    RNVBaseFragment fragment = null;
    String stationID = "";

    public MapTask(RNVBaseFragment fragment, String stationId) {
      this.fragment = fragment;
      stationID = stationId;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // Storing the result in the fragment lets a route drawn afterwards skip its own database
      // query.
      this.nextStation = new StationDBHelper(getActivity()).getNextStation(stationID);
      ((FootPathMap) fragment).station = nextStation;
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

      List<OverlayItem> overlayItemArray = new ArrayList<OverlayItem>();
      List<ExtendedOverlayItem> extOverlayArray = new ArrayList<ExtendedOverlayItem>();

      // The snippet is the prefixed line list, or empty when the station has no lines, followed by
      // "&" and the please-wait text.
      String linesAsStr = nextStation.getLines();
      if (linesAsStr != null) {
        linesAsStr = getString(R.string.text_station_lines) + " " + linesAsStr;
      } else {
        linesAsStr = "";
      }

      double lat = nextStation.getLatitude();
      double lon = nextStation.getLongitude();
      String stationName = nextStation.getStationName();
      String lines = new StationDBHelper(getActivity())
          .getStationLinesAsStr(nextStation.getStationId());
      linesAsStr = linesAsStr + "&" + getString(R.string.text_please_wait);

      // The item title joins the station name and id with a comma.
      String stationPlusId = stationName + "," + nextStation.getStationId();

      OverlayItem overlayItem = new OverlayItem(stationPlusId, linesAsStr,
          new GeoPoint(lat, lon));
      overlayItem.setMarker(getResources().getDrawable(R.drawable.icon_station));
      overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

      overlayItemArray.add(overlayItem);

      ExtendedOverlayItem extOverlayItem = new ExtendedOverlayItem(stationPlusId,
          linesAsStr, new GeoPoint(lat, lon));
      extOverlayItem.setMarker(getResources().getDrawable(R.drawable.icon_station));
      extOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
      extOverlayItem.setRelatedObject(nextStation);
      extOverlayArray.add(extOverlayItem);

      // The plain marker overlay starts enabled. Its first tap disables it and enables the tooltip
      // overlay with item 0 focused and the current requestTime, which opens the bubble. While it
      // is disabled, further taps return false.
      mInstructionsOverlay = new ItemizedIconOverlay<OverlayItem>(getActivity(),
          overlayItemArray,
          new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(int index, OverlayItem item) {
              mLocationOverlay.disableFollowLocation()
                  ;
              updateNavigationArrows();
              return true;
            }

            @Override
            public boolean onItemLongPress(int index, OverlayItem item) {
              return false;
            }
          }) {
        @Override
        protected boolean onSingleTapUpHelper(int index, OverlayItem item,
            MapView mapView) {
          boolean result = false;

          if (mInstructionsOverlay.isEnabled()) {
            mInstructionsOverlay.setEnabled(false);
            mStationTooltipOverlay.setEnabled(true);
            mStationTooltipOverlay.setFocusedItem(0);
            mStationTooltipOverlay.changeRequestTime(requestTime);
            result = super.onSingleTapUpHelper(index, item, mapView);
          }

          return result;
        }
      };

      // Inserted only when a drawn route has recorded its slot; otherwise setMapView adds it later
      // at that slot.
      if (mInstructionsOverlayIndex >= 0) {
        mOSMView.getOverlays().add(mInstructionsOverlayIndex, mInstructionsOverlay);
      }

      // The tooltip overlay starts disabled. Tapping the map while it has a focused item hides the
      // bubble before normal tap handling.
      mStationTooltipOverlay = new ItemizedOverlayWithFocus_FootPathMap<ExtendedOverlayItem>(
          fragment, extOverlayArray,
          new ItemizedIconOverlay.OnItemGestureListener<ExtendedOverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(int index, ExtendedOverlayItem item) {
              return true;
            }

            @Override
            public boolean onItemLongPress(int index, ExtendedOverlayItem item) {
              return false;
            }
          }, requestTime, mOSMView) {
        @Override
        public boolean onSingleTapUp(final MotionEvent event, final MapView mapView) {
          if (getFocusedItem() != null) {
            hideBubble();
          }
          return super.onSingleTapUp(event, mapView);
        }
      };
      mStationTooltipOverlay.setFocusItemsOnTap(true);
      mStationTooltipOverlay.setEnabled(false);
      mOSMView.getOverlays().add(mStationTooltipOverlay);

      // Follow mode is stopped so location updates do not override the view that setMeToCenter
      // sets.
      mLocationOverlay.disableFollowLocation();

      setMeToCenter();

    }

  }

  private void startWindowFocusHelperTask(final Route route) {

    // Waits for the map's first layout before zooming to the route. It polls every 200 ms up to 20
    // times, about 4 seconds, and each check runs on the UI thread through publishProgress.
    if (mWindowFocusHelperTask != null) {
      mWindowFocusHelperTask.cancel(true);
      mWindowFocusHelperTask = null;
    }

    mWindowFocusHelperTask = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        final long sleepTime = 200;
        final int tries = 20;
        // The loop ends early once onProgressUpdate sets isMapViewInitialized, or when
        // cancel(true) interrupts the sleep.
        for (int i = 0; !isMapViewInitialized && i < tries; i++) {
          publishProgress();
          try {
            Thread.sleep(sleepTime);
          } catch (final InterruptedException e) {
            break;
          }
        }
        return null;
      }

      @Override
      protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        if (!isCancelled() && !isMapViewInitialized) {
          // A positive latitude and longitude span means the map has a size. The route is then
          // zoomed to once, and the flag stops further checks.
          if (mOSMView.getBoundingBox().getLatitudeSpanE6() > 0
              && mOSMView.getBoundingBox().getLongitudeSpanE6() > 0) {
            isMapViewInitialized = true;

            centerRoute(route);
          }
        }
      }
    };
    AsyncUtil.execute(mWindowFocusHelperTask);

  }

}
