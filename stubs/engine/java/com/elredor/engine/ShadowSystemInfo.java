/*
 * Stand-in for the native engine's side of SystemInfo: records the audio focus and network
 * changes in the Engine journal and answers the engine's version.
 */
package com.elredor.engine;

import com.elredor.core.framework.SystemInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SystemInfo.class)
public class ShadowSystemInfo {
  /** The version of this stand-in engine. */
  static final String VERSION = "1.0.0";

  @Implementation
  protected void nativeAudioFocusGained() {
    Engine.record("SystemInfo", "nativeAudioFocusGained");
  }

  @Implementation
  protected void nativeAudioFocusLost() {
    Engine.record("SystemInfo", "nativeAudioFocusLost");
  }

  @Implementation
  protected void nativeNetworkStatusChanged(long ptr, boolean networkChanged) {
    Engine.record("SystemInfo", "nativeNetworkStatusChanged", ptr, networkChanged);
  }

  @Implementation
  protected static String nativeGetCocoonJSVersion() {
    Engine.record("SystemInfo", "nativeGetCocoonJSVersion");
    // A fixed value here, not the version the native engine reports.
    return VERSION;
  }
}
