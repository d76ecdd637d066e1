/*
 * Shows one searchable list with two sections: BusStopActivity.stations under one header row and
 * BusStopActivity.vrnStations under a second header. The constructor and filter fill the companion
 * lists filteredStations and filteredPlatforms. getCount, getItem and getView index into those
 * lists with a fixed layout: header, stations, header, platforms. Because the lists are in the
 * companion, every instance shares them, and constructing an adapter resets both to the full
 * source lists.
 */
package com.example.p83

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import model.SettingsStation
import java.util.Locale

class StopListAdapter(private val context: Context) : BaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    companion object {
        var filteredStations = java.util.ArrayList<SettingsStation>()
        var filteredPlatforms = java.util.ArrayList<SettingsStation>()
    }

    init {
        filteredStations.clear()
        filteredStations.addAll(BusStopActivity.stations)

        filteredPlatforms.clear()
        filteredPlatforms.addAll(BusStopActivity.vrnStations)
    }

    /**
     * Appends the description in parentheses unless it is empty or the literal text "null". For
     * example, name "Markt" with description "Nord" gives "Markt (Nord)", and an empty description
     * gives "Markt " with a trailing space.
     */
    fun getStationTitle(position: Int): String {
        val brackets = if (filteredStations[position].description.isNotEmpty() && filteredStations[position].description != "null") {
            "(${filteredStations[position].description})"
        } else { "" }
        return "${filteredStations[position].name} $brackets"
    }

    fun getPlatformTitle(position: Int): String {
        val brackets = if (filteredPlatforms[position].description.isNotEmpty() && filteredPlatforms[position].description != "null") {
            "(${filteredPlatforms[position].description})"
        } else { "" }
        return "${filteredPlatforms[position].name} $brackets"
    }

    /**
     * Both sections are filtered together with the same case-insensitive substring test on name or
     * description in the default locale.
     */
    fun filter(text: String) {
        filteredStations.clear()
        filteredPlatforms.clear()
        if (text.length == 0) {
            filteredStations.addAll(BusStopActivity.stations)
            filteredPlatforms.addAll(BusStopActivity.vrnStations)
        } else {
            // Assigns new list objects instead of refilling the cleared ones, so earlier
            // references to the companion lists keep the emptied lists.
            filteredStations = BusStopActivity.stations.filter {
                it.name.lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault())) ||
                       it.description.lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault()))
            } as java.util.ArrayList<SettingsStation>
            filteredPlatforms = BusStopActivity.vrnStations.filter {
                it.name.lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault())) ||
                        it.description.lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault()))
            } as java.util.ArrayList<SettingsStation>
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        // The extra 2 counts the two header rows, so even with no matches the list shows 2 rows.
        return filteredStations.size + filteredPlatforms.size + 2
    }

    /**
     * With 3 stations, position 0 is the first header and positions 1 to 3 map to
     * filteredStations[0..2]. Position 4 is the second header, and position 5 maps to
     * filteredPlatforms[0].
     */
    override fun getItem(position: Int): Any {
        return when {
            position == 0 -> context.getString(R.string.station_shopping_train_stop)
            position < filteredStations.size + 1 -> filteredStations[position - 1]
            position == filteredStations.size + 1 -> context.getString(R.string.station_shopping_vrn_stop)
            else -> filteredPlatforms[position - filteredStations.size - 2]
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // Row 0 and the row after the stations are section headers.
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rowView = convertView ?: inflater.inflate(R.layout.mainlayout_templates, parent, false)
        // This list has no selection state, so the marker is hidden on every row, including
        // recycled rows that may have shown it.
        rowView.findViewById<TextView>(R.id.filterElementSelected).visibility = View.INVISIBLE
        if (position == 0) {
            rowView.findViewById<TextView>(R.id.filterElement).text = context.getString(R.string.station_shopping_train_stop)
            return rowView
        } else if (position > 0 && position < filteredStations.size + 1) {
            rowView.findViewById<TextView>(R.id.filterElement).text = getStationTitle(position - 1)
            return rowView
        } else if (position == filteredStations.size + 1) {
            rowView.findViewById<TextView>(R.id.filterElement).text = context.getString(R.string.station_shopping_vrn_stop)
            return rowView
        } else {
            // Subtracting the station count and both headers turns the row position into a
            // platform index; with 3 stations, position 6 gives index 1.
            rowView.findViewById<TextView>(R.id.filterElement).text = getPlatformTitle(position - filteredStations.size - 2)
            return rowView
        }
    }
}
