package com.elredor.core.framework;

import com.elredor.core.util.XMLHttpRequest;
import com.elredor.core.util.XMLHttpRequestListener;

/**
 * Bridges the events of an XMLHttpRequest to native code, with the native pointer of the request.
 * An asynchronous request already delivers its events through NativeApplication.processEvent, and a
 * synchronous one on the thread that sent it, so each event calls native code directly.
 */
public class NativeXMLHttpRequestListener implements XMLHttpRequestListener
{
	/**
	 * Passed back unchanged with every event and never freed here; it must stay valid while the
	 * request can still fire events.
	 */
	private long nativePtr;

	public NativeXMLHttpRequestListener(long nativePtr)
	{
		this.nativePtr = nativePtr;
	}

	/**
	 * The request object is not handed over; native code tells requests apart only by the pointer.
	 */
	public void onReadyStateChange(XMLHttpRequest request, short readyState)
	{
		nativeOnReadyStateChange(this.nativePtr, readyState);
	}

	public void onAbort(XMLHttpRequest request)
	{
		nativeOnAbort(this.nativePtr);
	}

	public void onLoad(XMLHttpRequest request)
	{
		nativeOnLoad(this.nativePtr);
	}

	public void onLoadEnd(XMLHttpRequest request)
	{
		nativeOnLoadEnd(this.nativePtr);
	}

	public void onLoadStart(XMLHttpRequest request)
	{
		nativeOnLoadStart(this.nativePtr);
	}

	/** Loaded and total are in bytes; total is -1 when the response gives no length. */
	public void onProgress(XMLHttpRequest request, long loaded, long total)
	{
		nativeOnProgress(this.nativePtr, loaded, total);
	}

	public void onError(XMLHttpRequest request, String message)
	{
		nativeOnError(this.nativePtr, message);
	}

	public void onTimeout(XMLHttpRequest request, String message)
	{
		nativeOnTimeout(this.nativePtr, message);
	}

	/**
	 * JNI binds these by package, class, name and signature, so renaming any of them breaks the
	 * link to native code.
	 */
	private native void nativeOnReadyStateChange(long nativePtr, short readyState);

	private native void nativeOnAbort(long nativePtr);

	private native void nativeOnLoad(long nativePtr);

	private native void nativeOnLoadEnd(long nativePtr);

	private native void nativeOnLoadStart(long nativePtr);

	private native void nativeOnProgress(long nativePtr, long loaded, long total);

	private native void nativeOnError(long nativePtr, String message);

	private native void nativeOnTimeout(long nativePtr, String message);
}
