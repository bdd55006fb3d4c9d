package com.elredor.core.util;

/**
 * Forwards every activity callback to the registered activity listeners, in the order they were
 * added.
 */
public interface ActivityNotifier
{
	public void addActivityListener(ActivityListener activityListener);

	public void removeActivityListener(ActivityListener activityListener);

	/**
	 * Afterwards no callback is forwarded until a listener is added again.
	 */
	public void removeAllActivityListeners();
}
