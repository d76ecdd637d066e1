package de.tormetra.rnv.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * This broadcast receiver receives incoming push messages and hands them to
 * {@link RNVNotificationService}, which places a notification in the status bar.
 * The device is kept awake by the
 * {@link android.support.v4.content.WakefulBroadcastReceiver} while the service starts.
 */
public class RNVBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("RNVBroadcastReceiver", "onReceive");
        // Pointing the received intent at the service delivers the same GCM extras to
        // RNVNotificationService. The service must call completeWakefulIntent to release the wake
        // lock.
        ComponentName comp = new ComponentName(context.getPackageName(),
                RNVNotificationService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
