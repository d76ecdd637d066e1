/*
 * Refreshes one small home-screen departure widget per start command. handleCommand reads the
 * stored widget state by id, pushes a loading layout at once, and starts a JourneyServerTask that
 * fetches the journey on a background thread. Its onPostExecute calls updateWidget, which fills
 * the shared remoteViews field with departure rows or a message, binds the config and refresh
 * clicks, passes the next interval to AlarmHelperSmall and pushes the layout again. The context,
 * remoteViews and runningTasks fields are shared by the command path and the task callbacks, and
 * the service stops itself once runningTasks is back to zero.
 */
package de.tormetra.rnv.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Departure;
import de.tormetra.rnv.object.RNVJourney;
import de.tormetra.rnv.server.RNVServerRequest;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.widget.objects.WidgetStateSmall;
import de.tormetra.rnv.widget.tools.AlarmHelperSmall;
import de.tormetra.rnv.widget.ui.WidgetConfigurationSmall;
import de.tormetra.tafdroid.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class WidgetUpdateServiceSmall extends Service {
    

    /**
     * Set to the service itself in handleCommand and used for the widget manager, pending intents,
     * the alarm helper and the state lookup.
     */
    private Context        context;

    /**
     * The layout being built for the widget. One instance serves both the loading push and the
     * final push, and each handleCommand on a configured widget replaces it.
     */
    private RemoteViews    remoteViews;

    /**
     * Number of started JourneyServerTasks that have not finished. It rises in handleCommand and
     * falls in onPostExecute, and both run on the main thread.
     */
    private int            runningTasks;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.e("WidgetUpdateServiceSmall", "WIDGET UPDATESERVICE SMALL ON START");
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("WidgetUpdateServiceSmall", "WIDGET UPDATESERVICE SMALL ON START COMMAND");
        
        handleCommand(intent);
        // Not sticky, so after its process is killed the system restarts the service only if start
        // intents are still pending. The next refresh then comes from the widget's alarm or a
        // click.
        return Service.START_NOT_STICKY;
    }

    private void handleCommand(Intent intent) {
        // App Widget ID
        context = this;
        // A start intent without the extra yields INVALID_APPWIDGET_ID, and that id is used for
        // the state lookup.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // Read out the widget state from preferences
        WidgetStateSmall widgetState = WidgetStateSmall.getState(context, widgetId);

        // An unconfigured widget starts no task and leaves runningTasks unchanged, so the check
        // below may stop the service at once.
        if (widgetState.getStationId() == null) {
            // Widget is not configured
            Log.d("RNV WidgetUpdateService", "Widget is not configured: " + widgetId);
        }
        else {

            Log.v("RNV WidgetUpdateService", "Update widget...");

            // The loading state set on this layout is pushed before the request runs, so the user
            // sees the progress view while waiting.
            remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_small);
            remoteViews.setTextViewText(R.id.id_widget_station_name, widgetState.getStationName());

            // Toggle between refresh and loading icon
            remoteViews.setViewVisibility(R.id.id_widget_refresh, View.GONE);
            remoteViews.setViewVisibility(R.id.id_widget_refresh_progress, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.id_widget_config, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.id_list, View.GONE);

            pushUpdate(widgetId);

            // departure times update info
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMAN);
            // Wall-clock time of the request, e.g. "14:05", inserted into the "departure times"
            // text through the format string.
            String date = sdf.format(new Date());
            String departureTimesInfo = String.format(getString(R.string.text_departure_times_widget), date);
            remoteViews.setTextViewText(R.id.id_times_update, departureTimesInfo);
            remoteViews.setViewVisibility(R.id.id_times_update, View.VISIBLE);

            // Perform the server request
            runningTasks++;
            new JourneyServerTask(widgetState, widgetId).execute();

        }

        // The service stops once no update task is running. The AsyncTask's onPostExecute
        // pushes through AppWidgetManager using the fields set here.
        if (runningTasks == 0) {
            // Reached with tasks still pending only when the command started one, so the service
            // then stays alive until the last onPostExecute.
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // no binding
        return null;
    }

    /**
     * Runs on the main thread from onPostExecute. It swaps the progress and config views back to
     * refresh and list, rebuilds the content, rebinds the clicks, passes the interval on and
     * pushes the final layout.
     */
    private void updateWidget(RNVJourney journey, String errorMessage, WidgetStateSmall widgetState, int widgetId) {

        // Toggle between refresh and loading icon
        remoteViews.setViewVisibility(R.id.id_widget_refresh, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.id_widget_refresh_progress, View.GONE);
        remoteViews.setViewVisibility(R.id.id_widget_config, View.GONE);
        remoteViews.setViewVisibility(R.id.id_list, View.VISIBLE);

        // Replace old content
        updateWidgetContent(journey, errorMessage, widgetState);

        // Update widget controls
        updateWidgetControls(widgetId);

        // Update interval in minutes dependant of data
        int minutes = 1;
        // A null journey gives 1 minute. So does a reported update time of 0, while e.g. 5 gives 5
        // minutes.
        if (journey != null) {
            minutes = journey.getUpdateTime();
            if (minutes == 0) {
                minutes = 1;
            }
        }

        Log.d("RNV WidgetUpdateService", "Rest alarm for widget: " + widgetId + " / " + minutes + " min.");
        AlarmHelperSmall.setAlarm(context, widgetId, minutes);

        pushUpdate(widgetId);
    }

    private void pushUpdate(int widgetId) {
        try {
            // A failure here is only logged, so one bad push cannot crash the service or stop the
            // task bookkeeping that follows.
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
        }
        catch (Exception e) {
            Log.e("RNV WidgetUpdateService", "Failure updating widget");
        }
    }

    /**
     * The list is cleared first because the same remoteViews may already hold rows from an earlier
     * update. Departure rows appear only when a journey exists and no error message is set. If the
     * request failed, a message row shows the error even when a journey was parsed.
     */
    private void updateWidgetContent(RNVJourney journey, String errorMessage, WidgetStateSmall widgetState) {
        // reset list layout
        remoteViews.removeAllViews(R.id.id_list);
        // Station name
        remoteViews.setTextViewText(R.id.id_widget_station_name, widgetState.getStationName());

        // Populate the list
        if (journey != null && errorMessage == null) {
            List<Departure> departures = journey.getDepartures();

            createDepartureList(remoteViews, departures, widgetState.getWayTime());

            String tickerText = journey.getTickerText();

            if ((tickerText != null) && (tickerText.length() > 0) && !tickerText.equals(getString(R.string.text_na))) {
                // Assumes a 480 px row and about 6 px per letter. A 40-letter text gives 240 px,
                // so renderRuns is (480-240)/6 = 40 and the loop adds 41 spaces. Above 80 letters
                // renderRuns is negative and no spaces are added.
                int screenWidth = 480;
                // apprx there might be 6 pixel per letter:
                int textWidth = tickerText.length() * 6;

                // pad the ticker text with spaces to fill the remaining width
                int renderRuns = (screenWidth - textWidth) / 6;

                StringBuilder sb = new StringBuilder(tickerText);
                for (int i = 0; i <= renderRuns; i++) {
                    sb.append(' ');
                }
                tickerText = sb.toString();

                // The ticker row goes below the departure and filler rows that createDepartureList
                // added.
                remoteViews.addView(R.id.id_list, new RemoteViews(getPackageName(), R.layout.widget_small_ticker_row));
                remoteViews.setTextViewText(R.id.id_ticker_view_text, tickerText);
            }
        }
        else {
            // No connection found
            remoteViews.addView(R.id.id_list, new RemoteViews(getPackageName(), R.layout.widget_small_message_row));
            remoteViews.setTextViewText(R.id.widget_message_row_text, errorMessage);
        }
    }

    /**
     * Walks the departures in order and adds rows for up to the orientation's limit, skipping
     * invalid ones. If none qualify, a "no connections" message row is added instead. Otherwise
     * empty rows fill the table to a fixed height: in portrait with a limit of 4 and 2 valid
     * departures, 2 empty rows follow.
     */
    private void createDepartureList(RemoteViews remoteViews, List<Departure> departures, int wayTime) {
        int maxDepartures = getDepartureLinesDependendOnScreenOrientation();

        int validDepartures = 0;

        for (int i = 0; (i < departures.size()) && (validDepartures < maxDepartures); i++) {
            Departure departure = departures.get(i);
            if (isValidDeparture(departure)) {
                remoteViews.addView(R.id.id_list, createDepartureLine(departure, wayTime));
                validDepartures++;
            }
        }

        // If no departures found
        if (validDepartures == 0) {
            remoteViews.addView(R.id.id_list, new RemoteViews(getPackageName(), R.layout.widget_small_message_row));
            remoteViews.setTextViewText(R.id.widget_message_row_text, getString(R.string.no_connections));
        }
        // Append empty slots to the table
        else {
            // Add empty lines
            int emptyLines = (maxDepartures - validDepartures);
            for (int i = 0; i < emptyLines; i++) {
                remoteViews.addView(R.id.id_list, new RemoteViews(getPackageName(), R.layout.widget_small_empty_content_row));
            }

        }
    }

    private RemoteViews createDepartureLine(Departure departure, int wayTime) {
        // A departure row reuses the empty-row layout and fills its line, direction, time and
        // status views.
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_small_empty_content_row);

        // Line
        remoteViews.setTextViewText(R.id.id_widget_small_line, departure.getLineLabel());

        // Direction
        remoteViews.setTextViewText(R.id.id_widget_small_direction, departure.getDirection());

        // getDepartureTime can return HTML font tags for the delay colour, so the text is parsed
        // as HTML.
        remoteViews.setTextViewText(R.id.id_widget_small_time, Html.fromHtml(getDepartureTime(departure, wayTime)));
        // The red colour and status note are set only for departures that are not ok, so ok rows
        // keep the layout's defaults.
        if (!departure.isOk()) {
            remoteViews.setTextColor(R.id.id_widget_small_time, getResources().getColor(R.color.color_local_error));
            remoteViews.setViewVisibility(R.id.id_widget_status_message, View.VISIBLE);
            remoteViews.setTextViewText(R.id.id_widget_status_message, departure.getStatusNote());
        }

        // Icon
        String trans = departure.getTransportation();
        // A null transportation keeps the layout's default image. Any value other than STRAB or
        // WEBU, compared without case, gets the bus icon.
        if (trans != null) {
            // tram
            if (trans.equalsIgnoreCase("STRAB")) {
                remoteViews.setImageViewResource(R.id.id_widget_transportation_image, R.drawable.icon_tram);
            }
            // webu
            else if (trans.equalsIgnoreCase("WEBU")) {
                remoteViews.setImageViewResource(R.id.id_widget_transportation_image, R.drawable.icon_webu);
            }
            // else bus
            else {
                remoteViews.setImageViewResource(R.id.id_widget_transportation_image, R.drawable.icon_bus);
            }
        }

        return remoteViews;

    }

    /**
     * A time-only value such as "14:05" parses with the first format and is kept. Any other value
     * must parse as a date with time and is kept only if it is not after endOfDay. A value
     * matching neither format is dropped.
     */
    private boolean isValidDeparture(Departure departure) {
        boolean validDeparture = true;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMAN);
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyy HH:mm", Locale.GERMAN);
        Date departureDate = null;

        Date currDay = new Date();
        // end of day: 3 o'clock, the end of the night lines
        GregorianCalendar currDayCal = new GregorianCalendar();
        currDayCal.setTime(currDay);
        currDayCal.set(Calendar.HOUR_OF_DAY, 3);
        currDayCal.set(Calendar.MINUTE, 0);
        currDayCal.set(Calendar.SECOND, 0);

        // Only hour, minute and second are set, so the limit keeps the current milliseconds.
        if (!currDay.before(currDayCal.getTime())) {
            // Before 03:00 the limit is 03:00 of the same day. From 03:00 onward it is 03:00 of
            // the next day. At 22:15, a departure dated 02:40 the next morning is kept and one at
            // 03:10 is dropped.
            currDayCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        Date endOfDay = currDayCal.getTime();

        // Departures given as time only are always valid, dated ones only up to the end of day
        try {
            sdf.parse(departure.getTime());

        }
        catch (ParseException e) {
            try {
                departureDate = sdfDate.parse(departure.getTime());

            }
            catch (ParseException e1) {
                Log.e("WidgetUpdateServiceSmall", e.getMessage(), e);
            }
            if (departureDate == null) {
                validDeparture = false;
            }
            else {
                if (departureDate.after(endOfDay)) {
                    validDeparture = false;
                }

            }
        }

        return validDeparture;
    }

    /**
     * For tours of kind "454AUS", difference time plus way time at or below 30 gives relative
     * text. A sum of 0 gives the "now" text, and 7 + 5 = 12 gives the "in x minutes" text with 12.
     * Other departures keep their clock time with the delay appended.
     */
    private String getDepartureTime(Departure departure, int wayTime) {

        String departureTime = departure.getTime();
        String kindOfTour = departure.getKindOfTour();

        if (kindOfTour != null && kindOfTour.equals("454AUS")) {
            int d = Integer.valueOf(departure.getDifferenceTime()) + wayTime;
            if (d <= 30) {
                if (d == 0) {
                    departureTime = getString(R.string.text_now);
                }
                else {
                    departureTime = String.format(getString(R.string.text_in_x_minutes_widget), d);
                }

                return departureTime;
            }

        }

        // The greedy pattern removes everything up to the last space, so "DD.MM.YYYY 14:05"
        // becomes "14:05". A value without a space is left unchanged.
        departureTime = departureTime.replaceAll("^.* ", "");

        String delay = departure.getDelay();

        // Only the exact string "+0" is green. Every other delay, e.g. "+3", is red, giving "14:05
        // <font color='red'>+3</font>".
        if (delay.equals("+0")) {
            departureTime = departureTime + " <font color='green'>" + delay + "</font>";
        }
        else {
            departureTime = departureTime + " <font color='red'>" + delay + "</font>";
        }

        return departureTime;
    }

    private void updateWidgetControls(int widgetId) {
        // Attach an on-click listener to the configuration button
        Intent configIntent = new Intent(context, WidgetConfigurationSmall.class);

        // Ensure that a new instance of the edit activity (based on our
        // custom URI, not simply the class) is launched for every
        // instance of the widget. This means that the proper AppWidgetID will
        // be passed with each click.
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Pending intents that differ only in extras count as equal. The id in the data URI keeps
        // each widget's intent separate, even with request code 0 and FLAG_UPDATE_CURRENT.
        configIntent.setData(Uri.withAppendedPath(Uri.parse("rnv_widget_small://widget/id/"), String.valueOf(widgetId)));
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.id_widget_config, configPendingIntent);

        // Attach an on-click listener to the refresh button
        Intent updateIntent = new Intent(context, WidgetProviderSmall.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Mirrors a system update broadcast to WidgetProviderSmall that names only this widget.
        // The per-id data URI below keeps it from replacing the intents of other widgets.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
        updateIntent.setData(Uri.withAppendedPath(Uri.parse("rnv_widget_small://widget/id/"), String.valueOf(widgetId)));
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The refresh click is bound to the refresh view, which updateWidget shows after loading.
        remoteViews.setOnClickPendingIntent(R.id.id_widget_refresh, updatePendingIntent);

    }

    /**
     * Returns the number of departures lines dependend on the screen orientation.
     * 
     * @return the number of departures lines shown on screen
     */
    private int getDepartureLinesDependendOnScreenOrientation() {
        // Any orientation other than portrait, including undefined, gets 2 rows.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 4;
        }
        else {
            return 2;
        }
    }
    
    /**
     * AsyncTask loading the travel information.
     * 
     */
    public class JourneyServerTask extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute, and AsyncTask makes the background
         * writes visible to the main thread.
         */
        private String   requestErrorMessage = null;
        private RNVJourney journey             = null;
        private int widgetId;
        private WidgetStateSmall widgetState;
        
        public JourneyServerTask(WidgetStateSmall widgetState, int widgetId) {
            this.widgetId = widgetId;
            this.widgetState = widgetState;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Stays null when the way time is 0 or less, and is passed on as null.
            String serverRequestParameterTime = null;
            // Request departures from the time the station is reached
            if (widgetState.getWayTime() > 0) {
                try {

                    Date now = new Date();
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(now);
                    // Shifts the request time by the walking time. At 14:05 with a way time of 10
                    // the time part becomes 14:15, and the date moves forward past midnight.
                    cal.add(Calendar.MINUTE, widgetState.getWayTime());
                    now = cal.getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMAN);
                    serverRequestParameterTime = sdf.format(now);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.v("RNV WidgetUpdateService", "Send server request for widget update: " + widgetState.getStationId() + " / " + widgetState.getLineId() + " / " + serverRequestParameterTime);
            RNVServerRequest serverRequest = RESTUtil.getRNVJourney(widgetState.getStationId(), widgetState.getLineId(), serverRequestParameterTime, null, "WIDGET");
            // The journey is parsed whatever the status, so it may be set even when an error
            // message is set below.
            journey = RESTUtil.getRNVJourney(serverRequest.getResponseAsJSONArray());
            int requestStatus = serverRequest.getRequestStatus();

            if (requestStatus != 200) {
                // Status 7 shows the server's own response text, and any other status other than
                // 200 shows the generic server error string.
                if (requestStatus == 7) {
                    requestErrorMessage = serverRequest.getResponse();
                }
                else {
                    requestErrorMessage = getString(R.string.server_error);
                }
                Log.e("RNV WidgetUpdateService", "Server request failed: " + requestErrorMessage);
            }
            else {
                Log.v("RNV WidgetUpdateService", "Server request successfull.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Update widget content
            updateWidget(journey, requestErrorMessage, widgetState, widgetId);

            // Decremented only after the final push, so the service never stops before this widget
            // has its finished layout.
            runningTasks--;
            if (runningTasks == 0) {
                stopSelf();
            }
            
        }
    }
}
