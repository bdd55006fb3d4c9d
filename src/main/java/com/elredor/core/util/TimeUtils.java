package com.elredor.core.util;

public class TimeUtils
{
	/**
	 * Converts seconds to nanoseconds, rounded to the nearest nanosecond.
	 */
	public static long fromSecondsToNanoseconds(double seconds)
	{
		// For example, 1.5 seconds gives 1500000000. Beyond about 9.2e9 seconds the result
		// saturates at Long.MAX_VALUE.
		return Math.round(seconds * 1000000000.0d);
	}
}
