/*
 * A started, sticky service that registers the shared ScreenStatusReceiver for screen off, user
 * present and configuration change broadcasts while it lives. Screen-off broadcasts reach only
 * receivers registered at runtime, which is why this registration is done here. On each start
 * after the first, it reads the receiver's screen flag and, for every WidgetProvider widget,
 * either sets the alarm through AlarmHelper with 0 as the last argument or stops it.
 */
package de.tormetra.rnv.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import de.tormetra.rnv.widget.tools.AlarmHelper;
import de.tormetra.tafdroid.Log;

public class ScreenStatusService extends Service {

    private BroadcastReceiver receiver;
    private final Context context = this;
    /**
     * The first start only brings up the service and registration, and skips alarm handling.
     */
    private boolean isFirstRun = true;

    @Override
    public void onCreate() {
        super.onCreate();

        receiver = ScreenStatusReceiver.getInstance();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Registered once per service instance; onDestroy unregisters the same object.
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand();
        // START_STICKY lets the system recreate the service after a kill; handleCommand ignores
        // the intent, so a null one is harmless.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void handleCommand() {
        // A recreated instance starts with this flag true again, so its first command is skipped
        // too.
        if (isFirstRun) {
            isFirstRun = false;
        } else {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
            // Screen on sets each widget's alarm; screen off stops each one.
            if (ScreenStatusReceiver.isScreenOn()) {
                // User sees the app content again, so start alarms
                for (int id : ids) {
                    Log.d("RNV ScreenReceiverService", "Start alarm for widget after screen lock: " + id);
                    AlarmHelper.setAlarm(context, id, 0);
                }
            } else {
                // Screen gets inactive, so stop all alarms
                for (int id : ids) {
                    Log.d("RNV ScreenReceiverService", "Stop alarm for widget " + id);
                    AlarmHelper.stopAlarm(context, id);
                }
            }
        }
    }
}
