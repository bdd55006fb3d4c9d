package com.elredor.core.util;

import android.graphics.Bitmap;

public class ImageUtils
{
	/**
	 * Copies the pixels of the given bitmap into RGBA bytes; a null bitmap gives null.
	 */
	public static ImageBytes fromBitmapToImageBytes(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] bytes = new byte[pixels.length * 4];
		for (int i = 0; i < pixels.length; i++)
		{
			// getPixels gives unpremultiplied ARGB ints, reordered here to RGBA. For example
			// 0x80FF0000 becomes the bytes FF, 00, 00, 80.
			bytes[i * 4] = (byte) (pixels[i] >> 16);
			bytes[i * 4 + 1] = (byte) (pixels[i] >> 8);
			bytes[i * 4 + 2] = (byte) pixels[i];
			bytes[i * 4 + 3] = (byte) (pixels[i] >>> 24);
		}
		return new ImageBytes(width, height, bytes);
	}
}
