package com.elredor.core.framework;

import com.elredor.core.util.AccelerometerListener;
import com.elredor.core.util.AccelerometerManager;

/**
 * Bridges accelerometer readings to native code. Each reading is queued through
 * NativeApplication.processEvent.
 */
public class NativeAccelerometerListener implements AccelerometerListener
{
	/** The accelerations are in m/s^2 and the timestamp in nanoseconds, as the sensor gives them. */
	public void accelerationChanged(AccelerometerManager accelerometerManager, final float x, final float y, final float z, final long timestamp)
	{
		// The native call happens when the queued event runs, not on the thread that delivered the
		// reading. The event carries the values as they were read.
		NativeApplication.getInstance().processEvent(new Runnable() {
			@Override
			public void run() {
				nativeAccelerationChanged(x, y, z, timestamp);
			}
		});
	}

	private native void nativeAccelerationChanged(float x, float y, float z, long timestamp);
}
