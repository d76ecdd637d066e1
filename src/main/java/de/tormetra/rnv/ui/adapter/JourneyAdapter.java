/*
 * Feeds a RecyclerView with the departures of one station, optionally headed by one row of general
 * info messages. When that header exists, every row position is one above its departure index, so
 * the departure lookup and the collapse state array both subtract one for it. Each departure row
 * shows line, direction, time with delay, its own info messages and an alarm icon. Whether an
 * alarm is offered depends on the approach time from the shared preferences, and a timer per row
 * rebinds the list when that offer runs out. Tapping a row opens the journey through the
 * fragment's listener; tapping the icon sets or cancels the alarm.
 */
package de.tormetra.rnv.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixrolor.base.types.objects.InfoMessages;
import de.ixrolor.base.types.objects.Station;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.Departure;
import de.tormetra.rnv.ui.InfoMessagesView;
import de.tormetra.rnv.ui.InfoMessagesView2;
import de.tormetra.rnv.ui.fragment.departure.DepartureTimesFragment;
import de.tormetra.rnv.util.RNVAlarm;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class JourneyAdapter extends RecyclerView.Adapter<JourneyAdapter.JourneyAdapterViewHolder> {
	// Adapter, welcher die Liste der Abfahrtszeiten erzeugt
	
	private List<Departure> departureList;
	/**
	 * Indexed by departure index, not by adapter position; true means collapsed and is the start
	 * value of every entry.
	 */
	private boolean[] isCollapsable; // Array, um Verwaltung des Meldungs-Infobereichs bei Scrollen oder Richtungswechsel nach zu vollziehen
	
	private List<String> journeyInfos; // Infomeldungen die ueber der Fahrtenliste erscheinen sollen
	private Activity context;
	private Station station;
	private String alarmID; // aktuell gesetzter Alarm
	private int alarmApproachTime;
	private DepartureTimesFragment mFragment;
	
	public JourneyAdapter(Station station, List<Departure> departureList, Activity context, String alarmID, DepartureTimesFragment frag, List<String> journeyInfos) {
		this.departureList = departureList;
		this.context = context;
		this.station = station;
		this.alarmID = alarmID;
		this.mFragment = frag;
		this.journeyInfos = journeyInfos;
		// Initialisierung des CollapseArrays bei Laengenaenderung des Daten Arrays oder Richtungswechsel
		isCollapsable = new boolean[getItemCount()];
		for (int i = 0; i < isCollapsable.length; i++) {
			isCollapsable[i] = true;
		}
		getNewAlarmApproachTime();
	}
	
	/**
	 * Rereads how many minutes before departure an alarm must leave, default 5, and rebinds all
	 * rows so the alarm icons follow the new value.
	 */
	public void getNewAlarmApproachTime() {
		// holt immer aktuelle Vorlaufzeit wenn ein Alarm gesetzt werden soll
		SharedPreferences settings = context.getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);
		alarmApproachTime = settings.getInt("alarmApproachTime", 5);
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getItemCount() {
		// Departures plus one header row when info messages exist; an empty or null departure list
		// still yields one row for the no-departures text. Example: 3 departures with infos give
		// 4, no departures with infos give 2, neither gives 1.
		int length = 0;
		
		if (CollectionUtils.isEmpty(departureList)) {
			length++;
		} else {
			length = departureList.size();
		}
		if (!CollectionUtils.isEmpty(journeyInfos)) {
			length++;
		}
		
	
		return length;
	}
	
	@Override
	public int getItemViewType(int position) {
		// nur an Position 0 gibt es ein ViewType das anders behandelt wird (InfoMessages)
		if (position == 0 && !CollectionUtils.isEmpty(journeyInfos)) {
			// Type 1 is the info header; type 2 covers both departure rows and the single
			// empty-list row.
			return 1;
		} else {
			return 2;
		}
	}
	
	@Override
	public JourneyAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		JourneyAdapterViewHolder holder;
		if (viewType == 1) {
			// Wenn Position 0 mit verschiedenen Meldungen gefüllt werden soll, wird ein InfoMessagesView angelegt
			InfoMessagesView2 v = new InfoMessagesView2(context);
			ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			v.setLayoutParams(layoutParams);
			v.setOrientation(InfoMessagesView2.VERTICAL);
			v.setPadding(0, 5, 0, 10);
			holder = new JourneyAdapterViewHolder(v, viewType);
			
		} else {
			
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.view_all_departures_item, parent, false);
			// Inflated against the parent for its layout params but not attached; the RecyclerView
			// attaches it.
			holder = new JourneyAdapterViewHolder(v, viewType);
		}
		
		return holder;
	}
	
	@Override
	public void onBindViewHolder(JourneyAdapterViewHolder holder, final int position) {
		// Wenn mehrere Meldungen als Listview oberhalb der Abfahrtszeiten dargestellt werden sollen, wird dennoch
		// ein ItemView verwendet, welches jetzt in der Bindung besonders initialisiert wird
		if (getItemViewType(position) == 1) {
			showInfoItemViewType((InfoMessagesView2)holder.itemView);
			
		} else if (CollectionUtils.isEmpty(departureList)) {
			// kein Verkehr verfügbar/keine Abfahrten
			holder.errorMessage.setText(R.string.text_no_departures);
			holder.errorMessage.setVisibility(View.VISIBLE);
			
			// The empty-list row reuses the departure layout, so the departure container and the
			// underline are hidden and only the error text remains.
			holder.itemView.findViewById(R.id.deparuteMainContainer).setVisibility(View.GONE); // wird ausgeblendet
			holder.underline.setVisibility(View.GONE);
			
		} else {
			// A recycled holder may still show the error text from an empty-list bind.
			holder.errorMessage.setVisibility(View.GONE);
			showJourneyInfos(holder, position);
			holder.itemView.findViewById(R.id.deparuteMainContainer).setVisibility(View.VISIBLE);
		}
		
	}
	
	private void showInfoItemViewType(InfoMessagesView2 infoItems) {
		InfoMessages infoMessages = new InfoMessages();
		for (String s : journeyInfos) {
			InfoMessages.InfoMessage infoMessage = new InfoMessages.InfoMessage();
			infoMessage.setMessage(s);
			infoMessage.setType(InfoMessages.MessageType.INFO);
			infoMessages.addInfoMessage(infoMessage);
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// A collapsed header is limited to half the screen height, e.g. 960 px on a 1920 px high
		// display.
		infoItems.setCollapsedHeight(metrics.heightPixels / 2);
		infoItems.setInfoMessages(infoMessages);
		
		// Wenn keine weiteren Elemente nach den Meldungen kommen, dann kann die Einschränkung auf die Höhe aufgehoben werden
		if (CollectionUtils.isEmpty(departureList)) {
			// With no departure rows below it, the header may use its full height.
			infoItems.setCollapsedState(false);
		}
	}
	
	
	private void showJourneyInfos(final JourneyAdapterViewHolder holder, final int position) {
		
		// Liste der Fahrzeiten
		int adapterIndex = position;
		// wenn es infos gibt, sind 0 die Infos
		if (!CollectionUtils.isEmpty(journeyInfos)) {
			// With a header, position 1 shows departure 0.
			adapterIndex--;
		}
		final Departure departure = departureList.get(adapterIndex);
		
		// Set on every bind because holders are recycled; the bundle is built only at click time,
		// so the ticker text is read from the fragment at that moment.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Abfahrt mit dem Ticker mit übergeben (kann sich über die Zeit ändern) erzeugen
				final Bundle extras = new Bundle();
				extras.putString("station_id", station.getId());
				extras.putString("station_name", station.getName());
				extras.putString("line_id", departure.getLineLabel());
				extras.putString("stop_index", departure.getPositionInTour());
				extras.putString("tour_type", departure.getKindOfTour());
				extras.putString("tour_id", departure.getTourId());
				extras.putString("request_time", departure.getTime());
				extras.putString("direction", departure.getDirection());
				extras.putString("ticker", mFragment.getOriginalTickerText());
				extras.putString("source", "station");
				
				// Taps do nothing while the drawer is open or when the departure's isOk returns
				// false.
				if (!mFragment.getDrawerOpen() && departure.isOk())
					((DepartureTimesFragment.DepartureTimesListener)mFragment.getBaseListener()).openJourney(extras);
			}
		});
		
		holder.textLineNumber.setText(departure.getLineLabel());
		holder.textDirection.setText(departure.getDirection());
		holder.imageLineIcon.setVisibility(View.VISIBLE);
		
		// "BUS" and any unknown transport type both get the bus icon.
		switch (departure.getTransportation()) {
		case "STRAB":
			holder.imageLineIcon.setImageResource(R.drawable.icon_tram);
			break;
		case "WEBU":
			holder.imageLineIcon.setImageResource(R.drawable.icon_webu);
			break;
		case "BUS":
		default:
			holder.imageLineIcon.setImageResource(R.drawable.icon_bus);
			break;
		}
		
		// InfoMessages
		if (!CollectionUtils.isEmpty(departure.getInfoMessages().getInfoMessages())) {
			holder.infoMessagesView.setInfoMessages(departure.getInfoMessages());
			holder.infoMessagesView.setVisibility(View.VISIBLE);
			holder.infoMessagesView.setOnCollapseStateListener(new InfoMessagesView.OnCollapseStateListener() {
				@Override
				public void onCollapseStateChanged(boolean isCollapsed) {
					if (CollectionUtils.isEmpty(journeyInfos)) {
						// Stores the user's collapse choice so that binding this row again after
						// scrolling restores it; the minus one mirrors adapterIndex.
						isCollapsable[position] = isCollapsed;
					} else {
						isCollapsable[position - 1] = isCollapsed;
					}
				}
			});
			holder.infoMessagesView.setCollapsedState(isCollapsable[adapterIndex]);
		} else {
			// Hidden explicitly, since a recycled holder may still carry a previous departure's
			// messages.
			holder.infoMessagesView.setVisibility(View.GONE);
		}
		
		// Abfahrtszeit
		holder.textDeparturetime.setVisibility(View.VISIBLE);
		// The returned string can contain font tags, so it is parsed as HTML.
		holder.textDeparturetime.setText(Html.fromHtml(getDepartureString(departure)));
		
		// Verspätung
		if (departure.isOk()) {
			// INVISIBLE keeps the space of the status text, so rows keep the same layout with or
			// without a delay note.
			holder.textDelayStatus.setVisibility(View.INVISIBLE);
			holder.textDeparturetime.setTextColor(context.getResources().getColor(R.color.green_important));
		} else {
			holder.textDelayStatus.setVisibility(View.VISIBLE);
			holder.textDelayStatus.setText(departure.getStatusNote());
			holder.textDeparturetime.setTextColor(context.getResources().getColor(R.color.red_important));
		}
		
		// Alarm
		final RNVAlarm alarm = new RNVAlarm();
		alarm.setSlidingTray(mFragment.getmAlarmSlider());
		// The background is only chosen while an alarm id is known; the row whose computed alarm
		// id matches it gets the alarm selector.
		if (alarmID != null) {
			if (alarmID.equalsIgnoreCase(alarm.createAlarmIdForDeparture(station.getId(), station.getName(), departure))) {
				// zu markierende Fahrbahre
				holder.itemView.findViewById(R.id.deparuteMainContainer).setBackgroundResource(R.drawable.selector_list_item_alarm);
			} else {
				holder.itemView.findViewById(R.id.deparuteMainContainer).setBackgroundResource(R.drawable.selector_list_item);
			}
		}
		
		// Wenn die aktuelle Uhrzeit und die Alarm Vorlaufzeit die übergebene Uhrzeit überschreiten ist es zu spät um einen Alarm zu stellen
		
		Boolean isAlarmVisible = (System.currentTimeMillis()
				+ alarmApproachTime * 60 * 1000L) < RNVAlarm.getDateFromDepartureTime(departure);
		// Together with the time test above: with 5 minutes approach time a departure 6 minutes
		// away is offered an alarm, one 4 minutes away is not.
		isAlarmVisible = isAlarmVisible && departure.isOk(); // Alarm nur bei planmäßiger Abfahrt anbieten
		
		// Holders are recycled, so a timer started for the departure bound here before must be
		// cancelled before a new one is started.
		if (holder.alarmTimer != null) {
			holder.alarmTimer.cancel();
			holder.alarmTimer = null;
		}
		
		if (isAlarmVisible) {
			// Time until the alarm offer runs out: a departure 6 minutes away with 5 minutes
			// approach time gives 60000 ms.
			long delayTime = RNVAlarm.getDateFromDepartureTime(departure) - System.currentTimeMillis() - alarmApproachTime * 60 * 1000L;
			// Total time and interval are equal, so only onFinish matters, fired three seconds
			// after the offer runs out (63000 ms in the example); it rebinds all rows so the icon
			// goes away, and updates the sliding tray only while the fragment is added.
			holder.alarmTimer = new CountDownTimer(delayTime + 3000, 3000 + delayTime) {
				@Override
				public void onTick(long millisUntilFinished) {
				}
				
				@Override
				public void onFinish() {
					notifyDataSetChanged();
					if (mFragment.isAdded()) {
						mFragment.updateSlidingTray();
					}
					
				}
				
			}.start();
			
		}
		// A set alarm keeps its icon visible even after the offer time has passed, so it can still
		// be cancelled.
		if (isAlarmVisible || alarm.isAlarm(context, station.getId(), station.getName(), departure)) {
			holder.imageAlarmIcon.setVisibility(View.VISIBLE);
			// Notwendig, da sonst die Abfahrten mit Alarm nicht sichtbar sind
			if (alarm.isAlarm(context, station.getId(), station.getName(), departure)) {
				holder.imageAlarmIcon.setImageResource(R.drawable.alarm_selected);
			} else {
				holder.imageAlarmIcon.setImageResource(R.drawable.alarm);
			}
			holder.imageAlarmIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (alarm.isAlarm(context, station.getId(), station.getName(), departure)) {
						alarm.cancelAlarm(context, station.getId(), station.getName(), departure);
						holder.imageAlarmIcon.setImageResource(R.drawable.alarm);
						// After cancelling, the icon is hidden when the approach time exceeds the
						// departure's difference time, as the time test would no longer offer a
						// new alarm.
						if (alarmApproachTime > Integer.valueOf(departure.getDifferenceTime())) {
							v.setVisibility(View.INVISIBLE);
						}
					} else {
						alarm.setAlarm(context, station.getId(), station.getName(), departure);
						holder.imageAlarmIcon.setImageResource(R.drawable.alarm_selected);
					}
				}
			});
		} else {
			holder.imageAlarmIcon.setVisibility(View.INVISIBLE);
		}
		
		
	}
	
	private String getDepartureString(Departure departure) {
		String departureTime = departure.getTime();
		String kindOfTour = departure.getKindOfTour();
		if (kindOfTour != null && kindOfTour.equals("454AUS")) {
			// In this branch the difference time must be numeric text, or Integer.valueOf throws;
			// values up to 30 become relative text, e.g. 0 gives the now text, 1 the one-minute
			// text and 12 the x-minutes format filled with 12.
			int diffTime = Integer.valueOf(departure.getDifferenceTime());
			if (diffTime <= 30) {
				if (diffTime == 0) {
					departureTime = context.getString(R.string.text_now);
				} else if (diffTime == 1) {
					departureTime = context.getString(R.string.text_in_one_minute);
				} else {
					departureTime = String.format(context.getString(R.string.text_in_x_minutes), diffTime);
				}
				return departureTime;
			}
		}
		// Otherwise the clock time gets the delay appended, green for exactly "+0" and red for
		// anything else such as "+3".
		String delay = departure.getDelay();
		if (delay.equals("+0")) {
			departureTime += " <font color='green'>" + delay + "</font>";
		} else {
			departureTime += " <font color='red'>" + delay + "</font>";
		}
		
		return departureTime;
		
	}
	
	/**
	 * For the header type 1 all child view fields stay null, since only type 2 looks them up;
	 * alarmTimer lives in the holder so the next bind can cancel it.
	 */
	public static class JourneyAdapterViewHolder extends RecyclerView.ViewHolder {
		
		View itemView;
		View underline;
		TextView textLineNumber;
		TextView textDirection;
		TextView textDeparturetime;
		TextView textDelayStatus;
		TextView errorMessage;
		ImageView imageLineIcon;
		ImageView imageAlarmIcon;
		InfoMessagesView infoMessagesView;
		CountDownTimer alarmTimer;
		
		public JourneyAdapterViewHolder(View itemView, int viewType) {
			super(itemView);
			this.itemView = itemView;
			
			if (viewType == 2) {
				textLineNumber = (TextView)itemView.findViewById(R.id.textLineNumber);
				textDirection = (TextView)itemView.findViewById(R.id.textDirection);
				imageLineIcon = (ImageView)itemView.findViewById(R.id.imageLineIcon);
				imageAlarmIcon = (ImageView)itemView.findViewById(R.id.imageAlarmIcon);
				textDeparturetime = (TextView)itemView.findViewById(R.id.textDepartureTime);
				textDelayStatus = (TextView)itemView.findViewById(R.id.textDelayState);
				infoMessagesView = (InfoMessagesView)itemView.findViewById(R.id.infoMessages);
				errorMessage = (TextView)itemView.findViewById(R.id.textDepartureError);
				underline = itemView.findViewById(R.id.underline);
			}
		}
		
	}
	
	
}
