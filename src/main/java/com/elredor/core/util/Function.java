package com.elredor.core.util;

/**
 * A function that can be invoked synchronously, returning its result, or asynchronously, handing
 * its result to a callback.
 */
public interface Function
{
	/**
	 * The arguments and result are untyped; each implementation sets what they hold.
	 */
	public Object invokeSync(Object[] arguments);

	public void invokeAsync(Object[] arguments, FunctionCallback callback);
}
