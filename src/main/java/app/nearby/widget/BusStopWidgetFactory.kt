/*
 * Feeds a home-screen collection widget with the departures of one stop. Each onDataSetChanged
 * call sizes the list from the widget's maximum height and, when the factory is idle, restarts a
 * coroutine that every minute requests an access token and, on success, loads the stop stored in
 * WidgetPrefs for this widget id. The idle flag makes the refresh that a load itself triggers skip
 * that restart, so only refreshes from outside start a new loop. getCount and getViewAt then
 * render a zero-size, loading, no-data or header-plus-journey rows from stopData.
 */
package app.nearby.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.widget2.StationApi
import app.widget2.StationViewBinder
import app.widget2.WidgetPrefs
import com.example.p83.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import transit.Station

class BusStopWidgetFactory(private val applicationContext: Context, intent: Intent?) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Falls back to 0 when no intent is passed and to INVALID_APPWIDGET_ID when the extra is
     * missing; every prefs lookup and refresh notification uses this id.
     */
    private var appWidgetId: Int = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: 0

    /**
     * A failed request leaves the previous value in place, so the widget keeps older departures
     * rather than going back to the loading row.
     */
    private var stopData: Station? = null
    /**
     * Time of the last successful load, handed to the binder with each journey.
     */
    private var lastLoadTime: Long? = null

    /**
     * Chooses the no-data row over the loading row while stopData is still null.
     */
    private var noDataFlag = false
    /**
     * True when the next onDataSetChanged comes from outside; loadStations and the failure path
     * clear it before notifying, so the refresh they cause only sets it back.
     */
    private var idle = true

    private var loadJob: Job? = null

    /**
     * Rows that fit, recomputed on each onDataSetChanged; 0 means the widget is too short for any
     * row.
     */
    private var itemCount = 1

    fun updateMaxItems() {
        val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
        val widgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

        itemCount = heightToItemCount(maxHeight)
    }

    /**
     * Integer division after removing 32: a maximum height of 288 gives (288 - 32) / 64 = 4 rows,
     * and anything below 96 gives 0.
     */
    fun heightToItemCount(height: Int): Int = (height - 32) / 64


    private fun loadStations()  {
        Log.i(LOG_TAG, "loadStations")

        idle = false

        val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
        val namePrefs = WidgetPrefs(applicationContext)
        val stationId = namePrefs.getStationId(appWidgetId)

        // With no station id stored there is nothing to fetch, so the no-data row is shown.
        if (stationId != null) {
            val name = namePrefs.getName(appWidgetId)

            // A stored name selects the VRN endpoint and replaces the station's long name; without
            // one, departures are fetched filtered by the saved lines and platforms.
            if (name != null) {
                // bus stop selected from VRN list
                val response = StationApi.getVrnStation(stationId)

                if (response != null) {
                    stopData = Station(response, -666.0)

                    stopData!!.longName = name

                    lastLoadTime = System.currentTimeMillis()                }
            } else {
                val lines = ArrayList(namePrefs.getLines(appWidgetId))
                val platforms = ArrayList(namePrefs.getPlatforms(appWidgetId))

                noDataFlag = false
                val response = StationApi.getStationDepartures(stationId, lines, platforms)
                if (response != null) {
                    stopData = Station(response, -666.0)

                    lastLoadTime = System.currentTimeMillis()
                }
            }
        }
        else {
            noDataFlag = true
        }

        // The host answers with onDataSetChanged, which, with idle now false, only resets the flag
        // instead of restarting polling.
        appWidgetManager.notifyAppWidgetViewDataChanged(intArrayOf(appWidgetId), R.id.station_list)
    }


    override fun onCreate() {
        Log.i(LOG_TAG, "on create id: " + appWidgetId)
    }

    override fun onDataSetChanged() {
        Log.i(LOG_TAG, "onDataSetChanged id: " + appWidgetId)
        updateMaxItems()
        if (idle) {
            noDataFlag = false
            // Cancelling before launching keeps one polling loop per factory.
            loadJob?.cancel()
            loadJob = GlobalScope.launch {
                // Runs until onDestroy or the next outside refresh cancels the job; the first
                // token request is immediate, then one every 60000 ms.
                while (true) {
                    StationApi.fetchAccessToken { b -> onStationsChanged(b)}
                    delay(60000)  // 1min loop
                }
            }
        } else {
            idle = true
        }
    }

    override fun onDestroy() {
        loadJob?.cancel()
        loadJob = null
    }


    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Shows the smaller of itemCount and the journey count but at least one row: itemCount 4 with
     * 2 journeys gives 2, with 7 journeys gives 4, and an empty or unloaded stop gives a single
     * status row.
     */
    override fun getCount(): Int {
        return when {
            itemCount == 0 -> 1
            stopData?.journeys?.size ?: 0 == 0 -> 1
            itemCount > stopData?.journeys?.size ?: 0 -> stopData?.journeys?.size ?: 1
            else -> itemCount
        }
    }

    override fun getViewAt(position: Int): RemoteViews {
        if (itemCount == 0) {
            val rv = RemoteViews(applicationContext.packageName, R.layout.widget_zero_row)
            return rv
        }

        val station_ = stopData
        if (station_ == null) {
            if (noDataFlag) {
                // No Data
                val rv = RemoteViews(applicationContext.packageName, R.layout.widget_text_row)
                rv.setTextViewText(R.id.widget_station, "")
                rv.setTextViewText(R.id.station_no_data_message, applicationContext.getString(R.string.no_data))
                return rv
            } else {
                // Loading...
                val rv = RemoteViews(applicationContext.packageName, R.layout.widget_loading_row)
                rv.setTextViewText(R.id.loading_widget_text, applicationContext.getString(R.string.loading))
                return rv
            }
        }
        else {
            val station: Station = station_

            // Row 0 uses the header layout, so it shows the stop name together with the first
            // journey.
            var rv = if (position == 0) {
                val tv = RemoteViews(applicationContext.packageName, R.layout.widget_header)

                var place = ""
                // The place is left out when empty or when it holds the literal text "null".
                if (station.place.isNotEmpty()) {
                    if (station.place != "null") place = "(${station.place})"
                }

                tv.setTextViewText(R.id.widget_station, station.longName + ' ' + place)

                tv.setInt(R.id.widget_station,"setBackgroundResource", R.drawable.round_box_header)

                tv
            }
            else {
                RemoteViews(applicationContext.packageName, R.layout.widget_row)
            }

            // Positions past the journey list are bound as empty rows.
            if (station.journeys.size > position) {
                StationViewBinder.bindJourney(rv, station.journeys[position], applicationContext, lastLoadTime)
            } else {
                StationViewBinder.bindEmpty(rv, applicationContext)
            }

            // This fill-in intent is merged into the row's click template and carries the stop id.
            val intent = Intent().apply {
                setAction("OPEN_MAIN_FROM_STATION_MONITOR")
                putExtra("STATION_ID", station.stationId)
            }

            rv.setOnClickFillInIntent(R.id.rowLayout, intent)

            return rv
        }
    }


    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 4
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    /**
     * A true flag loads the stop; false marks no data and refreshes, clearing idle first so that
     * refresh does not restart polling.
     */
    private fun onStationsChanged(response: Boolean) {
        if (response) {
            loadStations()
        } else {
            noDataFlag = true
            idle = false
            AppWidgetManager.getInstance(applicationContext).notifyAppWidgetViewDataChanged(intArrayOf(appWidgetId), R.id.station_list)
        }
    }

    companion object {
        private const val LOG_TAG = "bus stop widget"
    }
}
