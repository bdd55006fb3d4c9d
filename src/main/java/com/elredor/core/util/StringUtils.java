package com.elredor.core.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Turns data into text.
 */
public class StringUtils
{
	/**
	 * Decodes the data with the given encoding.
	 * 
	 * @return the text, or null if the encoding cannot be used.
	 */
	public static String stringWithData(byte[] data, String encoding)
	{
		try
		{
			// Null data throws NullPointerException, and this catch turns that into null as well.
			return new String(data, encoding);
		}
		catch (Exception e)
		{
			// An unknown or illegal charset name
			return null;
		}
	}

	/**
	 * Decodes the data with the encoding detected from it: a byte order mark, else UTF-8 if the
	 * data is valid UTF-8, else ISO-8859-1.
	 * 
	 * @return the text and the name of the encoding.
	 */
	public static String[] stringWithDataDetectEncoding(byte[] data)
	{
		// The byte order mark is left out of the text. For example, EF BB BF followed by 41 gives
		// "A".
		if (startsWith(data, 0xEF, 0xBB, 0xBF))
		{
			return new String[] { new String(data, 3, data.length - 3, Charset.forName("UTF-8")), "UTF-8" };
		}
		if (startsWith(data, 0xFE, 0xFF))
		{
			return new String[] { new String(data, 2, data.length - 2, Charset.forName("UTF-16BE")), "UTF-16BE" };
		}
		if (startsWith(data, 0xFF, 0xFE))
		{
			return new String[] { new String(data, 2, data.length - 2, Charset.forName("UTF-16LE")), "UTF-16LE" };
		}
		try
		{
			// REPORT makes a malformed byte throw instead of becoming U+FFFD, and that throw
			// triggers the fallback below.
			String text = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
			return new String[] { text, "UTF-8" };
		}
		catch (CharacterCodingException e)
		{
			// ISO-8859-1 maps every byte to one character, so this never fails. For example, 0xE9
			// becomes é.
			return new String[] { new String(data, Charset.forName("ISO-8859-1")), "ISO-8859-1" };
		}
	}

	private static boolean startsWith(byte[] data, int... prefix)
	{
		if (data.length < prefix.length)
		{
			return false;
		}
		for (int i = 0; i < prefix.length; i++)
		{
			// Masking turns the signed byte into 0..255. For example, (byte) 0xEF is -17, and
			// masked it is 239.
			if ((data[i] & 0xFF) != prefix[i])
			{
				return false;
			}
		}
		return true;
	}
}
