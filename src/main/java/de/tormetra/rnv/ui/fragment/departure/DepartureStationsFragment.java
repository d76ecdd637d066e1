/*
 * Shows the departure stations from StationDBHelper in a list, with a search field and a letter
 * side index, and hands a tapped station to the hosting listener. The stations field is shared by
 * list setup, the filter watcher and the adapter: typing reloads it from the database and pads
 * short results with "LEER" fill rows. The side index is built from getIndex, and touches or
 * scrolls on it turn a Y coordinate into an index entry whose stored position the list jumps to.
 * rememberedPosition comes in through the arguments, is updated when the fragment is hidden, and
 * goes out again through getSettings.
 */
package de.tormetra.rnv.ui.fragment.departure;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.db.StationDBHelper;
import de.tormetra.tafdroid.Log;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lists all departure stations with a search field and an alphabetical side index.
 * Activities that contain this fragment must implement
 * {@link DepartureStationsListener}.
 */
public class DepartureStationsFragment extends RNVBaseFragment {

    private String LOG_TAG = "DepartureStations";

    // index positions
    private ArrayList<Object[]> indexList = null;
    /**
     * Static, so every instance of this fragment shares one touch coordinate; the side index touch
     * listener sets it and SideIndexGestureListener moves it by each scroll distance.
     */
    private static float sideIndexX;
    private static float sideIndexY;
    private int indexListSize;
    /**
     * Read from the side index layout, and read again in displayListItem, because before layout
     * getHeight can still return 0.
     */
    private int sideIndexHeight;
    private GestureDetector mGestureDetector;

    // complete list of stations
    private ArrayList<String[]> stations;

    // filtered list of stations
    private ListView list_items;
    private StationAdapter adapter;
    /**
     * First visible list row; uses the same "scrollPositionStations" key in the arguments and in
     * getSettings, so the position survives a restart of the fragment.
     */
    private int rememberedPosition = 0;
    private TextWatcher filterWatcher;

    public DepartureStationsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_departure_stations, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The title is set before the super call runs.
        setCustomTitle(getString(R.string.activity_departure));

        super.onActivityCreated(savedInstanceState);

        LinearLayout sideIndex = (LinearLayout) getView().findViewById(R.id.side_index);
        sideIndex.setVisibility(View.VISIBLE);

        if (getArguments() != null) {
            // check necessary for normal start of app
            requestTime = getArguments().getString("request_time");
            // Read before initListView scrolls, so the first display uses this position.
            rememberedPosition = getArguments().getInt("scrollPositionStations");
        }

        // The order matters: the list and adapter must exist before the filter watcher, which uses
        // list_items and adapter on each keystroke.
        initListView(false);
        initItemFilter(null, null);
        initSideIndex();

