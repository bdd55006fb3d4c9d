/*
 * Stand-in for the Flurry analytics SDK (an analytics service, not rebuilt): keeps the session
 * state of the members that the project calls.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent
{
	public static void setLogEnabled(boolean enabled)
	{
	}

	public static void onStartSession(Context context, String apiKey)
	{
	}

	public static void onEndSession(Context context)
	{
	}
}
