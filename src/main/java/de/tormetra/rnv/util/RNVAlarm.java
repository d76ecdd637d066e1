package de.tormetra.rnv.util;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;

import de.ixrolor.baselib.logic.BaseApp;
import de.ixrolor.baselib.logic.TafAlarm;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Departure;
import de.tormetra.rnv.object.RNVJourney;
import de.tormetra.rnv.server.RNVServerRequest;
import de.tormetra.rnv.ui.AlarmHintActivity;
import de.tormetra.rnv.ui.TabBarActivity;
import de.tormetra.rnv.util.ui.RNVSlidingTray;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.file.InternalFile;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ListIterator;
import java.util.Random;

/**
 * Alarm receiver for departures. Each alarm stores an AlarmDeparture as JSON and, when it fires,
 * looks the departure up again to report delays.
 */
public class RNVAlarm extends TafAlarm {
	RNVSlidingTray alarmOverView;
	
	/**
	 * sets alarm overview
	 * 
	 * @param slidingTray
	 *            RNVSlidingTray instance
	 */
	public void setSlidingTray (RNVSlidingTray slidingTray) {
		this.alarmOverView = slidingTray;		
	}
	
	/**
	 * Cancels an alarm
	 * 
	 * @param context
	 *            application context
	 * @param stationId
	 *            station ID for the alarm
	 * @param stationName
	 *            station name for the alarm
	 * @param departure
	 *            departure for the alarm
	 */
	public void cancelAlarm (Context context, String stationId, String stationName, Departure departure) {
		AlarmDeparture alarmObject = new AlarmDeparture(stationId, stationName, departure);
		super.cancelAlarm(context, alarmObject.createId());
		armFirstAlarm(context);
		Toast.makeText(context, context.getString(R.string.text_alarm_deleted), Toast.LENGTH_SHORT).show();
		updateAlarmView(context);
	}

	/**
	 * Set an alarm
	 * 
	 * @param context
	 *            application context
	 * @param stationId
	 *            station ID for the alarm
	 * @param stationName
	 *            station name for the alarm
	 * @param departure
	 *            departure for the alarm
	 */
	public void setAlarm (Context context, String stationId, String stationName, Departure departure) {
		AlarmDeparture alarmObject = new AlarmDeparture(stationId, stationName, departure);
		setAlarm(context, alarmObject.createId(), alarmObject.when, alarmObject);
		Toast.makeText(context, context.getString(R.string.text_alarm_set), Toast.LENGTH_SHORT).show();
		updateAlarmView(context);
	}
	
	/**
	 * checks if alarm for specific departure exists, return true if exists
	 * 
	 * @param context
	 * 	app context
	 * @param stationId
	 * 	station ID for the alarm
	 * @param stationName
	 * 	station name for the alarm
	 * @param departure
	 * 	departure for the alarm
	 * @return
	 * 	true if alarm exists
	 */
	public Boolean isAlarm(Context context, String stationId, String stationName, Departure departure) {
		AlarmDeparture alarmObject = new AlarmDeparture(stationId, stationName, departure);
		return isAlarm(context, alarmObject.createId());
	}

	/**
	 * converts date string of a departure to a long value of that
	 * 
	 * @param departure
	 *            departure
	 * @return long-value of Date
	 */
	@SuppressWarnings("deprecation")
	public static long getDateFromDepartureTime(Departure departure) {
		Date departureDate;
		
		// Longer strings are read as "dd.MM.yyyy HH:mm" with fixed positions: day 0-2, month 3-5,
		// year 6-10, then the time after the first space.
		if(departure.getTime().length() > 10) {
			String dateString = departure.getTime().split(" ")[0];
			String dayString = dateString.substring(0, 2);
			if(dayString.startsWith("0")) {
				dayString = dayString.substring(1);
			}
			String monthString = dateString.substring(3, 5);
			if(monthString.startsWith("0")) {
				monthString = monthString.substring(1);
			}
			String yearString = dateString.substring(6, 10);
			if(yearString.startsWith("0")) {
				yearString = yearString.substring(1);
			}
			
			// The deprecated Date constructor wants the year minus 1900 and a zero-based month, so
			// month "03" becomes 2.
			int day = Integer.valueOf(dayString);
			int month = Integer.valueOf(monthString) - 1;
			int year = Integer.valueOf(yearString) - 1900;
			
			String timeString = departure.getTime().split(" ")[1];
			// A "+n" suffix is a delay and is cut off, so the result is the scheduled time. For
			// example "08:05+2" gives hour 8, minute 5.
			if(timeString.contains("+")) {
				timeString = timeString.split("\\+")[0];
			}
			String hourString = timeString.split(":")[0];
			if(hourString.startsWith("0")) {
				hourString = hourString.substring(1);
			}
			String minString = timeString.split(":")[1];
			if(minString.startsWith("0")) {
				minString = minString.substring(1);
			}
			int minute = Integer.valueOf(minString);
			int hour = Integer.valueOf(hourString);
			departureDate = new Date(year, month, day, hour, minute);
		}
		else {
			// Time-only strings take day, month and year from the device clock at the moment of
			// the call, so the same departure gives a different value on another day.
			GregorianCalendar cal = new GregorianCalendar();
			int day = cal.get(GregorianCalendar.DAY_OF_MONTH);
			int month = cal.get(GregorianCalendar.MONTH);
			int year = cal.get(GregorianCalendar.YEAR) - 1900;
			
			String timeString;
			if (departure.getTime().contains("+")) {
				timeString = departure.getTime().split("\\+")[0];
			} else {
				timeString = departure.getTime();
			}
			String hourString = timeString.split(":")[0];
			if(hourString.startsWith("0")) {
				hourString = hourString.substring(1);
			}
			String minString = timeString.split(":")[1];
			if(minString.startsWith("0")) {
				minString = minString.substring(1);
			}
			int minute = Integer.valueOf(minString);
			int hour = Integer.valueOf(hourString);
			departureDate = new Date(year, month, day, hour, minute);
		}

		return departureDate.getTime();
	}


