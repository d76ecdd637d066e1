/*
 * Shows a map bubble for a station marker and fills it with the next departures, which are loaded
 * in the background. onOpen reads the NextStation attached to the overlay item and sets its name,
 * lines, favorite and footpath controls. It then shows the progress indicator and starts a
 * JourneyServerTask, which fetches the journey off the UI thread. When the task completes it
 * replaces the progress indicator with up to three departure rows, an optional ticker, or an error
 * text. Clicks and server hints reach the hosting fragment through RNVInfoWindowListener, and
 * opening or closing the bubble cancels any task still held.
 */
package de.tormetra.rnv.util.map;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Departure;
import de.tormetra.rnv.object.NextStation;
import de.tormetra.rnv.object.RNVJourney;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.file.InternalFile;

import java.io.IOException;

import org.osmdroid.bonuspack.overlays.DefaultInfoWindow;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.views.MapView;

@Deprecated
public class RNVInfoWindow extends DefaultInfoWindow {
    /**
     * Task for the station currently shown; null before the first request and after onClose or a
     * replacement cancels it.
     */
    JourneyServerTask mServerTask;
    /**
     * Request time sent to the server and put into the station bundle; a null value makes the
     * departure label read "sofort".
     */
    String requestTime = null;
    RNVBaseFragment mFragment;
    private RNVInfoWindowListener mListener;
    /**
     * Whether the footpath button is shown; the constructor always overwrites this default.
     */
    Boolean footpath = true;

    /**
     * Controls whether the "departures from" time line is filled in once data arrives.
     */
    private boolean showDepartureTimesFrom;

    /**
     * @param enableFootPath Generiert einen Button für den RNV-Fußweg-Planer
     * @param showDepartureTimesFrom Ob die Zeitangabe "Abfahrten ab +x" angezeigt werden soll
     */
    public RNVInfoWindow(MapView mapView, RNVBaseFragment fragment, String requestTime, Boolean enableFootPath, boolean showDepartureTimesFrom) {
        // Inflates the bubble layout; every view lookup below goes through the resulting mView.
        super(R.layout.bonuspack_bubble, mapView);
        mFragment = fragment;
        // The fragment must implement RNVInfoWindowListener, otherwise this cast throws
        // ClassCastException.
        mListener = (RNVInfoWindowListener) fragment;
        this.requestTime = requestTime;
        this.footpath = enableFootPath;
        this.showDepartureTimesFrom = showDepartureTimesFrom;
    }

