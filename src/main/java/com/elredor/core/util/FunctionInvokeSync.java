package com.elredor.core.util;

/**
 * A synchronous invocation, run by FunctionInvokeSyncInProcessEvent on the event path.
 */
public interface FunctionInvokeSync
{
	/**
	 * May run on the GL thread itself, so it must not wait for another queued event.
	 */
	public Object invokeSync(Object[] arguments);
}
