package de.tormetra.rnv.ui;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Notification checks.
 */
public class NotificationHelper {

	/**
	 * False when the user has turned off notifications for this app.
	 */
	public static boolean isNotificationEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}
}
