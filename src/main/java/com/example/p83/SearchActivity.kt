/*
 * Search screen started for a result, in one of three modes set by the "type" extra. STATION mode
 * lists stations and platforms through StopListAdapter and finishes on the first valid tap,
 * returning that item's id. LINE and PLATFORM modes list BusStopActivity's lines or the current
 * station's platforms through StopFilterAdapter. In these two modes each tap toggles a name or id
 * in selectedNames, and the confirm button returns that list. Typing filters whichever adapter was
 * installed. Selections and filtered lists are read through the adapter classes, not the
 * instances.
 */
package com.example.p83

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import app.widget.SearchType
import model.SettingsLine
import model.SettingsPlatform

// The adapters of this screen, as named here.
private typealias SearchAdapter = StopFilterAdapter
private typealias SearchStationAdapter = StopListAdapter

class SearchActivity : Activity() {
    /**
     * Stays null when the extra is missing or of another type; onCreate then returns before
     * listView is set or any listener is added.
     */
    private var searchType: SearchType? = null
    private lateinit var listView: ListView

    /**
     * The casts do not copy, so LINE mode hands the adapter BusStopActivity's own lines list.
     * STATION yields an empty list because that mode uses StopListAdapter instead.
     */
    private fun createItems(): ArrayList<Any> {
        return when(searchType!!) {
            SearchType.LINE -> BusStopActivity.lines as ArrayList<Any>
            SearchType.PLATFORM -> BusStopActivity.currentStation?.platforms as ArrayList<Any>
            SearchType.STATION -> arrayListOf()
        }
    }

    private fun setupConfirmButton() {
        val confirm: ImageView = findViewById<ImageView>(R.id.confirm_search)
        // The result always carries the type. Only LINE and PLATFORM add the selection, because
        // STATION returns its choice directly from the list tap.
        confirm.setOnClickListener { v: View? ->
            val response = Intent()
            response.putExtra("type", this.searchType)

            when (this.searchType) {
                SearchType.LINE, SearchType.PLATFORM -> response.putStringArrayListExtra(
                    "selected",
                    SearchAdapter.selectedNames
                )

                else -> {}
            }

            setResult(RESULT_OK, response)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // From API 33 the typed getSerializableExtra is used; older versions use the untyped one
        // with as?, so a value of another type becomes null.
        searchType = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getSerializableExtra("type", SearchType::class.java) else intent.getSerializableExtra("type") as? SearchType;
        // Without a valid type the screen keeps its layout but gets no confirm button handler, no
        // adapter and no listeners.
        if(searchType == null) return;
        setupConfirmButton();

        this.listView = findViewById<ListView>(R.id.station_list)
        if(this.searchType == SearchType.STATION) {
            val adapter = SearchStationAdapter(this)
            this.listView.adapter = adapter
        }else {
            val adapter = SearchAdapter(this, createItems(), searchType!!)
            this.listView.adapter = adapter
        }


        // In STATION mode, with n filtered stations, the code treats position 0 and position n+1
        // as rows to ignore. Stations fill positions 1 to n and platforms start at n+2.
        this.listView.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            when (searchType!!) {
                SearchType.STATION -> {
                    if (position == 0) return@setOnItemClickListener
                    if (position == SearchStationAdapter.filteredStations.size + 1) return@setOnItemClickListener

                    val i = Intent()

                    // With n = 3, positions 1–3 map to filteredStations[0..2], position 4 is
                    // ignored and position 5 maps to filteredPlatforms[0].
                    if (position < SearchStationAdapter.filteredStations.size + 1) i.putExtra(
                        "id",
                        SearchStationAdapter.filteredStations[position - 1].id
                    )
                    else i.putExtra(
                        "id",
                        SearchStationAdapter.filteredPlatforms.get(position - SearchStationAdapter.filteredStations.size - 2).id
                    )

                    i.putExtra("type", searchType)
                    setResult(RESULT_OK, i)
                    finish()
                }

                // Each tap removes the line name if it is already selected and adds it otherwise.
                // The position is looked up in visibleItems, and notifyDataSetChanged redraws the
                // list.
                SearchType.LINE -> {
                    if (SearchAdapter.selectedNames.contains((SearchAdapter.visibleItems.get(position) as SettingsLine).name)) SearchAdapter.selectedNames.remove(
                        (SearchAdapter.visibleItems.get(position) as SettingsLine).name
                    )
                    else SearchAdapter.selectedNames.add(
                        (SearchAdapter.visibleItems.get(
                            position
                        ) as SettingsLine).name
                    )

                    (listView.getAdapter() as SearchAdapter).notifyDataSetChanged()
                }

                // The ids go into the same selectedNames list that the confirm button returns
                // under "selected".
                SearchType.PLATFORM -> {
                    // Same toggle as for LINE, using the ids of SettingsPlatform items.
                    if (SearchAdapter.selectedNames.contains((SearchAdapter.visibleItems.get(position) as SettingsPlatform).id)) SearchAdapter.selectedNames.remove(
                        (SearchAdapter.visibleItems.get(position) as SettingsPlatform).id
                    )
                    else SearchAdapter.selectedNames.add(
                        (SearchAdapter.visibleItems.get(
                            position
                        ) as SettingsPlatform).id
                    )

                    (listView.getAdapter() as SearchAdapter).notifyDataSetChanged()
                }
            }
        }


        val search = findViewById<EditText>(R.id.search_input)
        search.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Filtering runs on the whole text after each edit. The cast follows the same
            // searchType test used when the adapter was installed, so it matches that adapter.
            override fun afterTextChanged(s: Editable?) {
                if(searchType == SearchType.STATION) {
                    (listView.getAdapter() as SearchStationAdapter).filter(s.toString())
                }else {
                    (listView.getAdapter() as SearchAdapter).filter(s.toString())
                }
            }
        })
    }
}
