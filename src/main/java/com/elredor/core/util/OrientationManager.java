/*
 * Tracks the activity's interface orientation, reading it from the context's configuration at init
 * and then from each configuration change it receives as an ActivityListener. When the orientation
 * differs, each listener first gets orientationChanging with the new value while
 * getCurrentOrientation still returns the old one; then the field is updated and each listener
 * gets orientationChanged with the old value. Listeners are kept in a list guarded by this
 * object's lock and copied before each round.
 */
package com.elredor.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Follows the interface orientation of the activity (Configuration.ORIENTATION_PORTRAIT or
 * ORIENTATION_LANDSCAPE) and tells its listeners when it changes.
 */
public class OrientationManager implements ActivityListener
{
	private ArrayList<OrientationListener> orientationListeners = new ArrayList<OrientationListener>();
	private boolean initialized = false;
	/**
	 * Stays ORIENTATION_UNDEFINED until init reads the real value; end keeps the last value.
	 */
	private int currentOrientation = Configuration.ORIENTATION_UNDEFINED;

	public void init(Context context)
	{
		if (context == null)
		{
			throw new NullPointerException("The given context cannot be null.");
		}

		if (this.initialized)
		{
			throw new IllegalStateException("Trying to initialize an already initialized orientation manager.");
		}

		this.currentOrientation = context.getResources().getConfiguration().orientation;
		this.initialized = true;
	}

	public void end()
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("Trying to end a non initialized orientation manager.");
		}

		this.initialized = false;
	}

	public void setContext(Context context)
	{
		if (context == null)
		{
			throw new NullPointerException("The given context cannot be null.");
		}

		if (!this.initialized)
		{
			throw new IllegalStateException("The orientation manager has not been initialized yet.");
		}
	}

	public int getCurrentOrientation()
	{
		return this.currentOrientation;
	}

	private synchronized OrientationListener[] toOrientationListenerArray()
	{
		return this.orientationListeners.toArray(new OrientationListener[this.orientationListeners.size()]);
	}

	public synchronized void addOrientationListener(OrientationListener orientationListener)
	{
		if (orientationListener == null)
		{
			throw new NullPointerException("The given orientation listener cannot be null.");
		}
		// Adding the same listener twice keeps one entry, so a single removal drops it.
		if (!this.orientationListeners.contains(orientationListener))
		{
			this.orientationListeners.add(orientationListener);
		}
	}

	public synchronized void removeOrientationListener(OrientationListener orientationListener)
	{
		this.orientationListeners.remove(orientationListener);
	}

	// ActivityListener implementation.
	public void onConfigurationChanged(Configuration newConfiguration)
	{
		int oldOrientation = this.currentOrientation;
		int newOrientation = newConfiguration.orientation;

		// A configuration change that keeps the orientation, such as a new locale, notifies
		// nobody.
		if (newOrientation == oldOrientation)
		{
			return;
		}

		// Iterating over a copy lets a listener add or remove listeners during its callback; the
		// second copy sees those changes.
		for (OrientationListener orientationListener : toOrientationListenerArray())
		{
			orientationListener.orientationChanging(this, newOrientation);
		}
		// Example: going from portrait to landscape, listeners hear changing(LANDSCAPE) while the
		// current orientation is PORTRAIT, then changed(PORTRAIT) once it is LANDSCAPE.
		this.currentOrientation = newOrientation;
		for (OrientationListener orientationListener : toOrientationListenerArray())
		{
			orientationListener.orientationChanged(this, oldOrientation);
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onStart()
	{
	}

	public void onRestart()
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onNewIntent(Intent intent)
	{
	}

	public void onLowMemory()
	{
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
	}
}
