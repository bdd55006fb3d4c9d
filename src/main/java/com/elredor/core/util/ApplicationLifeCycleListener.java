/*
 * Declares fifteen callbacks: launch and finish, suspension and activation in two steps each,
 * ticks, orientation and size changes, activity results, and touches. Single touches give one id
 * and position, while moves and cancellations give parallel id and coordinate arrays. The
 * orientation callback before the change receives the new orientation, and the one after it
 * receives the old one.
 */
package com.elredor.core.util;

import android.content.Intent;

/**
 * Hears the application events after the native side has received them.
 */
public interface ApplicationLifeCycleListener
{
	public void applicationLaunched(int width, int height);

	public void applicationFinished();

	public void applicationSuspending();

	public void applicationSuspended();

	public void applicationActivatingFromSuspension();

	public void applicationActivated();

	public void applicationTick();

	public void applicationOrientationChanging(int newOrientation);

	public void applicationOrientationChanged(int oldOrientation);

	public void applicationHandleContent(int requestCode, int resultCode, Intent data);

	public void applicationResized(int width, int height);

	public void applicationTouchBegins(int id, float x, float y);

	public void applicationTouchesMoved(int[] ids, float[] xs, float[] ys);

	public void applicationTouchEnds(int id, float x, float y);

	public void applicationTouchesCancelled(int[] ids, float[] xs, float[] ys);
}
