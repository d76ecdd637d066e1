/*
 * Shows a walking route from the device's location to a station as two tabs, an instruction list
 * (index 0) and a map (index 1), inside a map-based fragment. refreshGUI looks up the station's
 * coordinates in the station database and starts a RoutingServerTask that fetches a pedestrian
 * route in the background. On success the task calls updateRoute, which either builds both child
 * fragments through showFragments and initNavigation or pushes the new JSON into the children
 * already attached, and a statistics task is started. The arrays frames, buttons, textViews,
 * startFragments and isFragmentActive are all indexed by tab, and currentTab names the tab on
 * screen. A child is attached to its frame only the first time its tab is shown, and a selected
 * instruction is relayed between list and map through updateSelectedInstructionIndex.
 */
package de.tormetra.rnv.ui.fragment.footpath;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.server.RNVServerRequest;
import de.tormetra.rnv.ui.fragment.BaseMapFragment;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.db.StationDBHelper;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.Log;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class FootPathMain extends BaseMapFragment implements FootPathList.SelectedInstructionListenerList,
        FootPathMap.SelectedInstructionListenerMap {
    /**
     * Progress view shown while a route is requested; this class always sets it to the opposite
     * visibility of mainGUI.
     */
    private View progressDialog = null;
    private View mainGUI = null;
    /**
     * Replaced with a freshly looked-up array in setNavigationArrays, so this initial array is
     * never read.
     */
    private FrameLayout frames[] = new FrameLayout[2];
    private View buttons[];
    private TextView textViews[];
    /**
     * Stays null until initNavigation builds the children; initNavigation, updateRoute,
     * setHasOptionsMenu and setIsVisibleToUser use the null check to tell whether the tabs exist
     * yet.
     */
    private RNVBaseFragment startFragments[];
    /**
     * True once a tab's child has been put into its frame by fillFrame; until then it receives
     * route and selection data through its arguments instead of direct calls.
     */
    private boolean isFragmentActive[];
    /**
     * -1 means no tab has been shown yet; highlightTab is the only place that changes it.
     */
    int currentTab = -1;
    RoutingServerTask mRoutingTask;
    /**
     * Lets refreshGUI skip initNavigation on its first call, because onStart has already run it.
     */
    Boolean firstStart = true;
    /**
     * Latest route JSON from updateRoute; may be null, and is handed to each child when its tab is
     * first shown.
     */
    private String route;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Create layout, find all necessary view objects
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_footpath_main, container, false);
        progressDialog = v.findViewById(R.id.progress_dialog);
        mainGUI = v.findViewById(R.id.main_gui);
        return v;
    }

    /**
     * Set the title, show the footpath hint once and show the progress view
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The title is set before the super call.
        setCustomTitle(getActivity().getString(R.string.activity_foot_path));
        super.onActivityCreated(savedInstanceState);

        // The hint flag is only written when OK is pressed, so a dialog dismissed any other way
        // shows again on the next visit.
        final SharedPreferences pref = getActivity().getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);
        boolean hintShown = pref.getBoolean("footpathHint", false);
        if (!hintShown) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setMessage(getActivity().getString(R.string.msg_footpath_hint));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("footpathHint", true);
                    editor.commit();
                }
            });
            alertDialog.show();
        }

        // The progress view stays up until showFragments or updateRoute swaps it for the main
        // view.
        progressDialog.setVisibility(View.VISIBLE);
        mainGUI.setVisibility(View.GONE);

        // getView() is usable here because onCreateView has already returned the layout.
        setNavigationArrays();
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
        // Only the child of the current tab mirrors the menu flag; the other is forced to false so
        // one child at a time adds menu items.
        if (startFragments != null) {
            for (int i = 0; i < startFragments.length; i++) {
                if (i == currentTab) {
                    startFragments[i].setHasOptionsMenu(hasMenu);
                } else {
                    startFragments[i].setHasOptionsMenu(false);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Needs non-null arguments; after the first call initNavigation returns early, so each
        // onStart does not build new children.
        initNavigation(getArguments());
    }

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
        // Requires a tab to have been shown already, since startFragments[currentTab] fails while
        // startFragments is null or currentTab is -1.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		if(hidden) {
			ft.hide(startFragments[currentTab]);
		}else{
			ft.show(startFragments[currentTab]);
		}
        ft.commitAllowingStateLoss();
	}

    /**
     * To be done when layout is destroyed
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels and drops any pending route request when the views go away; onPause does the
        // same.
        if (mRoutingTask != null) {
            mRoutingTask.cancel(true);
            mRoutingTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The views are looked up again on each call, in tab order 0 = list and 1 = map, so the arrays
     * match the current view hierarchy.
     */
    public void setNavigationArrays() {
        frames = new FrameLayout[2];
        frames[0] = (FrameLayout) getView().findViewById(R.id.details_frame_1);
        frames[1] = (FrameLayout) getView().findViewById(R.id.details_frame_2);

        buttons = new View[2];
        buttons[0] = getView().findViewById(R.id.header_list);
        buttons[1] = getView().findViewById(R.id.header_map);

        textViews = new TextView[2];
        textViews[0] = (TextView) getView().findViewById(R.id.header_list_text);
        textViews[1] = (TextView) getView().findViewById(R.id.header_map_text);
    }

    /**
     * Function provides a central point to initiate main
     * components of the content.
     */
    public void initNavigation(Bundle extras) {
        // The view arrays are refreshed even on the early-return path below.
        setNavigationArrays();

        if (startFragments != null) {
            return;
        }
        // Without a view the frames and buttons cannot be found, so nothing is built.
        if (getView() == null) {
            Log.i("Foot_Path_Main", "fragment has no view");
            return;
        }


        isFragmentActive = new boolean[2];
        Arrays.fill(isFragmentActive, false);

        // Fill arguments
        extras.putString("station_id", getArguments().getString("station_id"));

        // The two children are either reused from the child fragment manager or created new; both
        // get their station data and this fragment as instruction listener.
        startFragments = new RNVBaseFragment[2];

        // check if list fragment is already initialized
        // set it, otherwise initialize new
        RNVBaseFragment fragment = (RNVBaseFragment) getChildFragmentManager().findFragmentById(frames[0].getId());
        // A child already sitting in the list frame is reused instead of adding a second one, and
        // its listener and station data are set again.
        if (fragment != null) {
            Log.i("Top50", fragment.toString());
            startFragments[0] = fragment;
            ((FootPathList) startFragments[0]).onRegisterListener(this);
            ((FootPathList) startFragments[0]).setStationName(getArguments().getString("station_name"));
            ((FootPathList) startFragments[0]).setStationId(getArguments().getString("station_id"));
        } else {
            Log.i("Top50", "Fragment 1 is null");
            startFragments[0] = new FootPathList();
            // The list gets the passed bundle, which carries station_id and, when called from
            // showFragments, the route.
            startFragments[0].setArguments(extras);
            ((FootPathList) startFragments[0]).setStationName(getArguments().getString("station_name"));
            ((FootPathList) startFragments[0]).setStationId(getArguments().getString("station_id"));
            ((FootPathList) startFragments[0]).onRegisterListener(this);

        }

        // The same lookup as above, for the map frame.
        fragment = (RNVBaseFragment) getChildFragmentManager().findFragmentById(frames[1].getId());
        if (fragment != null) {
            Log.i("Top50", fragment.toString());
            startFragments[1] = fragment;
            ((FootPathMap) startFragments[1]).setStationId(getArguments().getString("station_id"));
            ((FootPathMap) startFragments[1]).setFirstCall();
            ((FootPathMap) startFragments[1]).onRegisterListener(this);
        } else {
            Log.i("Top50", "Fragment 2 is null");
            startFragments[1] = new FootPathMap();
            startFragments[1].setArguments(extras);
            ((FootPathMap) startFragments[1]).setStationId(getArguments().getString("station_id"));
            ((FootPathMap) startFragments[1]).setFirstCall();
            ((FootPathMap) startFragments[1]).onRegisterListener(this);
        }

        // Click listeners are set only on the build path, together with the children.
        buttons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails(0);
            }
        });
        buttons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails(1);
            }
        });

        // The map tab is the one shown first.
        showDetails(1);
    }


    /**
     * Switches to tab i: the old child is marked invisible, highlightTab updates currentTab,
     * showFrame toggles the frames, and on a first visit the child gets the current route and is
     * attached. Choosing the tab already shown only re-asserts its visibility and options menu.
     */
    private void showDetails(int i) {
        if (currentTab != i) { // other tab clicked
            if (currentTab != -1) {
                // Skipped while currentTab is -1, when no child is on screen yet.
                startFragments[currentTab].setIsVisibleToUser(false);
            }
            highlightTab(i);
            showFrame(i);
            if (!isFragmentActive[i]) {
                RNVBaseFragment fragment = startFragments[i];
                Bundle extras = fragment.getArguments();
                // route may still be null if no answer has arrived; it is written into the child's
                // own argument bundle before the child is attached.
                extras.putString("route", route);
                try {
                    // Fragment.setArguments throws IllegalStateException once a fragment is
                    // active; in that case the route is passed through setFootPath instead.
                    fragment.setArguments(extras);
                } catch (Exception e) {
                    if (fragment instanceof FootPathList) {
                        ((FootPathList) fragment).setFootPath(route);
                    } else if (fragment instanceof FootPathMap) {
                        ((FootPathMap) fragment).setFootPath(route);
                    }
                    e.printStackTrace();
                }

                // The flag set next keeps fillFrame from replacing the child again on later visits
                // to this tab.
                fillFrame(i);
                isFragmentActive[i] = true;
            }
        }
        // At this point currentTab equals i, because highlightTab has already run.
        startFragments[currentTab].setIsVisibleToUser(true);
        startFragments[currentTab].setHasOptionsMenu(true);
    }

    /**
     * Function to highlight selected tab
     */
    private void highlightTab(int selectedTab) {
        for (int i = 0; i < buttons.length; i++) {
            if (i == selectedTab) {
                buttons[i].setBackgroundResource(R.drawable.tab_orange_2er);
            } else {
                buttons[i].setBackgroundResource(R.drawable.tab_hellblau_2er);
            }
        }

        // Updated only after the backgrounds change, so showDetails reads the new tab from here
        // on.
        currentTab = selectedTab;
    }

    /**
     * Function to show the selected frame and hide the other frames
     */
    private void showFrame(int selectedFrame) {
        // Both the frame views and the child fragments are toggled, so the hidden tab neither
        // takes space nor counts as shown.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        for (int i = 0; i < frames.length; i++) {
            if (i == selectedFrame) {
                frames[i].setVisibility(FrameLayout.VISIBLE);
                ft.show(startFragments[i]);
            } else {
                frames[i].setVisibility(FrameLayout.GONE);
                ft.hide(startFragments[i]);
            }
        }
        // commitAllowingStateLoss lets the switch run after the state has been saved, at the cost
        // that the change may be lost on restore.
        ft.commitAllowingStateLoss();
    }

    /**
     * Function to set fragment for FrameLayouts
     */
    private void fillFrame(int selectedFrame) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        RNVBaseFragment fragment = startFragments[selectedFrame];

        // replace removes anything already in the frame container before adding this tab's child.
        ft.replace(frames[selectedFrame].getId(), fragment);
        ft.commitAllowingStateLoss();

    }


    @Override
    public void onPause() {
        super.onPause();

        // Besides cancelling the route request, location updates are turned off while paused.
        if (mRoutingTask != null) {
            mRoutingTask.cancel(true);
            mRoutingTask = null;
        }

        disableLocationManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume the progress view returns whenever the fragment is visible; a later
        // updateRoute or showFragments call brings the main view back.
        if (getIsVisibleToUser()) {
            mainGUI.setVisibility(View.GONE);
            progressDialog.setVisibility(View.VISIBLE);
        }

    }

    /**
     * After the user is told the location lies outside the area, the route is still requested
     * through refreshGUI.
     */
    @Override
    protected void showNotInRNVMessage() {
        // Show error Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(getActivity().getString(R.string.msg_location_not_in_rnv_footpath));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
        refreshGUI();
    }

    @Override
    protected void refreshGUI() {
        super.refreshGUI();

        // The station's coordinates come from the local database, keyed by the station_id
        // argument.
        StationDBHelper db = new StationDBHelper(getActivity());
        double lon = db.getLongitudeForStationId(getArguments().getString("station_id"));
        double lat = db.getLatitudeForStationId(getArguments().getString("station_id"));

        // Later calls re-run initNavigation, which only refreshes the view arrays once the
        // children exist.
        if (!firstStart) {
            initNavigation(getArguments());
        } else {
            firstStart = false;
        }

        mainGUI.setVisibility(View.GONE);
        progressDialog.setVisibility(View.VISIBLE);

        // Request the route to the station
        mRoutingTask = new RoutingServerTask(this, getCurrentLocation(), new GeoPoint(lat, lon), getArguments().getString("station_id"));
        // The task reference is kept so onPause and onDestroyView can cancel it.
        AsyncUtil.execute(mRoutingTask);
    }

    @Override
    public void onLocationChanged(Location pLoc) {
        super.onLocationChanged(pLoc);
    }

    /**
     * Handle item selections by detecting the item ID of
     * the object in the ActionBar that was selected
     *
     * @param item The selected item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean mHandled = true;
        switch (item.getItemId()) {
            // The map tab is shown first because centring is done by the map child.
            case R.id.menu_center_me:
                showDetails(1);
                ((FootPathMap)startFragments[1]).centerMe();
                break;
            case R.id.menu_relocation:
                // Switches back to the progress view and hides any no-entries message before
                // asking for a new location.
                progressDialog.setVisibility(View.VISIBLE);
                mainGUI.setVisibility(View.GONE);
                hideView(de.ixrolor.baselib.R.id.no_entries);
                refreshLocationInfo();
                break;
            default:
                // Items not handled here fall through to the base class, whose result is returned.
                mHandled = super.onOptionsItemSelected(item);
        }
        return mHandled;
    }


    @Override
    public void showErrorMessage() {
        // Show error Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(getActivity().getString(R.string.msg_location_unavailable));
        // Confirming the location error sends the host back through the listener.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((FootPathMainListener) getBaseListener()).goBackFromErrorMessage();
            }
        });
        alertDialog.show();
    }

    /**
     * Update route information in both fragments
     */
    public void updateRoute(String routeAsJSON) {
        // The route is stored even when null, so a tab shown later gets the latest value; a null
        // route changes nothing else.
        route = routeAsJSON;
        if (routeAsJSON != null) {
            // The first route builds the children; later routes update only attached children, and
            // the others read the route field when first shown.
            if (startFragments == null) {
                showFragments(routeAsJSON);
            } else {
                if (isFragmentActive[0]) {
                    ((FootPathList) startFragments[0]).updateRoute(routeAsJSON);
                }
                if (isFragmentActive[1]) {
                    ((FootPathMap) startFragments[1]).updateRoute(routeAsJSON);
                }

                progressDialog.setVisibility(View.GONE);
                mainGUI.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called by RoutingServerTask when the request or route lookup fails; OK takes the host back.
     */
    public void showRequestError() {
        // Show error Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(getActivity().getString(R.string.msg_server_problem_footpath));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((FootPathMainListener) getBaseListener()).goBackFromErrorMessage();
            }
        });
        alertDialog.show();
    }

    /**
     * Start List and Map fragments which contain the route-data
     */
    public void showFragments(final String routeAsJSON) {
        if (routeAsJSON != null) {
            // The route is written into this fragment's own arguments, which initNavigation then
            // passes on to new children.
            Bundle arg = getArguments();
            arg.putString("route", routeAsJSON);
            progressDialog.setVisibility(View.GONE);
            mainGUI.setVisibility(View.VISIBLE);
            // Show footpath information
            initNavigation(arg);

            // Location updates stop once a route is on screen.
            disableLocationManager();

        } else {
            // A null route shows the no-entries view with a server-problem text instead of the
            // tabs.
            showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(R.string.msg_server_problem));
        }

        setCustomTitle(getActivity().getString(R.string.activity_foot_path));
    }

    /**
     * Function to pass the selected instruction on to the fragment of the other tab
     */
    public void updateSelectedInstructionIndex(int selectedInstructionIndex) {
        // Indexes differ by one between the tabs: a map selection of 3 reaches the list as 4, and
        // a list selection of 4 reaches the map as 3.
        if(currentTab == 1) {       // Map
            if(isFragmentActive[0]) {
                ((FootPathList)startFragments[0]).updateSelectedInstruction(selectedInstructionIndex+1);
            } else {
                // A list that has not been attached yet gets the index stored under
                // "selectedInstruction" in its arguments.
                Bundle arg = startFragments[0].getArguments();
                arg.putInt("selectedInstruction", selectedInstructionIndex+1);
                startFragments[0].setArguments(arg);
            }
        } else { // List
            ((FootPathMap)startFragments[1]).updateSelectedInstrutionFromCallback(selectedInstructionIndex-1);
        }
    }

    @Override
    public void updateSelectedInstruction(int index) {
        // Both the list and the map listener interfaces end up here.
        updateSelectedInstructionIndex(index);
    }


    @Override
    public void setIsVisibleToUser(Boolean isVisibleToUser) {
        super.setIsVisibleToUser(isVisibleToUser);

        // Only the current tab's child follows the new visibility; the other is always set
        // invisible.
        if (startFragments != null) {
            for (int i = 0; i < startFragments.length; i++) {
                if (i == currentTab) {
                    startFragments[i].setIsVisibleToUser(isVisibleToUser);
                } else {
                    startFragments[i].setIsVisibleToUser(false);
                }
            }
        }
    }

    @Override
    public void openDepartureTimes(Bundle arg) {
        ((FootPathMainListener) getBaseListener()).openDepartureTimesFromFootpath(arg);
    }

    /**
     * Server-task for sending statistics
     */
    static class FootPathStatisticTask extends RNVBaseServerTask {
        String stationId = null;

        public FootPathStatisticTask(FootPathMain fragment, String stationId) {
            super(fragment);
            this.stationId = stationId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // status and serverRequest are inherited from RNVBaseServerTask.
            status = false;
            serverRequest = RESTUtil.sendFootPathStatistics(stationId);

            return null;
        }
    }

    /**
     * Server-task for downloading a route
     */
    static class RoutingServerTask extends RNVBaseServerTask {
        /**
         * Station position as a GeoPoint in microdegrees, converted back to degrees when the URL
         * is built.
         */
        GeoPoint mStation;
        Location mLocation;
        String routeAsJSON = null;
        String stationId = null;

        public RoutingServerTask(FootPathMain f, Location loc, GeoPoint station, String sId) {
            super(f);
            mLocation = loc;
            mStation = station;
            stationId = sId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The base URL comes from the mapquest.url system property, falling back to the
            // built-in default; from is the device's lat,lon and to is the station divided by 1e6,
            // so 49487459 becomes 49.487459.
            String mapquestUrl = System.getProperty("mapquest.url", "https://open.mapquestapi.com") + "/directions/v2/route?key=YOUR_MAPQUEST_KEY&outFormat=json&routeType=pedestrian&timeType=1&enhancedNarrative=false&shapeFormat=raw&generalize=0&locale=de_De&doReverseGeocode=false&unit=k&from=" + String.valueOf(mLocation.getLatitude()) + "," + String.valueOf(mLocation.getLongitude()) + "&to=" + String.valueOf(mStation.getLatitudeE6() / 1e6) + "," + String.valueOf(mStation.getLongitudeE6() / 1e6);
            serverRequest = new RNVServerRequest();
            // Request route from mapquest
            serverRequest.sendRequest(mapquestUrl);
            try {
                // A route is kept only on HTTP 200 with info.statuscode 0; any other status or a
                // JSONException leaves routeAsJSON null.
                if (serverRequest.getRequestStatus() == 200) {
                    JSONObject jsonObj = new JSONObject(serverRequest.getResponse());
                    int statusCode = jsonObj.getJSONObject("info").getInt("statuscode");
                    // Route has been found
                    if (statusCode == 0) {
                        routeAsJSON = jsonObj.toString();
                    } else {
                        routeAsJSON = null;
                    }

                } else {
                    routeAsJSON = null;
                }
            } catch (JSONException e) {
                routeAsJSON = null;
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On success the route goes to updateRoute and a statistics task is started; otherwise
            // showRequestError tells the user.
            if (serverRequest.getRequestStatus() == 200 && routeAsJSON != null) {
                ((FootPathMain) fragment).updateRoute(routeAsJSON);

                // Update statistics
                FootPathStatisticTask serverTask = new FootPathStatisticTask((FootPathMain) fragment, stationId);
                AsyncUtil.execute(serverTask);
            } else {
                ((FootPathMain) fragment).showRequestError();
            }
        }
    }

    /**
     * Interface of MainListener
     */
    public interface FootPathMainListener extends BaseFragment.BaseListener {
        public void goBackFromErrorMessage();

        public void openDepartureTimesFromFootpath(Bundle arg);
    }

}
