/*
 * Stand-in for the native engine's side of NativeLocationListener: records each location in the
 * Engine journal.
 */
package com.elredor.engine;

import com.elredor.core.framework.NativeLocationListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeLocationListener.class)
public class ShadowNativeLocationListener {
  @Implementation
  protected void nativeLocationChanged(double latitude, double longitude, double altitude, float accuracy, long time) {
    Engine.record("NativeLocationListener", "nativeLocationChanged", latitude, longitude, altitude, accuracy, time);
  }
}
