/*
 * Declares the callbacks that an XMLHttpRequest sends to its listener. They cover ready-state
 * changes, the start, progress and end of a load, and abort. Error and timeout each carry a
 * message.
 */
package com.elredor.core.util;

/**
 * Hears the events of an XMLHttpRequest.
 */
public interface XMLHttpRequestListener
{
	public void onReadyStateChange(XMLHttpRequest request, short readyState);

	public void onAbort(XMLHttpRequest request);

	public void onLoad(XMLHttpRequest request);

	public void onLoadEnd(XMLHttpRequest request);

	public void onLoadStart(XMLHttpRequest request);

	public void onProgress(XMLHttpRequest request, long loaded, long total);

	public void onError(XMLHttpRequest request, String message);

	public void onTimeout(XMLHttpRequest request, String message);
}
