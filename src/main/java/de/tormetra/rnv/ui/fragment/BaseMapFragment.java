/*
 * Base for map fragments that obtain a device position and periodically redraw an osmdroid map.
 * Showing the fragment (onResume while visible, or onHiddenChanged to shown) calls
 * refreshLocationInfo, which starts listening through CustomLocationListener and runs
 * LocationTask. That task waits on a background thread up to 15 seconds for mLocation, which
 * onLocationChanged fills, and sets the availability and accuracy flags; then, on the UI thread,
 * checkCurrentLocation shows an error, out-of-area or accuracy message, or calls refreshGUI. A
 * separate repeating task clears the tile cache and redraws the map. Hiding or pausing stops
 * listening, cancels both tasks and resets the flags; subclasses override refreshGUI and
 * showErrorMessage.
 */
package de.tormetra.rnv.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import de.tormetra.rnv.R;
import de.tormetra.rnv.util.map.CustomLocationListener;
import de.tormetra.tafdroid.AsyncUtil;
import de.tormetra.tafdroid.GeoUtils;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.ui.CustomDialogBuilder;

import org.osmdroid.views.MapView;

public class BaseMapFragment extends RNVBaseFragment implements LocationListener {

    /**
     * mLocationEnabled means listening started or a fix arrived; mLocationAvailable and
     * mAccurateLocation are set by LocationTask, and all three are reset when the fragment is
     * hidden or paused.
     */
    protected boolean mLocationEnabled = false;
    protected boolean mLocationAvailable = false;
    protected boolean mAccurateLocation = false;
    private LocationManager mLocationManager = null;
    protected LocationTask mLocationTask;
    /**
     * volatile because onLocationChanged writes it while LocationTask's background loop reads it.
     */
    protected volatile Location mLocation = null;
    /**
     * Wall-clock time when mLocation was last accepted, used for the 30-second rule in
     * onLocationChanged.
     */
    protected long mLocationSystemTime = 0;
    protected MapView mOSMView;
    private CustomLocationListener mLocationListener = null;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (getView() != null) {

            if (hidden) {
                // wird ausgeführt, wenn ein neuer Tab angezeigt wird
                disableLocationManager();
                if (mLocationTask != null) {
                    mLocationTask.cancel(true);
                    mLocationTask = null;
                    System.gc();
                }
                if (mMapViewUpdateHelperTask != null) {
                    mMapViewUpdateHelperTask.cancel(true);
                    mMapViewUpdateHelperTask = null;
                }

                mLocationEnabled = false;
                mLocationAvailable = false;
                mAccurateLocation = false;
            } else {
                refreshLocationInfo();
                startMapViewUpdaterTask();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the map refresh loop once the activity exists; startMapViewUpdaterTask does
        // nothing while a loop is already held.
        startMapViewUpdaterTask();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mLocationTask != null) {
            mLocationTask.cancel(true);
            mLocationTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        disableLocationManager();
        Log.i("BaseFragment", "onPause BaseMapFragment");

        if (mLocationTask != null) {
            mLocationTask.cancel(true);
            mLocationTask = null;
        }
        if (mMapViewUpdateHelperTask != null) {
            mMapViewUpdateHelperTask.cancel(true);
            mMapViewUpdateHelperTask = null;
        }

        if (mOSMView != null) {
            mOSMView.getTileProvider().clearTileCache();
        }

        mLocationEnabled = false;
        mLocationAvailable = false;
        mAccurateLocation = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mLocationTask != null) {
            mLocationTask.cancel(true);
            mLocationTask = null;
        }
        if (mMapViewUpdateHelperTask != null) {
            mMapViewUpdateHelperTask.cancel(true);
            mMapViewUpdateHelperTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationTask != null) {
            mLocationTask.cancel(true);
            mLocationTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a visible fragment starts location work on resume; a hidden one waits for
        // onHiddenChanged.
        if (getIsVisibleToUser()) {
            refreshLocationInfo();
            startMapViewUpdaterTask();
        }
    }

    protected void refreshLocationInfo() {
        Log.i("BMF", "refreshLocation " + this);
        // Clearing the old fix makes the new LocationTask wait for a fresh one instead of
        // finishing at once.
        mLocation = null;
        mLocationEnabled = initLocationManager();
        if (mLocationEnabled) {
            // Cancelling the previous task keeps its onPostExecute from running, so only the
            // newest task reports a result.
            if (mLocationTask != null) {
                mLocationTask.cancel(true);
            }
            mLocationAvailable = false;
            mLocationTask = new LocationTask();
            AsyncUtil.execute(mLocationTask);
        }
    }

    @Override
    public void onLocationChanged(Location new_location) {
        Log.i("Location", "Location: " + toString());
        // A fix with a larger accuracy radius is ignored while the current one is under 30 seconds
        // old; e.g. current 20 m, new 60 m after 10 s is dropped, but the same fix after 35 s
        // replaces it. Equal or better accuracy, or no current fix, is always accepted.
        if ((mLocation != null) && (new_location.getAccuracy() > mLocation.getAccuracy()) &&
                (System.currentTimeMillis() - mLocationSystemTime) < 1000 * 30) {
            Log.i("Location", "Location: no change");
            return;  // do not change to a less accurate location that is still valid
        }
        mLocation = new_location;
        mLocationSystemTime = System.currentTimeMillis();
        mLocationEnabled = true;

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {


    }

    protected void refreshGUI() {
    }

    protected void showErrorMessage() {
    }

    /**
     * Starts listening for location updates, asks the user to enable a location provider if that fails.
     *
     * @return true if listening was started
     */
    protected boolean initLocationManager() {
        // create a new location listener only if there is none
        if (mLocationListener == null) {
            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            mLocationListener = new CustomLocationListener(mLocationManager);
        }

        // On failure the dialog offers the location settings and false is returned, so
        // refreshLocationInfo starts no LocationTask.
        if (mLocationListener.startListening(this)) {
            return true;
        } else {
            showAskEnableLocationProviderDialog();
            return false;
        }
    }

    /**
     * Kept in a field so the loop is started at most once and can be cancelled on hide, pause or
     * view destruction.
     */
    private AsyncTask<Void, Void, Void> mMapViewUpdateHelperTask;

    private void startMapViewUpdaterTask() {
        // create a task that updates the map once in a while
        if (mMapViewUpdateHelperTask == null) {
            mMapViewUpdateHelperTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Sleeps 10 s, publishes, sleeps 10 s, so the map is refreshed about every
                        // 20 s; cancel(true) interrupts a sleep, and the InterruptedException ends
                        // the loop.
                        while (!isCancelled()) {
                            Thread.sleep(1000 * 10);
                            publishProgress(new Void[]{null});  // triggers onProgressUpdate on the UI thread
                            Thread.sleep(1000 * 10);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Void... values) {
                    super.onProgressUpdate(values);
                    // A progress update can still arrive after cancel; it is dropped here.
                    if (isCancelled()) return;

                    // nothing to do
                    if (mOSMView == null) return;

                    // update the map --> this is forced to run on the UI thread
                    Log.v("Map", "update map view");
                    mOSMView.getTileProvider().clearTileCache();
                    mOSMView.postInvalidate();
                }
            };
            AsyncUtil.execute(mMapViewUpdateHelperTask);
        }
    }

    protected void showAskEnableLocationProviderDialog() {
        Log.v("BaseMapFragment", "Create ask gps dialog");
        // Build an AlertDialog..
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false)
                .setMessage(R.string.ask_enable_gps)
                .setPositiveButton(R.string.ask_enable_gps_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the system screen for location sources.
                        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining leads to showErrorMessage through onGpsDisabled, which
                        // subclasses may override.
                        onGpsDisabled();
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void disableLocationManager() {
        if (mLocationListener != null) {
            mLocationListener.stopListening();
            // Nulling the listener makes the next initLocationManager create a fresh one and
            // silences the messages in checkCurrentLocation.
            mLocationListener = null;
        }
    }

    protected void onGpsDisabled() {
        // no location, show the error message
        showErrorMessage();
    }

    protected Location getCurrentLocation() {
        return mLocation;
    }

    private long mStartTime;

    /**
     * Spins without sleeping until a fix with accuracy of at most 100 exists or time ms have
     * passed, blocking the caller throughout; mLocation is returned either way and may be null or
     * less accurate.
     */
    protected Location getCurrentLocation(int time) {

        mStartTime = System.currentTimeMillis();
        long waitingTime = 0;
        while ((mLocation == null || (mLocation != null && mLocation.getAccuracy() > 100)) && waitingTime < time) {
            waitingTime = System.currentTimeMillis() - mStartTime;
        }

        return mLocation;
    }

    protected void checkCurrentLocation() {
        // check if the location we got is close to rnv
        // if not, we should warn the user
        Location center = new Location("RNV");
        center.setLatitude(49.4871708333333);
        center.setLongitude(8.4656558333333);

        // case distinction
        if (!mLocationAvailable) {
            // Each message is shown only while the listener still exists, so nothing appears after
            // disableLocationManager has run.
            if (mLocationListener != null) {
                showErrorMessage();
            }
        } else if (!GeoUtils.inArea(mLocation, center, 40000.0)) {
            // location doesn't seem to be near RNV
            if (mLocationListener != null) {
                showNotInRNVMessage();
            }
        } else {
            if (!mAccurateLocation && mLocationListener != null) {
                // got a location but it is not accurate enough
                String message = String.format(getString(R.string.msg_location_not_accurate), mLocation.getAccuracy());
                final CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(getActivity(), message);
                mDialogBuilder.showDialog();
            }

            // finally refresh GUI
            if (mLocationListener != null) {
                refreshGUI();
            }
        }
    }

    protected void showNotInRNVMessage() {
        showNoEntries(de.ixrolor.baselib.R.id.no_entries, getString(R.string.msg_location_not_in_rnv));
    }

    protected class LocationTask extends AsyncTask<Void, Void, Void> {

        public LocationTask() {
        }

        /**
         * runs on a background thread
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Blocks this background thread for up to 15000 ms while onLocationChanged may update
            // mLocation.
            getCurrentLocation(1000 * 15);

            if (mLocation != null) {
                mLocationAvailable = true;
                // An accuracy of exactly 100 ends the wait but does not count as accurate, so
                // checkCurrentLocation then shows the accuracy dialog; e.g. 80 is accurate, 100 or
                // 150 is not.
                if (mLocation.getAccuracy() < 100) {
                    mAccurateLocation = true;
                }
            }

            return null;
        }

        /**
         * called at the end of doInBackground
         * executed in the app's UI thread
         */
        @Override
        protected void onPostExecute(Void result) {
            Log.d("BaseMapFragment", "LocationTask.onPostExecute");
            super.onPostExecute(result);

            // Only a fragment still visible to the user reports location results.
            if (getIsVisibleToUser()) {
                checkCurrentLocation();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.d("BaseMapFragment", "LocationTask.onPreExecute");
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