    @Override
    public void onOpen(final Object item) {
        // The item must be an ExtendedOverlayItem whose related object is a NextStation; any other
        // type makes these casts throw.
        final ExtendedOverlayItem overlayItem = (ExtendedOverlayItem) item;
        final NextStation station = (NextStation) overlayItem.getRelatedObject();

        // Without station data the bubble is closed, and no views are filled and no request is
        // started.
        if (station == null) {
            close();
            return;
        }

        // set stationName
        TextView mStationName = (TextView) mView.findViewById(de.ixrolor.baselib.R.id.bubble_title);
        mStationName.setText(station.getStationName());

        // set lines
        TextView mStationLines = (TextView) mView.findViewById(de.ixrolor.baselib.R.id.bubble_description);
        String lines = station.getLines();
        if (TextUtils.isEmpty(lines)) {
            // INVISIBLE rather than GONE keeps the space of the lines text in the layout.
            mStationLines.setVisibility(View.INVISIBLE);
        } else {
            mStationLines.setVisibility(View.VISIBLE);
            // show the lines with their label
            mStationLines.setText(mFragment.getString(R.string.tooltip_line) + " " + lines);
        }

        // touch events are not consumed here
        mView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the click listener set next
                // still receives the tap.
                return false;
            }
        });

        // bubble on click => open the station
        mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // These keys are what onStationSelected receives; uisource marks the map as the
                // origin of the selection.
                Bundle mBundle = new Bundle();
                mBundle.putString("station_id", station.getStationId());
                mBundle.putString("station_name", station.getStationName());
                mBundle.putString("request_time", requestTime);
                mBundle.putString("uisource", "MAP");
                mListener.onStationSelected(mBundle);
            }
        });

        // set favorite
        initFavoriteView(overlayItem);
        // set footpath if enable
        initFootpathView(overlayItem);

        // The progress stays visible and the departure area stays hidden until the task's
        // onPostExecute swaps them.
        mView.findViewById(R.id.bubble_progress).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.bubble_departures_layout).setVisibility(View.GONE);
        startServerRequest(station.getStationId(), station.getStationName(), mView, showDepartureTimesFrom);
    }

    @Override
    public void onClose() {
        super.onClose();
        // Cancelling stops the request for a closed bubble, and dropping the reference lets the
        // next onOpen start fresh.
        if (mServerTask != null) {
            mServerTask.cancel(true);
            mServerTask = null;
        }
    }

    private void startServerRequest(String stationId, String stationName, View mView, boolean showDepartureTimesFrom) {
        // Any previous task is cancelled first, so the window holds at most one request.
        if (mServerTask != null) {
            mServerTask.cancel(true);
            mServerTask = null;
        }
        // The task receives the window's view and listener directly because it is a static nested
        // class with no reference to this window.
        mServerTask = new JourneyServerTask(mFragment, stationId, requestTime, mView, mListener, showDepartureTimesFrom);
        AsyncUtil.execute(mServerTask);
    }

    /**
     * Initialize FavoriteView
     *
     * @param item
     */
    private void initFavoriteView(final ExtendedOverlayItem item) {
        final NextStation station = (NextStation) item.getRelatedObject();
        final String stationName = station.getStationName();
        final String stationId = station.getStationId();
        final ImageView favoriteImage = (ImageView) mView.findViewById(R.id.iv_favorite_map);
        // The initial icon reflects the fragment's favorite state, looked up by station name.
        if (mFragment.isFavorite(stationName)) {
            // set selected
            favoriteImage.setBackgroundResource(R.drawable.favorite_set);
        } else {
            // set unselected
            favoriteImage.setBackgroundResource(R.drawable.favorite_unset);
        }
        favoriteImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The state is read again on every click, so the icon follows the fragment's
                // current list; add and delete are called with the station id.
                if (mFragment.isFavorite(stationName)) {
                    // delete favorite
                    mFragment.deleteFavorite(stationId);
                    favoriteImage.setBackgroundResource(R.drawable.favorite_unset);
                } else {
                    // add favorite
                    mFragment.addFavorite(stationId);
                    favoriteImage.setBackgroundResource(R.drawable.favorite_set);
                }
            }
        });

    }

    /**
     * Initialize FootpathView
     *
     * @param item
     */
    private void initFootpathView(final ExtendedOverlayItem item) {
        final NextStation station = (NextStation) item.getRelatedObject();
        final String stationName = station.getStationName();
        final String stationId = station.getStationId();
        final ImageView footpathImage = (ImageView) mView.findViewById(R.id.iv_footpath_map);

        // show the footpath button only if enabled
        if (footpath) {
            // When the footpath planner is disabled, the button is hidden and the method returns
            // before any click listener is set.
            footpathImage.setVisibility(View.VISIBLE);
        } else {
            footpathImage.setVisibility(View.GONE);
            return;
        }

        footpathImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the station bundle, this one carries only id and name, without request
                // time or uisource.
                Bundle mBundle = new Bundle();
                mBundle.putString("station_id", stationId);
                mBundle.putString("station_name", stationName);
                mListener.onFootPathSelected(mBundle);
            }
        });

    }

    // Async Helper Class
    static class JourneyServerTask extends RNVBaseServerTask {
        /**
         * Copies of the window's values, so the task keeps working even if the window's fields
         * change.
         */
        private String stationId, requestTime;
        private View windowView;
        private RNVInfoWindowListener listener;
        /**
         * Written in doInBackground and read in onPostExecute; showDepartureTimes treats null as
         * an error.
         */
        RNVJourney mRNVJourney;
        private boolean showDepartureTimesFrom;

        public JourneyServerTask(RNVBaseFragment fragment, String stationId, String requestTime, View mView, RNVInfoWindowListener listener, boolean showDepartureTimesFrom) {
            super(fragment);
            this.stationId = stationId;
            this.requestTime = requestTime;
            windowView = mView;
            this.listener = listener;
            this.showDepartureTimesFrom = showDepartureTimesFrom;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // errorMessage comes from the base task and is displayed only when no journey was
            // parsed.
            showDepartureTimes(mRNVJourney, windowView, errorMessage);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String newsId = null;
            // status starts out false for each run.
            status = false;
            try {
                // The last stored news id is sent with the request; if reading fails, it stays
                // null and the request is still made.
                newsId = new InternalFile(appContext).readFile("last_news_id.dat");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The second argument is null, and the source tag "MAP" matches the uisource used when
            // a station is opened from the bubble.
            serverRequest = RESTUtil.getRNVJourney(stationId, null, requestTime, newsId, "MAP");
            // Parsing happens on the background thread, so onPostExecute only has to update views.
            mRNVJourney = RESTUtil.getRNVJourney(serverRequest.getResponseAsJSONArray());
            return null;
        }

        /**
         * Fills the bubble from the journey. A past-request hint is forwarded first. Then the
         * method shows either the error text, a no-departures text, or up to three rows and the
         * ticker. Each branch sets the visibility of every row and of the ticker, so views left
         * over from an earlier station are overwritten.
         */
        protected void showDepartureTimes(RNVJourney journey, View mView, String errorString) {

            if (journey != null) {
                String pastRequestText = journey.getPastRequestText();
                // The hint is forwarded unless it equals the text_na string; clearing the task's
                // own requestTime makes the time label below read "sofort", while the window's
                // requestTime is left unchanged.
                if ((pastRequestText != null) && (!pastRequestText.equals(fragment.getString(R.string.text_na)))) {
                    // if there is a hint about the last request => show it
                    requestTime = null;
                    listener.onPastRequestHint(pastRequestText);
                }
            }

            // show especially the Layout, not the progressBar
            mView.findViewById(R.id.bubble_progress).setVisibility(View.GONE);
            mView.findViewById(R.id.bubble_departures_layout).setVisibility(View.VISIBLE);

            // if there is no journey (error) show errorMsg
            if (journey == null) {
                // set up tvError with error text
                TextView errorTextView = (TextView) mView.findViewById(R.id.bubble_tv_error);
                // With no journey, errorString is shown and all three rows and the ticker are
                // hidden.
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(errorString);

                // hide all other layouts
                mView.findViewById(R.id.bubble_title_layout).setVisibility(View.GONE);
                mView.findViewById(R.id.bubble_title2_layout).setVisibility(View.GONE);
                mView.findViewById(R.id.bubble_title3_layout).setVisibility(View.GONE);
                mView.findViewById(R.id.tv_ticker).setVisibility(View.GONE);
            } else {
                if (journey.getDepartures().size() != 0) {

                    // set "departure times"
                    // only if show departureTimes = true
                    if (showDepartureTimesFrom) {

                        // The journey's time is shown, or "sofort" when no request time was sent
                        // or it was cleared above.
                        String time = journey.getTime();
                        if (requestTime == null) {
                            time = "sofort";
                        }
                        String departureTime = String.format(
                                appContext.getString(R.string.text_departure_times), time);
                        TextView text_departureTime = (TextView) mView.findViewById(R.id.bubble_tv_description_time);
                        text_departureTime.setText(departureTime);
                        text_departureTime.setVisibility(View.VISIBLE);
                    }
                    mView.findViewById(R.id.bubble_tv_error).setVisibility(View.GONE);

                    // At most three rows, and a ticker takes one of them. Example: 5 departures
                    // with a ticker give min(3,5)-1 = 2 rows; 1 departure with a ticker gives 0
                    // rows, so every row is hidden and only the ticker shows.
                    int maxDepartures = Math.min(3, journey.getDepartures().size());
                    if (!TextUtils.isEmpty(journey.getTickerText())) {
                        maxDepartures -= 1;
                    }
                    // Becomes true when any of the first maxDepartures departure strings contains
                    // "20" followed by two digits; all shown rows then use the tv_time views
                    // instead of the ll_time views.
                    Boolean dateAvailable = false;

                    // check for all existing departures
                    for (int i = 0; i < maxDepartures; i++) {
                        // a year ("20xx") in a departure string => use the date time views
                        if (getDepartureString(journey.getDepartures().get(i)).matches("(?s).*20\\d{2}.*")) {
                            dateAvailable = true;
                            break;
                        }

                    }

                    // show departures
                    if (maxDepartures >= 1) {
                        // Row one shows departure 0, with line label and direction always set
                        // before the time view is chosen.
                        mView.findViewById(R.id.bubble_title_layout).setVisibility(View.VISIBLE);
                        ((TextView) mView.findViewById(R.id.bubble_line))
                                .setText(journey.getDepartures().get(0).getLineLabel());
                        ((TextView) mView.findViewById(R.id.bubble_direction))
                                .setText(journey.getDepartures().get(0).getDirection());
                        // In the date layout, bubble_tv_time carries the text and bubble_ll_time
                        // is hidden; the status note appears only when the departure is not ok.
                        if (dateAvailable) {
                            TextView textView = (TextView) mView.findViewById(R.id.bubble_tv_time);
                            textView.setVisibility(View.VISIBLE);
                            addAnimationToTextView(journey.getDepartures().get(0), textView);
                            mView.findViewById(R.id.bubble_ll_time).setVisibility(View.GONE);
                            if (journey.getDepartures().get(0).isOk()) {
                                mView.findViewById(R.id.bubble_info).setVisibility(View.GONE);
                            } else {
                                mView.findViewById(R.id.bubble_info).setVisibility(View.VISIBLE);
                                ((TextView) mView.findViewById(R.id.bubble_info))
                                        .setText(journey.getDepartures().get(0).getStatusNote());
                            }
                        } else {
                            // The compact layout uses bubble_ll_time and hides both bubble_tv_time
                            // and the day view bubble_tv_time_day.
                            TextView textView = (TextView) mView.findViewById(R.id.bubble_ll_time);
                            textView.setVisibility(View.VISIBLE);
                            addAnimationToTextView(journey.getDepartures().get(0), textView);
                            mView.findViewById(R.id.bubble_tv_time).setVisibility(View.GONE);
                            mView.findViewById(R.id.bubble_tv_time_day).setVisibility(View.GONE);
                            if (journey.getDepartures().get(0).isOk()) {
                                mView.findViewById(R.id.bubble_info).setVisibility(View.GONE);
                            } else {
                                mView.findViewById(R.id.bubble_info).setVisibility(View.VISIBLE);
                                ((TextView) mView.findViewById(R.id.bubble_info))
                                        .setText(journey.getDepartures().get(0).getStatusNote());
                            }
                        }
                    } else {
                        // else rows are invisible
                        mView.findViewById(R.id.bubble_title_layout).setVisibility(View.GONE);
                    }
                    // Row two mirrors row one, using the _title2 views and departure index 1.
                    if (maxDepartures >= 2) {
                        mView.findViewById(R.id.bubble_title2_layout).setVisibility(View.VISIBLE);
                        ((TextView) mView.findViewById(R.id.bubble_line_title2))
                                .setText(journey.getDepartures().get(1).getLineLabel());
                        ((TextView) mView.findViewById(R.id.bubble_direction_title2))
                                .setText(journey.getDepartures().get(1).getDirection());
                        if (dateAvailable) {
                            TextView textView = (TextView) mView.findViewById(R.id.bubble_tv_time_title2);
                            textView.setVisibility(View.VISIBLE);
                            addAnimationToTextView(journey.getDepartures().get(1), textView);
                            mView.findViewById(R.id.bubble_ll_time_title2).setVisibility(View.GONE);
                            if (journey.getDepartures().get(1).isOk()) {
                                mView.findViewById(R.id.bubble_info_title2).setVisibility(View.GONE);
                            } else {
                                mView.findViewById(R.id.bubble_info_title2).setVisibility(View.VISIBLE);
                                ((TextView) mView.findViewById(R.id.bubble_info_title2))
                                        .setText(journey.getDepartures().get(1).getStatusNote());
                            }
                        } else {
                            TextView textView = (TextView) mView.findViewById(R.id.bubble_ll_time_title2);
                            textView.setVisibility(View.VISIBLE);
                            addAnimationToTextView(journey.getDepartures().get(1), textView);
                            mView.findViewById(R.id.bubble_tv_time_title2).setVisibility(View.GONE);
                            mView.findViewById(R.id.bubble_tv_time_day_title2).setVisibility(View.GONE);
                            if (journey.getDepartures().get(1).isOk()) {
                                mView.findViewById(R.id.bubble_info_title2).setVisibility(View.GONE);
                            } else {
                                mView.findViewById(R.id.bubble_info_title2).setVisibility(View.VISIBLE);
                                ((TextView) mView.findViewById(R.id.bubble_info_title2))
                                        .setText(journey.getDepartures().get(1).getStatusNote());
                            }
                        }
                    } else {
                        // else rows are invisible
                        mView.findViewById(R.id.bubble_title2_layout).setVisibility(View.GONE);
                    }
                    // Row three uses departure index 2 and the _title3 views, following the same
                    // date or compact choice.
                    if (maxDepartures >= 3) {
                        mView.findViewById(R.id.bubble_title3_layout).setVisibility(View.VISIBLE);
                        ((TextView) mView.findViewById(R.id.bubble_line_title3))
                                .setText(journey.getDepartures().get(2).getLineLabel());
                        ((TextView) mView.findViewById(R.id.bubble_direction_title3))
                                .setText(journey.getDepartures().get(2).getDirection());
                        if (dateAvailable) {
                            TextView textView = (TextView) mView.findViewById(R.id.bubble_tv_time_title3);
                            textView.setVisibility(View.VISIBLE);
                            addAnimationToTextView(journey.getDepartures().get(2), textView);
                            mView.findViewById(R.id.bubble_ll_time_title3).setVisibility(View.GONE);
                            if (journey.getDepartures().get(2).isOk()) {
                                mView.findViewById(R.id.bubble_info_title3).setVisibility(View.GONE);
                            } else {
                                mView.findViewById(R.id.bubble_info_title3).setVisibility(View.VISIBLE);
                                ((TextView) mView.findViewById(R.id.bubble_info_title3))
                                        .setText(journey.getDepartures().get(2).getStatusNote());
                            }
                        } else {
                            TextView textView = (TextView) mView.findViewById(R.id.bubble_ll_time_title3);
                            textView.setVisibility(View.VISIBLE);
                            addAnimationToTextView(journey.getDepartures().get(2), textView);
                            mView.findViewById(R.id.bubble_tv_time_title3).setVisibility(View.GONE);
                            if (journey.getDepartures().get(2).isOk()) {
                                mView.findViewById(R.id.bubble_info_title3).setVisibility(View.GONE);
                            } else {
                                mView.findViewById(R.id.bubble_info_title3).setVisibility(View.VISIBLE);
                                ((TextView) mView.findViewById(R.id.bubble_info_title3))
                                        .setText(journey.getDepartures().get(2).getStatusNote());
                            }
                        }
                    } else {
                        // else rows are invisible
                        mView.findViewById(R.id.bubble_title3_layout).setVisibility(View.GONE);
                    }

                    // set up ticker
                    if (!TextUtils.isEmpty(journey.getTickerText())) {
                        // if in ticker is text => its a Ticker-Journey
                        // fill up with spaces to roughly the screen width

                        StringBuffer tickerText = new StringBuffer(journey.getTickerText());
                        // The ticker is padded with spaces, estimating each character at 6 pixels.
                        // Example: 40 characters on a 1080 px wide screen give tickerSize 240 and
                        // (1080-240)/6 = 140 spaces appended.
                        DisplayMetrics metrics = new DisplayMetrics();
                        fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int tickerSize = tickerText.toString().length() * 6;
                        // When the text is already wider than the screen, difference is negative
                        // and the loop appends nothing.
                        int difference = (metrics.widthPixels - tickerSize) / 6;
                        for (int i = 0; i < difference; i++) {
                            tickerText.append(" ");
                        }

                        // set TV_Ticker
                        ((TextView) mView.findViewById(R.id.tv_ticker)).setVisibility(View.VISIBLE);
                        ((TextView) mView.findViewById(R.id.tv_ticker)).setText(tickerText.toString());
                        ((TextView) mView.findViewById(R.id.tv_ticker)).setSelected(true);
                    } else {
                        // set TV_Ticker invisible
                        ((TextView) mView.findViewById(R.id.tv_ticker)).setVisibility(View.GONE);
                    }
                } else {
                    // if there are no departures => show error text
                    TextView errorTextView = (TextView) mView.findViewById(R.id.bubble_tv_error);
                    // An empty departure list shows the text_no_departures string and hides all
                    // rows and the ticker, just as the null-journey case does.
                    errorTextView.setVisibility(View.VISIBLE);
                    errorTextView.setText(fragment.getString(R.string.text_no_departures));

                    // hide all other layouts
                    mView.findViewById(R.id.bubble_title_layout).setVisibility(View.GONE);
                    mView.findViewById(R.id.bubble_title2_layout).setVisibility(View.GONE);
                    mView.findViewById(R.id.bubble_title3_layout).setVisibility(View.GONE);
                    mView.findViewById(R.id.tv_ticker).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Add diffTime or time to TextView
         *
         * @param textView The TextView which should get an text
         */
        private TextView addAnimationToTextView(Departure tmpDeparture, TextView textView) {
            // The colour of the whole text follows isOk, while Html.fromHtml renders the font tag
            // from getDepartureString, so the delay keeps its own colour.
            String departureTime = getDepartureString(tmpDeparture);
            // set Color green = ok, red = delay
            if (tmpDeparture.isOk()) {
                textView.setTextColor(fragment.getResources().getColor(R.color.green_status));
            } else {
                // set Status red
                textView.setTextColor(fragment.getResources().getColor(R.color.red_status));
            }
            textView.setText(Html.fromHtml(departureTime));
            return textView;
        }

        /**
         * For kind of tour "454AUS" with a difference of at most 30, a relative text replaces the
         * clock time and no delay is added: 0 gives text_now, 1 gives the one-minute text, and 7
         * gives text_in_x_minutes_short formatted with 7. Otherwise the time gets the delay
         * wrapped in an HTML font tag.
         */
        public String getDepartureString(Departure departure) {
            String departureTime = departure.getTime();
            String kindOfTour = departure.getKindOfTour();
            if ((kindOfTour != null) && (kindOfTour.equals("454AUS"))) {
                // getDifferenceTime must hold an integer string here, otherwise Integer.valueOf
                // throws NumberFormatException.
                int diffTime = Integer.valueOf(departure.getDifferenceTime());
                if (diffTime <= 30) {
                    if (diffTime == 0) {
                        departureTime = fragment.getString(R.string.text_now);
                    } else if (diffTime == 1) {
                        departureTime = fragment.getString(R.string.text_in_one_minute_short);
                    } else {
                        departureTime = String.format(
                                fragment.getString(R.string.text_in_x_minutes_short), diffTime);
                    }
                    return departureTime;
                }
            }
            String delay = departure.getDelay();
            // Only the exact string "+0" is green. For example, time "12:05" with delay "+3"
            // becomes "12:05 <font color='red'>+3</font>".
            if (delay.equals("+0")) {
                departureTime = departureTime + " <font color='green'>" + delay + "</font>";
            } else {
                departureTime = departureTime + " <font color='red'>" + delay + "</font>";
            }
            return departureTime;
        }

    }

    /**
     * Implemented by the fragment passed to the constructor. onStationSelected gets the bubble
     * click bundle, onFootPathSelected gets the footpath bundle, and onPastRequestHint gets the
     * server's hint text.
     */
    public interface RNVInfoWindowListener {
        void onStationSelected(Bundle mBundle);
        void onPastRequestHint(String hintText);
        void onFootPathSelected(Bundle mBundle);
    }
}
