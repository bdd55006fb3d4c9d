/*
 * Stand-in for the old Crittercism SDK's internal settings class: the forum base URL and the
 * SDK's hidden-string lookup, which decodes nothing here.
 */
package crittercism.android;

public class a
{
	public static class c
	{
		public static String h = "";
	}

	public static String a(int index)
	{
		return "";
	}
}
