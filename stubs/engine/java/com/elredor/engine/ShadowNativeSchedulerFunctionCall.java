/*
 * Stand-in for the native engine's side of NativeSchedulerFunctionCall: records each call in the
 * Engine journal with the thread it runs on, asked through NativeApplication.getCurrentThreadName()
 * as the engine does.
 */
package com.elredor.engine;

import com.elredor.core.framework.NativeApplication;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.elredor.core.framework.NativeSchedulerFunctionCall")
public class ShadowNativeSchedulerFunctionCall {
  @Implementation
  protected void nativeFunctionCall(long schedulerPointer, long functionWrapperPointer) {
    Engine.record("NativeSchedulerFunctionCall", "nativeFunctionCall", schedulerPointer, functionWrapperPointer,
        NativeApplication.getCurrentThreadName());
  }
}
