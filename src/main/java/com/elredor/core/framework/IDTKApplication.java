package com.elredor.core.framework;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application class of the framework. It tells each registered application event listener when
 * the application is created, with the data registered for that listener, and when it is
 * destroyed. An application built on the framework registers its listeners, such as the analytics
 * services, before onCreate runs, for example in its constructor.
 */
public class IDTKApplication extends Application
{
	public static interface ApplicationEventListener
	{
		public void onAppCreated(Application application, HashMap<String, Object> data);

		public void onAppDestroyed();
	}

	private ArrayList<ApplicationEventListener> applicationEventListeners = new ArrayList<ApplicationEventListener>();

	/**
	 * This list runs parallel to the listeners: index i holds the data of listener i. Both grow
	 * together and never shrink, so the indexes stay aligned. The data may be null.
	 */
	private ArrayList<HashMap<String, Object>> applicationEventListenersData = new ArrayList<HashMap<String, Object>>();

	/**
	 * Registers the listener with the data that it receives in onAppCreated. A listener registered
	 * again keeps its first data.
	 */
	public synchronized void addApplicationEventListener(ApplicationEventListener applicationEventListener,
			HashMap<String, Object> data)
	{
		if (applicationEventListener == null)
		{
			throw new NullPointerException("The given application event listener cannot be null.");
		}

		// A duplicate is dropped before either list grows, so the two lists keep the same length.
		if (!this.applicationEventListeners.contains(applicationEventListener))
		{
			this.applicationEventListeners.add(applicationEventListener);
			this.applicationEventListenersData.add(data);
		}
	}

	/**
	 * The callbacks work on a copy, so a listener can register another during a callback without
	 * disturbing the loop.
	 */
	private synchronized ApplicationEventListener[] toApplicationEventListenerArray()
	{
		return this.applicationEventListeners.toArray(new ApplicationEventListener[this.applicationEventListeners.size()]);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		ApplicationEventListener[] applicationEventListenerArray = toApplicationEventListenerArray();
		for (int i = 0; i < applicationEventListenerArray.length; i++)
		{
			applicationEventListenerArray[i].onAppCreated(this, this.applicationEventListenersData.get(i));
		}
	}

	@Override
	public void onTerminate()
	{
		// Android calls onTerminate only in emulated processes, so on a device listeners should
		// not rely on onAppDestroyed.
		for (ApplicationEventListener applicationEventListener : toApplicationEventListenerArray())
		{
			applicationEventListener.onAppDestroyed();
		}

		super.onTerminate();
	}
}