	/**
	 * updates alarm-view in main window to show actual alarms
	 * 
	 * @param context
	 *            app context
	 */
	public void updateAlarmView(Context context) {
		ArrayList<AlarmDeparture> alarmList = new ArrayList<RNVAlarm.AlarmDeparture>();
		ArrayList<Alarm> list = getAlarmList(context);
		// With no stored alarms the view is updated with an empty list.
		if (getAlarmList(context) != null) {
			Gson gson = new Gson();
			for(Alarm tmpAlarm : list) {
				AlarmDeparture alarm = gson.fromJson(tmpAlarm.getData(), AlarmDeparture.class);
				alarmList.add(alarm);
			}
		}
		
		// This stays null until setSlidingTray is called, and then only the stored state changes.
		if(alarmOverView != null) {
			alarmOverView.update(alarmList);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	protected void onAlarmReceived(Context ctx, String id, long when,
			String data) {
		// The stored data is the JSON form of an AlarmDeparture. The network lookup has to run off
		// the main thread, so it goes through a task.
		AlarmDeparture alarmObject = new Gson().fromJson(data, AlarmDeparture.class);
		JourneyServerTask task = new JourneyServerTask(ctx, this, alarmObject);
		AsyncUtil.execute(task);
	}

	@Override
	protected void startAlarm(Context context, Alarm alarm) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, RNVAlarm.class);
		i.putExtra("id", alarm.getId());
		// Only the first alarm of the list is armed: one PendingIntent, so arming another one
		// replaces it and cancelAlarm can remove it from the system.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		SharedPreferences prefs = context.getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);
		// The alarm fires approachTime minutes before departure, 5 by default. With 5 it goes off
		// 300000 ms early.
		int approachTime = prefs.getInt("alarmApproachTime", 5);
		long approachTimeInMillis = (approachTime * 60L * 1000L);
		am.set(AlarmManager.RTC_WAKEUP, alarm.getWhen() - approachTimeInMillis, pi);
		Log.i("TAF_ALARM", alarm.getId() + " started");
	}
	
	/**
	 * removes alarms that would fire within the current approach time,
	 * stores the remaining alarms and arms the first of them
	 * 
	 * @param context
	 * 	app context
	 */
	public void approachTimeUpdated(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("rnv_prefs",
				Context.MODE_PRIVATE);
		int approachTime = prefs.getInt("alarmApproachTime", 5);
		long approachTimeInMillis = (approachTime * 60L * 1000L);
		ArrayList<Alarm> alarmList = getAlarmList(context);
		ListIterator<Alarm> iterator = alarmList.listIterator();
		while(iterator.hasNext())
		{
			// This drops every alarm whose departure falls before now plus the approach time,
			// because its trigger time would already be in the past.
			if (System.currentTimeMillis() + approachTimeInMillis > iterator
					.next().getWhen()) {
				iterator.remove();
			}
		}
		// The remaining alarms overwrite the stored list.
		ArrayList<String> alarms = getArrayListFromAlarms(alarmList);				
		BaseApp.getInstance().getPrefUtility().writeStringArrayToPreferences("ixrolor_prefs", "listOfAlarms", alarms);
		armFirstAlarm(context);
	}	

