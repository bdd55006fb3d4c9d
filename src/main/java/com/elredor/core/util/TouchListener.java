package com.elredor.core.util;

import android.view.View;

/**
 * Hears the touches of a view: one pointer when it goes down or up, every pointer when they move
 * or are cancelled.
 */
public interface TouchListener
{
	public void touchBegins(View source, int id, float x, float y);

	/**
	 * The ids, xs and ys arrays are read in parallel, with one entry per pointer.
	 */
	public void touchesMoved(View source, int[] ids, float[] xs, float[] ys);

	public void touchEnds(View source, int id, float x, float y);

	public void touchesCancelled(View source, int[] ids, float[] xs, float[] ys);
}
