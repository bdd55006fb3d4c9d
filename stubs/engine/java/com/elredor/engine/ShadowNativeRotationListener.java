/*
 * Stand-in for the native engine's side of NativeRotationListener: records each rotation in the
 * Engine journal.
 */
package com.elredor.engine;

import com.elredor.core.framework.NativeRotationListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeRotationListener.class)
public class ShadowNativeRotationListener {
  @Implementation
  protected void nativeRotationChanged(float azimuth, float pitch, float roll, long timestamp) {
    Engine.record("NativeRotationListener", "nativeRotationChanged", azimuth, pitch, roll, timestamp);
  }
}
