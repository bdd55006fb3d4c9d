/*
 * Stand-in for the native engine's side of NativeApplication: records each call in the Engine
 * journal. The engine draws with GL, allows both orientations and does not consume the back key.
 */
package com.elredor.engine;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.util.ImageBytes;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeApplication.class)
public class ShadowNativeApplication {
  @Implementation
  protected boolean nativeAutoRotateOnInterfaceOrientationChange(int mask) {
    Engine.record("NativeApplication", "nativeAutoRotateOnInterfaceOrientationChange", mask);
    return true;
  }

  @Implementation
  protected boolean nativeUseOpenGL() {
    Engine.record("NativeApplication", "nativeUseOpenGL");
    return true;
  }

  @Implementation
  protected boolean nativeBackPressed() {
    Engine.record("NativeApplication", "nativeBackPressed");
    return false;
  }

  @Implementation
  protected void nativeScreenCaptureCallback(ImageBytes imageBytes, long tag) {
    Engine.record("NativeApplication", "nativeScreenCaptureCallback",
        imageBytes == null ? null : imageBytes.width + "x" + imageBytes.height, tag);
  }
}
