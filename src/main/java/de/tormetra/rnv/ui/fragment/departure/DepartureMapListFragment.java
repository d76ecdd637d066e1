/*
 * Shows the stations nearest the current location as a list in which each row can load and show
 * its next departures. refreshGUI reads up to 20 nearby stations from the local database and
 * builds a ListViewAdapter over the shared stations list; the first three rows start expanded and
 * load at once. getView creates one JourneyServerTask per row position, and each task writes its
 * result back into stations at that position before asking the adapter to redraw. A row's status
 * drives its display: 0 is collapsed, 1 is loading, 2 is loaded. Every path that rebuilds the
 * list, pauses or hides the fragment cancels the running tasks first, so no old result lands in a
 * new row.
 */
package de.tormetra.rnv.ui.fragment.departure;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Departure;
import de.tormetra.rnv.object.NextStation;
import de.tormetra.rnv.object.RNVJourney;
import de.tormetra.rnv.ui.fragment.BaseMapFragment;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.db.StationDBHelper;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.GeoUtils;
import de.tormetra.tafdroid.file.InternalFile;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DepartureMapListFragment extends BaseMapFragment
{

    /**
     * The list the adapter shows and the tasks write into; entries are addressed by row position,
     * so it must not be reordered while tasks run.
     */
    ArrayList<NextStation> stations;

    /**
     * Rebuilt by each refreshGUI call; the tasks reach it through the fragment to redraw after a
     * result arrives.
     */
    ListViewAdapter adapter;

    /**
     * Makes the past-time hint appear at most once per list rebuild, even though up to three rows
     * can report it together.
     */
    Boolean pastRequestHintShown = false;

    /**
     * Progress overlay from the layout, shown while the location or the station list is being
     * prepared.
     */
    private View progressDialog = null;

    private View mainGUI = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Both views are looked up here because onActivityCreated and the refresh methods change
        // their visibility later.
        View view = inflater.inflate(R.layout.fragment_departure_list, container, false);

        progressDialog = view.findViewById(R.id.custom_progress_container);
        mainGUI = view.findViewById(R.id.list);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        setCustomTitle(getString(R.string.activity_departure));
        // The progress overlay stays up until refreshGUI has filled the list.
        super.onActivityCreated(savedInstanceState);

        progressDialog.setVisibility(View.VISIBLE);

        // A time passed in the arguments replaces the inherited request time; without arguments
        // the inherited value is kept.
        if (getArguments() != null)
        {
            requestTime = getArguments().getString("request_time");
        }
    }


    @Override
        public void onResume()
    {
        super.onResume();
        // Nothing reloads while the fragment is not visible; with no adapter yet, the overlay
        // stays until refreshGUI runs.
        if (getIsVisibleToUser())
        {
            progressDialog.setVisibility(View.VISIBLE);
            if (adapter != null)
            {
                refresh();
            }
        }
    }


    @Override
        public void onPause()
    {
        super.onPause();
        // Running row loads are stopped with interruption; since an AsyncTask cancelled this way
        // skips onPostExecute, no result reaches stations while paused.
        if (adapter != null)
        {
            adapter.cancelAllServerTasks();
        }
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public void refresh()
    {
        // After the base refresh, redrawing the rows starts any row still at status 1 whose task
        // is pending.
        super.refresh();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Only a hide matters here. With an adapter the loads stop; without one the overlay is
        // raised so the user sees progress on return.
        if (getView() != null && hidden)
        {
            if (adapter != null)
            {
                adapter.cancelAllServerTasks();
            }
            else
            {
                progressDialog.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // clean all changes from other fragments
        menu.clear();
        // Inflated after clearing, so only this fragment's refresh and departure-time items
        // remain.
        getActivity().getMenuInflater().inflate(R.menu.menu_departure_listview, menu);
    }


    @Override
    public void showErrorMessage()
    {

        // Location unavailable: after the dialog the host switches to the stations tab, which
        // needs the base listener to implement DepartureMapListListener.
        CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(getActivity(), getString(R.string.msg_location_unavailable));
        mDialogBuilder.showDialog();

        ((DepartureMapListListener)getBaseListener()).changeToStationsTab();
    }


    @Override
    protected void showNotInRNVMessage()
    {

        // Same flow as showErrorMessage, but with the not-in-area message and through the
        // DepartureMapFragment listener type.
        CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(getActivity(), getString(R.string.msg_location_not_in_rnv));
        mDialogBuilder.showDialog();

        ((DepartureMapFragment.DepartureMapListener)getBaseListener()).changeToStationsTab();
    }


    @Override
    public void changeDepartureTimeFromCallback(String newDepartureTime)
    {

        // A new time only triggers a location refresh while the user can see the list; otherwise
        // the time is just stored by the base class.
        super.changeDepartureTimeFromCallback(newDepartureTime);
        if (getIsVisibleToUser())
        {

            refreshLocationInfo();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void refreshGUI()
    {
        // Rebuilds the whole list for the current location and request time.
        super.refreshGUI();

        // A new rebuild may show the past-time hint again.
        pastRequestHintShown = false;

        // The old rows' loads would write into the new list at the same positions, so they end here.
        if (adapter != null)
        {
            adapter.cancelAllServerTasks();
        }
        // Dropping the adapter also drops its task list, so the new adapter starts with none and
        // getView creates fresh tasks.
        adapter = null;
        stations = null;
        Location tmpLocation = getCurrentLocation();

        ArrayList<NextStation> nextStations;

        // Up to 20 stations nearest the current location, read from the local station database.
        nextStations = new StationDBHelper(getActivity()).getNextStations(tmpLocation, 20);
        stations = nextStations;

        ListView list_items = (ListView)getView().findViewById(R.id.list);
        list_items.setVisibility(View.VISIBLE);
        list_items.setCacheColorHint(0);

        adapter = (ListViewAdapter)list_items.getAdapter();
        // The new adapter is built over the same list object held in stations, so changes made by
        // tasks and click handlers show on the next redraw.
        adapter = new ListViewAdapter(getActivity(), this, R.id.list, stations);


        // the first three stations load their departures right away, the others stay collapsed
        for (int i = 0; i < adapter.getCount(); i++)
        {

            // Status 1 makes getView show a spinner and start the row's pending task; status 0
            // leaves the row collapsed with no request.
            if (i < 3)
            {

                adapter.getItem(i).setStatus(1);
            }
            else
            {

                adapter.getItem(i).setStatus(0);
            }
        }

        list_items.setAdapter(adapter);

        // The list is now fixed for this location, so location updates stop until the next
        // refresh.
        disableLocationManager();

        progressDialog.setVisibility(View.GONE);
        mainGUI.setVisibility(View.VISIBLE);

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Refresh hides the list and looks up the location again instead of reusing the old
            // one.
            case R.id.menu_departure_list_refresh:

                refreshLocationInfo();
                break;
            case R.id.menu_change_departure_time:

                //Display a dialog to choose the departure time
                openDateTimeDialog();

                break;
            default:

                // Unknown items go to the base class, which decides whether they were handled.
                return super.onOptionsItemSelected(item);
        }

        // Both handled cases report the item as consumed.
        return true;
    }


    @Override
    protected void refreshLocationInfo()
    {
        ((ListView)getView().findViewById(R.id.list)).setVisibility(View.GONE);

        // Hides the base layout's no-entries view and shows the overlay, then the base class
        // starts the location lookup.
        hideView(de.ixrolor.baselib.R.id.no_entries);
        progressDialog.setVisibility(View.VISIBLE);

        super.refreshLocationInfo();
    }


    @Override
    protected void processDateTimeDialog(int year, int month, int day, int hours, int minutes)
    {
        // The chosen date is stored as the new request time and the list is rebuilt at once for
        // the current location, with no new location lookup.
        requestTime = this.getFormattedDate(year, month, day, hours, minutes);


        refreshGUI();
    }


    /**
     * Shows a hint that the chosen departure time lies in the past. The hint
     * is shown only once per refresh.
     *
     * @param text
     *            The hint text sent by the server.
     */
    public void showPastRequestHint(String text)
    {
        // Resets the request time
        requestTime = null;

        // Clearing requestTime first means later loads and row clicks ask for the current time,
        // whether or not the dialog appears.
        if (pastRequestHintShown == false)
        {

            CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(getActivity(), text);
            mDialogBuilder.showDialog();

            pastRequestHintShown = true;
        }
    }


    /**
     * Binds each station to a row, keeps one server task per row position in serverTaskList, and
     * turns the station's status into spinner, table or error display.
     */
    private class ListViewAdapter extends ArrayAdapter<NextStation>
    {

        /**
         * Holds the row's child views so a recycled row does not look them up again; tooltip is
         * the whole row view, used as the click target.
         */
        private class ViewHolder
        {

            View tooltip;

            ImageView favoriteIcon;
            ImageView footPathView;

            TextView textStaionName;
            TextView textStationDetails;
            TextView textStationLines;

            TextView ticker;

            ProgressBar progressBar;

            TextView textError;

            TableLayout tableDepartures;
            ImageView collapseButton;

        }

        RNVBaseFragment fragment;

        /**
         * Index equals row position; an entry is replaced when a collapsed row is expanded, since
         * each task can run only once.
         */
        ArrayList<JourneyServerTask> serverTaskList = null;


        public ListViewAdapter(Context context, RNVBaseFragment baseFragment, int textViewResourceId, ArrayList<NextStation> items)
        {

            super(context, textViewResourceId, items);

            fragment = baseFragment;
            serverTaskList = new ArrayList<JourneyServerTask>();
        }


        public void cancelAllServerTasks()
        {

            // Entries are cancelled with interruption, including tasks already finished, for which
            // cancel has no effect.
            for (JourneyServerTask task : serverTaskList)
            {

                if (task != null)
                {

                    task.cancel(true);
                }
            }
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

            ViewHolder holder;

            // manage views
            if (convertView == null)
            {
                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new row is inflated only when no recycled view is offered; otherwise the
                // holder stored in the tag is reused.
                convertView = vi.inflate(R.layout.row_departure_search, null);

                holder = new ViewHolder();

                holder.tooltip = convertView;
                holder.favoriteIcon = (ImageView)convertView.findViewById(R.id.star_icon);
                holder.footPathView = (ImageView)convertView.findViewById(R.id.footpath_icon);
                holder.textStaionName = (TextView)convertView.findViewById(R.id.text_station_name);
                holder.textStationDetails = (TextView)convertView.findViewById(R.id.text_station_details);
                holder.textStationLines = (TextView)convertView.findViewById(R.id.text_station_lines);
                holder.progressBar = (ProgressBar)convertView.findViewById(R.id.pb_departure);
                holder.textError = (TextView)convertView.findViewById(R.id.text_error);
                holder.tableDepartures = (TableLayout)convertView.findViewById(R.id.table_departures);
                holder.collapseButton = (ImageView)convertView.findViewById(R.id.collapse_icon);

                holder.ticker = (TextView)convertView.findViewById(R.id.text_ticker);

                // associate the holder with the view for later reuse
                convertView.setTag(holder);
            }
            else
            {
                // view already defined, retrieve view holder
                holder = (ViewHolder)convertView.getTag();
            }

            final NextStation tmpStation = getItem(position);

            // The star icon reflects whether this station is a favourite, handled by the base
            // fragment.
            initFavoriteIcon(holder.favoriteIcon, tmpStation.getStationName(), tmpStation.getStationId());

            holder.footPathView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {

                    // The footpath screen gets the station id and name; opening it is left to the
                    // host listener.
                    Bundle extras = new Bundle();
                    extras.putString("station_id", tmpStation.getStationId());
                    extras.putString("station_name", tmpStation.getStationName());

                    ((DepartureMapListListener)getBaseListener()).openFootpathFromDepartureMapList(extras);
                }
            });

            // Distance is cut to whole metres. Example: 1234.7 gives 1234, shown as "1,2 km" from
            // 1234 / 1000 = 1 and (1234 % 1000) / 100 = 2; 850.9 gives "850 m".
            int value = Double.valueOf(tmpStation.getDistance()).intValue();
            String distanceStr;
            if (value > 999)
            {
                distanceStr = String.valueOf(value / 1000) + ","
                              + String.valueOf((value % 1000) / 100) + " km";
            }
            else
            {
                distanceStr = String.valueOf(value) + " m";
            }

            double bearing = tmpStation.getBearing();
            // The formatted bearing is a comma list of short codes; spaces are removed, each code
            // is turned into its full word and the words are joined with ", ".
            String[] bearings = new StringBuffer(GeoUtils.getFormattedBearing(getActivity(), bearing)).toString()
                    .replaceAll(" ", "")
                    .split(",");
            StringBuffer bearingStr = new StringBuffer();
            for (int i = 0; i < bearings.length; i++)
            {
                bearingStr.append(GeoUtils.getBearingFromShortcut(getActivity(), bearings[i]));

                // check if we have to display more bearings
                if (i < bearings.length - 1)
                {
                    bearingStr.append(", ");
                }
            }

            // Row detail line: distance label and value followed by bearing label and words.
            String details = getString(R.string.text_station_distance) + " " + distanceStr + " ";
            details += getString(R.string.text_station_bearing) + " " + bearingStr;

            // set texts
            holder.textStaionName.setText(tmpStation.getStationName());
            holder.textStationDetails.setText(details);
            holder.textStationDetails.setVisibility(View.VISIBLE);

            // The lines text is set only when the station has lines.
            if (!StringUtils.isEmpty(tmpStation.getLines()))
            {

                holder.textStationLines.setText(getString(R.string.text_station_lines) + " " + tmpStation.getLines());
            }

            // Tapping the row opens the full departure times for this station with the current
            // request time and source "NEAR".
            holder.tooltip.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {

                    Bundle extras = new Bundle();
                    extras.putString("station_id", tmpStation.getStationId());
                    extras.putString("station_name", tmpStation.getStationName());
                    extras.putString("request_time", requestTime);
                    extras.putString("uisource", "NEAR");

                    ((DepartureMapListListener)getBaseListener()).openDepartureTimesFromDepartureMapList(extras);
                }
            });

            // A task is created only the first time a row position is bound; rebinding the same
            // position reuses the stored task.
            if (serverTaskList.size() <= position)
            {

                JourneyServerTask task = new JourneyServerTask((DepartureMapListFragment)fragment, tmpStation.getStationId(), null, requestTime, position);

                // Positions 0 to 2 are the rows auto-loaded by refreshGUI, so their tasks send
                // "IGNORE" instead of "NEAR" as user initiative.
                if (position <= 2)
                {

                    task.setUserInitiativeFlag(false);
                }

                serverTaskList.add(position, task);
            }

            // show journeys if they exist

            // reset, as a recycled view may come from a loading or failed row
            holder.tableDepartures.setVisibility(View.GONE);
            holder.ticker.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.textError.setVisibility(View.GONE);
            // Every part a former use of this row may have shown is hidden first; the status
            // branches below turn on only what this station needs.
            holder.collapseButton.setVisibility(View.VISIBLE);

            final ViewHolder holderRef = holder;
            holder.collapseButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {

                    // check status
                    if (tmpStation.getStatus() == 0)
                    { // expand

                        NextStation stop = stations.get(position);
                        stop.setStatus(1);

                        // a task can only be executed once, so create a new one
                        JourneyServerTask task = new JourneyServerTask((DepartureMapListFragment)fragment, tmpStation.getStationId(), null, requestTime, position);
                        // The new task replaces the old one at this position and runs at once;
                        // status 1 makes the redraw show the spinner.
                        serverTaskList.set(position, task);
                        AsyncUtil.execute(serverTaskList.get(position));

                        // modify data
                        stations.set(position, stop);

                        // refresh view
                        adapter.notifyDataSetChanged();
                    }
                    else if (tmpStation.getStatus() == 1
                             || tmpStation.getStatus() == 2)
                    { // collapse

                        // view
                        holderRef.progressBar.setVisibility(View.GONE);
                        holderRef.tableDepartures.setVisibility(View.GONE);

                        // server task maybe still loading, so abort
                        serverTaskList.get(position).cancel(true);

                        holderRef.collapseButton.setBackgroundResource(R.drawable.arrow_bttm);

                        // modify data
                        NextStation stop = stations.get(position);
                        stop.setStatus(0);
                        // Clearing departures means a later expand shows only new results.
                        stop.setDepartures(null);
                        stations.set(position, stop);

                        // refresh view
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            // reset collapse icon
            holder.collapseButton.setBackgroundResource(R.drawable.arrow_bttm);

            // Status 2 is set by onPostExecute whether or not a journey came back, so this branch
            // shows departures or an error.
            if (tmpStation.getStatus() == 2)
            { // departure times loaded

                holder.progressBar.setVisibility(View.GONE);

                holder.collapseButton.setBackgroundResource(R.drawable.arrow_top);

                /**
                 * Shows the departure times in a table
                 */
                if (!CollectionUtils.isEmpty(tmpStation.getDepartures()))
                {

                    holder.tableDepartures.setVisibility(View.VISIBLE);
                    // Rows from an earlier bind of this view are removed before this station's
                    // departures are added.
                    holder.tableDepartures.removeAllViews();
                    holder.textError.setVisibility(View.GONE);
                    holder.collapseButton.setVisibility(View.VISIBLE);

                    int i = 0;

                    // At most three departure rows are drawn; the task already keeps only the
                    // first three.
                    int maxDepartuerIndex = 3;

                    for (Departure departure : tmpStation.getDepartures())
                    {

                        if (i < maxDepartuerIndex)
                        {

                            // Display the ticker in place of the third departure
                            if (i == 2
                                && !StringUtils.isEmpty(tmpStation.getTicker()))
                            {

                                // Get the screen's width in pixels
                                DisplayMetrics metrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                                // Estimate the width of the ticker text
                                int tickerSize = tmpStation.getTicker()
                                        .length() * 6;
                                // Text width is estimated at 6 pixels per character and the spare
                                // width is filled with spaces. Example: a 1080-pixel screen and 30
                                // characters give (1080 - 180) / 6 = 150 spaces.
                                int difference = (metrics.widthPixels - tickerSize) / 6;

                                // Create String to scroll in the length of the
                                // screen
                                StringBuffer tickerTextBuffer = new StringBuffer(tmpStation.getTicker());

                                // Adds spaces
                                if (difference > 0)
                                {

                                    for (int j = 0; j < difference; j++)
                                    {

                                        tickerTextBuffer.append(' ');
                                    }
                                }
                                String tickerText = tickerTextBuffer.toString();

                                holder.ticker.setText(tickerText);
                                holder.ticker.setVisibility(View.VISIBLE);
                                // Selecting the TextView lets marquee scrolling run, if the layout
                                // enables it.
                                holder.ticker.setSelected(true);

                                return convertView; // Also break out of the list
                            }
                            else
                            {

                                TableRow row = new TableRow(getContext());
                                row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                                row.setOrientation(TableRow.VERTICAL);
                                // Column weights 0.6, 1.6 and 1.8 add up to this sum of 4: line
                                // label, departure time and direction.
                                row.setWeightSum(4);
                                {

                                    TextView text = new TextView(getContext());
                                    text.setText(departure.getLineLabel());
                                    text.setTextColor(getContext().getResources().getColor(R.color.default_color));
                                    text.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.6f));
                                    row.addView(text);

                                    text = new TextView(getContext());

                                    String status = "";

                                    text.setText(Html.fromHtml(departure.getFormattedDepartureString(getContext())));

                                    int color = R.color.default_color;

                                    // A status note turns the time green and puts the note in red
                                    // before the direction text in the third column.
                                    if (!StringUtils.isEmpty(departure.getStatusNote()))
                                    {

                                        color = R.color.warning_green;

                                        status = " <font color='red'>"
                                                 + departure.getStatusNote()
                                                 + " " + "</font>";
                                    }
                                    text.setTextColor(getContext().getResources().getColor(color));
                                    text.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.6f));
                                    row.addView(text);

                                    text = new TextView(getContext());
                                    text.setText(Html.fromHtml(status + departure.getDirection()));
                                    text.setTextColor(getContext().getResources().getColor(R.color.default_color));

                                    text.setMaxLines(1);
                                    // The direction is kept to one line and cut with an ellipsis
                                    // when too long.
                                    text.setSingleLine(true);
                                    text.setEllipsize(TextUtils.TruncateAt.END);
                                    text.setHorizontallyScrolling(true);
                                    text.setFocusable(true);

                                    text.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.8f));
                                    row.addView(text);
                                }

                                holder.tableDepartures.addView(row);
                            }
                        }

                        i++;
                    }
                }
                else
                {

                    holder.tableDepartures.setVisibility(View.GONE);

                    // Departures that are present but empty keep the generic no-info text; null
                    // departures mean the load failed.
                    String message = getString(R.string.text_no_info);

                    // if an error occurred
                    if (tmpStation.getDepartures() == null)
                    {
                        boolean isListEmpty = CollectionUtils.isEmpty(serverTaskList);
                        boolean isWrongSize = position > serverTaskList.size();
                        boolean isTaskNull = serverTaskList.get(position) == null;
                        boolean isMessageNull = StringUtils.isEmpty(serverTaskList.get(position).getErrorMessage());

                        // The task's own error message is shown if it has one; otherwise a generic
                        // server problem message is used.
                        if (isListEmpty || isWrongSize || isTaskNull || isMessageNull)
                        {

                            message = getString(R.string.msg_server_problem);
                        }
                        else
                        {

                            message = serverTaskList.get(position).getErrorMessage();
                        }
                    }

                    // show error
                    holder.textError.setText(message);
                    holder.textError.setVisibility(View.VISIBLE);

                    // hide collaps button
                    holder.collapseButton.setVisibility(View.GONE);
                }
            }
            else if (tmpStation.getStatus() == 1)
            {

                // start loading
                if (serverTaskList.get(position).getStatus() == AsyncTask.Status.PENDING)
                {

                    AsyncUtil.execute(serverTaskList.get(position));
                }

                // still loading
                holder.progressBar.setVisibility(View.VISIBLE);

                // show collapse icon
                holder.collapseButton.setBackgroundResource(R.drawable.arrow_top);
            }

            // Status 0 ends here with all parts hidden and the down arrow showing.
            return convertView;
        }

    }

    /**
     * Loads one station's departures in the background and stores them in the fragment's station
     * list at its row position; being static, it reaches the fragment only through the base class
     * field.
     */
    static class JourneyServerTask extends RNVBaseServerTask
    {

        /**
         * True sends "NEAR" to the server, false sends "IGNORE".
         */
        private boolean initiatedByUser = true;

        private String stationId;

        private String lineId;

        private String requestTime;

        /**
         * Row index used in onPostExecute to find the station in the fragment's list.
         */
        private int position;

        RNVJourney mRNVJourney;


        public JourneyServerTask(DepartureMapListFragment fragment,
                String stationId, String lineId, String requestTime,
                int position)
        {
            super(fragment);

            this.stationId = stationId;
            this.lineId = lineId;

            this.requestTime = requestTime;

            this.position = position;
        }


        /**
         * Must be called before the task runs, as doInBackground reads the flag.
         */
        public void setUserInitiativeFlag(Boolean initiatedByUser)
        {

            this.initiatedByUser = initiatedByUser;
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(Void result)
        {
            // Status goes to 2 even when no journey was parsed; getView then shows the error text
            // for that row.
            super.onPostExecute(result);

            ArrayList<Departure> firstDepartures = new ArrayList<Departure>();
            NextStation stop = ((DepartureMapListFragment)fragment).stations.get(position);
            stop.setStatus(2);

            if (mRNVJourney != null)
            {

                // Show a hint if the requested time lies in the past
                String pastRequestText = mRNVJourney.getPastRequestText();
                if (pastRequestText != null
                    && !pastRequestText.equals(fragment.getString(R.string.text_na)))
                {

                    // Resets the request time
                    requestTime = null;

                    // Show the hint
                    ((DepartureMapListFragment)fragment).showPastRequestHint(pastRequestText);
                }

                // adds the first 3 Departures
                int numberOfShowableDepartures = Math.min(mRNVJourney.getDepartures()
                        .size(), 3);
                for (int i = 0; i < numberOfShowableDepartures; i++)
                {
                    firstDepartures.add(mRNVJourney.getDepartures()
                            .get(i));
                }

                stop.setDepartures(firstDepartures);
                // The ticker text travels with the station so getView can put it in the third row.
                stop.setTicker(mRNVJourney.getTickerText());
            }

            ((DepartureMapListFragment)fragment).stations.set(position, stop);
            ((DepartureMapListFragment)fragment).adapter.notifyDataSetChanged();
        }


        @Override
        protected Void doInBackground(Void... params)
        {

            status = false;

            // Read the id of the last news
            String newsId = null;
            // The last news id is read from internal storage; if reading fails, the request is
            // sent with a null id.
            try
            {
                newsId = new InternalFile(appContext).readFile("last_news_id.dat");
            }

            catch (IOException e1)
            {
                e1.printStackTrace();
            }

            // The station, line, time, news id and initiative flag go to the server; the JSON
            // array response is then parsed into the journey used by onPostExecute.
            serverRequest = RESTUtil.getRNVJourney(stationId, lineId, requestTime, newsId, initiatedByUser
                    ? "NEAR"
                    : "IGNORE");
            mRNVJourney = RESTUtil.getRNVJourney(serverRequest.getResponseAsJSONArray());


            return null;
        }
    }

    /**
     * The host activity must implement this, as the fragment casts its base listener to this type
     * to switch tabs and open follow-up screens.
     */
    public interface DepartureMapListListener extends BaseFragment.BaseListener
    {
        void changeToStationsTab();


        void openDepartureTimesFromDepartureMapList(Bundle args);


        void openFootpathFromDepartureMapList(Bundle args);

    }


}
