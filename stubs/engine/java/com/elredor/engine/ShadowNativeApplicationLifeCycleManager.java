/*
 * Stand-in for the native engine's side of NativeApplicationLifeCycleManager: records each call
 * in the Engine journal.
 */
package com.elredor.engine;

import android.content.Intent;
import com.elredor.core.framework.NativeApplicationLifeCycleManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeApplicationLifeCycleManager.class)
public class ShadowNativeApplicationLifeCycleManager {
  private static final String NAME = "NativeApplicationLifeCycleManager";

  @Implementation
  protected void nativeLaunched(int width, int height) {
    Engine.record(NAME, "nativeLaunched", width, height);
  }

  @Implementation
  protected void nativeFinished() {
    Engine.record(NAME, "nativeFinished");
  }

  @Implementation
  protected void nativeSuspending() {
    Engine.record(NAME, "nativeSuspending");
  }

  @Implementation
  protected void nativeSuspended() {
    Engine.record(NAME, "nativeSuspended");
  }

  @Implementation
  protected void nativeActivatingFromSuspension() {
    Engine.record(NAME, "nativeActivatingFromSuspension");
  }

  @Implementation
  protected void nativeActivated() {
    Engine.record(NAME, "nativeActivated");
  }

  @Implementation
  protected void nativeTick() {
    Engine.record(NAME, "nativeTick");
  }

  @Implementation
  protected void nativeOrientationChanging(int newOrientation) {
    Engine.record(NAME, "nativeOrientationChanging", newOrientation);
  }

  @Implementation
  protected void nativeOrientationChanged(int oldOrientation) {
    Engine.record(NAME, "nativeOrientationChanged", oldOrientation);
  }

  @Implementation
  protected void nativeHandleContent(int requestCode, int resultCode, Intent data) {
    Engine.record(NAME, "nativeHandleContent", requestCode, resultCode, data);
  }

  @Implementation
  protected void nativeLowMemoryWarning() {
    Engine.record(NAME, "nativeLowMemoryWarning");
  }

  @Implementation
  protected void nativeResized(int width, int height) {
    Engine.record(NAME, "nativeResized", width, height);
  }

  @Implementation
  protected void nativeTouchBegins(int id, float x, float y) {
    Engine.record(NAME, "nativeTouchBegins", id, x, y);
  }

  @Implementation
  protected void nativeTouchesMoved(int[] ids, float[] xs, float[] ys) {
    Engine.record(NAME, "nativeTouchesMoved", ids, xs, ys);
  }

  @Implementation
  protected void nativeTouchEnds(int id, float x, float y) {
    Engine.record(NAME, "nativeTouchEnds", id, x, y);
  }

  @Implementation
  protected void nativeTouchesCancelled(int[] ids, float[] xs, float[] ys) {
    Engine.record(NAME, "nativeTouchesCancelled", ids, xs, ys);
  }

  @Implementation
  protected void nativeSingleTap(float x, float y) {
    Engine.record(NAME, "nativeSingleTap", x, y);
  }

  @Implementation
  protected void nativeDoubleTap(float x, float y) {
    Engine.record(NAME, "nativeDoubleTap", x, y);
  }
}
