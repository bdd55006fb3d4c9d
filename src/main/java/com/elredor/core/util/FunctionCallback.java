package com.elredor.core.util;

/**
 * Receives the result of an asynchronous function invocation.
 */
public interface FunctionCallback
{
	/**
	 * result is untyped; the receiver casts it to what the function gives.
	 */
	public void invoked(Object result);
}
