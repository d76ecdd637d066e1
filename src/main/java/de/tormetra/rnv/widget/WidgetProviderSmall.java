/*
 * Lifecycle handling for the small widget. Adding the first small widget starts
 * ScreenStatusServiceSmall, and removing the last stops it. Each update, and each custom
 * orientation broadcast, starts WidgetUpdateServiceSmall once per widget id, carrying that id as
 * an extra. Deleting a widget stops its AlarmHelperSmall alarm and removes its saved
 * WidgetStateSmall, so no alarm or stored state outlives the widget.
 */
package de.tormetra.rnv.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import de.tormetra.rnv.widget.objects.WidgetStateSmall;
import de.tormetra.rnv.widget.tools.AlarmHelperSmall;
import de.tormetra.tafdroid.Log;

public class WidgetProviderSmall extends AppWidgetProvider {

    /**
     * Called when the first widget is added; starts the screen state service.
     */
    @Override
    public void onEnabled(Context context) {
        Log.d("RNV WidgetProvider", "onEnabled()");

        Log.d("RNV WidgetProvider", "Start service for screen state (first widget was added)");
        context.startService(new Intent(context, ScreenStatusServiceSmall.class));

        super.onEnabled(context);
    }

    /**
     * Called when the last widget is removed; stops the screen state service.
     */
    @Override
    public void onDisabled(Context context) {
        Log.d("RNV WidgetProvider", "onDisabled()");

        Log.d("RNV WidgetProvider", "Stop service for screen state (last widget was removed)");
        context.stopService(new Intent(context, ScreenStatusServiceSmall.class));

        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("RNV WidgetProvider", "onUpdate(): ");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // One service start per id, e.g. three widgets give three starts; the superclass runs
        // first.
        for (int id : appWidgetIds) {
            Log.d("RNV WidgetProvider", "Start Update for widget via service: " + id);
            updateWidgetViaService(context, id);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("RNV WidgetProvider", "onDelete()");
        // Alarm and saved state are cleared for each deleted id, and the superclass runs
        // afterwards.
        for (int appWidgetId : appWidgetIds) {
            // as widget will be deleted; stop managed alarm by manager
            AlarmHelperSmall.stopAlarm(context, appWidgetId);

            Log.d("RNV WidgetProvider", "Removing preference for id " + appWidgetId);
            WidgetStateSmall.deleteState(context, appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("RNV WidgetProvider", "OnReceive:Action: " + action);
        switch (action) {
            case AppWidgetManager.ACTION_APPWIDGET_DELETED:
                // getExtras() is read directly, and an absent id extra falls back to
                // INVALID_APPWIDGET_ID.
                final int appWidgetId = intent.getExtras().getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                // An invalid id means the broadcast named no widget, so nothing is deleted.
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // Handled here rather than in super.onReceive, so onDeleted is called once for
                    // this broadcast.
                    this.onDeleted(context, new int[]{appWidgetId});
                }
                break;
            case "de.tormetra.rnv.widget.action.change_orientation":
                // Query the new IDs
                int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

                // The sender must supply EXTRA_APPWIDGET_IDS; each listed id gets its own update
                // service start.
                for (int wID : ids) {
                    Log.d("RNV WidgetProvider", "Start Update for widget via service: " + wID);
                    this.updateWidgetViaService(context, wID);
                }
                break;
            // Other actions go to AppWidgetProvider, which dispatches update, enabled and disabled
            // to the overrides above.
            default:
                super.onReceive(context, intent);
                break;
        }
    }

    /**
     * Public because ScreenStatusReceiverSmall calls it on newly created provider instances for
     * each widget id.
     */
    public void updateWidgetViaService(Context context, int id) {
        Intent intent = new Intent(context, WidgetUpdateServiceSmall.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        context.startService(intent);
    }
}
