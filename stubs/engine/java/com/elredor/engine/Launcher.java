/*
 * Stand-in for the launcher of a device: boots Robolectric, starts NativeApplicationActivity as
 * Android would, lets it run for a moment, closes it and prints the engine's calls.
 */
package com.elredor.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.elredor.core.framework.NativeApplicationActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  /** How long the activity runs, in milliseconds. */
  private static final long RUN_MILLIS = 500;

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Launcher.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Lets the UI thread and the GL thread run for the given time. */
  public static void run(long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void launch() throws InterruptedException {
    ActivityController<NativeApplicationActivity> controller =
        Robolectric.buildActivity(NativeApplicationActivity.class).setup();
    controller.windowFocusChanged(true);
    run(RUN_MILLIS);
    controller.windowFocusChanged(false);
    controller.pause().stop();
    run(50);
    controller.destroy();
    System.out.println("Engine journal:");
    Engine.calls().forEach(call -> System.out.println("  " + call));
  }
}
