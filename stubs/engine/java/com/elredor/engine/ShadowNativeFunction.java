/*
 * Stand-in for the native engine's side of NativeFunction: a native function behind a pointer
 * that joins the text of its arguments, recording each call in the Engine journal.
 */
package com.elredor.engine;

import com.elredor.core.util.FunctionCallback;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.elredor.core.framework.NativeFunction")
public class ShadowNativeFunction {
  @Implementation
  protected void nativeDestroy(long nativeFunctionPointer) {
    Engine.record("NativeFunction", "nativeDestroy", nativeFunctionPointer);
  }

  @Implementation
  protected Object nativeInvokeSync(long nativeFunctionPointer, Object[] arguments) {
    Engine.record("NativeFunction", "nativeInvokeSync", nativeFunctionPointer, arguments);
    return join(nativeFunctionPointer, arguments);
  }

  @Implementation
  protected void nativeInvokeAsync(long nativeFunctionPointer, Object[] arguments, FunctionCallback functionCallback) {
    Engine.record("NativeFunction", "nativeInvokeAsync", nativeFunctionPointer, arguments);
    if (functionCallback != null) {
      functionCallback.invoked(join(nativeFunctionPointer, arguments));
    }
  }

  /** The function's result: the pointer, then each argument's text, separated by '+'. */
  private static String join(long nativeFunctionPointer, Object[] arguments) {
    StringBuilder result = new StringBuilder().append(nativeFunctionPointer);
    for (Object argument : arguments == null ? new Object[0] : arguments) {
      result.append('+').append(argument);
    }
    return result.toString();
  }
}
