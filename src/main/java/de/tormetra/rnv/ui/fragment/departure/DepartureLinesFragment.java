/*
 * Shows the selectable list of lines with a live text filter, and hands the chosen line to the
 * station step. Line objects come from LineDBHelper.getLineList using the filter text and are
 * shown by LineListAdapter. Each text change runs the query again, pads short results with
 * placeholder lines of type "LEER", and makes the list invisible when nothing matches. A tap on a
 * line with a non-empty id sends line id, request time and the source tag "LINE" to
 * DepartureLinesListener. The first visible row is kept in oldScrollPosition: it is saved when the
 * fragment is hidden, restored when shown, and exported and re-read under "scrollPositionLines".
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Line;
import de.tormetra.rnv.ui.adapter.LineListAdapter;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.db.LineDBHelper;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DepartureLinesFragment extends RNVBaseFragment {

    /**
     * The host must implement this; the click handler casts getBaseListener() to it.
     */
    public interface DepartureLinesListener extends BaseFragment.BaseListener {
        void openDepartureLinesStations(Bundle args);
    }

    // empty constructor
    public DepartureLinesFragment() {
    }

    // set of Data from fragment
    private List<Line> lines;
    /**
     * Created once in onActivityCreated; the filter later only swaps its data through setLines.
     */
    private LineListAdapter lineListAdapter;
    private ListView list_items;

    /**
     * Index of the first visible row. It is written when the fragment is hidden or by reset(), and
     * read back when shown, from the arguments, and in getSettings.
     */
    private int oldScrollPosition = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_departure_lines, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        setCustomTitle(getString(R.string.activity_departure_line_selection));

        super.onActivityCreated(savedInstanceState);

        // load initial items
        String filterText = ((EditText) getView().findViewById(R.id.editTextFilter)).getText().toString();
        if (filterText == null) {
            filterText = "";
        }
        // Uses whatever text the filter field holds at this point, so the first list already
        // matches it.
        lines = (new LineDBHelper(getActivity().getApplicationContext())).getLineList(filterText);

        lineListAdapter = new LineListAdapter(getActivity(), lines);
        list_items = (ListView) getView().findViewById(R.id.list_items);
        list_items.setAdapter(lineListAdapter);

        // add listener for clicking a line -> open station selection
        list_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View view, int position, long id) {
                // Rows without an id, null or empty by StringUtils.isEmpty, open nothing; the
                // "LEER" padding rows from fillLineList are built without setting an id.
                String selectedLineID = ((Line) lineListAdapter.getItem(position)).getID();

                if (!StringUtils.isEmpty(selectedLineID)) {

                    Bundle args = new Bundle();
                    args.putString("line_id", selectedLineID);
                    args.putString("request_time", requestTime);
                    // Marks the origin as the lines tab; the station fragment copies this
                    // "uisource" value into its own click Bundle.
                    args.putString("uisource", "LINE");

                    ((DepartureLinesListener) getBaseListener()).openDepartureLinesStations(args);
                }
            }
        });

        // add filter to list
        initItemFilter();

        // init request time - be aware of null value
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when "scrollPositionLines" is absent, so without a saved
            // value the list starts at the top.
            requestTime = getArguments().getString("request_time");
            oldScrollPosition = getArguments().getInt("scrollPositionLines");
        }
        // Scrolls after the arguments are read, so a position from "scrollPositionLines" applies.
        list_items.setSelectionFromTop(oldScrollPosition, 0);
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
    public void onDetach() {
        super.onDetach();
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        // call parent method
        super.onHiddenChanged(hidden);

        // save last scroll position
        if (getView() != null) {

            // Going hidden saves the first visible row; becoming visible scrolls back to it with a
            // top offset of 0.
            if (hidden) {
                oldScrollPosition = ((ListView) getView().findViewById(R.id.list_items)).getFirstVisiblePosition();

                // hide input window if user leaves
                if (getActivity() != null && getView() != null) {
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(((EditText) getView().findViewById(R.id.editTextFilter)).getWindowToken(), 0);
                }
            } else {
                // restore last scroll position
                ((ListView) getView().findViewById(R.id.list_items)).setSelectionFromTop(oldScrollPosition, 0);
            }
        }

    }

    private void initItemFilter() {
        // add filter to list
        EditText item_filter = (EditText) getView().findViewById(R.id.editTextFilter);
        item_filter.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

                // get filterstring
                String filterStr = text.toString();

                // update list with new filterstring
                lines = (new LineDBHelper(getActivity().getApplicationContext())).getLineList(filterStr);

                // CollectionUtils.isEmpty is true for both a null and an empty result. The list is
                // then made invisible and the adapter keeps its previous data.
                if (CollectionUtils.isEmpty(lines)) {
                    // no matching lines: make the list invisible
                    getView().findViewById(R.id.list_items).setVisibility(View.INVISIBLE);
                } else {
                    // Jumps back toward the top, because the new result may be shorter than the
                    // old scroll position.
                    list_items.smoothScrollToPosition(0);
                    // Pads the list in place before setLines, so the query result must be a list
                    // that accepts add().
                    fillLineList();
                    getView().findViewById(R.id.list_items).setVisibility(View.VISIBLE);
                    lineListAdapter.setLines(lines);
                }
                ((LinearLayout) getView().findViewById(R.id.layoutSelectedStation)).setVisibility(View.GONE);

                // Every single keystroke is reported as user input.
                notifyListenerAboutUserInput();
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
    }

    /**
     * Appends different + 1 placeholder lines, where different = 10 - size. For example, 3 results
     * give different = 7 and 8 rows are added, for 11; 10 results add 1, also 11. Results of 11 or
     * more are left as they are.
     */
    private void fillLineList() {
        // pad the list with empty lines so that at least 10 items are shown
        final int minSize = 10;
        int currentSize = lines.size();
        int different = minSize - currentSize;

        if (different >= 0) {
            for (int i = different; i >= 0; i--) {
                Line l = new Line();
                l.setLineType("LEER");
                lines.add(l);
            }
        }
    }

    @Override
    public Bundle getSettings(Bundle settings) {
        // Writes the key that onActivityCreated reads from the arguments, so a recreated fragment
        // restores the scroll position.
        settings.putInt("scrollPositionLines", oldScrollPosition);
        return settings;
    }

    public void reset() {
        // Only clears the stored index; the ListView scrolls to the top the next time the position
        // is restored on show.
        oldScrollPosition = 0;
    }

}
