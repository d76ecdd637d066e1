/*
 * Refreshes one home-screen departure widget per start intent, using the saved state for the
 * widget id in that intent. handleCommand pushes a loading layout at once and starts a
 * JourneyServerTask, which fetches departures off the main thread. Its onPostExecute calls
 * updateWidget, which fills the departure rows or a message, rewires both buttons, schedules the
 * next alarm and pushes the final layout. The context and remoteViews fields are shared by every
 * task, and runningTasks counts unfinished tasks so the service stops itself once the last one
 * completes.
 */
package de.tormetra.rnv.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Departure;
import de.tormetra.rnv.object.RNVJourney;
import de.tormetra.rnv.server.RNVServerRequest;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.widget.objects.WidgetState;
import de.tormetra.rnv.widget.tools.AlarmHelper;
import de.tormetra.rnv.widget.ui.WidgetConfiguration;
import de.tormetra.tafdroid.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class WidgetUpdateService extends Service
{
	private Context context;
	/**
	 * Rebuilt for each configured command and edited again by updateWidget when that widget's task
	 * finishes.
	 */
	private RemoteViews remoteViews;
	/**
	 * Changed only in handleCommand and onPostExecute, both of which run on the main thread.
	 */
	private int runningTasks;


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.e("WidgetUpdateService", "WIDGET UPDATESERVICE ON START");
		handleCommand(intent);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.e("WidgetUpdateService", "WIDGET UPDATESERVICE ON START COMMAND");
		handleCommand(intent);
		// The service is not recreated after being killed; the next refresh comes from the alarm
		// that updateWidget sets.
		return START_NOT_STICKY;
	}


	private void handleCommand(Intent intent)
	{
		context = this;

		// An intent without the extra falls back to id 0, which is looked up like any other id.
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		WidgetState widgetState = WidgetState.getState(context, widgetId);

		// An unconfigured widget gets no layout and no task, and the service stops below if
		// nothing else is pending.
		if (widgetState.getStationId() == null)
		{
			Log.d("RNV WidgetUpdateService", "Widget is not configured: " + widgetId);
		}
		else
		{
			Log.v("RNV WidgetUpdateService", "Update widget...");

			remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.journey_widget);
			remoteViews.setTextViewText(R.id.widgetStationName, widgetState.getStationName());
			// Loading state: the spinner and config button are shown while the update button and
			// content are hidden, and this is pushed before the request starts.
			remoteViews.setViewVisibility(R.id.widgetProgressBar, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.widgetUpdateButton, View.INVISIBLE);
			remoteViews.setViewVisibility(R.id.widgetConfigButton, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.widgetContent, View.INVISIBLE);
			pushUpdate(widgetId);

			SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm", Locale.GERMAN);
			// Stamps the request time, for example 14:05, into the departure-times string.
			String updateText = String.format(getString(R.string.text_departure_times_widget), dateformat.format(new Date()));
			remoteViews.setTextViewText(R.id.widgetDepartureTime, updateText);
			remoteViews.setViewVisibility(R.id.widgetDepartureTime, View.VISIBLE);

			// Incremented before execute, so the zero check below cannot stop the service while
			// this task is pending.
			runningTasks++;
			new JourneyServerTask(widgetState, widgetId).execute();
		}

		if (runningTasks == 0)
		{
			stopSelf();
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}


	private void updateWidget(RNVJourney journey, String requestErrorMessage, WidgetState widgetState, int widgetId)
	{
		remoteViews.setViewVisibility(R.id.widgetProgressBar, View.GONE);
		remoteViews.setViewVisibility(R.id.widgetUpdateButton, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.widgetConfigButton, View.GONE);
		remoteViews.setViewVisibility(R.id.widgetContent, View.VISIBLE);

		updateWidgetContent(journey, requestErrorMessage, widgetState);
		updateWidgetControls(widgetId);

		// One minute is used when there is no journey or the journey's update time is 0.
		int nextUpdateInterval = 1;

		if (journey != null)
		{
			nextUpdateInterval = journey.getUpdateTime();
			if (nextUpdateInterval == 0)
			{
				nextUpdateInterval = 1;
			}
		}

		Log.d("RNV WidgetUpdateService", "Rest alarm for widget: " + widgetId + " / " + nextUpdateInterval + " min.");
		AlarmHelper.setAlarm(context, widgetId, nextUpdateInterval);

		pushUpdate(widgetId);
	}


	private void pushUpdate(int widgetId)
	{
		try
		{
			AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
		}
		catch (Exception e)
		{
			Log.e("RNV WidgetUpdateService", "Failure updating widget");
		}
	}


	private void updateWidgetContent(final RNVJourney journey, String requestErrorMessage, WidgetState widgetState)
	{
		// Clears the rows added by the previous update; without this, addView would keep appending
		// to the old list.
		remoteViews.removeAllViews(R.id.widgetContent);
		remoteViews.setTextViewText(R.id.widgetStationName, widgetState.getStationName());

		// Any error message, or a missing journey, selects the message layout; if the journey is
		// null and there is no message, that layout gets null text.
		if (journey != null && requestErrorMessage == null)
		{
			final List<Departure> departureList = journey.getDepartures();

			createDepartureList(remoteViews, departureList, widgetState.getWayTime());

			String tickerText = journey.getTickerText();

			if (tickerText != null && tickerText.length() > 0 && !tickerText.equals(getString(R.string.text_na)))
			{
				// Pad the ticker text with spaces so that it spans the widget width
				int displayWidth = 480;
				// Assumes 6 pixels per character across 480 pixels. A 20-character ticker gives
				// 120 and (480-120)/6 = 60, and because the loop uses <= it appends 61 spaces. An
				// 81-character ticker gives -1 and appends none.
				int textLength = tickerText.length() * 6;
				int emptyChars = (displayWidth - textLength) / 6;
				StringBuilder text = new StringBuilder(tickerText);
				for (int i = 0; i <= emptyChars; i++)
				{
					text.append(' ');
				}

				remoteViews.addView(R.id.widgetContent, new RemoteViews(getPackageName(), R.layout.journey_widget_ticker));
				remoteViews.setTextViewText(R.id.widgetTickerText, text.toString());
			}
		}
		else
		{
			remoteViews.addView(R.id.widgetContent, new RemoteViews(getPackageName(), R.layout.journey_widget_message));
			remoteViews.setTextViewText(R.id.widgetMessageText, requestErrorMessage);
		}
	}


	private void createDepartureList(RemoteViews views, List<Departure> departuresList, int wayTime)
	{
		// 10 rows in portrait, 4 otherwise.
		int maxDepartures = getDepartureLinesDependendOnScreenOrientation();
		int departuresCount = departuresList.size();
		int validDeparturesCount = 0;

		// Invalid departures are skipped without counting, so later entries can still fill the
		// rows.
		for (int i = 0; i < departuresCount && validDeparturesCount < maxDepartures; i++)
		{
			Departure departure = departuresList.get(i);
			if (isValidDeparture(departure))
			{
				views.addView(R.id.widgetContent, createDepartureLine(departure, wayTime));
				validDeparturesCount++;
			}
		}

		if (validDeparturesCount == 0)
		{
			views.addView(R.id.widgetContent, new RemoteViews(getPackageName(), R.layout.journey_widget_message));
			views.setTextViewText(R.id.widgetMessageText, getString(R.string.no_connections));
		}
		else
		{
			// Pads the list with blank line layouts so the row count stays fixed; for example, 3
			// valid departures in portrait add 7 blanks.
			int emptyLinesCount = maxDepartures - validDeparturesCount;
			for (int i = 0; i < emptyLinesCount; i++)
			{
				views.addView(R.id.widgetContent, new RemoteViews(getPackageName(), R.layout.journey_widget_line));
			}
		}
	}


	private RemoteViews createDepartureLine(Departure departure, int wayTime)
	{
		RemoteViews result = new RemoteViews(getPackageName(), R.layout.journey_widget_line);
		result.setTextViewText(R.id.widgetLineLabel, departure.getLineLabel());
		result.setTextViewText(R.id.widgetDirection, departure.getDirection());

		String time = getDepartureTime(departure, wayTime);

		// fromHtml renders the font color tags that getDepartureTime adds around the delay.
		result.setTextViewText(R.id.widgetTime, Html.fromHtml(time));

		if (!departure.isOk())
		{
			result.setTextColor(R.id.widgetTime, getResources().getColor(R.color.text_not_ok));
			result.setViewVisibility(R.id.widgetStatusNote, View.VISIBLE);
			result.setTextViewText(R.id.widgetStatusNote, departure.getStatusNote());
		}

		String transportation = departure.getTransportation();

		if (transportation != null)
		{
			// STRAB maps to the tram icon and WEBU to its own icon; any other non-null value gets
			// the bus icon, and null leaves the layout default.
			if (transportation.equalsIgnoreCase("STRAB"))
			{
				result.setImageViewResource(R.id.widgetTransportIcon, R.drawable.icon_tram);
			}
			else if (transportation.equalsIgnoreCase("WEBU"))
			{
				result.setImageViewResource(R.id.widgetTransportIcon, R.drawable.icon_webu);
			}
			else
			{
				result.setImageViewResource(R.id.widgetTransportIcon, R.drawable.icon_bus);
			}
		}

		return result;
	}


	/**
	 * A plain HH:mm time passes the first parse and stays valid. Only a time that fails that parse
	 * is tried as a full date and then checked against the cutoff, and one that fails both parses
	 * is invalid.
	 */
	private boolean isValidDeparture(Departure departure)
	{
		boolean result = true;

		SimpleDateFormat onlyTime = new SimpleDateFormat("HH:mm", Locale.GERMAN);
		SimpleDateFormat onlyDate = new SimpleDateFormat("dd.MM.yyy HH:mm", Locale.GERMAN);

		Date now = new Date();

		// Departures with a full date are only valid up to 3 o'clock of the service day end
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(now);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 3);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);

		// At or after 03:00 the cutoff is 03:00 of the next day. Before 03:00 it is 03:00 of the
		// same day.
		if (!now.before(cal.getTime()))
		{
			cal.add(GregorianCalendar.DAY_OF_MONTH, +1);
		}

		Date endOfDay = cal.getTime();
		Date departureTime = null;

		try
		{
			departureTime = onlyTime.parse(departure.getTime());
		}
		catch (ParseException e1)
		{
			try
			{
				departureTime = onlyDate.parse(departure.getTime());
			}
			catch (ParseException e2)
			{
				Log.e("WidgetUpdateService", e1.getMessage(), e1);
			}

			// Reached only after the HH:mm parse failed, so departureTime is null or a full date.
			if (departureTime == null || departureTime.after(endOfDay))
			{
				result = false;
			}
		}

		return result;
	}


	private String getDepartureTime(Departure departure, int wayTime)
	{
		String result = departure.getTime();
		String kindOfTour = departure.getKindOfTour();

		// A 454AUS departure adds the walking time to its minute difference. For example, 4 plus 5
		// gives 9 and the in-minutes text, 0 gives the now text, and anything over 30 falls
		// through to the clock time.
		if ((kindOfTour != null) && (kindOfTour.equals("454AUS")))
		{
			int differenceTime = Integer.valueOf(departure.getDifferenceTime()) + wayTime;

			if (differenceTime <= 30)
			{
				String fuerPreTextText = "";

				if (differenceTime == 0)
				{
					fuerPreTextText = getString(R.string.text_now);
					result = fuerPreTextText;
				}
				else
				{
					fuerPreTextText = getString(R.string.text_in_x_minutes_widget);
					result = String.format(fuerPreTextText, differenceTime);
				}

				return result;
			}
		}

		// The greedy match drops everything up to the last space, so a value like 12.03.2024 14:05
		// becomes 14:05, while a bare 14:05 is unchanged.
		result = result.replaceAll("^.* ", "");

		String delayMinutes = departure.getDelay();

		// Exactly +0 is drawn green; any other delay text, such as +3, is drawn red.
		if (delayMinutes.equals("+0"))
		{
			result += " <font color='green'>" + delayMinutes + "</font>";
		}
		else
		{
			result += " <font color='red'>" + delayMinutes + "</font>";
		}

		return result;
	}


	private void updateWidgetControls(int widgetId)
	{
		Intent configIntent = new Intent(context, WidgetConfiguration.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The widget id in the data Uri makes each widget's intent distinct, so PendingIntents
		// sharing request code 0 are not merged across widgets; FLAG_UPDATE_CURRENT then refreshes
		// the extras.
		configIntent.setData(Uri.withAppendedPath(Uri.parse("rnv_widget_big://widget/id/"), String.valueOf(widgetId)));
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.widgetConfigButton, configPendingIntent);

		Intent updateIntent = new Intent(context, WidgetProvider.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// The broadcast names only this widget, so a tap refreshes it alone through
		// WidgetProvider.
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]
		{
			widgetId
		});
		updateIntent.setData(Uri.withAppendedPath(Uri.parse("rnv_widget_big://widget/id/"), String.valueOf(widgetId)));
		PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		remoteViews.setOnClickPendingIntent(R.id.widgetUpdateButton, updatePendingIntent);
	}


	private int getDepartureLinesDependendOnScreenOrientation()
	{
		int result = 4;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			result = 10;
		}
		return result;
	}

	/**
	 * Holds one widget's request. Its fields are written in doInBackground and read in
	 * onPostExecute, which AsyncTask runs after the background work finishes.
	 */
	public class JourneyServerTask extends AsyncTask<Void, Void, Void>
	{
		private String requestErrorMessage = null;
		private RNVJourney journey = null;
		private int widgetId;
		private WidgetState widgetState;


		public JourneyServerTask(WidgetState widgetState, int widgetId)
		{
			this.widgetId = widgetId;
			this.widgetState = widgetState;
		}


		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}


		@Override
		protected Void doInBackground(Void... params)
		{
			String requestTime = null;

			// With a walking time, the request asks for departures from now plus that many
			// minutes; for example, 14:05 plus 7 is sent as that day's date with 14:12. Otherwise
			// requestTime stays null.
			if (widgetState.getWayTime() > 0)
			{
				try
				{
					Date now = new Date();
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(now);
					cal.add(Calendar.MINUTE, widgetState.getWayTime());
					now = cal.getTime();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMAN);
					requestTime = sdf.format(now);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			Log.v("RNV WidgetUpdateService", "Send server request for widget update: " + widgetState.getStationId() + " / " + widgetState.getLineId() + " / " + requestTime);

			RNVServerRequest serverRequest = RESTUtil.getRNVJourney(widgetState.getStationId(), widgetState.getLineId(), requestTime, null, "WIDGET");
			
			// Parsed whatever the status, so a journey may exist even when requestErrorMessage is
			// set, and updateWidgetContent then shows the message instead.
			journey = RESTUtil.getRNVJourney(serverRequest.getResponseAsJSONArray());

			int requestStatus = serverRequest.getRequestStatus();

			if (requestStatus == 200)
			{
				Log.v("RNV WidgetUpdateService", "Server request successfull.");
			}
			else
			{
				// For status 7 the server's own response text becomes the message; any other
				// non-200 status uses the generic server error string.
				if (requestStatus == 7)
				{
					requestErrorMessage = serverRequest.getResponse();
				}
				else
				{
					requestErrorMessage = getString(R.string.server_error);
				}
				Log.e("RNV WidgetUpdateService", "Server request failed: " + requestErrorMessage);
			}

			return null;
		}


		@Override
		protected void onPostExecute(Void result)
		{
			updateWidget(journey, requestErrorMessage, widgetState, widgetId);
			// Decremented only after the final layout is pushed, so the service is never stopped
			// while a widget still shows its spinner.
			runningTasks--;
			if (runningTasks == 0)
			{
				stopSelf();
			}
		}
	}
}
