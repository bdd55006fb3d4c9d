package com.elredor.core.util;

/**
 * Hears the accelerations measured by an AccelerometerManager, in m/s^2.
 */
public interface AccelerometerListener
{
	/**
	 * x, y and z are the sensor's values 0 to 2; timestamp is in nanoseconds.
	 */
	public void accelerationChanged(AccelerometerManager accelerometerManager, float x, float y, float z, long timestamp);
}
