/*
 * Supplies the rows of a home-screen widget list that shows nearby transit stations with their
 * next departure. onDataSetChanged sizes the list from the widget height and starts a coroutine
 * that, every minute, checks location permission, fetches an access token and then reads the last
 * known location, falling back to a single fresh location update. A position more than 20 m from
 * the previous one triggers a nearby-stations lookup, whose coordinates are saved to shared
 * preferences; otherwise only departures are reloaded. loadStations fills stations and times by
 * index under the same lock that getViewAt holds, then asks the widget manager to redraw. The
 * flags hasPermission, loading and locationFailed choose which status row appears while no
 * stations are loaded.
 */
package app.nearby.widget

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Looper
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.content.ContextCompat
import app.widget2.StationApi
import app.widget2.StationViewBinder
import com.example.p83.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import transit.Journey
import transit.Station

class NearbyStationsFactory(
    private val context: Context,
    intent: Intent?
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Taken from the launching intent, or 0 when the intent or extra is missing; every redraw
     * notification in this class targets this id.
     */
    private var widgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) ?: 0
    /**
     * Stays true until loadStations finishes or a location attempt fails; while stations is empty
     * it selects the loading row.
     */
    private var loading = true

    /**
     * Cleared when a location load starts or permission is refused, so the onDataSetChanged caused
     * by that load's own redraw does not restart the refresh loop; that call sets it back to true.
     */
    private var needsReload = true
    private var fusedClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null

    // nearby stations as returned for the last location
    var nearbyStations: List<JSONObject> = ArrayList()

    // stations shown on widget
    var stations: MutableList<Station?> = ArrayList()
    /**
     * Load time for each entry in stations at the same index, passed to bindJourney for the row.
     */
    var times: MutableList<Long> = ArrayList()
    /**
     * Rows that fit the widget height, set by updateMaxItems; it stays 1 until the first
     * onDataSetChanged.
     */
    private var maxItems = 1
    private var hasPermission = false
    /**
     * Built in onCreate and used by handleLocationTask, so onCreate must run before any location
     * fallback.
     */
    lateinit var mLocationRequest: com.google.android.gms.location.LocationRequest
    /**
     * Set when no location or nearby list could be obtained; it takes priority over loading in
     * getViewAt.
     */
    private var locationFailed = false

    /**
     * Target of the StationApi.getNearbyStations callback. On success it stores the coordinates,
     * makes this location the baseline for the 20 m check, replaces the nearby list and reloads
     * departures off the calling thread. On failure it only marks the error and redraws, so an
     * empty list shows the fail row.
     */
    fun applyLocationResult(
        location: Location,
        manager: AppWidgetManager,
        widgetIds: IntArray,
        isLocationUpdate: Boolean,
        newStations: List<JSONObject>
    ) {
        if (isLocationUpdate) {
            // Create SharedPreferences object
            val sharedPreferences = context.getSharedPreferences("com.credeo.p83", Context.MODE_PRIVATE)

            // Retrieve a SharedPreferences.Editor for making changes
            val editor = sharedPreferences.edit()

            // Write values to the editor
            editor.putFloat("lat", location.latitude.toFloat())
            editor.putFloat("long", location.longitude.toFloat())

            // Commit the changes
            editor.commit()
            // The baseline moves only on success, so after a failed lookup the next pass compares
            // against the older position and tries the lookup again.
            lastLocation = location
            nearbyStations = newStations

            GlobalScope.launch {
                loadStations()
            }
        } else {
            loading = false
            locationFailed = true
            manager.notifyAppWidgetViewDataChanged(widgetIds, R.id.station_list)
        }
    }

    /**
     * Receives the fetchAccessToken result; false and null are both treated as failure.
     */
    fun applyPermissionResult(granted: Boolean?) {
        if (granted == true) {
            loadLastLocation()
        } else {
            loading = false
            locationFailed = true
            // Keeps the redraw below from restarting the refresh loop.
            needsReload = false
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, R.id.station_list)
        }
    }

    // last location on which nearby stations are based
    private var lastLocation: Location? = null

    // periodic refresh, started from onDataSetChanged
    private var refreshJob: Job? = null
    /**
     * Uses the cached location when the task produced one; otherwise it registers the callback
     * from onCreate, which fetches stations with the first fix and then unregisters itself.
     */
    private fun handleLocationTask(it: Task<Location?>) {
        if (it.isSuccessful && it.result != null) {
            fetchStations(it.result)
        } else {
            fusedClient?.let { client ->
                locationCallback?.let { callback ->
                    client.requestLocationUpdates(mLocationRequest, callback, Looper.myLooper())
                }
            }
        }
    }

    /**
     * With permission and loaded stations the count is capped by both maxItems and the nearby
     * list: maxItems 3 with 5 nearby gives 3, with 2 nearby gives 2. An empty list, maxItems 0 or
     * missing permission yields one status row.
     */
    override fun getCount(): Int {
        // exception handling for opening location preferences
        return if (hasPermission) {
            if (stations.isEmpty()) {
                1
            } else {
                if (maxItems == 0) {
                    1
                } else if (maxItems > this.nearbyStations.size) {
                    this.nearbyStations.size
                } else {
                    maxItems
                }
            }
        } else {
            1
        }
    }

    /**
     * Locks on this, the same monitor loadStations holds while writing, so stations and times are
     * not read halfway through an update.
     */
    @Synchronized
    override fun getViewAt(position: Int): RemoteViews {
        if (hasPermission) {
            // maxItems is 0 when the widget is shorter than 96, giving a blank row.
            if (maxItems == 0) {
                return RemoteViews(context.packageName, R.layout.station_item)
            } else if (stations.size == 0) {
                if (locationFailed) {
                    val v = RemoteViews(context.packageName, R.layout.station_item_fail)
                    v.setTextViewText(R.id.name, "")
                    v.setTextViewText(R.id.place, context.getString(R.string.err_retrieve_station))
                    return v
                } else if (loading) {
                    return RemoteViews(context.packageName, R.layout.station_item_loading)
                } else {
                    val view = RemoteViews(context.packageName, R.layout.station_item_nothing)
                    val fillInIntent = Intent()
                    // The fill-in carries -1 instead of a station index, merged into the list's
                    // click template by the host.
                    fillInIntent.putExtra("INDEX", -1)
                    view.setOnClickFillInIntent(R.id.num_stations, fillInIntent)
                    return view
                }
            } else if (position > stations.size - 1 || position > this.nearbyStations.size - 1) {
                return RemoteViews(context.packageName, R.layout.station_item_loading)
            } else {
                val station = stations[position]
                // A null entry means the departure lookup for that station returned nothing.
                if (station == null) {
                    val v = RemoteViews(context.packageName, R.layout.station_item_fail)
                    v.setTextViewText(R.id.name, "")
                    v.setTextViewText(R.id.place, context.getString(R.string.err_retrieve_station))
                    return v
                } else {
                    val v = RemoteViews(context.packageName, R.layout.station_item_compact)
                    v.setTextViewText(R.id.name, station.longName + " (" + station.place + ")")
                    val background =
                        if (position == 0) R.drawable.station_row_background else R.drawable.station_row_background2
                    v.setInt(R.id.name, "setBackgroundResource", background)
                    v.setTextViewText(R.id.distance, station.distance.toInt().toString() + " m")
                    if (!station.journeys.isEmpty()) {
                        // The timestamp at the same index tells the binder when these departures
                        // were loaded.
                        StationViewBinder.bindJourney(v, station.journeys.first(), context, this.times[position])
                    } else {
                        StationViewBinder.bindNoJourney(v, context)
                    }
                    val fillInIntent = Intent()
                    fillInIntent.action = "OPEN_MAIN_FROM_NEARBY"
                    // The clicked row passes its station id so the opened screen can show that
                    // station.
                    fillInIntent.putExtra("STATION_ID", station.stationId)
                    v.setOnClickFillInIntent(R.id.layout, fillInIntent)
                    return v
                }
            }
        } else {
            val view = RemoteViews(context.packageName, R.layout.station_item_no_permission)
            val fillIntent = Intent()
            fillIntent.putExtra("OPEN_LOCATION_SETTINGS", true)
            // Tapping the button opens the location settings
            view.setOnClickFillInIntent(R.id.button_container, fillIntent)
            return view
        }
    }

    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 4
    }

    /**
     * Ids equal positions; with stable ids the host treats the row at a position as the same item
     * across reloads.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * From Android 10 only background location permission counts; earlier versions accept either
     * fine or coarse location.
     */
    fun checkLocationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * A null location ends in the failure row. Otherwise the nearby list is fetched again only
     * after a move of more than 20 m; shorter moves just refresh departures for the current list.
     */
    fun fetchStations(location: Location?) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        if (location == null) {
            // no location available
            loading = false
            locationFailed = true
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.station_list)
        } else {
            // check if user moved a significant distance since last update (20m)
            // if not, only reload stations
            if (hasMovedSignificantly(location)) {
                // Wraps applyLocationResult with this location and the widget id as a
                // single-element array.
                val callback: ((Boolean, List<JSONObject>) -> Unit) =
                    { isLocationUpdate, newStations ->
                        applyLocationResult(
                            location,
                            appWidgetManager,
                            intArrayOf(widgetId),
                            isLocationUpdate,
                            newStations
                        )
                    }

                StationApi.getNearbyStations(location, callback)
            } else {
                GlobalScope.launch {
                    loadStations()
                }
            }
        }
    }

    /**
     * Called from GlobalScope coroutines; it makes StationApi calls one station at a time and uses
     * their results directly. Only indexes below both maxItems and the nearby list size are
     * filled: maxItems 3 with 2 nearby loads indexes 0 and 1.
     */
    private fun loadStations() {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        for (i in 0..<maxItems) {
            if (i < nearbyStations.size) {
                // The isVRN flag picks the source: for VRN stations the vrnStops array becomes the
                // journeys and name, place and distance come from the nearby entry; other stations
                // are built from the departures response plus the nearby distance.
                val effectiveStation: Station? = if (nearbyStations[i].optBoolean("isVRN", false)) {
                    val station: JSONObject? = StationApi.getVrnStation(
                        nearbyStations[i].getString("id")
                    )

                    if (station != null) {
                        val vrnStops = station.optJSONArray("vrnStops")
                        val journeys: java.util.ArrayList<Journey> =
                            java.util.ArrayList<Journey>()
                        if (vrnStops != null) {
                            for (j in 0..<vrnStops.length()) {
                                val journey = vrnStops.getJSONObject(j)
                                journeys.add(Journey(journey, true))
                            }
                        }

                        Station(
                            nearbyStations[i].getString("id"),
                            nearbyStations[i].optString("name"),
                            nearbyStations[i].optString("place"),
                            nearbyStations[i].optDouble("distance"),
                            journeys
                        )
                    } else {
                        null
                    }
                } else {
                    val station =
                        StationApi.getStationDepartures(
                            nearbyStations[i].getString("id"),
                            null,
                            null
                        )

                    if (station != null) {
                        val station1 = Station(station, nearbyStations[i].optDouble("distance"))
                        station1
                    } else {
                        null
                    }
                }

                // New indexes are appended and existing ones overwritten, so the lists never
                // shrink here; leftover entries past a shorter nearby list are hidden by the size
                // check in getViewAt.
                synchronized(this) {
                    if (i > stations.size - 1) {
                        stations.add(effectiveStation)
                        times.add(System.currentTimeMillis())
                    } else {
                        stations[i] = effectiveStation
                        times[i] = System.currentTimeMillis()
                    }
                }
            }
        }
        // Set even when nothing was loaded, so an empty list then shows the nothing-found row.
        loading = false

        // The redraw leads the host to call onDataSetChanged, then getCount and getViewAt.
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.station_list)
    }

    /**
     * Only the maximum height from the widget options decides the row count.
     */
    private fun updateMaxItems() {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val info = appWidgetManager.getAppWidgetInfo(widgetId)
        val options = appWidgetManager.getAppWidgetOptions(widgetId)
        val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        maxItems = itemsForHeight(height)
    }

    /**
     * One row per 96 units of height, rounded down: 300 gives 3 and anything below 96 gives 0.
     */
    private fun itemsForHeight(height: Int): Int {
        return height / 96
    }

    /**
     * Rechecked on every pass; without permission nothing is fetched and the next redraw shows the
     * permission row. With permission, the access token is requested before any location is read.
     */
    private fun startLocationTracking() {
        hasPermission = checkLocationPermission()
        if (hasPermission) {
            locationFailed = false
            StationApi.fetchAccessToken { result: Boolean? ->
                applyPermissionResult(result)
            }
        }
    }

    override fun onCreate() {
        fusedClient = LocationServices.getFusedLocationProviderClient(context)

        // Define a callback to receive location updates
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // getLastLocation gives the most recent location in this batch.
                fetchStations(locationResult.getLastLocation())
                // Remove the locationCallback after receiving the update
                locationCallback?.let { callback ->
                    fusedClient!!.removeLocationUpdates(callback)
                }
            }
        }

        // High-accuracy updates at 12 s; since the callback removes itself after the first result,
        // this yields a single fix.
        mLocationRequest = LocationRequest.create()
        mLocationRequest.setInterval(12000)
        mLocationRequest.setFastestInterval(12000)

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    }

    override fun onDataSetChanged() {
        Log.i("nearby widget", "on data set changed")
        updateMaxItems()
        if (needsReload) {
            // Cancelling first keeps a single refresh loop running per factory.
            refreshJob?.cancel()
            refreshJob = GlobalScope.launch {
                while (true) {
                    // The first pass runs at once, later passes once a minute until the job is
                    // cancelled.
                    startLocationTracking()
                    delay(60_000L) // Delay for one minute (60,000 milliseconds)
                }
            }
        } else {
            needsReload = true
        }
    }

    /**
     * Stops the refresh loop and any pending location updates.
     */
    override fun onDestroy() {
        refreshJob?.cancel()
        refreshJob = null
        locationCallback?.let { callback ->
            fusedClient?.removeLocationUpdates(callback)
        }
    }

    /**
     * Marks loading and suppresses the loop restart before asking for the cached location, whose
     * result goes to handleLocationTask.
     */
    private fun loadLastLocation() {
        Log.i("nearby widget", "load stations")
        loading = true
        needsReload = false
        try {
            fusedClient?.let { client ->
                client.lastLocation?.let { task ->
                    // Handle the last known location once the task completes
                    task.addOnCompleteListener { handleLocationTask(it) }
                }
            }
        } catch (e: SecurityException) {
            // This typically happens when the user has denied the location permission
            Log.e("nearby widget", "Lost location permission. $e")
        }
    }

    /**
     * With no baseline every location counts as a move. Example: a position 25 m from lastLocation
     * returns true, one 15 m away returns false.
     */
    fun hasMovedSignificantly(location: Location): Boolean {
        val lst = lastLocation
        if (lst == null) {
            return true
        } else {
            val distance = location.distanceTo(lst)
            return distance > 20 // 20 m
        }
    }
}
