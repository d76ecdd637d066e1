package model

/**
 * A line label with the ids of every line carrying it. The filter list shows and selects it by
 * label, as its name.
 */
class SettingsLine(val label: String, val stationIds: MutableList<String>) {
    val name get() = label
}
