package com.elredor.core.util;

/**
 * Hears the device rotation computed by a RotationManagerSensorFusion: azimuth, pitch and roll in
 * radians, as SensorManager.getOrientation gives them.
 */
public interface RotationListener
{
	/**
	 * The timestamp is the one of the SensorEvent that triggered the update, in nanoseconds.
	 */
	public void rotationChanged(RotationManagerSensorFusion rotationManager, float azimuth, float pitch, float roll, long timestamp);
}
