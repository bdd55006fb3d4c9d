/*
 * Checks the scheduling entry points NativeApplication offers the engine: delayed calls with ids
 * and cancellation, calls placed on the GL thread, the GUI thread or a named background thread,
 * parallel against serial background tasks, and delayed calls held while the activity is paused.
 * Every scheduled call shows up in the journal as nativeFunctionCall with its two numbers and the
 * name of the thread it ran on, which is how each test checks timing and placement.
 */
package com.elredor.core.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import com.elredor.core.util.Scheduler;
import com.elredor.engine.Engine;
import com.elredor.engine.Launcher;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SchedulerCallsTest {
  /**
   * Used both to await a journal entry and to select entries from the journal.
   */
  private static final String CALL = "NativeSchedulerFunctionCall.nativeFunctionCall(";

  @Before
  public void clearJournal() {
    Engine.clear();
  }

  @Test
  public void delayedCallsReachTheEngineOnceAfterTheirDelayUnlessCancelled() throws Exception {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    long start = System.currentTimeMillis();
    long late = NativeApplication.functionCallAfterDelay(7, 71, 300);
    long early = NativeApplication.functionCallAfterDelay(7, 72, 100);
    long cancelled = NativeApplication.functionCallAfterDelay(7, 73, 150);
    // Each delayed call gets its own id.
    assertEquals(3, Set.of(late, early, cancelled).size());
    // Cancelling a call that has not yet fired answers true and keeps it out of the journal.
    assertTrue(NativeApplication.cancelFunctionCallAfterDelay(cancelled));
    Launcher.await(CALL + "7, 71", 5000);
    // The 300 ms call fires no earlier than its delay after start.
    assertTrue(System.currentTimeMillis() - start >= 300);
    Launcher.run(200);
    // The 100 ms call is journaled before the 300 ms one, and the cancelled call never.
    assertEquals(List.of(CALL + "7, 72, GLThread)", CALL + "7, 71, GLThread)"), Engine.calls(CALL));
    // Cancel answers false for a call that already fired, for one already cancelled and for an
    // unknown id.
    assertFalse(NativeApplication.cancelFunctionCallAfterDelay(late));
    assertFalse(NativeApplication.cancelFunctionCallAfterDelay(cancelled));
    assertFalse(NativeApplication.cancelFunctionCallAfterDelay(12345));
    controller.pause().stop().destroy();
  }

  @Test
  public void foregroundGuiAndBackgroundCallsRunOnTheirThreads() throws Exception {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    NativeApplication.functionCallInForeground(8, 81);
    NativeApplication.functionCallInGUI(8, 82);
    // A background call runs on a thread with the given name, as the journal's last field shows
    // for "loader" and "saver".
    NativeApplication.functionCallInBackground(8, 83, true, "loader");
    NativeApplication.functionCallInBackground(8, 84, false, "saver");
    assertEquals(CALL + "8, 81, GLThread)", Launcher.await(CALL + "8, 81", 2000));
    // GUI calls run on the main looper's thread.
    assertEquals(CALL + "8, 82, " + Looper.getMainLooper().getThread().getName() + ")",
        Launcher.await(CALL + "8, 82", 2000));
    assertEquals(CALL + "8, 83, loader)", Launcher.await(CALL + "8, 83", 2000));
    assertEquals(CALL + "8, 84, saver)", Launcher.await(CALL + "8, 84", 2000));
    controller.pause().stop().destroy();
  }

  @Test
  public void backgroundTasksRunInParallelWhenAskedAndOneAfterAnotherOtherwise() throws Exception {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    Scheduler scheduler = NativeApplication.getInstance().getScheduler();
    // Each parallel task counts down started and then waits up to 2 s for the other; met reaches
    // zero only if both tasks ran at the same time.
    CountDownLatch started = new CountDownLatch(2);
    CountDownLatch met = new CountDownLatch(2);
    for (int i = 0; i < 2; i++) {
      scheduler.scheduleInBackground(() -> {
        started.countDown();
        try {
          if (started.await(2, TimeUnit.SECONDS)) {
            met.countDown();
          }
        } catch (InterruptedException e) {
          // Counted as not met.
        }
      }, true, "parallel");
    }
    List<Integer> order = Collections.synchronizedList(new ArrayList<>());
    AtomicInteger running = new AtomicInteger();
    CountDownLatch done = new CountDownLatch(3);
    for (int i = 0; i < 3; i++) {
      int task = i;
      scheduler.scheduleInBackground(() -> {
        // A task that starts while another serial task is still running records -1 instead of its
        // index, so List.of(0, 1, 2) proves they ran one after another in submission order; the 20
        // ms sleep widens the window in which an overlap would show.
        order.add(running.incrementAndGet() == 1 ? task : -1);
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          order.add(-1);
        }
        running.decrementAndGet();
        done.countDown();
      }, false, "serial");
    }
    assertTrue(met.await(3, TimeUnit.SECONDS));
    assertTrue(done.await(3, TimeUnit.SECONDS));
    assertEquals(List.of(0, 1, 2), order);
    controller.pause().stop().destroy();
  }

  @Test
  public void delayedCallsWaitForTheSuspendedEngineToBeActivated() throws Exception {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    // Both calls are scheduled while paused; their delays pass without any call reaching the
    // engine.
    controller.pause();
    NativeApplication.functionCallAfterDelay(9, 91, 50);
    long dropped = NativeApplication.functionCallAfterDelay(9, 92, 50);
    Launcher.run(200);
    assertEquals(List.of(), Engine.calls(CALL));
    // A held call can still be cancelled and answers true.
    assertTrue(NativeApplication.cancelFunctionCallAfterDelay(dropped));
    controller.resume();
    String call = Launcher.await(CALL, 2000);
    // A resume without a pause before it (the scheduler's own, as on every focus gain) runs nothing twice.
    NativeApplication.getInstance().getScheduler().onResume();
    Launcher.run(100);
    List<String> calls = Engine.calls();
    assertEquals(List.of(CALL + "9, 91, GLThread)"), Engine.calls(CALL));
    // Only the uncancelled call runs after the resume, and it is journaled after
    // ActivatingFromSuspension.
    assertTrue(calls.indexOf("NativeApplicationLifeCycleManager.nativeActivatingFromSuspension()")
        < calls.indexOf(call));
    controller.pause().stop().destroy();
  }
}
