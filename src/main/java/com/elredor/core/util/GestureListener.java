package com.elredor.core.util;

import android.view.View;

/**
 * Hears the taps made on a view.
 */
public interface GestureListener
{
	/**
	 * The view is the one tapped; x and y place the tap.
	 */
	public void singleTap(View view, float x, float y);

	public void doubleTap(View view, float x, float y);
}
