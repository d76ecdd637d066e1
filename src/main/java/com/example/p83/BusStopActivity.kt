/*
 * Configures one home-screen widget by letting the user pick a station, then lines and platforms,
 * and storing each choice in WidgetPrefs under the widget id. onCreate reads the widget id, marks
 * the result as cancelled, binds views and calls loadData. loadData parses stations, VRN stations
 * and lines on a one-at-a-time background dispatcher, then restores the stored selection on the UI
 * thread. Each row opens SearchActivity, and onActivityResult applies the returned choice; Save
 * pushes a widget update and returns RESULT_OK. The companion lists and currentStation are shared
 * by all instances and outlive the activity.
 */
package com.example.p83

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.widget.BaseWidgetProvider
import app.widget.SearchType
import app.widget2.WidgetPrefs
import model.SettingsLine
import model.SettingsPlatform
import model.SettingsStation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

class BusStopActivity : Activity() {
    /**
     * Every call on favorites passes appWidgetId, so each widget keeps its own station, lines,
     * platforms and name.
     */
    private val favorites = WidgetPrefs(this)

    private lateinit var stationLayout: LinearLayout
    private lateinit var textViewStation: TextView
    private lateinit var lineLayout: RelativeLayout
    private lateinit var textViewLine: TextView
    private lateinit var platformLayout: RelativeLayout
    private lateinit var textViewPlatform: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, and every later prefs
     * and widget call then uses that value.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    private fun onStationClick(view: View) {
        openSearch(SearchType.STATION)
    }

    private fun onLineClick(view: View) {
        openSearch(SearchType.LINE)
    }

    private fun onPlatformClick(view: View) {
        openSearch(SearchType.PLATFORM)
    }

    /**
     * With a station chosen, it tells the widget's R.id.station_list that its data changed, pushes
     * an update and returns RESULT_OK. Without a station it returns RESULT_CANCELED.
     */
    private fun onSaveClick(view: View) {
        if (currentStation != null) {
            val appWidgetManager = AppWidgetManager.getInstance(this)
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.station_list)
            // With a configure activity the host sends no first update, so Save gives it.
            BaseWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId)

