/*
 * Stand-in for the old Crittercism SDK (an analytics service, not rebuilt): the members that the
 * project calls.
 */
package com.crittercism.app;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class Crittercism
{
	public static class Device
	{
		public String b()
		{
			return null;
		}
	}

	public static class Agent
	{
		public String q()
		{
			return null;
		}

		public boolean a(Intent intent)
		{
			return false;
		}

		public String j()
		{
			return null;
		}

		public Device l()
		{
			return null;
		}
	}

	public static void init(Context context, String appId, JSONObject config)
	{
	}

	public static boolean s()
	{
		return false;
	}

	public static Agent a()
	{
		return null;
	}
}
