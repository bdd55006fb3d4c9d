/*
 * Launches the activity, waits for the first engine tick, then drops window focus and runs pause,
 * stop and destroy. It checks the order of the recorded engine calls and that the application is
 * no longer initialized at the end.
 */
package com.elredor.core.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elredor.engine.Engine;
import com.elredor.engine.Launcher;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Before
  public void clearJournal() {
    // The journal is static, so calls left by an earlier test would shift the positions checked
    // below.
    Engine.clear();
  }

  @Test
  public void startingAndClosingTheActivityDrivesTheEngine() throws InterruptedException {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    Launcher.await("NativeApplicationLifeCycleManager.nativeTick", 5000);
    NativeApplication application = NativeApplication.getInstance();
    controller.windowFocusChanged(false);
    controller.pause().stop().destroy();

    List<String> calls = Engine.calls();
    // Tick and auto-rotate calls repeat at times the test does not control, so they are removed
    // before positions are checked.
    calls.removeIf(call -> call.contains("nativeTick") || call.contains("nativeAutoRotate"));
    assertEquals("NativeApplication.nativeUseOpenGL()", calls.get(0));
    // Both launch arguments must be positive integers with no leading zero, such as
    // nativeLaunched(320, 480).
    assertTrue(calls.get(1), calls.get(1).matches("NativeApplicationLifeCycleManager.nativeLaunched\\([1-9]\\d*, [1-9]\\d*\\)"));
    assertTrue(calls.indexOf("NativeApplicationLifeCycleManager.nativeActivated()")
        < calls.indexOf("NativeApplicationLifeCycleManager.nativeSuspending()"));
    assertEquals(List.of("NativeApplicationLifeCycleManager.nativeSuspending()",
        "NativeApplicationLifeCycleManager.nativeSuspended()",
        "NativeApplicationLifeCycleManager.nativeFinished()"), calls.subList(calls.size() - 3, calls.size()));
    assertFalse(application.isInitialized());
  }
}
