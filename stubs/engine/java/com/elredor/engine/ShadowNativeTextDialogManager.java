/*
 * Stand-in for the native engine's side of NativeTextDialogManager: records the text a user sent
 * from a text dialog, or its cancel, in the Engine journal.
 */
package com.elredor.engine;

import com.elredor.core.framework.NativeTextDialogManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeTextDialogManager.class)
public class ShadowNativeTextDialogManager {
  private static final String NAME = "NativeTextDialogManager";

  @Implementation
  protected void nativeOnInputReceived(long nativeInputReceivedWrapperPointer, String text) {
    Engine.record(NAME, "nativeOnInputReceived", nativeInputReceivedWrapperPointer, text);
  }

  @Implementation
  protected void nativeOnInputCancelled(long nativeInputReceivedWrapperPointer) {
    Engine.record(NAME, "nativeOnInputCancelled", nativeInputReceivedWrapperPointer);
  }
}
