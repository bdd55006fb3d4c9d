/*
 * Stand-in for the OpenUDID library (not served by any registry): the members that the project
 * calls, keeping one random id per installation in shared preferences.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager
{
	private static final String PREFERENCES = "openudid_prefs";
	private static final String KEY = "openudid";

	private static String openUDID = null;

	/** Reads the id kept in the shared preferences, making and keeping a new one the first time. */
	public static synchronized void sync(Context context)
	{
		// Kept per app, unlike OpenUDID, which shares ids across apps.
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String id = preferences.getString(KEY, null);
		if (id == null)
		{
			id = String.format("%016x", new SecureRandom().nextLong());
			preferences.edit().putString(KEY, id).commit();
		}
		openUDID = id;
	}

	public static synchronized boolean isInitialized()
	{
		return openUDID != null;
	}

	public static synchronized String getOpenUDID()
	{
		return openUDID;
	}
}