        // Gesture detection
        mGestureDetector = new GestureDetector(getActivity().getApplicationContext(), new SideIndexGestureListener());
        // Touches on the fragment root go to the gesture detector, which sends scroll moves to
        // SideIndexGestureListener.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

    }

    @Override
    public String getCustomTitle() {
        return getString(R.string.activity_departure);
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
    public void onStop() {
        super.onStop();
    }

    /**
     * Called when the fragment's visibility changes.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.i(LOG_TAG, "onHiddenChanged");
        // Only the switch to hidden does anything; becoming visible again leaves the list as it
        // is.
        if (getView() != null && hidden) {

            // dismiss keyboard before switching away
            if (getActivity() != null && getView() != null) {
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                EditText item_filter = (EditText) getView().findViewById(R.id.item_filter);
                mgr.hideSoftInputFromWindow(item_filter.getWindowToken(), 0);
            }

            // before rebuilding the list, remember its current position for next start
            ListView list_items = (ListView) getView().findViewById(R.id.list_items);
            rememberedPosition = list_items.getFirstVisiblePosition();

            // Passing true rebuilds the list without jumping back to rememberedPosition, which was
            // just read from the same list.
            initListView(true);
            initItemFilter(null, null);
            initSideIndex();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        // The menu is cleared first, so only the request time item is shown while this fragment is
        // active.
        getActivity().getMenuInflater().inflate(R.menu.request_time_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_request_time:
                // Opens the inherited dialog for choosing the request time, which ends up in
                // requestTime and so in every bundle built on a station click.
                openDateTimeDialog();
                // handled
                return true;
            // default behavior for action bar buttons
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Callback for the hosting activity; it receives the bundle with station_id, station_name,
     * request_time and uisource that the item click handler builds.
     */
    public interface DepartureStationsListener extends BaseFragment.BaseListener {

        public void openDepartureTimesFromDepartureStations(Bundle stationInformation);
    }

    /**
     * full refresh of the station list
     */
    @Override
    public void refresh() {
        super.refresh();
        Log.i(LOG_TAG, "refresh");
        // The stations list is not cleared here, so initListView reuses the list currently loaded,
        // filtered and padded ones included, and only loads from the database when it is empty.
        initListView(false);
        initItemFilter(null, null);
        initSideIndex();
    }

    /**
     *
     * settings needed by this fragment: list position of departure stations
     */
    @Override
    public Bundle getSettings(Bundle settings) {
        // Writes into the bundle passed in and returns that same bundle, so callers can chain
        // several fragments' settings.
        settings.putInt("scrollPositionStations", rememberedPosition);
        return settings;
    }

    private void initListView(final Boolean onHide) {

        // Loads the full, unfiltered list only when nothing is loaded yet; the empty filter string
        // and null from and limit mean no restriction here.
        if (CollectionUtils.isEmpty(stations)) {
            stations = new StationDBHelper(getActivity().getApplicationContext()).getStationList("", null, null);
        }

        // The adapter holds the same ArrayList instance as the stations field, so later
        // setStations calls must hand it each new list.
        adapter = new StationAdapter(getActivity(), stations);

        list_items = (ListView) getView().findViewById(R.id.list_items);

        // focus the list
        list_items.requestFocus();

        // set adapter
        list_items.setAdapter(adapter);

        // only scroll to remembered position on view creation
        if (!onHide) {
            // Skipped when called from onHiddenChanged so the hidden list keeps its scroll state.
            list_items.setSelectionFromTop(rememberedPosition, 0);
        }

        // set item click listener
        list_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {

                // ignore clicks on fill items
                String stationId = ((String[]) adapter.getItem(position))[0];

                // Fill rows are one-element arrays, so this check must come before reading index 1
                // below, which would otherwise throw.
                if (StringUtils.isEmpty(stationId) || StringUtils.equals(stationId, "LEER")) {
                    return;
                }

                /**
                 * setup bundle to hand over to departure times fragment
                 */
                String stationName = ((String[]) adapter.getItem(position))[1];
                Bundle extras = new Bundle();
                extras.putString("station_id", stationId);
                extras.putString("station_name", stationName);
                extras.putString("request_time", requestTime);
                extras.putString("uisource", "STOP");


                ((DepartureStationsListener) mListener).openDepartureTimesFromDepartureStations(extras);

                // dismiss soft keyboard
                InputMethodManager imm = (InputMethodManager) DepartureStationsFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                EditText item_filter = (EditText) getView().findViewById(R.id.item_filter);
                imm.hideSoftInputFromWindow(item_filter.getWindowToken(), 0);
            }
        }); // setOnItemClickListener
    }

    /**
     * from and limit are captured by the watcher and passed to every database query; all calls
     * here pass null for both.
     */
    private void initItemFilter(final String from, final String limit) {
        // initialize search field
        EditText item_filter = (EditText) getView().findViewById(R.id.item_filter);
        item_filter.setHint(R.string.station_hint);
        if (filterWatcher != null) {
            // refresh and onHiddenChanged call this again; removing the old watcher stops one
            // keystroke from running several queries.
            item_filter.removeTextChangedListener(filterWatcher);
        }
        filterWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String filterStr = s.toString();
                // Each text change runs a new database query and replaces the stations field with
                // its result.
                stations = new StationDBHelper(DepartureStationsFragment.this.getActivity().getApplicationContext()).getStationList(filterStr, from, limit);
                // Reset position and scroll to top
                list_items.smoothScrollToPosition(0);
                // Wenn weniger als 10 Elemente -> mit leeren Elementen auffüllen
                fillStationList();
                // The padded list goes to the adapter, which calls notifyDataSetChanged so the
                // rows are redrawn.
                adapter.setStations(stations);

                LinearLayout sideIndex = (LinearLayout) getView().findViewById(R.id.side_index);
                // The side index is shown only for an empty filter, since its positions come from
                // getIndex, which takes no filter.
                if (filterStr == null || filterStr.equals("")) {
                    sideIndex.setVisibility(View.VISIBLE);
                } else sideIndex.setVisibility(View.GONE);
                notifyListenerAboutUserInput();

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        };
        item_filter.addTextChangedListener(filterWatcher);

        ListView list_items = (ListView) getView().findViewById(R.id.list_items);

        // focus the list
        list_items.requestFocus();

    }

    /**
     * Pads the list with "LEER" rows while it has no more than 10 entries. For example, 7 results
     * give different = 3, the loop runs for i = 3, 2, 1, 0 and adds 4 rows, so the list ends with
     * 11 entries. With 11 or more results nothing is added.
     */
    private void fillStationList() {
        // fill up short lists with empty elements
        final int minSize = 10;
        int currentSize = stations.size();
        int different = minSize - currentSize;
        if (different >= 0) {
            for (int i = different; i >= 0; i--) {
                String[] station = {"LEER"};
                stations.add(station);
            }
        }
    }

    /**
     * Shows as many index letters as fit on the screen. Each index entry holds a letter at [0] and
     * a list position at [1].
     */
    private void initSideIndex() {

        LinearLayout sideIndex = (LinearLayout) getView().findViewById(R.id.side_index);
        sideIndexHeight = sideIndex.getHeight();
        sideIndex.removeAllViews();
        // Queried again on every call, so the index matches the current database content.
        indexList = new StationDBHelper(getActivity().getApplicationContext()).getIndex();
        indexListSize = indexList.size();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int textSize = 13;
        final int titleHeight = (int) getResources().getDimension(R.dimen.title_bar_image_resource_height);
        // Usable height: the display height minus the title bar dimension and a further 100
        // pixels.
        int screenHeight = displaymetrics.heightPixels - titleHeight - 100;
        // At 13 units per letter, a usable height of 300 pixels allows floor(300 / 13) = 23
        // letters.
        final int INAIndexMaxSize = (int) Math.floor((double) screenHeight / textSize);
        int tmpINAIndexListSize = indexListSize;
        // halve the number of shown letters until they fit on screen
        while (tmpINAIndexListSize > INAIndexMaxSize) {
            // Example: 26 index entries with room for 23 become 13, since one halving already
            // fits.
            tmpINAIndexListSize = tmpINAIndexListSize / 2;
        }
        // Zero when the index is empty or the height allows no letter; then no letters and no
        // touch listener are added.
        if (tmpINAIndexListSize != 0) {
            // Step between shown entries. For 26 entries and 13 shown, delta is 2, count runs 1,
            // 3, ..., 25 and shows entries 0, 2, ..., 24.
            double delta = (double) indexListSize / tmpINAIndexListSize;
            String tmpLetter;
            for (double count = 1; count <= indexListSize; count = count + delta) {
                tmpLetter = indexList.get((int) count - 1)[0].toString();
                TextView tmpTV = new TextView(getActivity().getApplicationContext());
                tmpTV.setText(tmpLetter);
                tmpTV.setTextColor(Color.WHITE);
                tmpTV.setGravity(Gravity.CENTER);
                tmpTV.setTextSize(textSize);
                // Weight 1 for each letter spreads them evenly over the height of the side index.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                tmpTV.setLayoutParams(params);
                sideIndex.addView(tmpTV);
            }
            sideIndex.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    sideIndexX = event.getX();
                    sideIndexY = event.getY();
                    displayListItem();
                    notifyListenerAboutUserInput();

                    // The event is not consumed, so it still reaches the other touch handling of
                    // the view tree.
                    return false;
                }
            });
        }
    }

    /**
     * Maps the stored Y coordinate onto the full index list, not only the letters shown, and jumps
     * the list to that entry's position. Example: a 520 px index with 26 entries gives 20 px per
     * entry; Y = 130 picks entry 6.
     */
    public void displayListItem() {

        LinearLayout sideIndex = (LinearLayout) getView().findViewById(R.id.side_index);
        sideIndexHeight = sideIndex.getHeight();

        // compute number of pixels for every side index item
        double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

        // compute the item index for given event position belongs to
        int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

        // clamp to the last index item
        if (itemPosition >= indexList.size()) {
            // A touch at or below the bottom edge would give an index one past the end; it is
            // moved to the last entry.
            itemPosition = indexList.size() - 1;
        }
        // Index [1] must hold a decimal row position; parseInt throws otherwise.
        int indexMin = Integer.parseInt(indexList.get(itemPosition)[1].toString());
        ListView listView = (ListView) getView().findViewById(R.id.list_items);
        listView.setSelection(indexMin);
    }

    /**
     * Tracks a drag by applying each scroll distance to the static coordinate; distanceX and
     * distanceY are the previous minus the current position, so subtracting them follows the
     * finger.
     */
    private class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            // Negative coordinates, from dragging above or left of the start, are skipped so no
            // list jump is made from them.
            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * reset everything
     */
    public void reset() {
        // Set before refresh so the initListView(false) call inside it scrolls to the top.
        rememberedPosition = 0;
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // TODO need to move the adapter to its own file
    public class StationAdapter extends BaseAdapter {

        /**
         * Used only to get the inflater for new rows.
         */
        Context ctx;
        ArrayList<String[]> stations;

        public int getCount() {
            return stations.size();
        }

        /**
         * Keeps the given list reference as is; the fragment's stations field and this field are
         * the same list until setStations replaces it.
         */
        public StationAdapter(Context context, ArrayList<String[]> stations) {
            this.ctx = context;
            this.stations = stations;
        }

        public Object getItem(int position) {
            return stations.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0, so click handling reads the station from getItem by position
            // instead.
            return 0;
        }

        /**
         * Rows use the view holder pattern. A recycled view can come from either a fill row or a
         * station row, so each branch sets background and visibility again.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // inflate the view if no view can be reused
                convertView = LayoutInflater.from(ctx).inflate(R.layout.row_layout_simple, parent, false);

                // init holder pattern with view elements
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.tv_stop);
                holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.iv_favorite_action);

                // keep references to view elements via tag
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String[] info = (String[]) getItem(position);

            // fill items get a black background and hidden content
            if (StringUtils.equals(info[0], "LEER")) {
                // Fill rows carry only "LEER" at [0], so nothing else of the array is read here.
                convertView.setBackgroundColor(Color.BLACK);

                holder.text.setVisibility(View.INVISIBLE);
                holder.favoriteIcon.setVisibility(View.INVISIBLE);
            } else {
                // full item
                convertView.setBackgroundResource(R.drawable.selector_list_item);
                holder.text.setVisibility(View.VISIBLE);
                holder.favoriteIcon.setVisibility(View.VISIBLE);

                // setup views
                holder.text.setText(info[1]);
                // Passes the station name and id for the favorite icon, in that order.
                initFavoriteIconBig(holder.favoriteIcon, info[1], info[0]);
            }

            return convertView;
        }

        /**
         * Replaces the shown list and redraws; the filter watcher calls this after each query.
         */
        public void setStations(ArrayList<String[]> stations) {
            this.stations = stations;
            notifyDataSetChanged();
        }

    }

    /**
     * Caches the row's text and favorite icon views in the row tag so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        public TextView text;
        public ImageView favoriteIcon;
    }

}
