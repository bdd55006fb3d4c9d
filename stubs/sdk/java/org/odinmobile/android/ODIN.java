/*
 * Stand-in for the ODIN library (not served by any registry): ODIN-1 is the SHA-1 of the
 * device's ANDROID_ID.
 */
package org.odinmobile.android;

import android.content.Context;

public class ODIN
{
	public static String getODIN1(Context context)
	{
		return null;
	}
}
