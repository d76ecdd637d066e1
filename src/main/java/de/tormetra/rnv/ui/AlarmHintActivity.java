/*
 * Shows an alarm hint over the lock screen. Window flags, a full wake lock and a disabled keyguard
 * wake the device and show the dialog. The dialog text is made from the "info" and "delay" intent
 * extras. The positive button, labelled with text_cancel, only finishes. The negative button,
 * labelled yes, sends all extras on to TabBarActivity and cancels the notification with id
 * notificationId. onStop releases the wake lock and re-enables the keyguard.
 */
package de.tormetra.rnv.ui;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import de.ixrolor.baselib.logic.BaseFragmentActivity;
import de.tormetra.rnv.R;

public class AlarmHintActivity extends BaseFragmentActivity {

	KeyguardManager.KeyguardLock keyGuardLock;
	PowerManager.WakeLock wakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

				PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

		// ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, and FULL_WAKE_LOCK
		// keeps it bright.
		wakeLock = pm.newWakeLock( (PowerManager.FULL_WAKE_LOCK      |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG"); 
		// The lock is acquired without a timeout and is held until onStop.
		wakeLock.acquire();
		
		KeyguardManager km = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);
		keyGuardLock = km.newKeyguardLock("TAG");
		keyGuardLock.disableKeyguard();

		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(getString(R.string.app_name));
		// A missing extra comes back as null and shows as the text "null".
		alertDialog.setMessage(getIntent().getStringExtra("info") + "\n" + getIntent().getStringExtra("delay"));

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.text_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
			
		});
		
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent checkAlarmIntent = new Intent(AlarmHintActivity.this, TabBarActivity.class);
				checkAlarmIntent.putExtras(getIntent().getExtras());
				// The action is the current time, so each forwarded intent has a different action.
				checkAlarmIntent.setAction(String.valueOf(System.currentTimeMillis()));
				// SINGLE_TOP reuses a TabBarActivity already on top and delivers the intent to it.
				checkAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(checkAlarmIntent);
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getIntent().getIntExtra("notificationId", -1));
				finish();
			}
			
		});

		alertDialog.show();

	}

	@Override
	protected void onStop() {
		super.onStop();
		try
		{ 
		  // onStop can run more than once, and a second release throws; the catch keeps that from
		  // crashing the activity.
		  wakeLock.release();
		  keyGuardLock.reenableKeyguard();
		}
		catch(Throwable th)
		{
		  th.printStackTrace();
		}	
	}

	
	
}
