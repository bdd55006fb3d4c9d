package com.elredor.core.util;

/**
 * Hears what happens to the surface of a GLSurfaceView beside the renderer calls.
 */
public interface GLSurfaceViewListener
{
	/**
	 * Told when the surface of the given view is destroyed.
	 */
	public void surfaceDestroyed(GLSurfaceView glSurfaceView);
}
