package com.elredor.core.util;

/**
 * Hears the device rotation computed by a RotationManagerSensorFusion.
 */
public interface RotationListener
{
	public void rotationChanged(RotationManagerSensorFusion rotationManager, float azimuth, float pitch, float roll, long timestamp);
}
