/*
 * Shared base for three home-screen list widgets that share one layout, station_widget.
 * updateWidget reads the provider class name that AppWidgetManager reports for an id. That name
 * picks the RemoteViewsService that fills station_list and the action put on the MainActivity
 * launch intent. onUpdate rebuilds every id it is given, while a size change only asks the list to
 * reload through notifyDataChanged. Deleting widgets drops the station that WidgetPrefs holds for
 * each removed id.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import app.widget2.WidgetPrefs
import com.example.p83.MainActivity
import com.example.p83.R
import com.example.p83.services.BusStopWidgetService
import com.example.p83.services.FavouriteWidgetService
import com.example.p83.services.NearbyWidgetService

abstract class BaseWidgetProvider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        print("onEnabled")
    }

    override fun onDisabled(context: Context) {
    }

    /**
     * Each id the manager passes is rebuilt in full by updateWidget, so an empty array changes
     * nothing.
     */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray
    ) {
        print("onUpdate")
        for (appWidgetId in appWidgetIds) {
            updateWidget(
                context, appWidgetManager, appWidgetId
            )
        }
    }

    /**
     * A change to the size options does not rebuild the views; it only makes the list reload its
     * data, and only when a manager is supplied.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        if (appWidgetManager != null) {
            notifyDataChanged(appWidgetManager, appWidgetId)
        }
    }


    companion object {

        /**
         * Builds the whole RemoteViews for one id and hands it to the manager. The three widget
         * kinds differ only in the service behind station_list and the action on the tap intent. A
         * class name that matches no branch still reaches updateAppWidget, with a bare layout that
         * has no adapter and no click handling.
         */
        fun updateWidget(
            context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int
        ) {
            Log.i("widget", "updateAppWidget: $appWidgetId")
            val info: AppWidgetProviderInfo? =
                appWidgetManager.getAppWidgetInfo(appWidgetId) // Get provider info
            val views = RemoteViews(context.packageName, R.layout.station_widget)

            // Returning here skips updateAppWidget, so the widget keeps whatever it showed before.
            if (info == null || info.provider == null) {
                Log.e("widget", "AppWidgetInfo or provider is null for appWidgetId: $appWidgetId")
                return
            }

            when (info.provider.className) {
                "com.example.p83.widgets.FavouriteWidget" -> {
                    val adapter = Intent(context, FavouriteWidgetService::class.java)
                    adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId) // Send appWidgetId
                    // Remote adapters are told apart by Intent.filterEquals, which ignores extras,
                    // so the extra alone would not split widgets. Setting the type to the id, for
                    // example "42" against "43", gives two widgets of the same kind separate
                    // factories instead of one shared factory.
                    adapter.type = appWidgetId.toString() // Make intent unique

                    views.setRemoteAdapter(R.id.station_list, adapter)

                    // Clicking on a list item launches app
                    val tapPendingIntent: PendingIntent
                    // MainActivity branches on this action. The request code is 1 in all three
                    // branches, so the actions are what keep the three PendingIntents distinct.
                    val tapIntent = Intent(context, MainActivity::class.java).apply {
                        action = "OPEN_MAIN_FROM_FAVOURITES"
                    }
                    // From Android 12 a PendingIntent must declare its mutability. It is mutable
                    // here so that each row's fill-in intent can add its extras, such as the INDEX
                    // or STATION_ID that MainActivity reads, to this template.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        tapPendingIntent = PendingIntent.getActivity(
                            context,
                            1,
                            tapIntent,
                            PendingIntent.FLAG_MUTABLE
                        ) // Requires API 31 or higher
                    } else {
                        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching
                        // PendingIntent instead of keeping the old ones.
                        tapPendingIntent = PendingIntent.getActivity(
                            context, 1,
                            tapIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        ) // Fallback for older versions
                    }
                    // One PendingIntent serves both as the row template and as the root click. A
                    // root click sends it with no fill-in, so MainActivity finds no INDEX and
                    // reads -1.
                    views.setPendingIntentTemplate(R.id.station_list, tapPendingIntent)
                    views.setOnClickPendingIntent(R.id.widget_root, tapPendingIntent)
                }

                "com.example.p83.widgets.BusStopWidget" -> {
                    // Same wiring as the favourite branch, with BusStopWidgetService and the
                    // OPEN_MAIN_FROM_STATION_MONITOR action.
                    val adapter = Intent(context, BusStopWidgetService::class.java)
                    adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId) // Send appWidgetId
                    adapter.type = appWidgetId.toString() // Make intent unique

                    views.setRemoteAdapter(R.id.station_list, adapter)

                    // Clicking on a list item launches app
                    val tapPendingIntent: PendingIntent
                    val tapIntent = Intent(context, MainActivity::class.java).apply {
                        action = "OPEN_MAIN_FROM_STATION_MONITOR"
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        tapPendingIntent = PendingIntent.getActivity(
                            context,
                            1,
                            tapIntent,
                            PendingIntent.FLAG_MUTABLE
                        ) // Requires API 31 or higher
                    } else {
                        tapPendingIntent = PendingIntent.getActivity(
                            context, 1,
                            tapIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        ) // Fallback for older versions
                    }
                    views.setPendingIntentTemplate(R.id.station_list, tapPendingIntent)
                    views.setOnClickPendingIntent(R.id.widget_root, tapPendingIntent)
                }

                "com.example.p83.widgets.NearbyWidget" -> {
                    // Same wiring again, with NearbyWidgetService and OPEN_MAIN_FROM_NEARBY, the
                    // action on which MainActivity may open the location settings.
                    val adapter = Intent(context, NearbyWidgetService::class.java)
                    adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId) // Send appWidgetId
                    adapter.type = appWidgetId.toString() // Make intent unique

                    views.setRemoteAdapter(R.id.station_list, adapter)

                    // Clicking on a list item launches app
                    val tapPendingIntent: PendingIntent
                    val tapIntent = Intent(context, MainActivity::class.java).apply {
                        action = "OPEN_MAIN_FROM_NEARBY"
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        tapPendingIntent = PendingIntent.getActivity(
                            context,
                            1,
                            tapIntent,
                            PendingIntent.FLAG_MUTABLE
                        ) // Requires API 31 or higher
                    } else {
                        tapPendingIntent = PendingIntent.getActivity(
                            context, 1,
                            tapIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        ) // Fallback for older versions
                    }
                    views.setPendingIntentTemplate(R.id.station_list, tapPendingIntent)
                    views.setOnClickPendingIntent(R.id.widget_root, tapPendingIntent)
                }
            }

            // Pushes the layout, remote adapter and click intents for this id in one call.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Asks the manager to make the factory behind station_list reload its data for this id;
         * the rest of the layout is left as it is.
         */
        fun notifyDataChanged(appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.station_list)
        }
    }

    /**
     * Clears the saved station of each deleted id so WidgetPrefs keeps nothing for widgets that
     * are gone. Null arguments skip the cleanup but still reach super.
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        if (context != null && appWidgetIds != null) {
            for (appWidgetId in appWidgetIds) {
                val prefs = WidgetPrefs(context)
                prefs.clearStation(appWidgetId)
            }
        }
        super.onDeleted(context, appWidgetIds)
    }
}
