/*
 * Turns an incoming GCM intent into a status bar notification that opens TabBarActivity.
 * onHandleIntent runs on the IntentService worker thread, logs the message type and payload,
 * passes the extras to sendNotification and finally releases the wake lock taken by
 * RNVBroadcastReceiver. sendNotification requires message, type and id extras, maps the type to a
 * TopicType and adds a task extra for news and ticker topics.
 */
package de.tormetra.rnv.ui;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.tormetra.rnv.R;
import de.tormetra.rnv.TopicType;

import org.apache.commons.lang3.StringUtils;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code WakefulBroadcastReceiver} keeps processing state
 * (in this case, keeping the device awake while handling incoming messages),
 * while this class does the work in its
 * {@link #onHandleIntent(android.content.Intent)} method.
 */
public class RNVNotificationService extends IntentService {
    private NotificationManager mNotificationManager;

    public RNVNotificationService() {
        super("RNVNotificationService");
    }

    /**
     * The wake lock release comes after all other work, so it also runs when sendNotification
     * returns early because of missing extras or an unknown topic.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("RNVNotificationService", "onHandleIntent");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if ("send_error".equals(messageType)) {
            String msg = "Send error: " + extras.toString();
        } else if ("deleted_messages".equals(messageType)) {
            String msg = "Deleted messages on server: " + extras.toString();
        } else if (extras != null && extras.isEmpty()) {
        }
        String msg;
        // Only the "gcm" type has its message logged; every other type logs a fixed failure text,
        // yet sendNotification is still called with the same extras.
        if ("gcm".equals(messageType)) {
            msg = extras.getString("message");
        } else {
            msg = "Message send failed.";
        }

        Log.i("RNVNotificationService", "Completed work @ " + SystemClock.elapsedRealtime());
        Log.i("RNVNotificationService", String.valueOf(msg));
        sendNotification(extras);

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        RNVBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle extras) {
        String msg = extras.getString("message");
        String task = extras.getString("type");
        String id = extras.getString("id");
        String title = extras.getString("title");

        Log.d("RNVNotService", "M:" + title + " - " + msg + " T:" + task + " I:" + id);

        // A missing or empty title falls back to a fixed one. Message, type and id have no
        // fallback, and if any of them is missing, no notification is posted.
        if (StringUtils.isEmpty(title)) {
            title = "RNV - Push-Message";
        }


        if (StringUtils.isEmpty(msg)) {
            Log.e("RNVNotification", "Message not exits or !");
        } else if (StringUtils.isEmpty(task)) {
            Log.e("RNVNotification", "task not exits or !");
        } else if (StringUtils.isEmpty(id)) {
            Log.e("RNVNotification", "ID not exits or !");
        } else {
            Log.d("RNVNotificationService", "Preparing to send notification...: " + msg);
            TopicType topicType = null;

            try {
                // valueOf needs the exact constant name, case included; an unknown name is logged
                // and nothing is posted.
                topicType = TopicType.valueOf(task);
            } catch (IllegalArgumentException e) {
                Log.e("RNVNotification", task + " not exits!", e);
                return;
            }

            //Create intent and put string extra
            Intent intent = new Intent(this, TabBarActivity.class);

            // TabBarActivity always receives the element ID, and receives a task extra only for
            // NEWS and TICKER; other topics open it with the ID alone.
            intent.putExtra("elementID", id);

            if (topicType.equals(TopicType.NEWS)) {
                intent.putExtra("task", "startNewsDetail");
            }

            if (topicType.equals(TopicType.TICKER)) {
                intent.putExtra("task", "startLiveTicker");
            }

            //prepare bitmap and notification builder
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(getNotificationIcon())
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                            .setContentTitle(title)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg)
                            .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                            .setAutoCancel(true)
                            .setSound(Uri.parse("android.resource://" +
                                    getApplication().getPackageName() + "/2131099648"));


            //send notification
            mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification ID 1 is shared by every message, so each new one replaces any still
            // shown. The PendingIntent likewise always uses request code 0 with
            // FLAG_UPDATE_CURRENT, so its extras are overwritten by the latest message.
            mNotificationManager.notify(1, mBuilder.build());
            Log.d("RNVNotificationService", "Notification sent successfully.");
        }
    }

    /**
     * Returns the same drawable that is used as the large icon.
     */
    private int getNotificationIcon() {
        return R.drawable.icon;
    }
}
