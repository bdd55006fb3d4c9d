/*
 * Stand-in for the old Crittercism SDK (an analytics and crash-report service, not rebuilt): the
 * members that the project calls. init keeps the app id and the configuration; a() answers the
 * set-up agent, or null before init, with local facts only: the package name, whether an intent
 * can be handled, the app id (the forum's springboard id) and a device id made once and kept in
 * the shared preferences.
 */
package com.crittercism.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;

public class Crittercism
{
	/** The installer package of the Amazon app store. */
	private static final String AMAZON_INSTALLER = "com.amazon.venezia";

	private static Agent agent = null;

	private static JSONObject config = null;

	public static class Device
	{
		private final Context context;

		Device(Context context)
		{
			this.context = context;
		}

		/** The device id, made once and kept. */
		public String b()
		{
			SharedPreferences preferences = this.context.getSharedPreferences("crittercism", Context.MODE_PRIVATE);
			String deviceId = preferences.getString("deviceId", null);
			if (deviceId == null)
			{
				deviceId = UUID.randomUUID().toString();
				preferences.edit().putString("deviceId", deviceId).commit();
			}
			return deviceId;
		}
	}

	public static class Agent
	{
		private final Context context;
		private final String appId;

		Agent(Context context, String appId)
		{
			this.context = context;
			this.appId = appId;
		}

		/** The package id of the application. */
		public String q()
		{
			return this.context.getPackageName();
		}

		/** Whether an activity can handle the intent. */
		public boolean a(Intent intent)
		{
			return !this.context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
		}

		/** The app id, which is the forum's springboard id. */
		public String j()
		{
			return this.appId;
		}

		public Device l()
		{
			return new Device(this.context);
		}
	}

	/**
	 * The config is only stored; unlike the real SDK, this sets up no crash reporting.
	 */
	public static synchronized void init(Context context, String appId, JSONObject config)
	{
		Crittercism.config = config;
		agent = new Agent(context, appId);
	}

	/** Whether the application was installed from the Amazon app store. */
	public static boolean s()
	{
		Context context = agent.context;
		return AMAZON_INSTALLER.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
	}

	public static synchronized Agent a()
	{
		return agent;
	}
}
