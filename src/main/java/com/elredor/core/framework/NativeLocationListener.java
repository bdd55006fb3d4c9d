package com.elredor.core.framework;

import android.location.Location;

import com.elredor.core.util.LocationListener;
import com.elredor.core.util.LocationManager;

/**
 * Bridges location updates to native code. Each update is queued through
 * NativeApplication.processEvent with the values read when it arrives.
 */
public class NativeLocationListener implements LocationListener
{
	/**
	 * Latitude and longitude are in degrees, altitude in meters (0 when unknown), accuracy in
	 * meters (0 when unknown) and the time in milliseconds since 1970.
	 */
	public void locationChanged(LocationManager locationManager, Location location)
	{
		// The values are copied now, so the queued event does not depend on the Location object
		// when it runs later.
		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();
		final double altitude = location.getAltitude();
		final float accuracy = location.getAccuracy();
		final long time = location.getTime();
		NativeApplication.getInstance().processEvent(new Runnable() {
			@Override
			public void run() {
				nativeLocationChanged(latitude, longitude, altitude, accuracy, time);
			}
		});
	}

	private native void nativeLocationChanged(double latitude, double longitude, double altitude, float accuracy, long time);
}
