package com.elredor.core.util;

/**
 * Hears orientation changes: changing is sent before the change with the new orientation, and
 * changed after it with the old one.
 */
public interface OrientationListener
{
	/**
	 * During this call getCurrentOrientation still returns the old orientation.
	 */
	public void orientationChanging(OrientationManager orientationManager, int newOrientation);

	public void orientationChanged(OrientationManager orientationManager, int oldOrientation);
}
