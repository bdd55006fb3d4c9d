/*
 * Stand-in for the native engine's side of NativeXMLHttpRequestListener: records each event of a
 * request, with the request's pointer, in the Engine journal.
 */
package com.elredor.engine;

import com.elredor.core.framework.NativeXMLHttpRequestListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeXMLHttpRequestListener.class)
public class ShadowNativeXMLHttpRequestListener {
  private static final String NAME = "NativeXMLHttpRequestListener";

  @Implementation
  protected void nativeOnReadyStateChange(long nativePtr, short readyState) {
    Engine.record(NAME, "nativeOnReadyStateChange", nativePtr, readyState);
  }

  @Implementation
  protected void nativeOnAbort(long nativePtr) {
    Engine.record(NAME, "nativeOnAbort", nativePtr);
  }

  @Implementation
  protected void nativeOnLoad(long nativePtr) {
    Engine.record(NAME, "nativeOnLoad", nativePtr);
  }

  @Implementation
  protected void nativeOnLoadEnd(long nativePtr) {
    Engine.record(NAME, "nativeOnLoadEnd", nativePtr);
  }

  @Implementation
  protected void nativeOnLoadStart(long nativePtr) {
    Engine.record(NAME, "nativeOnLoadStart", nativePtr);
  }

  @Implementation
  protected void nativeOnProgress(long nativePtr, long loaded, long total) {
    Engine.record(NAME, "nativeOnProgress", nativePtr, loaded, total);
  }

  @Implementation
  protected void nativeOnError(long nativePtr, String message) {
    Engine.record(NAME, "nativeOnError", nativePtr, message);
  }

  @Implementation
  protected void nativeOnTimeout(long nativePtr, String message) {
    Engine.record(NAME, "nativeOnTimeout", nativePtr, message);
  }
}
