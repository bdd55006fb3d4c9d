package com.elredor.core.framework;

/**
 * A service with a native side, found there through its pointer.
 */
public interface NativeService
{
	/**
	 * Java only carries this value and hands it back to native code.
	 */
	public long getNativeServicePointer();
}
