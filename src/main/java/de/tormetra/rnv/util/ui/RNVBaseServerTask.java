/*
 * Base for server tasks started from an RNV activity or fragment: it keeps both, and once the task
 * has finished it turns a failed server request into a readable message through the app's REST
 * helper. The status flag and the message are exposed through getters.
 */
package de.tormetra.rnv.util.ui;

import android.app.Activity;

import de.ixrolor.baselib.logic.BaseApp;
import de.tormetra.rnv.ui.RNVBaseActivity;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.tafdroid.server.BaseServerTask;

public abstract class RNVBaseServerTask extends BaseServerTask {

    protected boolean status;
    protected String errorMessage;
    protected RNVBaseActivity activity;
    protected RNVBaseFragment fragment;

    @SuppressWarnings("unused")
    public RNVBaseServerTask(RNVBaseFragment fragment) {
        super(fragment.getActivity());
        // The fragment's activity must be an RNVBaseActivity, or this cast throws
        // ClassCastException.
        this.activity = (RNVBaseActivity) fragment.getActivity();
        this.fragment = fragment;
    }

    @SuppressWarnings("unused")
    public RNVBaseServerTask(Activity activity) {
        super(activity);
        // With this constructor the fragment field stays null.
        this.activity = (RNVBaseActivity) activity;
    }


    @SuppressWarnings("unused")
    public boolean getTaskStatus() {
        return status;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // With no request, or a successful one, errorMessage keeps whatever value it had before.
        if (serverRequest != null) {
			if (!serverRequest.isSuccesfullRequest())
				errorMessage = BaseApp.getInstance().rest().getErrorMessage(appContext, serverRequest);
        }
    }

    @SuppressWarnings("unused")
    public String getErrorMessage() {
        return errorMessage;
    }
}
