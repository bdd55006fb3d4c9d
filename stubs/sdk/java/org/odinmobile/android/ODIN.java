/*
 * Stand-in for the ODIN library (not served by any registry): ODIN-1 is the SHA-1 of the
 * device's ANDROID_ID, written as lowercase hexadecimal; null when the device has no ANDROID_ID.
 */
package org.odinmobile.android;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ODIN
{
	public static String getODIN1(Context context)
	{
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null)
			return null;
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("ISO-8859-1"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e)
		{
			return null;
		}
	}
}
