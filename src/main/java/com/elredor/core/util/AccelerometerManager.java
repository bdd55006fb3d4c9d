package com.elredor.core.util;

import android.content.Context;

public class AccelerometerManager
{
	public void init(Context context)
	{
	}

	public void end()
	{
	}

	public void setContext(Context context)
	{
	}

	public void addAccelerometerListener(AccelerometerListener listener)
	{
	}

	public void removeAccelerometerListener(AccelerometerListener listener)
	{
	}
}
