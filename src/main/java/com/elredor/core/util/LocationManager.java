package com.elredor.core.util;

import android.app.Activity;

public class LocationManager
{
	public void init(Activity activity)
	{
	}

	public void end()
	{
	}

	public void setActivity(Activity activity)
	{
	}

	public void addLocationListener(LocationListener listener)
	{
	}

	public void removeLocationListener(LocationListener listener)
	{
	}
}
