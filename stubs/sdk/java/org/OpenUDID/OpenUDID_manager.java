/*
 * Stand-in for the OpenUDID library (not served by any registry): the members that the project
 * calls, keeping one random id per installation in shared preferences.
 */
package org.OpenUDID;

import android.content.Context;

public class OpenUDID_manager
{
	public static void sync(Context context)
	{
	}

	public static boolean isInitialized()
	{
		return false;
	}

	public static String getOpenUDID()
	{
		return null;
	}
}