	/** Arms the first stored alarm with the current approach time, or removes the armed one when none is left. */
	private void armFirstAlarm(Context context) {
		ArrayList<Alarm> alarmList = getAlarmList(context);
		if (alarmList.isEmpty()) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, RNVAlarm.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		} else {
			startAlarm(context, alarmList.get(0));
		}
	}

	/**
	 * notification with warning message for alarm, set delay to null if no
	 * delay present
	 * 
	 * @param context
	 *            application context
	 * @param id
	 *            alarm ID
	 * @param info
	 *            alarm info
	 * @param delayMessage
	 *            if delay present, else null
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showAlarmNotification (Context context, int id, String info, String delayMessage, AlarmDeparture alarmObject) {
		long dateLong = getDateFromDepartureTime(alarmObject.getDeparture());
		Date date = new Date(dateLong);
		// The request time is formatted as "yyyy-MM-dd HH:mm", the same form the journey request
		// uses.
		String dateString = String.format("%04d-%02d-%02d %02d:%02d", 
				(date.getYear() + 1900),
				(date.getMonth() + 1),
				date.getDate(),
				date.getHours(),
				date.getMinutes());
		
		Bundle extras = new Bundle();
		extras.putString("action", "actionAlarm");
		extras.putString("station_id", alarmObject.getStationId());
		extras.putString("station_name", alarmObject.getStationName());
		extras.putString("request_time", dateString);
		extras.putString("alarmId", alarmObject.createId());
		Intent intent = new Intent(context, TabBarActivity.class);
		intent.putExtras(extras);
		// A unique action makes each intent distinct. With request code 0 and FLAG_UPDATE_CURRENT,
		// this stops a later alarm from overwriting the extras of an earlier notification.
		intent.setAction(String.valueOf(System.currentTimeMillis()));
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// A null delay becomes empty text so the content and big-text style have a value.
		if (delayMessage == null) {
			delayMessage = "";
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.alarm).setContentTitle(info).setContentText(delayMessage)
				.setTicker(context.getString(R.string.text_rnv_alarm)).setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent).setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(delayMessage))
				.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification1));

		// A random ID from 1 to 10000 keeps notifications from replacing each other. It is also
		// passed to AlarmHintActivity under "notificationId".
		int id2 = new Random().nextInt(10000) + 1;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id2, builder.build());
		
		// now deliver an alarm hint
		Intent i = new Intent(context, AlarmHintActivity.class);
		i.setAction(String.valueOf(System.currentTimeMillis()));
		// The context here is not an activity, so a new task is required to start one.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle extras2 = new Bundle();
		extras2.putString("info", info);
		extras2.putString("delay", delayMessage);
		extras2.putInt("notificationId", id2);
		extras2.putString("action", "actionAlarm");
		extras2.putString("station_id", alarmObject.getStationId());
		extras2.putString("station_name", alarmObject.getStationName());
		extras2.putString("request_time", dateString);
		extras2.putString("alarmId", alarmObject.createId());
		i.putExtras(extras2);
		context.startActivity(i);
	}
	
	/**
	 * creates alarm ID for departure
	 * 
	 * @param stationId
	 *            station ID for the alarm
	 * @param stationName
	 *            station name for the alarm
	 * @param departure
	 *            departure for the alarm
	 * @return alarm ID
	 */
	public String createAlarmIdForDeparture(String stationId, String stationName, Departure departure) {
		AlarmDeparture alarmObject = new AlarmDeparture(stationId, stationName, departure);
		return alarmObject.createId();
	}
	
	/**
	 * finds a departure out of server journey
	 * 
	 * @param context
	 *            application context
	 * @param journey
	 *            server journey
	 * @param errorMessage
	 *            possible already existent error message
	 */
	private void findDeparture(Context context, RNVJourney journey, String errorMessage, AlarmDeparture alarmObject) {
		if (journey == null) {
			String info = context.getString(R.string.text_alarm_departure, alarmObject.departure.getTime(),
					alarmObject.departure.getLineLabel(), alarmObject.stationName);
			showAlarmNotification(context, 1, info, errorMessage, alarmObject);
		} else if (journey.getDepartures() == null || journey.getDepartures().isEmpty()) {
			String info = context.getString(R.string.text_alarm_departure, alarmObject.departure.getTime(),
					alarmObject.departure.getLineLabel(), alarmObject.stationName);		
			showAlarmNotification(context, 1, info, errorMessage, alarmObject);
		} else {
			Boolean notificationSet = false;
			for (Departure tmpDep : journey.getDepartures()) {
				// This rebuilds the createId key from each returned departure time, line and
				// direction. It must stay in step with AlarmDeparture.createId or no
				// departure will ever match.
				String tmpId = alarmObject.stationId + String.valueOf(getDateFromDepartureTime(tmpDep)) + tmpDep.getLineId() + tmpDep.getDirection();
				if (alarmObject.createId().equalsIgnoreCase(tmpId)) {
					// A match clears any earlier error, so only a delay text can reach the
					// notification.
					errorMessage = null;
					// The delay is expected to carry a leading sign such as "+3". The first
					// character is dropped before parsing, and a value of 0 counts as no delay.
					if (!TextUtils.isEmpty(tmpDep.getDelay()) && Integer.valueOf((tmpDep.getDelay().substring(1))) != 0) {
						// Exactly one minute uses the singular wording.
						if (tmpDep.getDelay().replace("+", "").equalsIgnoreCase("1")) {
							errorMessage = context.getString(R.string.text_alarm_notification_delay_one_minute, tmpDep.getDelay());
						} else {
							errorMessage = context.getString(R.string.text_alarm_notification_delay, tmpDep.getDelay());
						}
					}
					String info = context.getString(R.string.text_alarm_departure, alarmObject.departure.getTime(),
							alarmObject.departure.getLineLabel(), alarmObject.stationName);
					showAlarmNotification(context, 1, info, errorMessage, alarmObject);
					notificationSet = true;
					break;
				}
			}
			// Every path ends in exactly one notification. Without a match it shows the scheduled
			// data and any request error.
			if(!notificationSet) {
				String info = context.getString(R.string.text_alarm_departure, alarmObject.departure.getTime(),
						alarmObject.departure.getLineLabel(), alarmObject.stationName);
				showAlarmNotification(context, 1, info, errorMessage, alarmObject);			
			}
		}
	}

	protected static class JourneyServerTask extends AsyncTask<Void, Void, Void> {
		RNVAlarm alarm;
		private RNVJourney mRNVJourney;
		private String errorMessage;
		private AlarmDeparture alarmObject;
		private Context context;
		
		public JourneyServerTask(Context context, RNVAlarm alarm, AlarmDeparture alarmObject) {
			this.context = context;
			this.alarm = alarm;
			this.alarmObject = alarmObject;
		}

		/**
		 * This runs on the main thread once the request is done, so the notification is built here
		 * and not in doInBackground.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.i("TAF_ALARM", "server task finished");
			alarm.findDeparture(context, mRNVJourney, errorMessage, alarmObject);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String newsId = null;
			try {
				InternalFile newsIdFile = new InternalFile(context);
				// If the file cannot be read, newsId stays null and is passed on as null.
				newsId = newsIdFile.readFile("last_news_id.dat");
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The journey is always requested from 5 minutes before departure, whatever the
			// approach time setting is.
			Date date = new Date(alarmObject.getWhen() - (5 * 60 * 1000));
			String str_date = String.format("%04d-%02d-%02d %02d:%02d", (date.getYear() + 1900), (date.getMonth() + 1),
					date.getDate(), date.getHours(), date.getMinutes());
			
			RNVServerRequest serverRequest = RESTUtil.getRNVJourney(alarmObject.stationId, null, str_date, newsId, null);
			// Any status other than 200 leaves mRNVJourney null. findDeparture then shows the
			// notification with the update error text.
			if (serverRequest.getRequestStatus() != HttpURLConnection.HTTP_OK) {
				errorMessage = context.getString(R.string.text_alarm_update_error);
			} else {
				mRNVJourney = RESTUtil.getRNVJourney(serverRequest.getResponseAsJSONArray());
			}
			return null;
		}
	}
	
	public static class AlarmDeparture {
		private String stationId;
		private String stationName;
		private Departure departure;
		private long when;
		
		public AlarmDeparture(String stationId, String stationName, Departure departure) {
			this.stationId = stationId;
			this.stationName = stationName;
			this.departure = departure;
			when = getDateFromDepartureTime(departure);
		}

		/**
		 * The ID joins station ID, departure millis, line ID and direction with no separator.
		 * Cancel, lookup and the match in findDeparture all depend on building it the same way.
		 */
		public String createId() {
			return stationId + String.valueOf(when) + departure.getLineId() + departure.getDirection();
		}
		
		public Departure getDeparture() {
			return departure;
		}
		
		public String getStationId() {
			return stationId;
		}
		
		public String getStationName() {
			return stationName;
		}
		
		public long getWhen() {
			return when;
		}
	}

}
