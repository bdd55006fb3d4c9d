/*
 * Stand-in for the launcher of a device: boots Robolectric, starts NativeApplicationActivity as
 * Android would, lets it run for a moment, closes it and prints the engine's calls.
 */
package com.elredor.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.elredor.core.framework.NativeApplication;
import com.elredor.core.framework.NativeApplicationActivity;
import java.time.Duration;
import java.util.List;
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

  /**
   * Lets the UI thread and the GL thread run for at least the given time, in steps of 5 ms; the
   * device clock (which the project's classes read) advances by that time, so delayed UI messages
   * and ticks come due.
   */
  public static void run(long millis) throws InterruptedException {
    // The main looper runs only inside these idle calls, not continuously as on a device, so a
    // message posted between calls waits for the next step.
    shadowOf(Looper.getMainLooper()).idle();
    for (long time = 0; time < millis; time += 5) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }
  }

  /**
   * Starts NativeApplicationActivity in a fresh process as Android would, up to the window focus,
   * and waits for its launch: the engine has been activated and has handled the starting intent.
   */
  public static ActivityController<NativeApplicationActivity> start() throws InterruptedException {
    // A fresh process: no GL thread or application left over from an earlier run.
    ShadowGLSurfaceView.reset();
    NativeApplication.releaseInstance();
    ActivityController<NativeApplicationActivity> controller =
        Robolectric.buildActivity(NativeApplicationActivity.class).setup();
    controller.windowFocusChanged(true);
    await("NativeApplicationLifeCycleManager.nativeActivated", 5000);
    await("NativeApplicationLifeCycleManager.nativeHandleContent", 5000);
    return controller;
  }

  /**
   * Lets the UI thread and the GL thread run until the engine has received a call that starts
   * with the given prefix, and returns the last such call; fails after the timeout.
   */
  public static String await(String prefix, long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (Engine.calls(prefix).isEmpty()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("The engine did not receive " + prefix + " within " + timeoutMillis + " ms");
      }
      run(5);
    }
    List<String> calls = Engine.calls(prefix);
    return calls.get(calls.size() - 1);
  }

  @Test
  public void launch() throws InterruptedException {
    ActivityController<NativeApplicationActivity> controller = start();
    run(RUN_MILLIS);
    controller.windowFocusChanged(false);
    controller.pause().stop();
    run(50);
    controller.destroy();
    System.out.println("Engine journal:");
    Engine.calls().forEach(call -> System.out.println("  " + call));
  }
}
