package com.elredor.core.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Follows the device location through the platform location service and tells its listeners of
 * every update. Updates are requested from the providers while the manager is initialized
 * and has listeners, and removed when the last listener goes, at end and before a new activity is
 * set.
 */
public class LocationManager
{
	/**
	 * Guarded by this object's monitor. Listeners are called on a copy, so they can add or remove
	 * themselves during a call.
	 */
	private ArrayList<LocationListener> locationListeners = new ArrayList<LocationListener>();
	private android.location.LocationManager platformLocationManager = null;
	private boolean initialized = false;
	private boolean updating = false;

	private android.location.LocationListener platformLocationListener = new android.location.LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			// Runs on the main looper. It works on a snapshot, so a listener removed during this
			// loop still gets this update.
			for (LocationListener locationListener : toLocationListenerArray())
			{
				locationListener.locationChanged(LocationManager.this, location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onProviderDisabled(String provider)
		{
		}
	};

	public void init(Activity activity)
	{
		if (activity == null)
		{
			throw new NullPointerException("The given activity cannot be null.");
		}

		if (this.initialized)
		{
			throw new IllegalStateException("Trying to initialize an already initialized location manager.");
		}

		this.platformLocationManager = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		this.initialized = true;
		// Updates start here only if listeners were added before init.
		this.startUpdates();
	}

	public void end()
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("Trying to end a non initialized location manager.");
		}

		// Updates must stop before the platform manager is dropped, because stopUpdates goes
		// through it.
		this.stopUpdates();
		this.platformLocationManager = null;
		this.initialized = false;
	}

	public void setActivity(Activity activity)
	{
		if (activity == null)
		{
			throw new NullPointerException("The given activity cannot be null.");
		}

		if (!this.initialized)
		{
			throw new IllegalStateException("The location manager has not been initialized yet.");
		}

		// The updates move to the location service of the new activity.
		this.stopUpdates();
		this.platformLocationManager = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		this.startUpdates();
	}

	private synchronized LocationListener[] toLocationListenerArray()
	{
		return this.locationListeners.toArray(new LocationListener[this.locationListeners.size()]);
	}

	public synchronized void addLocationListener(LocationListener locationListener)
	{
		if (locationListener == null)
		{
			throw new NullPointerException("The given location listener cannot be null.");
		}
		if (!this.locationListeners.contains(locationListener))
		{
			this.locationListeners.add(locationListener);
		}
		// Each add retries the request. After a refused permission, a later add therefore asks
		// again.
		this.startUpdates();
	}

	public synchronized void removeLocationListener(LocationListener locationListener)
	{
		// Removing a listener that is not there still stops the updates when the list is empty.
		this.locationListeners.remove(locationListener);
		if (this.locationListeners.isEmpty())
		{
			this.stopUpdates();
		}
	}

	/**
	 * Requests updates from every provider but the passive one, which only repeats the others. A
	 * provider that is disabled now gives updates once the user enables it. Without the location
	 * permission nothing is requested and that is logged.
	 */
	private synchronized void startUpdates()
	{
		if (!this.initialized || this.updating || this.locationListeners.isEmpty())
		{
			return;
		}

		try
		{
			for (String provider : this.platformLocationManager.getAllProviders())
			{
				if (!android.location.LocationManager.PASSIVE_PROVIDER.equals(provider))
				{
					// A minimum time and distance of zero ask for every fix the provider gives.
					this.platformLocationManager.requestLocationUpdates(provider, 0, 0, this.platformLocationListener, Looper.getMainLooper());
				}
			}
			this.updating = true;
		}
		catch (SecurityException e)
		{
			Log.log(Log.LogLevel.IDTK_LOG_WARNING, "No permission to request location updates: " + e.getMessage());
		}
	}

	private synchronized void stopUpdates()
	{
		if (this.updating)
		{
			// One call removes the listener from every provider it was registered with.
			this.platformLocationManager.removeUpdates(this.platformLocationListener);
			this.updating = false;
		}
	}
}
