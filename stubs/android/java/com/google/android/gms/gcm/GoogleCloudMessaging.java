package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client (play-services-gcm), which is not served by any
 * Maven repository here and whose service has been shut down. It offers the members the app
 * calls and works without Google's servers:
 * - register(senderId) returns a registration token made once per installation
 *   ("standin-gcm-" + a random UUID) and kept in the app's SharedPreferences "gcm_standin".
 * - A push message is delivered as the broadcast a GCM push would be:
 *   <pre>
 *   Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
 *   push.setPackage(context.getPackageName());
 *   push.putExtra("message", "Text"); push.putExtra("type", "NEWS");
 *   push.putExtra("id", "42"); push.putExtra("title", "Title");
 *   context.sendBroadcast(push);
 *   </pre>
 *   The app's receiver hands it to its notification service, which asks getMessageType.
 *   An optional extra "message_type" ("send_error", "deleted_messages") marks a non-message.
 */
public class GoogleCloudMessaging {

	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "gcm_standin";
	private static final String KEY_TOKEN = "token";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	/**
	 * Returns this installation's token; the same token on every call.
	 */
	public synchronized String register(String senderId) throws IOException {
		if (senderId == null || senderId.length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			token = "standin-gcm-" + UUID.randomUUID();
			prefs.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}

	/**
	 * "gcm" for a push message, the intent's "message_type" extra when it names another kind,
	 * null for an intent that is not a push broadcast.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}
}
