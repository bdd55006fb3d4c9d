package com.elredor.core.framework;

import com.elredor.core.util.RotationListener;
import com.elredor.core.util.RotationManagerSensorFusion;

/**
 * Bridges the device rotation to native code. Each rotation is queued through
 * NativeApplication.processEvent.
 */
public class NativeRotationListener implements RotationListener
{
	/** The angles are in radians and the timestamp in nanoseconds, as the sensors give them. */
	public void rotationChanged(RotationManagerSensorFusion rotationManager, final float azimuth, final float pitch, final float roll, final long timestamp)
	{
		// The native call happens when the queued event runs. The event carries the values as they
		// were read.
		NativeApplication.getInstance().processEvent(new Runnable() {
			@Override
			public void run() {
				nativeRotationChanged(azimuth, pitch, roll, timestamp);
			}
		});
	}

	private native void nativeRotationChanged(float azimuth, float pitch, float roll, long timestamp);
}
