/*
 * Drives subscription of the device to push messages for one topic type. registerAtPushServer
 * loads any cached GCM registration ID, asks the server which lines are already subscribed, saves
 * them in the "rnv_prefs" store and opens a line selection dialog. When that dialog is dismissed,
 * the chosen lines are sent to the server, after a GCM registration first if no ID is cached. The
 * helper also subscribes itself to the event bus, so RegisterPushNewsTaskAnswer events produce a
 * result dialog. The reg_id field is shared by all these steps, and cancel() undoes the bus
 * subscription and stops any running task.
 */
package de.tormetra.rnv.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.otto.Subscribe;

import de.tormetra.rnv.AppBuildSettings;
import de.tormetra.rnv.DIObjectTree;
import de.tormetra.rnv.TopicType;
import de.tormetra.rnv.model.RegisterPushNewsTaskAnswer;
import de.tormetra.rnv.server.RNVServerRequest;
import de.tormetra.rnv.server.RegisterPushNewsTask;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.tafdroid.Log;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This is the helper to register for our Push Service.
 */
public class PushServiceRegisterHelper {

    /**
     * Selects the topic: its name goes into the subscribe query, its description into dialog
     * titles and messages, and it is handed to every RegisterPushNewsTask.
     */
    protected TopicType topicType;
    private Context context;
    /**
     * Guards against registering this instance on the event bus twice when registerAtPushServer is
     * called repeatedly; cancel() resets it.
     */
    private boolean isRegisteredAtEventBus = false;
    /**
     * Current GCM registration ID; empty when none is cached or when the cached one was stored
     * under another app version. It is written on the background thread in registerInBackground
     * and read when the subscribe URL is built and when registering at the server.
     */
    private String reg_id;
    /**
     * Last server registration task; registerAtServer compares its ID and lines to skip sending
     * the same registration again.
     */
    private RegisterPushNewsTask registerPushNewsTask;
    private AsyncTask<Void, Void, String> registerInBackgroundTask;
    private AsyncTask<Void, Void, String> getSubscribeNewsTask;

