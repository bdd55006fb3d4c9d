/*
 * Checks that activity lifecycle changes, intents, low memory, the back key, orientation, touches
 * and a forced finish reach the engine as journaled native calls, and that lifecycle events reach
 * Java listeners. Each test launches through Launcher.start and ends by destroying the controller.
 * The static helpers calls, events, await and listener are shared with the other tests in this
 * package: they strip the lifecycle manager's prefix from journal entries so expectations can be
 * written as short strings. The @Before step clears the journal and resets the shadow
 * application's flags so every test starts from the same state.
 */
package com.elredor.core.framework;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import com.elredor.core.util.ApplicationLifeCycleListener;
import com.elredor.engine.Engine;
import com.elredor.engine.Launcher;
import com.elredor.engine.ShadowNativeApplication;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LifeCycleTest {
  /**
   * Stripped from journal entries so expectations read "Suspending()" rather than the full native
   * method name.
   */
  private static final String M = "NativeApplicationLifeCycleManager.native";

  @Before
  public void clearJournal() {
    Engine.clear();
    ShadowNativeApplication.reset();
  }

  /** The engine's calls that match the regex, the lifecycle manager's without their prefix. */
  static List<String> calls(String regex) {
    List<String> found = new ArrayList<>();
    for (String call : Engine.calls()) {
      // The prefix is removed before matching, so "NativeApplicationLifeCycleManager.nativeTick()"
      // becomes "Tick()" and matches "Tick.*"; entries from other classes keep their full name and
      // match only if the regex covers it.
      if (call.replace(M, "").matches(regex)) {
        found.add(call.replace(M, ""));
      }
    }
    return found;
  }

  /** The lifecycle events, without ticks, resizes and the engine's answers. */
  static List<String> events() {
    // The negative lookahead drops entries whose short form starts with Tick, Resized or
    // "NativeApplication.", keeping every other lifecycle call in journal order.
    return calls("(?!Tick|Resized|NativeApplication\\.).*");
  }

  /**
   * Prepends the manager's prefix, waits up to 5000, and returns the matching call as
   * Launcher.await does.
   */
  static String await(String name) throws InterruptedException {
    return Launcher.await(M + name, 5000);
  }

  /** A Java listener recording the events it hears, ticks and resizes aside. */
  static ApplicationLifeCycleListener listener(List<String> heard) {
    // The proxy implements every listener method through one handler; Object's methods get answers
    // of their own (identity equals, hashCode 0, toString "L") so the proxy can be compared and
    // stored like a normal listener.
    return (ApplicationLifeCycleListener) Proxy.newProxyInstance(ApplicationLifeCycleListener.class.getClassLoader(),
        new Class<?>[] {ApplicationLifeCycleListener.class}, (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "L";
          }
          if (!method.getName().matches(".*(Tick|Resized)")) {
            // Drops the first 11 characters of the method name, leaving the event part such as
            // "Suspending"; arguments are joined with Arrays.toString, hence square brackets here
            // against the journal's parentheses.
            heard.add(method.getName().substring(11) + (args == null ? "" : Arrays.toString(args)));
          }
          return null;
        });
  }

  @Test
  public void lifecycleReachesTheEngineAndTheListeners() throws InterruptedException {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    NativeApplicationLifeCycleManager manager = NativeApplication.getInstance().getApplicationLifeCycleManager();
    List<String> heard = Collections.synchronizedList(new ArrayList<>());
    ApplicationLifeCycleListener listener = listener(heard);
    manager.addApplicationLifeCycleListener(listener);
    // The same listener is added twice, yet each event is heard only once in the expected list, so
    // a duplicate registration has no effect; a null listener throws NullPointerException.
    manager.addApplicationLifeCycleListener(listener);
    try {
      manager.addApplicationLifeCycleListener(null);
      fail();
    } catch (NullPointerException expected) {
    }
    // The launch journals exactly one Launched call.
    assertEquals(1, calls("Launched.*").size());
    Engine.clear();

    // A new intent reaches the engine as HandleContent with codes 0, 0, while an activity result
    // carries its own request and result codes, here 7 and -1.
    controller.newIntent(new Intent("second"));
    await("HandleContent");
    shadowOf(controller.get()).callOnActivityResult(7, -1, new Intent("result"));
    controller.get().onLowMemory();
    // LowMemoryWarning reaches the engine but not the listener: it is missing from the heard list
    // below.
    await("LowMemoryWarning");
    controller.pause();
    controller.windowFocusChanged(false);
    controller.stop().restart().start().resume();
    controller.windowFocusChanged(true);
    await("Activated");
    controller.pause();
    controller.windowFocusChanged(false);
    controller.stop().destroy();

    // A pause followed by a stop gives Suspending then Suspended, a restart gives
    // ActivatingFromSuspension then Activated, and destroy after stop gives Finished.
    assertEquals(List.of("HandleContent(0, 0, Intent { act=second })", "HandleContent(7, -1, Intent { act=result })",
        "LowMemoryWarning()", "Suspending()", "Suspended()", "ActivatingFromSuspension()", "Activated()",
        "Suspending()", "Suspended()", "Finished()"), events());
    assertEquals(List.of("HandleContent[0, 0, Intent { act=second }]", "HandleContent[7, -1, Intent { act=result }]",
        "Suspending", "Suspended", "ActivatingFromSuspension", "Activated", "Suspending", "Suspended", "Finished"), heard);
  }

  @Test
  public void aPauseWithoutStopActivatesOnlyOnce() throws InterruptedException {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    Engine.clear();
    // Without a stop only Suspending is journaled, with no Suspended, and the resume still
    // activates once.
    controller.pause();
    controller.windowFocusChanged(false);
    controller.resume();
    controller.windowFocusChanged(true);
    await("Activated");
    assertEquals(List.of("Suspending()", "ActivatingFromSuspension()", "Activated()"), events());
    Engine.clear();
    // Losing and regaining focus alone journals only Activated.
    controller.windowFocusChanged(false);
    controller.windowFocusChanged(true);
    await("Activated");
    assertEquals(List.of("Activated()"), events());
    // Going through a stop and restart must not deliver the launch intent again, so no
    // HandleContent is journaled.
    controller.pause().stop().restart().start().resume();
    Launcher.run(50);
    assertEquals(List.of(), calls("HandleContent.*"));
    controller.pause().stop().destroy();
  }

  @Test
  public void theBackKeyAsksTheEngineFirst() throws InterruptedException {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    // When the engine reports the back key consumed the activity keeps running; otherwise it
    // finishes, and both presses are journaled.
    ShadowNativeApplication.backKeyConsumed = true;
    controller.get().onBackPressed();
    assertFalse(controller.get().isFinishing());
    ShadowNativeApplication.backKeyConsumed = false;
    controller.get().onBackPressed();
    assertTrue(controller.get().isFinishing());
    assertEquals(2, calls(".*nativeBackPressed.*").size());
    controller.pause().stop().destroy();
  }

  @Test
  public void orientationFollowsTheDeviceAndTheEngine() throws InterruptedException {
    // The expected requested orientation follows the shadow's value at launch and again on every
    // forceOrientation call.
    ShadowNativeApplication.orientations = 2;
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    Activity activity = controller.get();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    ShadowNativeApplication.orientations = 1;
    NativeApplication.forceOrientation();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    ShadowNativeApplication.orientations = 3;
    NativeApplication.forceOrientation();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());

    Engine.clear();
    // Switching to landscape with a 90-degree rotation journals OrientationChanging then
    // OrientationChanged, and the device orientation and rotation getters follow the new
    // configuration.
    RuntimeEnvironment.setQualifiers("+land");
    shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    controller.configurationChange();
    await("OrientationChanged");
    assertEquals(List.of("OrientationChanging(2)", "OrientationChanged(1)"), events());
    assertEquals(2, NativeApplication.getDeviceOrientation());
    assertEquals(Surface.ROTATION_90, NativeApplication.getDeviceRotation());

    // Disabling auto lock sets FLAG_KEEP_SCREEN_ON on the window and enabling it clears the flag
    // again.
    NativeApplication.setAutoLockEnabled(false);
    assertEquals(FLAG_KEEP_SCREEN_ON, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    NativeApplication.setAutoLockEnabled(true);
    assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    controller.pause().stop().destroy();
  }

  /** Dispatches a touch event at the given time, with pointers given as id, x, y. */
  private static void touch(View view, long time, int action, int... pointers) {
    // Pointers come as flat triples, so (0, 10, 20, 1, 30, 40) gives two pointers: id 0 at (10,
    // 20) and id 1 at (30, 40); integer division drops an incomplete trailing triple.
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[pointers.length / 3];
    MotionEvent.PointerCoords[] xys = new MotionEvent.PointerCoords[ids.length];
    for (int i = 0; i < ids.length; i++) {
      (ids[i] = new MotionEvent.PointerProperties()).id = pointers[3 * i];
      (xys[i] = new MotionEvent.PointerCoords()).x = pointers[3 * i + 1];
      xys[i].y = pointers[3 * i + 2];
    }
    // Down time and event time are both the given time; the trailing arguments set meta state,
    // button state, x and y precision, device id, edge flags, source and flags.
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, ids.length, ids, xys, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  @Test
  public void touchesAndTapsReachTheEngine() throws InterruptedException {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    View view = NativeApplication.getInstance().getGLSurfaceView();
    // Pointer index 1 shifted into the action's pointer-index bits, so POINTER_DOWN | second says
    // the pointer at index 1 went down.
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    long t = SystemClock.uptimeMillis();
    touch(view, t, MotionEvent.ACTION_DOWN, 0, 10, 20);
    // As the expectations show, a pointer down or up reports only the pointer that changed, a move
    // reports every pointer, and a cancel reports the pointers still present.
    touch(view, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 0, 10, 20, 1, 30, 40);
    touch(view, t + 20, MotionEvent.ACTION_MOVE, 0, 11, 21, 1, 31, 41);
    touch(view, t + 30, MotionEvent.ACTION_POINTER_UP | second, 0, 11, 21, 1, 31, 41);
    touch(view, t + 40, MotionEvent.ACTION_CANCEL, 0, 11, 21);
    touch(view, t + 50, MotionEvent.ACTION_DOWN, 2, 50, 60);
    touch(view, t + 60, MotionEvent.ACTION_UP, 2, 50, 60);
    await("SingleTap");
    // A fresh start time keeps the double tap clear of the earlier gestures; two short taps 100 ms
    // apart near the same spot give one DoubleTap at the first down's coordinates.
    t = SystemClock.uptimeMillis();
    touch(view, t, MotionEvent.ACTION_DOWN, 3, 70, 80);
    touch(view, t + 50, MotionEvent.ACTION_UP, 3, 70, 80);
    touch(view, t + 100, MotionEvent.ACTION_DOWN, 3, 72, 81);
    touch(view, t + 150, MotionEvent.ACTION_UP, 3, 72, 81);
    await("DoubleTap");
    // Gives any late tap detection time to arrive, so the assertion that exactly one SingleTap and
    // one DoubleTap were journaled is meaningful.
    Launcher.run(500);
    controller.pause().stop().destroy();

    assertEquals(List.of("TouchBegins(0, 10.0, 20.0)", "TouchBegins(1, 30.0, 40.0)",
        "TouchesMoved([0, 1], [11.0, 31.0], [21.0, 41.0])", "TouchEnds(1, 31.0, 41.0)",
        "TouchesCancelled([0], [11.0], [21.0])", "TouchBegins(2, 50.0, 60.0)"), calls("Touch.*").subList(0, 6));
    assertEquals(List.of("SingleTap(50.0, 60.0)", "DoubleTap(70.0, 80.0)"), calls(".*Tap.*"));
  }

  @Test
  public void forceToFinishEndsTheProcess() throws InterruptedException {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    // forceToFinish kills the process, which the Robolectric process shadow records.
    NativeApplication.forceToFinish();
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    controller.pause().stop().destroy();
  }
}
