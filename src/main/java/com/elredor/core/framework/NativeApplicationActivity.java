/*
 * Hosts the engine in one activity. onCreate loads the native library, installs a touch-handling
 * layout as the content view, hands both to NativeApplication.init, and then adds the
 * application's GL surface view to that layout when there is one. Lifecycle, configuration,
 * result, intent, memory and focus callbacks reach the registered ActivityListener objects after
 * the superclass call. onDestroy instead notifies them first, then ends and releases the
 * application, but only if this activity is the one it holds. The listener list is guarded by the
 * object's lock, and each notification loops over a snapshot copy.
 */
package com.elredor.core.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elredor.core.util.ActivityListener;
import com.elredor.core.util.ActivityNotifier;
import com.elredor.core.util.TouchEventsHandlingLayout;

import java.util.ArrayList;

/**
 * The activity that starts the framework: it loads the engine's library named by the
 * "android.app.lib_name" meta-data of the activity, if any, builds the layout, initializes the
 * NativeApplication and forwards every activity callback to the activity listeners.
 */
public class NativeApplicationActivity extends Activity implements ActivityNotifier
{
	private ArrayList<ActivityListener> activityListeners = new ArrayList<ActivityListener>();

	/**
	 * Copies under the lock so that a listener may add or remove listeners while it is being
	 * notified, and another thread's changes cannot break the loop. A listener removed in the
	 * middle of a loop still gets the current callback.
	 */
	private synchronized ActivityListener[] toActivityListenerArray()
	{
		return this.activityListeners.toArray(new ActivityListener[this.activityListeners.size()]);
	}

	public synchronized void addActivityListener(ActivityListener activityListener)
	{
		if (activityListener == null)
			throw new NullPointerException("The given activity listener cannot be null.");
		// A listener added twice is kept once, so it hears each callback once.
		if (!this.activityListeners.contains(activityListener))
			this.activityListeners.add(activityListener);
	}

	public synchronized void removeActivityListener(ActivityListener activityListener)
	{
		this.activityListeners.remove(activityListener);
	}

	public synchronized void removeAllActivityListeners()
	{
		this.activityListeners.clear();
	}

	private void loadNativeLibrary()
	{
		try
		{
			ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
			// Without meta-data, or without the lib_name entry, nothing is loaded; a
			// NameNotFoundException for this component is caught and ignored as well.
			if (activityInfo.metaData != null && activityInfo.metaData.getString("android.app.lib_name") != null)
			{
				System.loadLibrary(activityInfo.metaData.getString("android.app.lib_name"));
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
	}

	/**
	 * Allows or disables the device's auto lock while this activity is shown.
	 */
	public void setAutoLockEnabled(boolean enabled)
	{
		// Enabled clears FLAG_KEEP_SCREEN_ON, so the system may turn the screen off again;
		// disabled sets it, which keeps the screen on only while this window is visible.
		if (enabled)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Loaded before init, so the engine's native methods can be resolved when the application
		// first calls them.
		loadNativeLibrary();

		TouchEventsHandlingLayout layout = new TouchEventsHandlingLayout(this);
		setContentView(layout);

		// init forwards onCreate to the lifecycle manager itself, so it is not forwarded here.
		NativeApplication application = NativeApplication.getInstance();
		application.init(this, this, layout, null, savedInstanceState);

		// A null surface view leaves the layout without a drawing surface; otherwise the view
		// fills the whole layout.
		if (application.getGLSurfaceView() != null)
		{
			layout.addView(application.getGLSurfaceView(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		for (ActivityListener activityListener : toActivityListenerArray())
			activityListener.onStart();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		for (ActivityListener activityListener : toActivityListenerArray())
			activityListener.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (ActivityListener activityListener : toActivityListenerArray())
			activityListener.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		for (ActivityListener activityListener : toActivityListenerArray())
			activityListener.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		for (ActivityListener activityListener : toActivityListenerArray())
			activityListener.onStop();
	}

	/**
	 * The engine hears onDestroy before the application is ended, since ending drops every
	 * activity listener.
	 */
	@Override
	protected void onDestroy()
	{
		for (ActivityListener activityListener : toActivityListenerArray())
			activityListener.onDestroy();

		NativeApplication application = NativeApplication.getInstance();
		// When the application is not initialized, or it holds another activity, destroying this
		// one leaves it running and does not release the shared instance.
		if (application.isInitialized() && application.getActivity() == this)
		{
			application.end();
			NativeApplication.releaseInstance();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration)
	{
		super.onConfigurationChanged(newConfiguration);
		for (ActivityListener activityListener : toActivityListenerArray())
			activityListener.onConfigurationChanged(newConfiguration);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		for (ActivityListener activityListener : toActivityListenerArray())
			activityListener.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		for (ActivityListener activityListener : toActivityListenerArray())
			activityListener.onNewIntent(intent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		for (ActivityListener activityListener : toActivityListenerArray())
			activityListener.onLowMemory();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		for (ActivityListener activityListener : toActivityListenerArray())
			activityListener.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The engine is asked first; when it does not consume the key, the activity goes back.
	 */
	@Override
	public void onBackPressed()
	{
		// Called directly on the UI thread rather than queued through processEvent, because its
		// boolean answer is needed at once to decide whether the activity goes back.
		if (!NativeApplication.getInstance().nativeBackPressed())
		{
			super.onBackPressed();
		}
	}
}
