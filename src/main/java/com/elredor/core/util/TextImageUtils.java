package com.elredor.core.util;

import android.content.Context;

public class TextImageUtils
{
	public static Dimension2D measureText(Context context, String text, String fontPath, int fontSize, int style)
	{
		return null;
	}

	public static float[] getFontMetrics(Context context, String fontPath, int fontSize, int style)
	{
		return null;
	}

	public static ImageBytes createTextBitmap(Context context, String text, String fontPath, float fontSize,
			int style, int alignment, int width, int height, float strokeWidth, int argbColor)
	{
		return null;
	}
}
