/*
 * Stand-in for the native engine's side of NativeApplication: records each call in the Engine
 * journal. The engine draws with GL (unless its setting says not), allows the orientations in its setting (both by default) and
 * consumes the back key only when its setting says so (not by default).
 */
package com.elredor.engine;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.util.ImageBytes;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeApplication.class)
public class ShadowNativeApplication {
  /** The orientations the engine allows: 1 portrait, 2 landscape, as the masks asked about. */
  public static int orientations = 3;
  /** Whether the engine draws with GL. */
  public static boolean openGL = true;
  /** Whether the engine consumes the back key. */
  public static boolean backKeyConsumed = false;

  /** Restores the settings (Robolectric runs @Resetter only for its own shadows). */
  public static void reset() {
    orientations = 3;
    openGL = true;
    backKeyConsumed = false;
  }

  @Implementation
  protected boolean nativeAutoRotateOnInterfaceOrientationChange(int mask) {
    Engine.record("NativeApplication", "nativeAutoRotateOnInterfaceOrientationChange", mask);
    return (orientations & mask) != 0;
  }

  @Implementation
  protected boolean nativeUseOpenGL() {
    Engine.record("NativeApplication", "nativeUseOpenGL");
    return openGL;
  }

  @Implementation
  protected boolean nativeBackPressed() {
    Engine.record("NativeApplication", "nativeBackPressed");
    return backKeyConsumed;
  }

  @Implementation
  protected void nativeScreenCaptureCallback(ImageBytes imageBytes, long tag) {
    Engine.record("NativeApplication", "nativeScreenCaptureCallback",
        imageBytes == null ? null : imageBytes.width + "x" + imageBytes.height, tag);
  }
}
