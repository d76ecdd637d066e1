package model

/**
 * A platform of a station. The filter list shows label as the name.
 */
class SettingsPlatform(val id: String, val label: String) {
    val name get() = label
}
