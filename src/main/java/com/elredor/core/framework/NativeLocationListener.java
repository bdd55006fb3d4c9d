package com.elredor.core.framework;

import android.location.Location;

import com.elredor.core.util.LocationListener;
import com.elredor.core.util.LocationManager;

public class NativeLocationListener implements LocationListener
{
	public void locationChanged(LocationManager locationManager, Location location)
	{
	}
}
