package com.elredor.core.util;

public class StringUtils
{
	public static String stringWithData(byte[] data, String encoding)
	{
		return null;
	}

	public static String[] stringWithDataDetectEncoding(byte[] data)
	{
		return null;
	}
}
