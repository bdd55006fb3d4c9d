/*
 * Stand-in for the native engine's side of IDTKWebView: records each call in the Engine journal.
 * A message for result is answered with its text after the "cocoonjs://" prefix, upper-cased.
 */
package com.elredor.engine;

import java.util.Arrays;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.elredor.core.gui.IDTKWebView")
public class ShadowIDTKWebView {
  private static final String NAME = "IDTKWebView";

  @Implementation
  protected void nativeWebViewOnPageStarted(long nativePtr) {
    Engine.record(NAME, "nativeWebViewOnPageStarted", nativePtr);
  }

  @Implementation
  protected void nativeWebViewOnPageLoaded(long nativePtr) {
    Engine.record(NAME, "nativeWebViewOnPageLoaded", nativePtr);
  }

  @Implementation
  protected void nativeWebViewOnPageFailed(long nativePtr, int errorCode, String description, String failingUrl) {
    Engine.record(NAME, "nativeWebViewOnPageFailed", nativePtr, errorCode, description, failingUrl);
  }

  @Implementation
  protected void nativeWebViewProcessMessage(long nativePtr, String jsonEvent) {
    Engine.record(NAME, "nativeWebViewProcessMessage", nativePtr, jsonEvent);
  }

  @Implementation
  protected void nativeWebViewProcessMessageBinary(long nativePtr, String jsonEvent, byte[] data) {
    Engine.record(NAME, "nativeWebViewProcessMessageBinary", nativePtr, jsonEvent, Arrays.toString(data));
  }

  @Implementation
  protected String nativeWebViewProcessMessageForResult(long nativePtr, String jsonEvent) {
    Engine.record(NAME, "nativeWebViewProcessMessageForResult", nativePtr, jsonEvent);
    return jsonEvent.substring("cocoonjs://".length()).toUpperCase(Locale.ROOT);
  }

  @Implementation
  protected void nativeWebViewProcessResultAsync(long nativePtr, String jsonEvent) {
    Engine.record(NAME, "nativeWebViewProcessResultAsync", nativePtr, jsonEvent);
  }

  @Implementation
  protected void nativeWebViewRestoreAllJSBindingsAndDependencies(long nativePtr) {
    Engine.record(NAME, "nativeWebViewRestoreAllJSBindingsAndDependencies", nativePtr);
  }
}
