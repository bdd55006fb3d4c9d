/*
 * Stand-in for the native engine's side of NativeAccelerometerListener: records each reading in
 * the Engine journal.
 */
package com.elredor.engine;

import com.elredor.core.framework.NativeAccelerometerListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeAccelerometerListener.class)
public class ShadowNativeAccelerometerListener {
  @Implementation
  protected void nativeAccelerationChanged(float x, float y, float z, long timestamp) {
    Engine.record("NativeAccelerometerListener", "nativeAccelerationChanged", x, y, z, timestamp);
  }
}
