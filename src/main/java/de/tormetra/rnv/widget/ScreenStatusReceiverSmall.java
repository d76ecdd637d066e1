/*
 * A single shared receiver for the small widget that keeps its own static screen flag, separate
 * from ScreenStatusReceiver's, and passes it on to ScreenStatusServiceSmall, which registers it at
 * runtime. Screen off clears the flag and user present sets it, and each then starts that service
 * with the flag as the "SCREEN_STATE" extra. A configuration change starts
 * WidgetUpdateServiceSmall for every placed WidgetProviderSmall widget, so each redraws at once.
 */
package de.tormetra.rnv.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.tormetra.tafdroid.Log;

public class ScreenStatusReceiverSmall extends BroadcastReceiver {

    /**
     * Starts true, so screen-on is assumed before any broadcast; ScreenStatusServiceSmall reads it
     * through isScreenOn.
     */
    private static boolean screenOn = true;
    /**
     * Created eagerly so that the service registers and unregisters the same object.
     */
    private static ScreenStatusReceiverSmall instance = new ScreenStatusReceiverSmall();

    /**
     * Singleton
     */
    private ScreenStatusReceiverSmall() {
    }

    public static ScreenStatusReceiverSmall getInstance() {
        return instance;
    }

    public static boolean isScreenOn() {
        return screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // User doesn't see content, so stop all alarms
            Log.d("RNV ScreenReceiver", "ACTION_SCREEN_OFF");
            // The flag is set before the service starts, so its handling sees the new state.
            screenOn = false;
            startScreenStatusService(context);
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // User sees the app content again, so start alarms
            Log.d("RNV ScreenReceiver", "ACTION_USER_PRESENT");
            screenOn = true;
            startScreenStatusService(context);
        } else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            // Update every widget via service, so it refreshes immediately
            Log.d("RNV ScreenReceiver", "ACTION_CONFIGURATION_CHANGED");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderSmall.class));
            Intent updateIntent = new Intent();
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            WidgetProviderSmall[] mProviders = new WidgetProviderSmall[ids.length];
            int index = 0;
            // One new provider per id starts the small update service for that id; an empty id
            // array does nothing.
            for (int id : ids) {
                Log.d("RNV ScreenReceiver", "Start Update for widget via service: " + id);
                mProviders[index] = new WidgetProviderSmall();
                mProviders[index].updateWidgetViaService(context, id);
                index++;
            }
            Log.d("RNV ScreenReceiver", "Broadcast send because of screen orientation change...");
        }
    }

    private void startScreenStatusService(Context context) {
        Intent service = new Intent(context, ScreenStatusServiceSmall.class);
        // The extra carries the flag just set by onReceive.
        service.putExtra("SCREEN_STATE", screenOn);
        context.startService(service);
    }
}
