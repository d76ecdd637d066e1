/*
 * Lets the user pick a station from a list loaded through StationDBHelper and returns its id and
 * name to the calling activity in the result Intent. A text field refilters the list on every
 * change. A side strip of index letters, built from db.getIndex(), jumps the list to the position
 * stored with the touched letter. Touches on the strip set the shared sideIndexX/sideIndexY
 * coordinates directly, while drags that reach the activity go through the GestureDetector, which
 * shifts those coordinates by the scroll distance. The strip is rebuilt on resume and on focus
 * change because its letter count depends on the strip's measured height.
 */
package de.tormetra.rnv.widget.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.tormetra.rnv.R;
import de.tormetra.rnv.util.db.StationDBHelper;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class WidgetStationSelector extends Activity {
    private ArrayList<String[]> stations;
    private StationAdapter adapter;

    /**
     * Static, so the last touch coordinates are shared by every instance of this activity and
     * carry over between gestures; onScroll moves them relative to their previous values.
     */
    private static float sideIndexX;
    private static float sideIndexY;
    /**
     * Size of the full index list from the last initSideIndex; displayListItem divides the strip
     * height by this value, not by the number of letters shown.
     */
    private int indexListSize;
    private int sideIndexHeight;

    /**
     * Each entry holds the letter at [0] and, at [1], a value parsed as the list position to
     * select; it stays null until initSideIndex runs, which displayListItem checks for.
     */
    private ArrayList<Object[]> indexList = null;

    private Context activityContext = this;

    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_layout);

        this.initListView();
        this.initItemFilter();

        // Created after the views are set up; onTouchEvent relies on it being non-null.
        mGestureDetector = new GestureDetector(this, new SideIndexGestureListener());
    }

    private void initListView() {
        // initialize stations
        StationDBHelper db = new StationDBHelper(getApplicationContext());
        // An empty filter string loads the whole station list; each row is a String array with the
        // id at [0] and the display name at [1].
        stations = db.getStationList("", null, null);

        adapter = new StationAdapter(getApplicationContext(), stations);

        ListView list_items = (ListView) findViewById(R.id.listView);
        list_items.setAdapter(adapter);
        // The dialog appears whenever the query returned no stations at all.
        if (list_items.getCount() == 0) {
            CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(activityContext, "Bitte starten Sie die App und laden das aktuelle Haltestellenpaket");
            mDialogBuilder.showDialog();
        }

        list_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // The position refers to the adapter's current list, which may be filtered.
                String stationId = ((String[]) adapter.getItem(position))[0];
                String stationName = ((String[]) adapter.getItem(position))[1];
                Intent result = new Intent();
                result.putExtra("station_id", stationId);
                result.putExtra("station_name", stationName);
                setResult(RESULT_OK, result);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                EditText item_filter = (EditText) findViewById(R.id.item_filter);
                // The soft keyboard is hidden before finishing so it does not stay open after this
                // screen closes.
                imm.hideSoftInputFromWindow(item_filter.getWindowToken(), 0);
                finish();
            }
        });
    }

    private void initItemFilter() {
        EditText item_filter = (EditText) findViewById(R.id.item_filter);
        item_filter.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change requeries the database with the full current text and swaps
                // the adapter's list; nothing is cached between keystrokes.
                String filterStr = s.toString();
                StationDBHelper db = new StationDBHelper(getApplicationContext());
                stations = db.getStationList(filterStr, null, null);
                adapter.setStations(stations);
                LinearLayout sideIndex = (LinearLayout) findViewById(R.id.side_index);
                // The index strip is hidden while a filter is active, since its stored positions
                // come from db.getIndex() and not from the filtered query; clearing the text shows
                // it again.
                if (!StringUtils.isEmpty(filterStr)) {
                    sideIndex.setVisibility(View.GONE);
                } else {
                    sideIndex.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no view consumed arrive here; they feed the detector so a drag can
        // drive the side index through onScroll.
        return mGestureDetector.onTouchEvent(event);
    }

    private class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // follow the user's finger
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            // distanceX/Y are the movement since the previous scroll event, so subtracting them
            // tracks the finger; when either coordinate becomes negative, no jump is made.
            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Rebuilt here because getHeight() is zero until the layout has been measured; with a zero
        // height no letters are added.
        initSideIndex();
    }

    private void initSideIndex() {
        int textSize = 13;
        LinearLayout sideIndex = (LinearLayout) findViewById(R.id.side_index);
        sideIndexHeight = sideIndex.getHeight();

        // Clears earlier letters, since this method runs on every resume and focus change and
        // would otherwise stack duplicates.
        sideIndex.removeAllViews();

        // insert the index letters on side index, halving them until they fit the height
        StationDBHelper db = new StationDBHelper(getApplicationContext());
        indexList = db.getIndex();
        indexListSize = indexList.size();

        // Counts how many rows of text size 13 fit into the strip height; a height of 0 gives 0,
        // so the halving loop ends at 0 and the strip stays empty.
        int maxItems = (int) Math.floor((double) sideIndex.getHeight() / textSize);

        int tmpIndexListSize = indexListSize;

        // Example: 26 index entries and a height of 200 give maxItems 15; 26 is halved to 13,
        // which fits.
        while (tmpIndexListSize > maxItems) {
            tmpIndexListSize = tmpIndexListSize / 2;
        }

        if (tmpIndexListSize != 0) {
            // Continuing the example, delta is 26 / 13 = 2.0, so i runs 1, 3, ..., 25 and the
            // letters at indices 0, 2, ..., 24 are shown, which is every second one.
            double delta = (double) indexListSize / tmpIndexListSize;

            for (double i = 1; i <= indexListSize; i = i + delta) {
                String tmpLetter = indexList.get((int) i - 1)[0].toString();

                TextView tmpTV = new TextView(this);
                tmpTV.setText(tmpLetter);
                tmpTV.setTextColor(0xffffffff);
                tmpTV.setGravity(Gravity.CENTER);
                tmpTV.setTextSize(textSize);
                // A weight of 1.0 gives each letter an equal share of the strip height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                tmpTV.setLayoutParams(params);
                sideIndex.addView(tmpTV);
            }

            // The listener is only attached when at least one letter was added. Returning false
            // leaves the event unconsumed.
            sideIndex.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    sideIndexX = event.getX();
                    sideIndexY = event.getY();
                    displayListItem();
                    return false;
                }
            });

        }
    }

    public void displayListItem() {
        if (indexList == null || indexList.isEmpty()) {
            return;
        }
        LinearLayout sideIndex = (LinearLayout) findViewById(R.id.side_index);
        sideIndexHeight = sideIndex.getHeight();

        // compute number of pixels for every side index item
        double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;

        // compute which item should be selected based on cursor position
        int itemPosition = (int) (sideIndexY / pixelPerIndexItem);
        // Example: a height of 260 and 26 entries give 10 pixels per entry, so y = 57 selects
        // entry 5; a negative y is clamped to the first entry.
        if (itemPosition < 0) {
            itemPosition = 0;
        }

        // A y past the last slot, for example from a drag below the strip, selects the last entry
        // instead of failing the lookup.
        if (itemPosition < indexList.size()) {
            // The entry's [1] value must parse as an int, otherwise Integer.parseInt throws.
            int indexMin = Integer.parseInt(indexList.get(itemPosition)[1].toString());

            ListView listView = (ListView) findViewById(R.id.listView);
            listView.setSelection(indexMin);
        } else {
            int lastListItemPosition = indexList.size() - 1;
            int indexMin = Integer.parseInt(indexList.get(lastListItemPosition)[1].toString());

            ListView listView = (ListView) findViewById(R.id.listView);
            listView.setSelection(indexMin);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The height may still be zero here, in which case the later focus change call fills the
        // strip.
        initSideIndex();
    }

    /**
     * Holds its own list reference, which setStations replaces.
     */
    public static class StationAdapter extends BaseAdapter {
        ArrayList<String[]> stations;
        Context ctx;

        public StationAdapter(Context context, ArrayList<String[]> stations) {
            this.ctx = context;
            this.stations = stations;
        }

        @Override
        public int getCount() {
            return stations.size();
        }

        @Override
        public Object getItem(int position) {
            return stations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are always 0; clicks use the position and the row array instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates list_station only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.list_station, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.name);
            // The favorite marker in the row layout is always hidden in this picker.
            convertView.findViewById(R.id.isFavorite).setVisibility(View.GONE);

            tv.setText(((String[]) getItem(position))[1]);

            return convertView;
        }

        public void setStations(ArrayList<String[]> stations) {
            this.stations = stations;
            // Notifying makes the ListView query getCount and getView again against the new list.
            notifyDataSetChanged();
        }
    }
}
