/*
 * Base for background tasks tied to an activity. The application context is fixed once in the
 * constructor. attachTaskAcitivity can swap the activity reference later. serverRequest is never
 * assigned here, so getServerRequest returns null unless a subclass sets it.
 */
package de.tormetra.tafdroid.server;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

/**
 * 
 * ServerTask mit activity.
 * 
 */
public abstract class BaseServerTask extends AsyncTask<Void, Void, Void> {

    protected ServerRequest serverRequest;

    protected Activity activity = null;
    protected final Context appContext;// the application Context

    public BaseServerTask(Activity activity) {
        this.appContext = activity.getApplicationContext();
        attachTaskAcitivity(activity);
    }

    public Activity getActivity() {
        return activity;
    }

    public void attachTaskAcitivity(Activity act) {
    	activity = act;
    }
    
    public ServerRequest getServerRequest() {
        return serverRequest;
    }
}
