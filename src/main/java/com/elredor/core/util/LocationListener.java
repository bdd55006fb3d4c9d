package com.elredor.core.util;

import android.location.Location;

/**
 * Hears the location updates of a LocationManager.
 */
public interface LocationListener
{
	/**
	 * Called on the main thread for each update from any provider.
	 */
	public void locationChanged(LocationManager locationManager, Location location);
}
