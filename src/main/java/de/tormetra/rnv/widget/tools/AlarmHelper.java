/*
 * Schedules or cancels a one-shot update broadcast to WidgetProvider for a single widget through
 * AlarmManager. stopAlarm is simply setAlarm called with rate -1.
 */
package de.tormetra.rnv.widget.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import de.tormetra.rnv.widget.ScreenStatusReceiver;
import de.tormetra.rnv.widget.WidgetProvider;

public class AlarmHelper {

	public static void setAlarm(Context context, int widgetID, int updateRate) {

		Intent widgetUpdate = new Intent(context, WidgetProvider.class);
		widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				new int[]{widgetID});

		// The per-widget data URI makes the intents differ, so each widget gets its own
		// PendingIntent despite the shared request code 0. It also means cancel hits only this
		// widget's alarm.
		widgetUpdate.setData(Uri.withAppendedPath(
				Uri.parse("rnv_widget_big://widget/id/"), String.valueOf(widgetID)));

		PendingIntent newPending = PendingIntent.getBroadcast(context, 0,
				widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// The rate is in minutes, e.g. 5 fires 300000 ms from now and 0 fires at once. A negative
		// rate, or a screen that ScreenStatusReceiver reports as off, cancels the alarm instead.
		if (updateRate > -1 && ScreenStatusReceiver.isScreenOn()) {
			alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
					+ updateRate * 60000L, newPending);
		} else {
			alarms.cancel(newPending);
		}
	}

	public static void stopAlarm(Context context, int widgetID) {
		setAlarm(context, widgetID, -1);
	}

}
