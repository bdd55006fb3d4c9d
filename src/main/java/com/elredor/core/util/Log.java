package com.elredor.core.util;

/**
 * Writes the framework's messages to the platform log at their level. A null message is logged as
 * "null".
 */
public class Log
{
	public enum LogLevel
	{
		IDTK_LOG_DEBUG, IDTK_LOG_INFO, IDTK_LOG_WARNING, IDTK_LOG_ERROR
	}

	private static final String TAG = "IDTK";

	public static void log(LogLevel level, String message)
	{
		// With a null throwable only the message is logged.
		log(level, message, null);
	}

	public static void log(LogLevel level, String message, Throwable throwable)
	{
		String text = String.valueOf(message);
		// A null level throws NullPointerException at this switch.
		switch (level)
		{
		case IDTK_LOG_DEBUG:
			android.util.Log.d(TAG, text, throwable);
			break;
		case IDTK_LOG_INFO:
			android.util.Log.i(TAG, text, throwable);
			break;
		case IDTK_LOG_WARNING:
			android.util.Log.w(TAG, text, throwable);
			break;
		// IDTK_LOG_ERROR, and any level added after it, goes to the error log.
		default:
			android.util.Log.e(TAG, text, throwable);
			break;
		}
	}
}
