/*
 * Stand-in for the native engine's side of NativeProgressDialogManager: records a user's cancel of
 * a progress dialog in the Engine journal.
 */
package com.elredor.engine;

import com.elredor.core.framework.NativeProgressDialogManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeProgressDialogManager.class)
public class ShadowNativeProgressDialogManager {
  @Implementation
  protected void nativeOnCancelled(long androidCancelNotificationWrapperPointer) {
    Engine.record("NativeProgressDialogManager", "nativeOnCancelled", androidCancelNotificationWrapperPointer);
  }
}
