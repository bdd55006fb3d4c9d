package com.elredor.core.util;

/**
 * A width and a height.
 */
public class Dimension2D
{
	/**
	 * Public and mutable; the class fixes no unit or range.
	 */
	public float width;
	public float height;

	public Dimension2D(float width, float height)
	{
		this.width = width;
		this.height = height;
	}
}
