/*
 * Stand-in for the old Crittercism SDK's internal class: the forum base URL, a setting (the
 * system property crittercism.forum.url) that points at this machine, and the SDK's hidden-string
 * lookup, which decodes nothing here and answers an empty string.
 */
package crittercism.android;

public class a
{
	public static class c
	{
		public static String h = System.getProperty("crittercism.forum.url", "http://localhost:8080/forum");
	}

	public static String a(int index)
	{
		return "";
	}
}
