/*
 * Feeds a collection widget that shows one row per favourite stop, each with its next journey.
 * onDataSetChanged sizes the list from the widget's maximum height and, when idle, starts a
 * coroutine that every minute requests an access token and, on success, reads favourite ids and
 * names from a JSON file in the app data directory, fetches each stop and stores it with its fetch
 * time. stations and fetchTimes are parallel lists indexed by row position, and the idle flag
 * keeps the refresh triggered by a load from restarting the loop. getViewAt turns those lists into
 * loading, no-data or station rows.
 */
package app.nearby.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.widget2.StationApi
import app.widget2.StationViewBinder
import com.example.p83.R
import com.example.p83.widgets.FavouriteWidget
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import transit.Journey
import transit.Station
import java.io.File

class FavouriteWidgetFactory(private val applicationContext: Context, intent: Intent?) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Falls back to 0 without an intent and to INVALID_APPWIDGET_ID when the extra is missing.
     */
    private var appWidgetId: Int = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: 0

    /**
     * Favourite stop ids in display order; getCount caps the rows at its length.
     */
    private var selectedIds = JSONArray()
    /**
     * Objects carrying id, name and place for stops chosen from the VRN list.
     */
    private var stationNames = JSONArray()
    /**
     * Slot i holds the stop for selectedIds[i], or null when its request returned nothing.
     */
    private var stations = mutableListOf<Station?>()
    /**
     * fetchTimes[i] is when slot i was last written; it always grows together with stations.
     */
    private var fetchTimes = mutableListOf<Long>()

    private var noDataFlag = false
    private var idle = true

    private var loadJob: Job? = null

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
     * Each row takes 96 units of height, rounded down: a maximum height of 300 gives 3 rows,
     * anything below 96 gives 0.
     */
    fun heightToItemCount(height: Int): Int = height / 96


    private fun loadStations()  {
        Log.i(LOG_TAG, "loadStations")

        idle = false

        val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
        val ids = appWidgetManager.getAppWidgetIds(ComponentName(applicationContext, FavouriteWidget::class.java))
        val info =  appWidgetManager.getAppWidgetInfo(ids.first())


        try {
            // The file is re-read on every load, so changed favourites appear within one polling
            // cycle.
            val file_path = "${applicationContext.applicationInfo.dataDir}/app_flutter/localStationData.json"
            val jsonData = File(file_path).readText(Charsets.UTF_8)

            // optJSONArray returns null for a missing key and the cast then throws, so a missing
            // "selected" or "vrnNames" ends in the catch just as a missing or malformed file does.
            selectedIds = JSONObject(jsonData).optJSONArray("selected") as JSONArray
            stationNames = JSONObject(jsonData).optJSONArray("vrnNames") as JSONArray
        } catch (e: Exception) {
            // The fallback replaces only the ids with three fixed ones; stationNames keeps what it
            // held before, empty on the first load.
            selectedIds = JSONArray()
            selectedIds.put("2451")
            selectedIds.put("1146")
            selectedIds.put("2080")
        }

        var i = 0

        // Only the first itemCount favourites are fetched; indexes past the end of selectedIds do
        // nothing.
        while (i < itemCount) {
            if (i < selectedIds.length()) {
                val stationId = selectedIds.getString(i)

                var stationName: String? = null
                var stationPlace: String? = null
                // If an id appears more than once, the last match supplies name and place.
                for (j in 0 until stationNames.length()) {
                    if (stationNames.getJSONObject(j).optString("id") == stationId) {
                        stationName = stationNames.getJSONObject(j).optString("name")
                        stationPlace = stationNames.getJSONObject(j).optString("place")
                    }
                }

                var station: Station? = null

                // A name found in vrnNames selects the VRN endpoint, whose "vrnStops" entries
                // become journeys; otherwise unfiltered departures are fetched.
                if (stationName != null) {
                    // bus stop selected from VRN list
                    val response = StationApi.getVrnStation(stationId)

                    if (response != null) {
                        val stopsJSON = response.optJSONArray("vrnStops")
                        var stops = ArrayList<Journey>()

                        if (stopsJSON != null) {
                            var j = 0
                            while (j < stopsJSON.length()) {
                                val p = stopsJSON.getJSONObject(j)
                                stops.add(Journey(p, true))
                                j++
                            }
                        }

                        // Station is built with a non-null place, so a missing one becomes empty
                        // text.
                        if (stationPlace == null)
                            stationPlace = ""

                        station = Station(stationId, stationName, stationPlace, -666.0, stops)
                    }
                }
                else {
                    val response = StationApi.getStationDepartures(stationId, null, null)
                    if (response != null) {
                        station = Station(response, -666.0)
                    }
                }

                // Since i runs up from 0 and every index below the limit is written, a new slot is
                // appended exactly at index stations.size, keeping positions aligned with
                // selectedIds. A failed fetch still writes null, so that row shows no data rather
                // than older results.
                if (i > stations.size - 1) {
                    fetchTimes.add(System.currentTimeMillis())
                    stations.add(station)
                } else {
                    stations[i] = station
                    fetchTimes[i] = System.currentTimeMillis()
                }
            }

            i++
        }

        // The refresh is sent to this widget only.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.station_list)
    }


    override fun onCreate() {
    }

    override fun onDataSetChanged() {
        Log.i(LOG_TAG, "onDataSetChanged")
        updateMaxItems()
        if (idle) {
            noDataFlag = false
            // Cancelling first keeps one polling loop per factory.
            loadJob?.cancel()
            loadJob = GlobalScope.launch {
                // Runs until onDestroy or the next outside refresh cancels it; the first token
                // request is immediate, then one every 60000 ms.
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


    override fun getViewAt(position: Int): RemoteViews {
        if (itemCount == 0) {
            val rv = RemoteViews(applicationContext.packageName, R.layout.widget_zero_row)
            return rv
        }

        // An empty list means no load has finished yet, and noDataFlag picks between the no-data
        // and loading rows.
        if (stations.isEmpty()) {
            if (noDataFlag) {
                // No Data
                val rv = RemoteViews(applicationContext.packageName, R.layout.widget_text_row)
                rv.setTextViewText(R.id.widget_station, "")
                rv.setTextViewText(R.id.station_no_data_message, applicationContext.getString(R.string.no_data))
                return rv
            } else {
                // Loading...
                val rv =RemoteViews(applicationContext.packageName, R.layout.widget_loading_row)
                rv.setTextViewText(R.id.loading_widget_text, applicationContext.getString(R.string.loading))
                return rv
            }
        }
        else if (position > stations.size - 1) {
            // Loading...
            val rv =RemoteViews(applicationContext.packageName, R.layout.widget_loading_row)
            rv.setTextViewText(R.id.loading_widget_text, applicationContext.getString(R.string.loading))
            return rv
        }
        else {
            val station = stations[position]

            return if (station != null) {
                // Every station row uses the header layout; only the background marks the first
                // one.
                val rv = RemoteViews(applicationContext.packageName, R.layout.widget_header)

                rv.setTextViewText(R.id.widget_station, station.longName + " (${station.place})")

                val background = if (position == 0) R.drawable.round_box_header else R.drawable.round_box

                rv.setInt(R.id.widget_station,"setBackgroundResource", background)

                if (station.journeys.isNotEmpty())
                    // Only the first journey is shown, aged by that slot's own fetch time.
                    StationViewBinder.bindJourney(rv, station.journeys.first(), applicationContext, fetchTimes[position])
                else
                    StationViewBinder.bindEmpty(rv, applicationContext)

                // INDEX is the row position, which is also the favourite's index in selectedIds.
                val intent = Intent().apply {
                    setAction("OPEN_MAIN_FROM_FAVOURITES")
                    putExtra("INDEX", position)
                }

                rv.setOnClickFillInIntent(R.id.rowLayout, intent)

                rv
            }
            else {
                // No Data
                val rv = RemoteViews(applicationContext.packageName, R.layout.widget_text_row)
                rv.setTextViewText(R.id.widget_station, "")
                rv.setTextViewText(R.id.station_no_data_message, applicationContext.getString(R.string.no_data))
                rv
            }
        }
    }


    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getViewTypeCount(): Int {
        return 4
    }

    /**
     * itemCount 5 with 3 favourites gives 3 rows, itemCount 0 gives a single zero-size row, and
     * with no favourites the list is empty.
     */
    override fun getCount(): Int {
        return when {
            itemCount == 0 -> 1
            itemCount > selectedIds.length() -> selectedIds.length()
            else -> itemCount
        }
    }


    /**
     * A true flag reloads all favourites; false marks no data and refreshes, clearing idle first
     * so that refresh does not restart polling.
     */
    private fun onStationsChanged(response: Boolean) {
        if (response) {
            loadStations()
        } else {
            noDataFlag = true
            idle = false
            AppWidgetManager.getInstance(applicationContext).notifyAppWidgetViewDataChanged(appWidgetId, R.id.station_list)
        }
    }

    companion object {
        private const val LOG_TAG = "fav widget"
    }
}
