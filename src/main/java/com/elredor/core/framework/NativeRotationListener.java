package com.elredor.core.framework;

import com.elredor.core.util.RotationListener;
import com.elredor.core.util.RotationManagerSensorFusion;

public class NativeRotationListener implements RotationListener
{
	public void rotationChanged(RotationManagerSensorFusion rotationManager, float azimuth, float pitch, float roll, long timestamp)
	{
	}
}
