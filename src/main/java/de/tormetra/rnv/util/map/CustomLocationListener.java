/*
 * Registers itself with a LocationManager for every enabled provider except the passive one and
 * forwards each location fix to a single listener supplied by the caller. startListening stores
 * that listener and subscribes; stopListening clears it and unsubscribes, after which fixes are no
 * longer forwarded. Provider enable, disable and status callbacks are ignored.
 */
package de.tormetra.rnv.util.map;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.LogUtil;

import java.util.List;

public class CustomLocationListener implements LocationListener
{
	private LocationListener		mListener		= null;
	private LocationManager			mLocationManager;

	public CustomLocationListener(LocationManager pLocationManager) {
		mLocationManager = pLocationManager;
	}

	public boolean startListening(LocationListener pListener)
	{
		// Zero minTime and minDistance ask each provider for updates as often as it delivers them.
		return startListening(pListener, 0, 0);
	}

	public boolean startListening(LocationListener pListener, long minTime, float minDistance)
	{
		mListener = pListener;
		List<String> enabledProviders = null;
		boolean returnValue = false;

		enabledProviders = mLocationManager.getProviders(true);
		// With no enabled providers nothing is registered and false is returned, though the
		// listener has already been stored.
		if (enabledProviders == null || enabledProviders.size() == 0)
		{
			return false;
		}

		for (String providerCode : enabledProviders)
		{
			// The passive provider is skipped; only providers enabled at the moment of this call
			// are subscribed.
			if (!providerCode.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER))
			{
				try {
					LogUtil.log("Location", "Enable location provider " + providerCode);
					mLocationManager.requestLocationUpdates(providerCode, minTime, minDistance, this);
				}catch (IllegalArgumentException e) {
					LogUtil.log("Location", "Bug?!", e);
				}
				// returnValue becomes true as soon as any non-passive provider is reached, whether
				// or not its request succeeded.
				returnValue = true;
			}
		}

		return returnValue;
	}

	public void stopListening()
	{
		mListener = null;
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// After stopListening has cleared the listener, a late fix is only logged, not forwarded.
		if (mListener != null)
		{
			mListener.onLocationChanged(location);
		}

		Log.i("OnLocationChanged", "LocationChanged:" + (location != null));
	}

	@Override
	public void onProviderDisabled(String provider)
	{

	}

	@Override
	public void onProviderEnabled(String provider)
	{

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{

	}
}
