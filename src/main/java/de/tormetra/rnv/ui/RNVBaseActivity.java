/*
 * Base activity for the app's screens. It starts Crashlytics reporting, installs the custom title
 * bar when the activity is not hosted inside a parent, and offers an update check.
 * initUpdateServerTask runs an UpdateTask that sends the last known update times of stations,
 * lines and tickets to the server. Its onPostExecute stores the result in mUpdates and calls
 * showUpdates, which either shows a dialog leading to Configuration or continues to the given
 * intent. Fragments can look up listeners kept in listenerMap.
 */
package de.tormetra.rnv.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;

import de.ixrolor.baselib.logic.BaseFragmentActivity;
import de.ixrolor.baselib.ui.fragments.BaseFragment;
import de.tormetra.rnv.R;
import de.tormetra.rnv.object.ListenerMap;
import de.tormetra.rnv.object.Update;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.DateTimeUtil;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.file.InternalFile;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class RNVBaseActivity extends BaseFragmentActivity {

    protected Context activityContext = this;

    /**
     * Updates returned by the last finished UpdateTask; null until then.
     */
    protected ArrayList<Update> mUpdates = null;

    /**
     * Kept in a field so a later initUpdateServerTask call reuses the running task instead of
     * starting another.
     */
    protected UpdateTask mUpdateTask = null;

    protected ListenerMap listenerMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Initialisation failures are only logged, so they do not stop the activity from being
            // created.
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
            Log.i(getClass().getName(), "Crashlytics fail" + e.getMessage(), e);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void showCustomTitle() {
        // Skipped when this activity is embedded in a parent activity. The window feature must be
        // requested before setContentView, since Android rejects feature requests once content is
        // set.
        if (getParent() == null) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

            setContentView(R.layout.title_bar_indent_phone);
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

            setCustomTitle(getTitle().toString());
        }
    }

    /**
     * With no updates, or with updates for neither LINE nor STATIONPACKAGE, the activity starts
     * intentNoUpdate and finishes; a null intent leaves it open. Otherwise a dialog with the
     * matching message gets an OK intent to Configuration.
     */
    protected void showUpdates(Intent intentNoUpdate) {

        if (mUpdates == null || mUpdates.size() == 0) {
            if (intentNoUpdate != null) {
                startActivity(intentNoUpdate);
                finish();
            }
        } else {
            Intent intentOnOk = new Intent(this, Configuration.class);

            String updateMsg = "";
            boolean isLineUpdate = false;
            boolean isStationUpdate = false;

            for (Update tmpUpdate : mUpdates) {

                if (tmpUpdate.getElement().equals("STATIONPACKAGE")) {
                    isStationUpdate = true;
                }
                if (tmpUpdate.getElement().equals("LINE")) {
                    isLineUpdate = true;
                }
                // Every element name becomes a true boolean extra, including names other than the
                // two checked here. Example: LINE and STATIONPACKAGE set both extras and select
                // msg_linestationupdate_exists.
                intentOnOk.putExtra(tmpUpdate.getElement(), true);
            }

            if (isLineUpdate || isStationUpdate) {
                if (isLineUpdate && isStationUpdate) {
                    updateMsg = getString(R.string.msg_linestationupdate_exists);
                } else if (isLineUpdate) {
                    updateMsg = getString(R.string.msg_lineupdate_exists);
                } else if (isStationUpdate) {
                    updateMsg = getString(R.string.msg_stationupdate_exists);
                }

                CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this, updateMsg, intentOnOk, intentNoUpdate);
                dialogBuilder.showDialog();

            } else {
                if (intentNoUpdate != null) {
                    startActivity(intentNoUpdate);
                    finish();
                }
            }
        }
    }

    /**
     * Starts the check only once. Later calls reattach this activity to the existing task and, if
     * that task has finished, copy its results here, because its onPostExecute already ran and
     * delivered them to the activity attached at that time.
     */
    protected void initUpdateServerTask(Intent intentNoUpdate) {
        if (mUpdateTask == null) {
            mUpdateTask = new UpdateTask(this, intentNoUpdate);
            AsyncUtil.execute(mUpdateTask);
        } else {
            mUpdateTask.attachTaskAcitivity(this);
            if (mUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
                mUpdates = mUpdateTask.mUpdates;
            }
        }
    }

    /**
     * Cancels with interruption allowed and drops the reference, so the next initUpdateServerTask
     * starts a fresh check.
     */
    protected void cancelUpdateServerTask() {
        if (mUpdateTask != null) {
            mUpdateTask.cancel(true);
            mUpdateTask = null;
        }
    }

    /**
     * Wraps the single identifier in a list, since ListenerMap.addListener takes a list of
     * identifiers.
     */
    public void addFragmentListenerToMap(String fragmentIdentifier, BaseFragment.BaseListener listener) {
        ArrayList<String> fragmentIdentifierArray = new ArrayList<String>();
        fragmentIdentifierArray.add(fragmentIdentifier);
        listenerMap.addListener(fragmentIdentifierArray, listener);
    }

    public BaseFragment.BaseListener getFragmentListener(ArrayList<String> fragmentIdentifier) {
        return listenerMap.getListener(fragmentIdentifier);
    }

    /**
     * Does nothing when the current layout has no title image.
     */
    protected void showCustomImage() {
        ImageView titleTextView = (ImageView) findViewById(R.id.title_text_image);
        if (titleTextView != null) {
            titleTextView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideCustomImage() {
        ImageView titleTextView = (ImageView) findViewById(R.id.title_text_image);
        if (titleTextView != null) {
            titleTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity that created it; it reaches an
     * activity only through the inherited activity field.
     */
    protected static class UpdateTask extends RNVBaseServerTask {

        private ArrayList<Update> mUpdates = null;
        private Intent intentNoUpdate = null;

        public UpdateTask(RNVBaseActivity activity, Intent intentNoUpdate) {
            super(activity);

            this.intentNoUpdate = intentNoUpdate;
        }


        /**
         * Runs on the main thread: publishes the parsed list to the attached activity, then lets
         * it choose between the update dialog and intentNoUpdate.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.mUpdates = mUpdates;
            activity.showUpdates(intentNoUpdate);
        }

        /**
         * Each timestamp file that is missing, unreadable or empty falls back to the current date
         * formatted by DateTimeUtil.
         */
        @Override
        protected Void doInBackground(Void... params) {

            String updateTime_stations = null;
            String updateTime_lines = null;
            String updateTime_tickets = null;


            try {
                updateTime_stations = new InternalFile(activity).readFile("lastupdate_stations.dat");
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (updateTime_stations == null || updateTime_stations.equals("")) {
                updateTime_stations = DateTimeUtil.getFormattedDate(new Date());
            }

            try {
                updateTime_lines = new InternalFile(activity).readFile("lastupdate_lines.dat");
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (updateTime_lines == null || updateTime_lines.equals("")) {
                updateTime_lines = DateTimeUtil.getFormattedDate(new Date());
            }

            try {
                updateTime_tickets = new InternalFile(activity).readFile("lastupdate_tickets.dat");
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (updateTime_tickets == null || updateTime_tickets.equals("")) {
                updateTime_tickets = DateTimeUtil.getFormattedDate(new Date());
            }
            // The three values are joined with "$" in stations, lines, tickets order; e.g. a
            // missing tickets file gives "<stations>$<lines>$<now>". The response's JSON array is
            // then parsed into Update objects.
            serverRequest = RESTUtil.getUpdates(updateTime_stations + "$" + updateTime_lines
                    + "$" + updateTime_tickets);
            mUpdates = RESTUtil.getUpdates(serverRequest.getResponseAsJSONArray());
            return null;
        }
    }

}
