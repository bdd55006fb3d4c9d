package com.elredor.core.framework;

/**
 * Runs a native function wrapper of the native scheduler on the thread that runs this call.
 */
class NativeSchedulerFunctionCall implements Runnable
{
	/**
	 * The pointers are only passed back to native code. Java never reads what they point to.
	 */
	private final long schedulerPointer;
	private final long functionWrapperPointer;

	public NativeSchedulerFunctionCall(long schedulerPointer, long functionWrapperPointer, String name)
	{
		this.schedulerPointer = schedulerPointer;
		this.functionWrapperPointer = functionWrapperPointer;
	}

	public void run()
	{
		nativeFunctionCall(this.schedulerPointer, this.functionWrapperPointer);
	}

	private native void nativeFunctionCall(long schedulerPointer, long functionWrapperPointer);
}
