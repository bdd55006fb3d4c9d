package com.elredor.core.util;

public class FunctionInvokeSyncInProcessEvent
{
	private final FunctionInvokeSync invoker;
	private final Object[] arguments;

	public FunctionInvokeSyncInProcessEvent(FunctionInvokeSync invoker, Object[] arguments)
	{
		this.invoker = invoker;
		this.arguments = arguments;
	}

	public Object invokeSync()
	{
		return this.invoker.invokeSync(this.arguments);
	}
}
