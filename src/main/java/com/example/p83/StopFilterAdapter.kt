/*
 * Backs a filter list of lines, platforms or stations, chosen by a SearchType, with a text search
 * and a per-row selected marker. The constructor copies the current selection from BusStopActivity
 * into selectedNames and fills visibleItems with every item. filter then narrows visibleItems, and
 * getView reads it through getLabel and isSelected. Both lists live in the companion, so all
 * instances share them and each new adapter resets them.
 */
package com.example.p83

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.widget.SearchType
import model.SettingsLine
import model.SettingsPlatform
import model.SettingsStation
import java.util.Locale

class StopFilterAdapter(
    context: Context,
    dataSource: java.util.ArrayList<Any>,
    private val type: SearchType,
) : BaseAdapter() {
    /**
     * Full unfiltered source; filter always starts from it, so an empty query restores every
     * entry.
     */
    private val items = dataSource
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    companion object {
        var visibleItems = java.util.ArrayList<Any>()
        var selectedNames = java.util.ArrayList<String>()
    }

    init {
        selectedNames.clear()
        // STATION rows start with nothing selected, so selectedNames stays empty for them.
        when (type) {
            SearchType.STATION -> {}
            SearchType.LINE -> {
                selectedNames.addAll(BusStopActivity.selectedLines)
            }
            SearchType.PLATFORM -> {
                selectedNames.addAll(BusStopActivity.selectedPlatforms)
            }
        }

        visibleItems.clear()
        visibleItems.addAll(dataSource)
    }

    fun getLabel(position: Int): String {
        return when (type) {
            // Station rows are drawn with empty text by this adapter.
            SearchType.STATION -> {
                ""
            }
            SearchType.LINE -> {
                "${(visibleItems[position] as SettingsLine).name}"
            }
            SearchType.PLATFORM -> {
                "${(visibleItems[position] as SettingsPlatform).name}"
            }
        }
    }

    /**
     * LINE rows match selectedNames by name, but PLATFORM rows match by id while getLabel shows
     * the platform name.
     */
    fun isSelected(position: Int): Boolean {
        return when (type) {
            SearchType.STATION -> {
                false
            }
            SearchType.LINE -> {
                selectedNames.contains((visibleItems[position] as SettingsLine).name)
            }
            SearchType.PLATFORM -> {
                selectedNames.contains((visibleItems[position] as SettingsPlatform).id)
            }
        }
    }

    /**
     * Matching is a case-insensitive substring test in the default locale, so the query "ab" keeps
     * a line named "Cab"; stations also match on their description.
     */
    fun filter(text: String) {
        visibleItems.clear()
        if (text.length == 0) {
            visibleItems.addAll(items)
        } else {
            when (type) {
                SearchType.STATION -> {
                    // Each branch assigns a new list to visibleItems rather than refilling the
                    // cleared one, so code holding the earlier list object keeps an empty list.
                    visibleItems = items.filter {
                        (it as SettingsStation).name.lowercase(Locale.getDefault())
                            .contains(text.lowercase(Locale.getDefault())) ||
                                it.description.lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault()))
                    } as java.util.ArrayList<Any>
                }
                SearchType.LINE -> {
                    visibleItems = items.filter {
                        (it as SettingsLine).name
                            .lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault()))
                    } as java.util.ArrayList<Any>
                }
                SearchType.PLATFORM -> {
                    visibleItems = items.filter {
                        (it as SettingsPlatform).name
                            .lowercase(Locale.getDefault()).contains(text.lowercase(Locale.getDefault()))
                    } as java.util.ArrayList<Any>
                }
            }
        }
        // Tells the attached list view to call getCount and getView again against the new
        // visibleItems.
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return visibleItems.size
    }

    override fun getItem(position: Int): Any {
        return visibleItems[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses the recycled row when one is given and inflates a new row only otherwise.
        val rowView = convertView ?: inflater.inflate(R.layout.mainlayout_templates, parent, false)
        rowView.findViewById<TextView>(R.id.filterElement).text = getLabel(position)
        // INVISIBLE still takes up layout space, so labels line up whether or not a row is marked.
        rowView.findViewById<TextView>(R.id.filterElementSelected).visibility =
            if (!isSelected(position)) View.INVISIBLE else View.VISIBLE
        return rowView
    }
}
