package de.tormetra.rnv.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import de.tormetra.rnv.AppHost;
import de.tormetra.rnv.R;

/**
 * The launcher's and the system's side of the transit widgets under Robolectric: adds a widget
 * from its appwidget-provider XML, starts its configure activity, passes the pickers' results
 * back, fires the widget alarms and reads what a widget shows.
 */
public final class WidgetHost {
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	private WidgetHost() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Binds a new widget of the provider with the XML's initial layout. As the system does, the
	 * provider's first widget brings it APPWIDGET_ENABLED (Robolectric sends that only once in all),
	 * then each new widget an update.
	 */
	public static int add(Class<? extends AppWidgetProvider> provider, int infoXml) throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled", true);
		if (manager.getAppWidgetIds(new ComponentName(app(), provider)).length == 0) {
			broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app(), provider));
		}
		int id = shadowOf(manager).createWidget(provider, attribute(infoXml, "initialLayout"));
		AppHost.runServices();
		return id;
	}

	/** Starts the configure activity the provider XML names, for the widget id. */
	public static Activity configure(int id, int infoXml) throws Exception {
		XmlResourceParser xml = parser(infoXml);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(new ComponentName(app(), xml.getAttributeValue(ANDROID, "configure")))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return AppHost.start(intent);
	}

	private static int attribute(int infoXml, String name) throws Exception {
		return parser(infoXml).getAttributeResourceValue(ANDROID, name, 0);
	}

	private static XmlResourceParser parser(int infoXml) throws Exception {
		XmlResourceParser xml = app().getResources().getXml(infoXml);
		while (xml.next() != XmlResourceParser.START_TAG) {
			// skip to appwidget-provider
		}
		return xml;
	}

	/** Clicks the configure screen's button and starts the picker it opened for a result. */
	public static Activity pick(Activity config, int button) {
		config.findViewById(button).performClick();
		return AppHost.start(shadowOf(config).getNextStartedActivityForResult().intent);
	}

	/** Types the filter into the station picker and taps the station; its result goes back. */
	public static void pickStation(Activity config, Activity selector, String filter, String station) {
		((EditText) selector.findViewById(R.id.item_filter)).setText(filter);
		AppHost.idleUntil(() -> true, 0);
		ListView list = selector.findViewById(R.id.listView);
		shadowOf(list).clickFirstItemContainingText(station);
		back(config, selector, Activity.RESULT_FIRST_USER + 1);
	}

	/** Taps the line's radio button in the line picker; its result goes back. */
	public static void pickLine(Activity config, Activity lines, String line) {
		ListView list = lines.findViewById(R.id.list_lines);
		shadowOf(list).findItemContainingText(line).findViewById(R.id.rbLineSpinner).performClick();
		back(config, lines, Activity.RESULT_FIRST_USER + 2);
	}

	private static void back(Activity config, Activity picker, int requestCode) {
		if (!picker.isFinishing()) {
			throw new AssertionError(picker.getClass().getSimpleName() + " did not finish");
		}
		shadowOf(config).callOnActivityResult(requestCode, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	/** Fires the widget alarms that are due, delivers their broadcasts and runs the started services. */
	public static void fireAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			if (alarm.getTriggerAtMs() <= android.os.SystemClock.elapsedRealtime()) {
				alarms.fireAlarm(alarm);
			}
		}
		broadcast(null);
	}

	/** Sends the broadcast (if any), delivers it and runs the services it started. */
	public static void broadcast(Intent intent) {
		if (intent != null) {
			app().sendBroadcast(intent);
		}
		AppHost.idleUntil(() -> true, 0);
		AppHost.runServices();
	}

	/** The widget's view as the launcher shows it, from the RemoteViews the provider pushed. */
	public static View view(int id) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	/** Waits until the widget's list (content) is shown with rows again after a load. */
	public static ViewGroup loaded(int id, int content) {
		AppHost.idleUntil(() -> {
			ViewGroup list = view(id).findViewById(content);
			return list.getVisibility() == View.VISIBLE && list.getChildCount() > 0;
		}, 20000);
		return view(id).findViewById(content);
	}
}
