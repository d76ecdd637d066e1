/*
 * Holds a background task that fetches campaign pages for a sub-region from the REST client,
 * passing the stored install timestamp. The task reaches the app, its preferences and its REST
 * client through BaseApp.getInstance. It keeps the JSON array from a successful response in
 * campaigns.
 */
package de.ixrolor.baselib.logic;

import android.os.AsyncTask;

import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.server.ServerRequest;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

public class CampaignManager {
    private static final String LOG_TAG = CampaignManager.class.getSimpleName();

    static class GetCampaignsTask extends AsyncTask<String, Void, ServerRequest> {
        private static SimpleDateFormat INSTALL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        static {
            INSTALL_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
        }
        private long installDate;
        protected JSONArray campaigns;

        /**
         * Reads only params[1], so callers must pass at least two strings. A parse or request
         * failure is logged and yields null.
         */
        @Override
        protected ServerRequest doInBackground(String... params) {
            String subRegion = params[1];
            ServerRequest req = null;
            try {
                installDate = Long.parseLong(BaseApp.getInstance().getPrefUtility().getStringFromPreferences("install_date", "0"));
                req = BaseApp.getInstance().rest().campaign().getPages(subRegion, installDate);
            } catch(Exception e) {
                Log.e("ixroLor", "failed to get campaigns", e);
            }
            return req;
        }

        /**
         * Runs after doInBackground; campaigns stays null unless the request succeeded.
         */
        @Override
        protected void onPostExecute(ServerRequest result) {
            super.onPostExecute(result);
            if(result != null && result.isSuccesfullRequest()) {
                campaigns = result.getResponseAsJSONArray();
            }
        }
    }

    private GetCampaignsTask getCampaignsTask = null;
    private final BaseApp app;
    public CampaignManager(BaseApp app) {
        this.app = app;
    }
}
