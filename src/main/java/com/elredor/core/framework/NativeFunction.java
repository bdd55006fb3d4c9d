/*
 * Wraps either a native function pointer or a Java Function behind the Function interface; each
 * private constructor sets exactly one and rejects a 0 pointer or a null function. Synchronous
 * calls go through FunctionInvokeSyncInProcessEvent with an inner invoker that chooses the path,
 * asynchronous calls are posted through processEvent, and finalize releases a native pointer.
 */
package com.elredor.core.framework;

import com.elredor.core.util.Function;
import com.elredor.core.util.FunctionCallback;
import com.elredor.core.util.FunctionInvokeSync;
import com.elredor.core.util.FunctionInvokeSyncInProcessEvent;

public class NativeFunction implements Function
{	
	/**
	 * Nonzero only for pointer-backed instances; Java-backed instances keep 0, which is the value
	 * invokeAsync and finalize test.
	 */
	private long nativeFunctionPointer = 0;
	private Function function = null;
	
	/**
	 * Chooses between native and Java by testing function for null, whereas invokeAsync tests the
	 * pointer; the constructors guarantee the two tests agree.
	 */
	private FunctionInvokeSync functionInvokeSync = new FunctionInvokeSync() {
		@Override
		public Object invokeSync(Object[] arguments) {
			return function == null ? nativeInvokeSync(nativeFunctionPointer, arguments) : function.invokeSync(arguments);
		}
	};
	
	private NativeFunction(long nativeFunctionPointer)
	{
		super();
		if (nativeFunctionPointer == 0)
		{
			throw new IllegalArgumentException("The given native function pointer cannot be 0.");
		}
		else
			this.nativeFunctionPointer = nativeFunctionPointer;
	}

	private NativeFunction(Function function)
	{
		super();
		if (function == null)
		{
			throw new NullPointerException("The given function reference cannot be null.");
		}
		else
			this.function = function;
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		// Java-backed instances keep pointer 0, so nothing native is released for them.
		if (nativeFunctionPointer != 0)	
			nativeDestroy(nativeFunctionPointer);
	}
	
	private static NativeFunction create(long nativeFunctionPointer)
	{
		return new NativeFunction(nativeFunctionPointer);
	}

	public static NativeFunction create(Function function)
	{
		return new NativeFunction(function);
	}

	@Override
	public Object invokeSync(final Object[] arguments) 
	{
		// Each call builds a new invoker around functionInvokeSync and the arguments, and its
		// result is returned unchanged.
		FunctionInvokeSyncInProcessEvent functionSyncInvoker = new FunctionInvokeSyncInProcessEvent(functionInvokeSync, arguments);
		return functionSyncInvoker.invokeSync();
	}

	@Override
	public void invokeAsync(final Object[] arguments, final FunctionCallback functionCallback) 
	{		
		NativeApplication.getInstance().processEvent(new Runnable() {
			@Override
			public void run() {
				if (nativeFunctionPointer != 0)	
					nativeInvokeAsync(nativeFunctionPointer, arguments, functionCallback);
				else
					function.invokeAsync(arguments, functionCallback);
			}
		});
	}

	public long getNativeFunctionPointer() {
		return nativeFunctionPointer;
	}

	public Function getFunction() {
		return function;
	}

	// Native methods.
	private native void nativeDestroy(long nativeFunctionPointer);
	private native Object nativeInvokeSync(long nativeFunctionPointer, Object[] arguments);
	private native void nativeInvokeAsync(long nativeFunctionPointer, Object[] arguments, FunctionCallback functionCallback);
}
