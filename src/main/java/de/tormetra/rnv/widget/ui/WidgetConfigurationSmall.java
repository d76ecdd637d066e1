/*
 * Configuration screen for a small widget: it loads any saved WidgetStateSmall for the widget id
 * in the launch intent, lets the user pick a station through WidgetStationSelector and then a line
 * through Departure_Line_Selection, and on save stores the choice and asks AlarmHelperSmall for an
 * immediate update. The pickers' results come back in onActivityResult, told apart by the request
 * codes RESULT_FIRST_USER + 1 and + 2, and update the fields later passed to saveConfig.
 */
package de.tormetra.rnv.widget.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import de.tormetra.rnv.R;
import de.tormetra.rnv.widget.objects.WidgetStateSmall;
import de.tormetra.rnv.widget.tools.AlarmHelperSmall;
import de.tormetra.tafdroid.Log;

public class WidgetConfigurationSmall extends Activity {
	private int widgetId;
	private String stationId;
	private String stationName;
	private String lineId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_configure);

		// Buttons
		Button saveButton = (Button) findViewById(R.id.saveButton);
		Button lineButton = (Button) findViewById(R.id.lineButton);
		Button stationButton = (Button) findViewById(R.id.stationButton);

		// Intents
		Intent launchIntent = getIntent();
		Bundle extras = launchIntent.getExtras();

		if (extras != null) {
			this.widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			// Without extras or a valid widget id the activity finishes, since there is no widget
			// to configure.
			if (this.widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				WidgetStateSmall state = WidgetStateSmall.getState(this, this.widgetId);
				// The line and save buttons work only once a station is known.
				if (state.getStationName() != null) {
					this.stationName = state.getStationName();
					this.stationId = state.getStationId();
					stationButton.setText(state.getStationName());
					enableDependentButtons(true);
				} else {
					enableDependentButtons(false);
				}

				if (state.getLineId() != null) {
					this.lineId = state.getLineId();
					lineButton.setText(state.getLineId());
				}
				// The cancel result is preset with the widget id, so leaving without saving
				// reports the widget as not configured to the widget host.
				Intent cancelResultValue = new Intent();
				cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						this.widgetId);
				setResult(RESULT_CANCELED, cancelResultValue);
			} else {
				finish();
			}
		} else {
			finish();
		}

		stationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WidgetConfigurationSmall.this
						.getApplicationContext(), WidgetStationSelector.class);
				WidgetConfigurationSmall.this.startActivityForResult(intent,
						Activity.RESULT_FIRST_USER + 1);
			}
		});

		lineButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WidgetConfigurationSmall.this
						.getApplicationContext(),
						Departure_Line_Selection.class);
				// The current line id, possibly null, lets the picker mark the current selection.
				intent.putExtra("station_id", stationId);
				intent.putExtra("line_id", lineId);
				intent.putExtra("station_name", stationName);
				WidgetConfigurationSmall.this.startActivityForResult(intent,
						Activity.RESULT_FIRST_USER + 2);
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context context = WidgetConfigurationSmall.this;
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					// The way time is always saved as 0 here.
					int waytime = 0;
					Log.e("WidgetConfigurationSmall", "WIDGET CONFIGURATION SMALL ON KLICK");

					WidgetStateSmall.saveConfig(context, widgetId, stationId,
							stationName, lineId, waytime);
					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							widgetId);
					setResult(RESULT_OK, resultValue);

					Log.d("RNV WidgetConfiguration",
							"Start first update for widget: " + widgetId);
					// Rate 0 schedules the update at the current elapsed time, so the small widget
					// refreshes right away if the screen is on.
					AlarmHelperSmall.setAlarm(context, widgetId, 0);
				}
				finish();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bundle extra = data.getExtras();
			// A new station drops the chosen line, since that line belonged to the old station,
			// and resets the line button label.
			if (requestCode == Activity.RESULT_FIRST_USER + 1) {
				stationId = extra.getString("station_id");
				stationName = extra.getString("station_name");
				((Button) findViewById(R.id.stationButton))
						.setText(stationName);
				enableDependentButtons(true);
				if (lineId != null) {
					((Button)(findViewById(R.id.lineButton))).setText(getString(R.string.configure_line_button));
					lineId = null;
				}
			} else if (requestCode == Activity.RESULT_FIRST_USER + 2) {
				// A null line_id means all lines and restores the default button label.
				lineId = extra.getString("line_id");
				if (lineId != null) {
					((Button)(findViewById(R.id.lineButton))).setText(lineId);
				} else {
					((Button)(findViewById(R.id.lineButton))).setText(getString(R.string.configure_line_button));
				}
			}
		}
	}

	/**
	 * Enables or disables together both buttons that need a station first.
	 */
	private void enableDependentButtons(boolean doEnable) {
		findViewById(R.id.lineButton).setEnabled(doEnable);
		findViewById(R.id.saveButton).setEnabled(doEnable);
	}
}
