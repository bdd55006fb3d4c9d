/*
 * Stand-in for the Flurry analytics SDK (an analytics service, not rebuilt): the members that the
 * project calls, keeping the session state; the session's key and context are logged when logging
 * is enabled.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent
{
	private static boolean logEnabled = true;

	private static String sessionKey = null;

	public static synchronized void setLogEnabled(boolean enabled)
	{
		logEnabled = enabled;
	}

	public static synchronized void onStartSession(Context context, String apiKey)
	{
		// Only keeps the key; real Flurry reports sessions to its servers.
		sessionKey = apiKey;
		if (logEnabled)
		{
			Log.i("FlurryAgent", "Session started with key " + apiKey + " for " + context.getPackageName());
		}
	}

	public static synchronized void onEndSession(Context context)
	{
		sessionKey = null;
		if (logEnabled)
		{
			Log.i("FlurryAgent", "Session ended for " + context.getPackageName());
		}
	}
}