    public PushServiceRegisterHelper(TopicType topicType, Context context) {
        this.topicType = topicType;
        this.context = context;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Looks up this app's own package, so NameNotFoundException is not expected; it is
        // rethrown unchecked rather than returning a version that would then be compared and
        // stored.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            Log.e("RegisterActivity", "I never expected this! Going down, going down!" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * onTaskStarted runs before the subscribe query and again when the line dialog closes;
     * onTaskFinished runs after the query and again after the server registration. The bus
     * subscription made here stays active until cancel().
     */
    public void registerAtPushServer(final String prefsName, final Runnable onTaskStarted, final Runnable onTaskFinished) {

        // Must be read before the query starts, because the query URL includes this ID.
        reg_id = getRegistrationId(context);

        getSubscribeNews(prefsName, onTaskStarted, onTaskFinished);


        if (!isRegisteredAtEventBus) {
            DIObjectTree.getInstance().provideEventBus().register(this);
            isRegisteredAtEventBus = true;
        }

    }

    /**
     * Unregisters from the bus so no further result dialogs are built on the stored context, and
     * cancels the three tasks with interruption allowed, nulling each field.
     */
    public void cancel() {
        if (isRegisteredAtEventBus) {
            DIObjectTree.getInstance().provideEventBus().unregister(this);
            isRegisteredAtEventBus = false;
        }

        if (registerPushNewsTask != null) {
            registerPushNewsTask.cancel(true);
            registerPushNewsTask = null;
        }
        if (registerInBackgroundTask != null) {
            registerInBackgroundTask.cancel(true);
            registerInBackgroundTask = null;
        }
        if (getSubscribeNewsTask != null) {
            getSubscribeNewsTask.cancel(true);
            getSubscribeNewsTask = null;
        }

    }

    /**
     * Obtains a new GCM registration ID off the main thread, using the project ID from
     * AppBuildSettings, and caches it with the app version. onPostExecute calls registerAtServer
     * whether or not GCM succeeded; after an IOException, reg_id keeps its previous empty value.
     */
    private void registerInBackground(final Context context, final String selectLines, final Runnable onTaskFinished) {


        registerInBackgroundTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    AppBuildSettings appBuildSettings = new AppBuildSettings();

                    reg_id = gcm.register(appBuildSettings.getGoogleApiProjectId());
                    Log.i("Register GCM", "registerInBackground - regId: " + reg_id);
                    msg = "Device registered, registration ID=" + reg_id;

                    // Stored only after a successful register call, so the next getRegistrationId
                    // finds it.
                    storeRegistrationId(context, reg_id);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.e("Register GCM", "Error: " + msg);
                }
                Log.i("Register GCM", "AsyncTask completed: " + msg);
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i("Register GCM", "Registered with GCM Server." + msg);
                registerAtServer(selectLines, onTaskFinished);
            }
        }.execute(null, null, null);

    }


    /**
     * Starts a RegisterPushNewsTask unless the last one used the same ID and the same lines;
     * StringUtils.equals treats two nulls as equal. Example: after a task for ID "A" with lines
     * "5;10", a second call with "A" and "5;10" starts nothing and does not run onTaskFinished,
     * while "A" with "5" starts a new task.
     */
    private void registerAtServer(final String selectLines, final Runnable onTaskFinished) {
        if (registerPushNewsTask == null
                || !StringUtils.equals(reg_id, registerPushNewsTask.getRegID())
                || !StringUtils.equals(selectLines, registerPushNewsTask.getRegsiterLines())) {

            registerPushNewsTask = new RegisterPushNewsTask(reg_id, selectLines, topicType) {
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // Runs on the main thread after the superclass post-processing.
                    onTaskFinished.run();
                }
            };
            registerPushNewsTask.execute(null, null, null);
        }
    }

    /**
     * Otto delivers each RegisterPushNewsTaskAnswer posted on the bus while this helper is
     * registered. The message depends on success and on whether the answer lists subscribed lines.
     */
    @Subscribe
    public void showAlertDialog(RegisterPushNewsTaskAnswer registerPushNewsTaskAnswer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getDialogMessage(registerPushNewsTaskAnswer.isRegisterSuccessful(), !StringUtils.isEmpty(registerPushNewsTaskAnswer.getSubscribeLines())));
        builder.setTitle(topicType.getDescription() + " abonnieren");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        // && binds tighter than ||, so the settings button appears on API 16 to 18 always, where
        // the message asks the user to check the app's notification setting, and on API 19 and
        // later only when notifications are off.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 19 || Build.VERSION.SDK_INT >= 19 && !NotificationHelper.isNotificationEnabled(context)) {
            builder.setNeutralButton("App-Settings öffnen", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // The package: URI points the app details screen at this app.
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                }
            });


        }
        // Any exception from creating or showing the dialog is logged instead of propagated.
        try {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Log.e("PushService", "failed to show alert dialog", e);
        }
    }


    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        // The file name is the runtime class's simple name, so a subclass would read a separate
        // store from this class.
        final SharedPreferences prefs = context.getSharedPreferences(
                getClass().getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString("REG_ID", "");
        if (TextUtils.isEmpty(registrationId)) {
            Log.i("Register GCM", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("APP_VERSION", Integer.MIN_VALUE);
        // Integer.MIN_VALUE as the default makes an ID stored without a version count as stale.
        int currentVersion = PushServiceRegisterHelper.getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("Register GCM", "App version changed.");
            return "";
        }
        return registrationId;
    }


    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Writes the same two keys that getRegistrationId reads. commit() writes synchronously,
        // which here happens on the background thread of registerInBackground.
        final SharedPreferences prefs = context.getSharedPreferences(
                getClass().getSimpleName(), Context.MODE_PRIVATE);
        int appVersion = PushServiceRegisterHelper.getAppVersion(context);
        Log.i("Register GCM", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("REG_ID", regId);
        editor.putInt("APP_VERSION", appVersion);
        editor.commit();
    }

    /**
     * Queries the server for the lines this device is already subscribed to for the topic, then
     * stores them and opens the selection dialog. subscribeNews stays empty unless the request
     * succeeds.
     */
    private void getSubscribeNews(final String prefsName, final Runnable onTaskStarted, final Runnable onTaskFinished) {
        getSubscribeNewsTask = new AsyncTask<Void, Void, String>() {

            private String subscribeNews = "";

            @Override
            protected String doInBackground(Void... params) {
                AppBuildSettings appBuildSettings = new AppBuildSettings();

                StringBuilder url = new StringBuilder(appBuildSettings.getServerURL());
                url.append("/ixrolor2/rest/regions/rnv/modules/push/subscribe");

                // deviceToken is always present; without a cached ID it carries no value, e.g.
                // "...?deviceToken&platform=GCM<build type>&type=NEWS".
                url.append("?deviceToken");

                if (!StringUtils.isEmpty(reg_id)) {
                    url.append("=").append(reg_id);
                }

                url.append("&platform=").append("GCM" + appBuildSettings.getBuildTyp());
                url.append("&type=").append(topicType.name());

                RNVServerRequest rnvServerRequest = RESTUtil.getRNVServerRequest(url.toString());

                if (rnvServerRequest.isSuccesfullRequest()) {
                    subscribeNews = rnvServerRequest.getResponse();
                }

                return rnvServerRequest.getResponseErrorMessage();
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the request is sent.
                onTaskStarted.run();
            }

            @Override
            protected void onPostExecute(String msg) {
                SharedPreferences settings = context.getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                try {
                    // Example: a response ["5","10"] is joined as "5";"10" and stored as 5;10. An
                    // empty or non-array response throws JSONException, so nothing is stored and
                    // no dialog opens, but onTaskFinished still runs.
                    final JSONArray subscribeNewsJSONArray = new JSONArray(subscribeNews);
                    String lines = StringUtils.replace(subscribeNewsJSONArray.join(";"), "\"", "");
                    // Also drops backslashes left in the joined text by escaped characters.
                    lines = StringUtils.replace(lines, "\\", "");
                    editor.putString(prefsName, lines).commit();
                    showSelectLinesDialog(prefsName, onTaskStarted, onTaskFinished);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onTaskFinished.run();
            }
        }.execute(null, null, null);
    }

    /**
     * Opens the line selection dialog for prefsName. When it is dismissed, the value under
     * prefsName in "rnv_prefs" is read back and registered.
     */
    private void showSelectLinesDialog(final String prefsName, final Runnable onTaskStarted, final Runnable onTaskFinished) {
        SelectLinesDialog selectLinesDialog = new SelectLinesDialog() {
            @Override
            protected void actionAfterDialogDismiss() {
                onTaskStarted.run();
                SharedPreferences settings = context.getSharedPreferences("rnv_prefs", Context.MODE_PRIVATE);
                String selectLines = settings.getString(prefsName, "");

                // "noSelectedFilter" is turned into an empty line list before registering.
                if ("noSelectedFilter".equals(selectLines)) {
                    selectLines = "";
                }

                // Without a cached ID, GCM registration must come first and then continues into
                // registerAtServer itself.
                if (StringUtils.isEmpty(reg_id)) {
                    registerInBackground(context.getApplicationContext(), selectLines, onTaskFinished);
                } else {
                    registerAtServer(selectLines, onTaskFinished);
                }
                Log.i("Register GCM", "Register with AppNumber: " + new AppBuildSettings().getGoogleApiProjectId() + " and RegNumber " + reg_id + " and lines " + selectLines);
            }
        };

        selectLinesDialog.openLineSelectionDialog(prefsName, context, topicType.getDescription() + " abonnieren für:");
    }

    /**
     * Chooses the result text. Failure takes priority. On API 19 and later with notifications
     * disabled, a settings hint replaces the success text. Otherwise, success with lines gets the
     * subscription text, plus a check hint on API 16 to 18, and success without lines says no
     * notifications will arrive, without that hint.
     */
    private String getDialogMessage(boolean registerSuccessful, boolean hasSelectedLines) {
        String dialogMessage;
        if (!registerSuccessful) {
            dialogMessage = "Es gab einen Fehler bei der Abonnierung der Nachrichten, bitte probieren Sie es später erneut.";
        } else {
            String addForLowerVersions = "";

            if (Build.VERSION.SDK_INT >= 19 && !NotificationHelper.isNotificationEnabled(context)) {                            //KITKAT
                dialogMessage = "Benachrichtigungen sind derzeit deaktiviert. Bitte aktivieren Sie diese in den Betriebssystemeinstellungen.";
            } else {
                if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 19 ) {            //JELLY_BEAN
                    addForLowerVersions = " Bitte überprüfen Sie, ob in den Einstellungen der App, das Feld für \"Benachrichtigungen (an)zeigen\" aktiviert ist.";
                }
                if (hasSelectedLines) {
                    dialogMessage = "Sie haben sich erfolgreich registriert. Sie erhalten nun automatische Benachrichtigungen über aktuelle " + topicType.getDescription() + " Meldungen zu den von Ihnen markierten Linien." + addForLowerVersions;
                } else {
                    dialogMessage = "Sie erhalten nun keine automatische Benachrichtigungen über aktuelle " + topicType.getDescription() + " Meldungen.";
                }
            }
        }
        return dialogMessage;
    }
}
