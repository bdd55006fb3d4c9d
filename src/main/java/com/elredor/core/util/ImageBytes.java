package com.elredor.core.util;

/**
 * The pixels of an image as RGBA bytes, row after row, with its width and height.
 */
public class ImageBytes
{
	public int width;
	public int height;
	/**
	 * When built by ImageUtils, this holds width * height * 4 bytes.
	 */
	public byte[] bytes;

	public ImageBytes(int width, int height, byte[] bytes)
	{
		this.width = width;
		this.height = height;
		this.bytes = bytes;
	}
}
