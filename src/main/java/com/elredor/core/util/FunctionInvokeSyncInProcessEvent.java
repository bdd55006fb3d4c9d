package com.elredor.core.util;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.util.Condition.Timed_out;
import com.elredor.core.util.Log.LogLevel;

/**
 * Runs a synchronous invocation on the event-processing path and waits for its result.
 */
public class FunctionInvokeSyncInProcessEvent
{
	private final FunctionInvokeSync invoker;
	private final Object[] arguments;
	/**
	 * Never reset: use one instance per invocation, or a second call returns the first result at
	 * once.
	 */
	private final Condition condition = new Condition(false);
	private Object result = null;

	public FunctionInvokeSyncInProcessEvent(FunctionInvokeSync invoker, Object[] arguments)
	{
		this.invoker = invoker;
		this.arguments = arguments;
	}

	/**
	 * Sends the invocation through NativeApplication.processEvent and returns its result once it has
	 * run, or null if it did not run within 5 seconds.
	 */
	public Object invokeSync()
	{
		// The GL thread runs the event queue: an event queued from it would wait for this call to
		// return, so it is already on the event path and runs the invocation itself.
		if (Thread.currentThread().getName().startsWith("GLThread"))
		{
			return this.invoker.invokeSync(this.arguments);
		}

		// processEvent may run the event at once on this thread, before the wait starts; the
		// condition stays true, so the wait then returns at once.
		NativeApplication.getInstance().processEvent(new Runnable()
		{
			public void run()
			{
				// Written on the event thread; set_true and wait_for_true share the condition's
				// lock, so the waiting thread sees it.
				result = invoker.invokeSync(arguments);
				condition.set_true();
			}
		});

		try
		{
			this.condition.wait_for_true(5000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (Timed_out e)
		{
			Log.log(LogLevel.IDTK_LOG_ERROR, "A synchronous function invocation took more than 5 secs to complete.");
		}

		// null after a timeout, though the invocation may still run and set result later.
		return this.result;
	}
}
