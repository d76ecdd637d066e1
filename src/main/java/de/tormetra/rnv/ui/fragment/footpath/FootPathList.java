/*
 * Shows a walking route as a tappable list of steps. A JSON route string is parsed by
 * MapQuestParser, its last step is dropped, and the remaining steps sit between a start row and a
 * destination-station row. The string comes from the "route" argument in onActivityCreated, or
 * later from setFootPath or updateRoute, which all rebuild the list through initListView, so the
 * view must already exist. Tapping a middle row highlights it and reports its index to the
 * registered listener, and tapping the last row passes the station id and name on to open
 * departure times.
 */
package de.tormetra.rnv.ui.fragment.footpath;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.ixrolor.navigation.types.route.MapQuestParser;
import de.ixrolor.navigation.types.route.Route;
import de.ixrolor.navigation.types.route.RouteStep;
import de.tormetra.rnv.R;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class FootPathList extends RNVBaseFragment {

    RouteAdapter adapter;

    String routeAsString;

    /**
     * Set through onRegisterListener, and must be set before any row is tapped, since the click
     * handler calls it without a null check.
     */
    SelectedInstructionListenerList listener;

    private Bundle mArguments;

    /**
     * Read while the list is built, for the text of the final row, so it has to be set before
     * initListView runs to appear there.
     */
    String stationName = "";

    /**
     * Only read when the final row is tapped, so it can still be set after the list is built.
     */
    String stationId = "";

    public void onRegisterListener(final SelectedInstructionListenerList listener) {
        this.listener = listener;
    }

    public interface SelectedInstructionListenerList {
        public void updateSelectedInstruction(int selectedInstruction);

        public void openDepartureTimes(Bundle args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mArguments = getArguments();
    }

    /**
     * If the framework refuses the arguments, they are kept in mArguments anyway, so
     * onActivityCreated and initListView can still read "route" and "selectedInstruction".
     */
    @Override
    public void setArguments(Bundle args) {
        try {
            super.setArguments(args);
        } catch (Exception e) {
            mArguments = args;
        }
    }

    /**
     * Rebuilds the list at once through updateRoute, so it needs the fragment's view to exist.
     */
    public void setFootPath(final String route) {
        updateRoute(route);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mSearchViewOuter = inflater.inflate(R.layout.fragment_listview,
                container, false);
        return mSearchViewOuter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An unparsable route string makes the JSONObject constructor throw inside initListView,
        // and the outer catch then shows the no-entries message.
        if (mArguments != null) {
            routeAsString = mArguments.getString("route");
        }

        initListView();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Clearing first replaces any items the activity added with only the footpath menu.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.footpath, menu);
    }

    public void setStationName(final String stationName) {
        this.stationName = stationName;
    }

    public void setStationId(final String stationId) {
        this.stationId = stationId;
    }

    private void initListView() {
        ListView list_items = (ListView) getView().findViewById(R.id.list_items);

        try {
            JSONObject json = new JSONObject(routeAsString);

            if (MapQuestParser.routeOK(json)) {
                Route route = MapQuestParser.getRouteFromJSON(json);

                // Replace the parser's last step by start and destination station entries
                route.getSteps().removeLast();
                RouteStep start = new RouteStep();
                // Falls back to the current-position text when the parsed route has no named start
                // point.
                start.setInstruction(TextUtils.isEmpty(route.getStartPoint()) ? getString(R.string.current_position) : route.getStartPoint());
                RouteStep end = new RouteStep();
                end.setInstruction(stationName);

                // Final row order is start, then the parser's steps, then the station. For
                // example, 5 parsed steps become 4 after the removal, giving 6 rows: 0 start, 1 to
                // 4 steps, 5 station.
                ArrayList<RouteStep> routeSteps = new ArrayList<RouteStep>();
                routeSteps.add(start);
                for (RouteStep tmpStep : route.getSteps()) {
                    routeSteps.add(tmpStep);
                }
                routeSteps.add(end);

                // Defaults to row 1, the first real step, because row 0 is the start entry.
                int selectedInstruction = 1;
                if (mArguments != null) {
                    selectedInstruction = mArguments.getInt("selectedInstruction", 1);
                }

                adapter = new RouteAdapter(getActivity(),
                        R.id.list_items, routeSteps, selectedInstruction);

                list_items.setAdapter(adapter);
                list_items.setCacheColorHint(0);

                // The summed value is treated as metres by the formatting below.
                int distance = 0;
                for (RouteStep tmpStep : routeSteps) {
                    distance += Integer.valueOf(tmpStep.getDistanceValue());
                }

                try {
                    String distString = "";
                    // The km text is truncated, not rounded, with a comma as separator. For
                    // example, 2345 gives 2345 / 1000 = 2 and (2345 % 1000) / 100 = 3, so "2,3
                    // km", while 850 gives "850 m".
                    if (distance > 999) {
                        distString = getString(R.string.text_range) + " " + String.valueOf(distance / 1000) + "," + String.valueOf((distance % 1000) / 100) + " km";
                    } else {
                        distString = getString(R.string.text_range) + " " + String.valueOf(distance) + " m";
                    }
                    ((TextView) getView().findViewById(R.id.distance)).setText(distString);

                } catch (Exception e) {
                    ((TextView) getView().findViewById(R.id.distance)).setText(route
                            .getDistance());
                }
            } else {
                // Covers a response that parses as JSON but that MapQuestParser.routeOK does not
                // accept.
                showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(
                        R.string.msg_server_problem_footpath));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showNoEntries(de.ixrolor.baselib.R.id.no_entries, getActivity().getString(R.string.msg_server_problem_footpath));
        }
    }

    public void updateRoute(final String routeString) {
        routeAsString = routeString;

        initListView();
    }

    /**
     * Lets outside code move the highlight. It does nothing until a route has been shown and the
     * adapter exists.
     */
    public void updateSelectedInstruction(final int selectedInstruction) {
        if (adapter != null) {
            adapter.updateSelectedInstruction(selectedInstruction);
        }
    }

    /**
     * Binds route steps to rows, highlighting the row whose index equals selectedInstruction and
     * giving the first and last rows markers instead of numbers.
     */
    private class RouteAdapter extends ArrayAdapter<RouteStep> {
        private int selectedInstruction;
        /**
         * Fixed at construction as the full row count, including the start and station rows, and
         * used to tell the last row apart in clicks.
         */
        private int numberOfInstructions;

        public RouteAdapter(final Context context, final int textViewResourceId,
                            final ArrayList<RouteStep> items, final int selectedInstruction) {
            super(context, textViewResourceId, items);

            this.selectedInstruction = selectedInstruction;
            this.numberOfInstructions = items.size();
        }

        public void updateSelectedInstruction(final int selectedInstruction) {
            this.selectedInstruction = selectedInstruction;

            // Redraws every visible row so the old highlight is removed and the new one drawn.
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;
            // Recycled rows keep their earlier backgrounds and visibilities, so each state below
            // is set again on every bind.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_footpath, null);
            }

            LinearLayout layout = (LinearLayout) v;

            if (position == selectedInstruction) {
                layout.setBackgroundResource(R.drawable.selected_foot_path_entry);
            } else {
                layout.setBackgroundResource(R.drawable.selector_custombutton);
            }

            // A fresh listener is attached on each bind so that the captured position matches the
            // row the view now shows.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only step rows can be selected, and taps on row 0 do nothing. With 6 rows,
                    // rows 1 to 4 select, row 5 opens departure times and row 0 is ignored.
                    if (position > 0 && position < numberOfInstructions - 1) {

                        selectedInstruction = position;
                        notifyDataSetChanged();


                        listener.updateSelectedInstruction(selectedInstruction);

                    } else if (position == numberOfInstructions - 1) {

                        Bundle b = new Bundle();
                        b.putString("station_id", stationId);
                        b.putString("station_name", stationName);

                        listener.openDepartureTimes(b);
                    }
                }
            });

            RouteStep tmpStep = getItem(position);

            final ImageView turnImage = (ImageView) v.findViewById(R.id.left_image);

            int turnDrawableId = getTurnDrawableId(tmpStep.getTurnDirection());

            if (turnDrawableId == -1) {
                turnDrawableId = 0;
            }
            // A resource id of 0 clears the image's background, so an unknown direction shows no
            // arrow.
            turnImage.setBackgroundResource(turnDrawableId);

            showTextView(v, R.id.text, tmpStep.getInstruction());
            showTextView(v, R.id.distance, tmpStep.getDistance());

            ((ImageView) v.findViewById(R.id.marker)).setVisibility(View.GONE);
            // Resets the views that the start and end branches hide, because a recycled view may
            // come from one of those rows.
            v.findViewById(R.id.position_in_list).setVisibility(View.VISIBLE);
            v.findViewById(R.id.left_image).setVisibility(View.VISIBLE);
            // Step rows show their index as a number. Any row past 99 shows "1.." instead, and the
            // first and last rows hide the number and show their marker.
            if (position > 0 && position <= 99 && position != getCount() - 1) {
                showTextView(v, R.id.position_in_list, String.valueOf(position));
            } else if (position > 99 && position != getCount() - 1) {
                showTextView(v, R.id.position_in_list, "1..");
            } else if (position == 0) {
                v.findViewById(R.id.position_in_list).setVisibility(View.GONE);
                v.findViewById(R.id.left_image).setVisibility(View.GONE);
                v.findViewById(R.id.distance).setVisibility(View.GONE);
                ((ImageView) v.findViewById(R.id.marker)).setBackgroundResource(R.drawable.marker_start);
                ((ImageView) v.findViewById(R.id.marker)).setVisibility(View.VISIBLE);
            } else if (position == getCount() - 1) {
                v.findViewById(R.id.position_in_list).setVisibility(View.GONE);
                v.findViewById(R.id.left_image).setVisibility(View.GONE);
                v.findViewById(R.id.distance).setVisibility(View.GONE);
                ((ImageView) v.findViewById(R.id.marker)).setBackgroundResource(R.drawable.icon_station);
                ((ImageView) v.findViewById(R.id.marker)).setVisibility(View.VISIBLE);
            }

            return v;
        }

        /**
         * Maps a direction code string to one of four arrow drawables, with codes grouped by the
         * arrow they share. Any other code returns 0, which leaves the row without an arrow.
         */
        public int getTurnDrawableId(final String direction) {
            if (direction.equalsIgnoreCase("1") || direction.equalsIgnoreCase("2") || direction.equalsIgnoreCase("3")
                    || direction.equalsIgnoreCase("10") || direction.equalsIgnoreCase("12")
                    || direction.equalsIgnoreCase("14") || direction.equalsIgnoreCase("16")) {
                return R.drawable.routing_right;
            } else if (direction.equalsIgnoreCase("5") || direction.equalsIgnoreCase("6") ||
                    direction.equalsIgnoreCase("7")
                    || direction.equalsIgnoreCase("11") || direction.equalsIgnoreCase("13")
                    || direction.equalsIgnoreCase("15") || direction.equalsIgnoreCase("17")) {
                return R.drawable.routing_left;
            } else if (direction.equalsIgnoreCase("0") || direction.equalsIgnoreCase("18")) {
                return R.drawable.routing_straight;
            } else if (direction.equalsIgnoreCase("4") || direction.equalsIgnoreCase("9")
                    || direction.equalsIgnoreCase("8")) {
                return R.drawable.routing_uturn;
            } else {
                return 0;
            }
        }
    }
}
