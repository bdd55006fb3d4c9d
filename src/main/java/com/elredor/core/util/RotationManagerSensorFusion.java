package com.elredor.core.util;

import android.content.Context;

public class RotationManagerSensorFusion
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

	public void addRotationListener(RotationListener listener)
	{
	}

	public void removeRotationListener(RotationListener listener)
	{
	}
}
