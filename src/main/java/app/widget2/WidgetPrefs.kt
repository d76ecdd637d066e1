/*
 * Stores per-widget settings in one private SharedPreferences file: the selected station id, line
 * and platform filters, and a name. Each value sits under a key made from a fixed prefix plus the
 * widget id. Every accessor opens the preferences again from the stored Context, and every setter
 * writes asynchronously with apply.
 */
package app.widget2

import android.content.Context
import android.content.SharedPreferences

class WidgetPrefs(
  val context: Context
) {
  /**
   * Key example: widget 7 stores its station under "station_7" and its lines under "line_7", so
   * values for different widgets never collide.
   */
  companion object {
    private const val P_PLATFORM = "platform_"
    private const val P_LINE = "line_"
    private const val P_STATION = "station_"
    private const val P_FILE = "de.credeo.p83.widgets"
    private const val P_NAME = "name_"

  }

  fun getStationId(widgetId: Int): String? {
    val prefs: SharedPreferences = context.getSharedPreferences(P_FILE, Context.MODE_PRIVATE)
    return prefs.getString(P_STATION + widgetId, null)
  }

  fun setStationId(widgetId: Int, stationID: String){
    val prefs: SharedPreferences = context.getSharedPreferences(P_FILE, Context.MODE_PRIVATE)
    val editor: SharedPreferences.Editor = prefs.edit()
    editor.putString(P_STATION + widgetId, stationID)
    // apply writes in the background, so a read right afterwards through the same
    // SharedPreferences still sees the new value.
    editor.apply()
  }

  /**
   * Removes all four entries for the widget in one edit, so no filters or name from a previous
   * station are left behind.
   */
  fun clearStation(widgetId: Int){
    val prefs: SharedPreferences = context.getSharedPreferences(P_FILE, Context.MODE_PRIVATE)
    val editor: SharedPreferences.Editor = prefs.edit()
    editor.remove(P_STATION + widgetId)
    editor.remove(P_LINE + widgetId)
    editor.remove(P_PLATFORM + widgetId)
    editor.remove(P_NAME + widgetId)
    editor.apply()
  }

  fun getLines(widgetId: Int): Set<String> {
    val prefs: SharedPreferences = context.getSharedPreferences(P_FILE, Context.MODE_PRIVATE)
    // A widget that has no stored set gets an empty set back, so callers never have to handle
    // null.
    return prefs.getStringSet(P_LINE + widgetId, emptySet())!!
  }
  fun setLines(widgetId: Int, lineIDs: Set<String>) {
    val prefs: SharedPreferences = context.getSharedPreferences(P_FILE, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putStringSet(P_LINE + widgetId, lineIDs)
    editor.apply()
  }

  fun getPlatforms(widgetId: Int): Set<String> {
    val prefs: SharedPreferences = context.getSharedPreferences(P_FILE, Context.MODE_PRIVATE)
    return prefs.getStringSet(P_PLATFORM + widgetId, emptySet())!!
  }
  fun setPlatforms(widgetId: Int, platformIDs: Set<String>) {
    val prefs: SharedPreferences = context.getSharedPreferences(P_FILE, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putStringSet(P_PLATFORM + widgetId, platformIDs)
    editor.apply()
  }

  fun getName(widgetId: Int): String? {
    val prefs: SharedPreferences = context.getSharedPreferences(P_FILE, Context.MODE_PRIVATE)
    return prefs.getString(P_NAME + widgetId, null)
  }
  fun setName(widgetId: Int, name: String) {
    val prefs: SharedPreferences = context.getSharedPreferences(P_FILE, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putString(P_NAME + widgetId, name)
    editor.apply()
  }

}