            // The widget host reads EXTRA_APPWIDGET_ID from the result to know which widget the OK
            // applies to.
            val resultValue = Intent().apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            setResult(RESULT_OK, resultValue)
            finish()
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Ignores cancelled or empty replies. The "type" extra tells which picker answered, because
     * every search is started with the same request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) return

        // API 33 and later use the typed lookup; older versions use the deprecated one with a safe
        // cast. In both cases a missing or mistyped value ends as null and returns on the next
        // check.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            data.getSerializableExtra("type", SearchType::class.java)
        } else {
            @Suppress("DEPRECATION")
            data.getSerializableExtra("type") as? SearchType
        }

        if (type == null) return
        when (type) {
            SearchType.STATION -> {
                try {
                    // Tries the regular list first, then the VRN list. An id found in neither
                    // leaves currentStation and the screen unchanged.
                    val selectedStation = stations.first { it.id == data.getStringExtra("id") }
                    currentStation = selectedStation
                    updateStationDetails()
                } catch (_: NoSuchElementException) {
                    try {
                        val selectedVrnStation = vrnStations.first { it.id == data.getStringExtra("id") }
                        currentStation = selectedVrnStation
                        updateStationDetails()
                    } catch (_: NoSuchElementException) {
                    }
                }
            }
            SearchType.LINE -> {
                // Each label is added as ", label", and substring(2) later drops the leading ", ".
                // For example, "5" and "7" build ", 5, 7", which shows "5, 7".
                var lineLabels = ""
                data.getStringArrayListExtra("selected")?.let { selected ->
                    selectedLines.clear()
                    selectedLines.addAll(selected)
                    val stationIds: MutableList<String> = mutableListOf()
                    for (line in selected) {
                        try {
                            // A label missing from lines adds no ids and no label text, but it
                            // still counts in selected.size below.
                            val selectedLine = lines.first { it.label == line }
                            stationIds.addAll(selectedLine.stationIds)
                            lineLabels += ", $line"
                        } catch (_: NoSuchElementException) {
                        }
                    }
                    // Stores the union of the chosen lines' stationIds lists.
                    // updateLinesForStation fills each of these lists with line ids taken from
                    // lineData.
                    favorites.setLines(appWidgetId, stationIds.toSet())
                    val count = selected.size
                    // The number chosen is compared with the station's line count. For example, 2
                    // of 2 shows "all", 0 shows "none", and anything else shows the joined labels.
                    textViewLine.text = when (count) {
                        0 -> getString(R.string.none)
                        lines.size -> getString(R.string.all)
                        else -> lineLabels.substring(2)
                    }
                }
            }
            SearchType.PLATFORM -> {
                // Platform ids are stored exactly as returned. Only the displayed labels are
                // looked up on currentStation.
                data.getStringArrayListExtra("selected")?.let { selected ->
                    selectedPlatforms.clear()
                    selectedPlatforms.addAll(selected)
                    val platformIds: MutableList<String> = mutableListOf()
                    var platformLabels = ""
                    for (platform in selected) {
                        platformIds.add(platform)
                        try {
                            // If currentStation is null, the safe calls yield null and an empty
                            // label is appended. An id the station lacks is skipped by the catch.
                            val selectedPlatform = currentStation?.platforms?.first { it.id == platform }
                            platformLabels += ", ${selectedPlatform?.label ?: ""}"
                        } catch (_: NoSuchElementException) {
                        }
                    }
                    favorites.setPlatforms(appWidgetId, platformIds.toSet())
                    val count = selected.size
                    textViewPlatform.text = when (count) {
                        0 -> getString(R.string.none)
                        // When the count equals the station's platform count, the text shows "all"
                        // instead of listing every label.
                        currentStation!!.platforms.size -> getString(R.string.all)
                        else -> platformLabels.substring(2)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configure)

        appWidgetId = intent.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Set first, so leaving the screen by any path other than Save reports cancellation to the
        // widget host.
        setResult(RESULT_CANCELED)

        bindViews()
        setupSaveButton()
        loadData()
    }

    private fun bindViews() {
        stationLayout = findViewById(R.id.station_layout)
        lineLayout = findViewById(R.id.line_layout)
        platformLayout = findViewById(R.id.platform_layout)
        progressBar = findViewById(R.id.loadingProgressBar)
        textViewStation = findViewById(R.id.station_text_view)
        textViewLine = findViewById(R.id.line_text_view)
        textViewPlatform = findViewById(R.id.platform_text_view)
    }

    /**
     * Adds the place in parentheses unless it is empty or the text "null". For example, name
     * "Main" with place "Town" gives "Main (Town)", and with no place it gives "Main " with a
     * trailing space.
     */
    private fun buildStationTitle(): String {
        val place = when {
            currentStation!!.place.isNotEmpty() && currentStation!!.place != "null" -> "(${currentStation!!.place})"
            else -> ""
        }
        return "${currentStation!!.name} $place"
    }

    /**
     * Picking a new station discards the previous line and platform choices, both on screen and in
     * prefs, and then rebuilds the lines for the new station.
     */
    private fun updateStationDetails() {
        lines.clear()
        selectedLines.clear()
        textViewLine.text = getString(R.string.none)
        selectedPlatforms.clear()
        textViewPlatform.text = getString(R.string.none)
        // Runs before the set calls below, so they write onto the cleared entry for this widget.
        favorites.clearStation(appWidgetId)
        // The platform row is shown only for stations that have platforms; VRN stations are always
        // built with none.
        platformLayout.visibility = if (currentStation!!.platforms.isNotEmpty()) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        textViewStation.text = buildStationTitle()
        favorites.setStationId(appWidgetId, currentStation!!.id)
        if (currentStation!!.isVrn) {
            // The display name is stored only for VRN stations.
            favorites.setName(appWidgetId, buildStationTitle())
        }
        updateLinesForStation(currentStation!!.id)
    }

    private fun loadData() {
        stationLayout.visibility = View.INVISIBLE
        lineLayout.visibility = View.INVISIBLE
        platformLayout.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE

        // Parsing runs off the main thread. The lists live in the companion, so they are filled
        // once per process and later openings skip the load. A source that yields no entries is
        // parsed again next time. Loads run one at a time, so a screen opened while another one
        // loads finds the lists filled.
        GlobalScope.launch(loadDispatcher) {
            // Each source is parsed only while its list is empty, so a second opening in the same
            // process skips all three parses.
            if (stations.isEmpty()) {
                // Prefer the downloaded file, fall back to the bundled copy
                val rawStations = try {
                    // Any failure to read the file, such as a missing file, falls back to the raw
                    // resource shipped with the app.
                    File(applicationInfo.dataDir + "/app_flutter/stations.json").bufferedReader().use {
                        it.readText()
                    }
                } catch (_: Exception) {
                    resources.openRawResource(R.raw.stations).bufferedReader().use {
                        it.readText()
                    }
                }

                // opt lookups skip missing objects and arrays, and optString turns a missing field
                // into an empty string instead of throwing.
                JSONObject(rawStations).optJSONObject("stations")?.let { jsonStations ->
                    jsonStations.optJSONArray("elements")?.let { elements ->
                        for (i in 0 until elements.length()) {
                            // Each element becomes one station, with the platforms nested under
                            // "platforms.elements".
                            elements.optJSONObject(i)?.let { element ->
                                val platformList = mutableListOf<SettingsPlatform>()
                                element.optJSONObject("platforms")?.optJSONArray("elements")?.let { platformElements ->
                                    for (j in 0 until platformElements.length()) {
                                        platformElements.optJSONObject(j)?.let {
                                            platformList.add(
                                                SettingsPlatform(
                                                    id = it.optString("id"),
                                                    label = it.optString("label")
                                                )
                                            )
                                        }
                                    }
                                }
                                stations.add(
                                    SettingsStation(
                                        id = element.optString("id"),
                                        name = element.optString("longName"),
                                        place = element.optString("place"),
                                        platforms = platformList,
                                        isVrn = false
                                    )
                                )
                            }
                        }
                    }
                }

                // Sorting by name gives the station list an alphabetical order.
                if (stations.size > 1) {
                    stations.sortWith(StationNameComparator())
                }
            }

            if (vrnStations.isEmpty()) {
                val rawVrnStations = try {
                    File(applicationInfo.dataDir + "/app_flutter/vrnstations.json").bufferedReader().use {
                        it.readText()
                    }
                } catch (_: Exception) {
                    resources.openRawResource(R.raw.vrnstations).bufferedReader().use {
                        it.readText()
                    }
                }

                // Keeps only elements that have "point.station". The id comes from "globalID" and
                // the place from the outer element, and every VRN station is created with an empty
                // platform list.
                JSONObject(rawVrnStations).optJSONObject("vrnStations")?.let { jsonStations ->
                    jsonStations.optJSONArray("elements")?.let { elements ->
                        for (i in 0 until elements.length()) {
                            elements.optJSONObject(i)?.let { element ->
                                element.optJSONObject("point")?.optJSONObject("station")?.let { station ->
                                    vrnStations.add(
                                        SettingsStation(
                                            id = station.optString("globalID"),
                                            name = station.optString("name"),
                                            place = element.optString("place"),
                                            platforms = ArrayList(),
                                            isVrn = true
                                        )
                                    )
                                }
                            }
                        }
                    }
                }

                if (vrnStations.size > 1) {
                    vrnStations.sortWith(VrnStationNameComparator())
                }
            }

            // The check is on lineData rather than lines, because lines is cleared and rebuilt for
            // each station.
            if (lineData.isEmpty()) {
                val rawLines = try {
                    File(applicationInfo.dataDir + "/app_flutter/lines.json").bufferedReader().use {
                        it.readText()
                    }
                } catch (_: Exception) {
                    resources.openRawResource(R.raw.lines).bufferedReader().use {
                        it.readText()
                    }
                }

                JSONObject(rawLines).optJSONObject("lines")?.let { jsonLines ->
                    jsonLines.optJSONArray("elements")?.let { elements ->
                        for (i in 0 until elements.length()) {
                            // Entries without a lineGroup or without a station array are dropped,
                            // and so are groups whose label is in excludedLineLabels.
                            elements.optJSONObject(i)?.optJSONObject("lineGroup")?.let { lineGroup ->
                                lineGroup.optJSONObject("stations")?.optJSONArray("elements")?.let { stationElements ->
                                    val label = lineGroup.optString("label")
                                    if (label !in excludedLineLabels) {
                                        // Each kept entry records the element id, the label and
                                        // the ids of the stations it serves.
                                        val lineObj = JSONObject().apply {
                                            put("id", elements.optJSONObject(i)!!.optString("id"))
                                            put("label", label)
                                            val ids = mutableListOf<String>()
                                            for (j in 0 until stationElements.length()) {
                                                stationElements.optJSONObject(j)?.optString("id")?.let { ids.add(it) }
                                            }
                                            // updateLinesForStation reads this value back with opt
                                            // and a safe cast to ArrayList. A value of any other
                                            // type becomes an empty list there, and the line then
                                            // matches no station.
                                            put("stations", ids)
                                        }
                                        lineData.add(lineObj)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Views may only be touched on the main thread, so the rest of the setup is posted
            // there once all lists are filled.
            runOnUiThread { showStationAndRefresh() }
        }
    }

    private fun showStationAndRefresh() {
        stationLayout.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        // Row click listeners are attached inside restoreSelection, so taps before the load
        // finishes do nothing.
        restoreSelection()
    }

    /**
     * Entries that share a label merge into one SettingsLine, whose stationIds collects each
     * entry's id. For example, two entries labelled "5" with ids a and b that both serve the
     * station give one line "5" with [a, b]. The line row is shown only if at least one line
     * matches.
     */
    private fun updateLinesForStation(stationId: String) {
        lineLayout.visibility = View.INVISIBLE
        lines.clear()
        for (lineObj in lineData) {
            val id = lineObj.optString("id")
            val label = lineObj.optString("label")
            @Suppress("UNCHECKED_CAST")
            val stationIds = lineObj.opt("stations") as? ArrayList<String> ?: ArrayList()
            if (stationId in stationIds) {
                try {
                    val existing = lines.first { it.label == label }
                    existing.stationIds.add(id)
                } catch (_: NoSuchElementException) {
                    lines.add(SettingsLine(label = label, stationIds = mutableListOf(id)))
                    lineLayout.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun openSearch(type: SearchType) {
        val intent = Intent(this, SearchActivity::class.java).apply {
            putExtra("type", type)
        }
        // The request code is not checked on return; the "type" extra sent here comes back and
        // selects the branch.
        startActivityForResult(intent, 1)
    }

    private fun setupSaveButton() {
        findViewById<ImageView>(R.id.saveButton).setOnClickListener { view ->
            onSaveClick(view)
        }
    }

    /**
     * Rebuilds the screen from the stored prefs. With no stored station id, the rows show "none"
     * and currentStation is set to null.
     */
    private fun restoreSelection() {
        val id = favorites.getStationId(appWidgetId)
        selectedLines.clear()
        selectedPlatforms.clear()
        if (id == null) {
            currentStation = null
            lineLayout.visibility = View.INVISIBLE
            platformLayout.visibility = View.INVISIBLE
            textViewStation.text = getString(R.string.none)
        } else {
            try {
                // Only regular stations get their lines and platforms restored; a VRN station
                // restores just its title.
                currentStation = stations.first { it.id == id }
                textViewStation.text = buildStationTitle()
                updateLinesForStation(id)

                val storedLines = favorites.getLines(appWidgetId)
                // A line counts as selected only when all of its ids are in the stored set, so a
                // partly stored line is left out.
                val matchedLines = lines.filter { storedLines.containsAll(it.stationIds) }
                var expectedLines = 0
                var lineLabels = ""
                selectedLines.clear()
                for (line in matchedLines) {
                    // Skips a label that is already selected, so a repeated label is neither
                    // counted nor listed twice.
                    if (!selectedLines.contains(line.label)) {
                        expectedLines += line.stationIds.size
                        lineLabels += ", ${line.label}"
                        selectedLines.add(line.label)
                    }
                }
                // expectedLines is the sum of the ids of the matched lines. For example, "5" with
                // 2 ids and "7" with 1 id, against the 3 ids of all the station's lines, gives
                // 3 = 3 and shows "all".
                textViewLine.text = when (expectedLines) {
                    0 -> getString(R.string.none)
                    lines.sumOf { it.stationIds.size } -> getString(R.string.all)
                    else -> lineLabels.substring(2)
                }

                if (currentStation!!.platforms.size > 0) {
                    platformLayout.visibility = View.VISIBLE
                    val storedPlatforms = favorites.getPlatforms(appWidgetId)
                    // Platform labels come only from stored ids that this station has.
                    val matchedPlatforms = currentStation!!.platforms.filter { storedPlatforms.contains(it.id) }
                    var platformLabels = ""
                    selectedPlatforms.clear()
                    for (platform in matchedPlatforms) {
                        platformLabels += ", ${platform.label}"
                        selectedPlatforms.add(platform.id)
                    }
                    // The "none" and "all" cases depend on the number of stored ids, while the
                    // listed labels come from the matched platforms.
                    textViewPlatform.text = when (storedPlatforms.size) {
                        0 -> getString(R.string.none)
                        currentStation!!.platforms.size -> getString(R.string.all)
                        else -> platformLabels.substring(2)
                    }
                }
            } catch (_: NoSuchElementException) {
                // Not a regular station, look it up among the VRN stations
                try {
                    currentStation = vrnStations.first { it.id == id }
                    textViewStation.text = buildStationTitle()
                } catch (_: NoSuchElementException) {
                }
            }
        }

        // Listeners are attached on every call, which replaces any listener set earlier.
        stationLayout.setOnClickListener { view -> onStationClick(view) }
        lineLayout.setOnClickListener { view -> onLineClick(view) }
        platformLayout.setOnClickListener { view -> onPlatformClick(view) }
    }

    /**
     * The companion lists live for the whole process and are shared by every instance of this
     * screen.
     */
    companion object {
        val stations = ArrayList<SettingsStation>()
        val vrnStations = ArrayList<SettingsStation>()
        val lines = ArrayList<SettingsLine>()
        private val lineData = mutableListOf<JSONObject>()
        /**
         * Only this class can assign currentStation, but any code can read it.
         */
        var currentStation: SettingsStation? = null
            private set
        /**
         * selectedLines holds line labels, and selectedPlatforms below holds platform ids.
         */
        val selectedLines = ArrayList<String>()
        val selectedPlatforms = ArrayList<String>()
        /**
         * Line groups with any of these labels are dropped while lineData is parsed.
         */
        private val excludedLineLabels = mutableListOf("%", "&", "\$", "E")
        /**
         * Runs the loads of all instances one after another.
         */
        private val loadDispatcher = Dispatchers.Default.limitedParallelism(1)
    }
}
