/*
 * Stand-in for the native engine's side of NativeAlertDialogManager: records which message box
 * button the user pressed in the Engine journal.
 */
package com.elredor.engine;

import com.elredor.core.framework.NativeAlertDialogManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeAlertDialogManager.class)
public class ShadowNativeAlertDialogManager {
  @Implementation
  protected void nativeOnButtonPressed(long androidMessageBoxWrapperPointer, int buttonIndex) {
    Engine.record("NativeAlertDialogManager", "nativeOnButtonPressed", androidMessageBoxWrapperPointer, buttonIndex);
  }
}
