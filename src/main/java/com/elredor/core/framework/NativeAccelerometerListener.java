package com.elredor.core.framework;

import com.elredor.core.util.AccelerometerListener;
import com.elredor.core.util.AccelerometerManager;

public class NativeAccelerometerListener implements AccelerometerListener
{
	public void accelerationChanged(AccelerometerManager accelerometerManager, float x, float y, float z, long timestamp)
	{
	}
}
