/*
 * Exercises the GL surface view's renderers and the application's event routing under Robolectric.
 * Each test starts the activity through Launcher, then queues runnables with processEvent that
 * append a label and the running thread's name to a shared log. It then drives the activity
 * controller or the view's surface holder to check when, in what order and on which thread those
 * runnables run. Engine calls are read through LifeCycleTest.calls, so each Engine.clear sets
 * where the journal the assertions see begins. activate is only meaningful after suspend, since it
 * restarts a stopped activity and returns once nativeActivated is journaled.
 */
package com.elredor.core.framework;

import static com.elredor.core.framework.LifeCycleTest.calls;
import static org.junit.Assert.*;

import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import com.elredor.core.framework.NativeApplication.ProcessEventMode;
import com.elredor.core.util.GLSurfaceView;
import com.elredor.engine.Engine;
import com.elredor.engine.Launcher;
import com.elredor.engine.ShadowNativeApplication;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GLRenderingTest {
  /**
   * Synchronized because renderer callbacks and GL-thread events append from another thread while
   * the test thread reads, filters and clears the same list.
   */
  private final List<String> log = Collections.synchronizedList(new ArrayList<>());
  private ActivityController<NativeApplicationActivity> controller;
  private NativeApplication application;

  @Before
  public void start() throws InterruptedException {
    // Clearing before the launch makes the journal hold only this test's calls, starting with its
    // own launch.
    Engine.clear();
    controller = Launcher.start();
    application = NativeApplication.getInstance();
  }

  private void log(String what) {
    // The thread name is taken inside the event, so "first GLThread" shows it ran on the GL
    // thread, while an event run inline records the caller's thread instead.
    application.processEvent(() -> log.add(what + " " + Thread.currentThread().getName()));
  }

  /**
   * Renderer callbacks write to the log directly rather than through processEvent, so their
   * entries show the order in which each named renderer is called.
   */
  private android.opengl.GLSurfaceView.Renderer renderer(String name) {
    return new android.opengl.GLSurfaceView.Renderer() {
      public void onSurfaceCreated(GL10 gl, EGLConfig config) { log.add(name + " created"); }
      public void onSurfaceChanged(GL10 gl, int width, int height) { log.add(name + " changed " + width + "x" + height); }
      public void onDrawFrame(GL10 gl) { log.add(name + " draw"); }
    };
  }

  /**
   * The journal is cleared first, so later assertions see only what the suspension and what
   * follows it produce; pause, focus loss and stop come in the order an activity leaving the
   * foreground sees them.
   */
  private void suspend() {
    Engine.clear();
    controller.pause();
    controller.windowFocusChanged(false);
    controller.stop();
  }

  /**
   * Gives up after 5000 on the await if nativeActivated never appears.
   */
  private void activate() throws InterruptedException {
    controller.restart().start().resume();
    controller.windowFocusChanged(true);
    Launcher.await("NativeApplicationLifeCycleManager.nativeActivated", 5000);
  }

  /**
   * Returns quietly after 500 rounds of Launcher.run(5) if the condition never holds; the caller's
   * own assertion then reports the failure.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Launcher.run(5);
    }
  }

  @Test
  public void theSurfaceReachesEveryRendererAndEventsRunInOrderOnTheGLThread() throws InterruptedException {
    GLSurfaceView view = application.getGLSurfaceView();
    view.addGLSurfaceViewRenderer(renderer("a"));
    view.addGLSurfaceViewRenderer(renderer("b"));
    log("first");
    // Parks the GL thread for 200 ms so that the pause below is called while "second" still waits
    // behind it; the log check after the pause shows both events still ran, in order, on the GL
    // thread.
    application.processEvent(() -> LockSupport.parkNanos(200_000_000));
    log("second");
    controller.pause();
    // A pause without a stop journals only Suspending, not Suspended.
    assertEquals(List.of("Suspending()"), calls("Suspending.*"));
    assertFalse(application.isGLActive());
    // Frames may have been drawn any number of times before the pause, so draw entries are dropped
    // before comparing.
    log.removeIf(entry -> entry.contains("draw"));
    assertEquals(List.of("first GLThread", "second GLThread"), log);
    log.clear();
    controller.resume();
    // After the resume every renderer is called for created, then changed, then draw, with "a"
    // before "b" at each step, which is the order they were added.
    waitFor(() -> log.size() >= 6);
    assertEquals(List.of("a created", "b created", "a changed 320x414", "b changed 320x414", "a draw", "b draw"),
        log.subList(0, 6));
    assertTrue(application.isGLActive());

    // With the surface destroyed GL is inactive, and "third" is neither run inline nor dropped: it
    // stays queued until the surface comes back and then runs on the GL thread.
    surface(view, false);
    assertFalse(application.isGLActive());
    log("third");
    Launcher.run(100);
    assertFalse(log.contains("third GLThread"));
    surface(view, true);
    waitFor(() -> log.contains("third GLThread"));
    assertTrue(log.contains("third GLThread"));
    assertTrue(application.isGLActive());
    controller.pause().stop().destroy();
  }

  /** The window's surface goes or comes back, as its holder tells the view. */
  private static void surface(GLSurfaceView view, boolean created) {
    // The cast to the fake holder exposes every registered callback, so the test can announce the
    // surface's loss or return the way the platform would.
    for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks()) {
      if (created) callback.surfaceCreated(view.getHolder()); else callback.surfaceDestroyed(view.getHolder());
    }
  }

  @Test
  public void theEngineTicksAtTheTickTime() throws InterruptedException {
    // With a 10 s tick time no tick should fall within the next run; the first run lets anything
    // already pending finish before the clear.
    NativeApplication.setTickTimeInSeconds(10);
    Launcher.run(50);
    Engine.clear();
    Launcher.run(300);
    assertEquals(0, calls("Tick.*").size());
    NativeApplication.setTickTimeInSeconds(0.02);
    Launcher.run(300);
    int ticks = calls("Tick.*").size();
    // The bounds are deliberately loose so that scheduling jitter in the test environment does not
    // fail the count.
    assertTrue("ticks: " + ticks, ticks >= 3 && ticks <= 16);
    // Once paused and stopped the engine must receive no ticks at all.
    controller.pause().stop();
    Engine.clear();
    Launcher.run(100);
    assertEquals(0, calls("Tick.*").size());
    controller.destroy();
  }

  @Test
  public void suspensionResumesOnlyTheRendererItPaused() throws InterruptedException {
    // A pause requested by the application survives a full suspension and activation: the
    // assertion after activate still sees the renderer paused.
    NativeApplication.pauseRenderer();
    assertTrue(NativeApplication.isRendererPaused());
    Launcher.run(50);
    Engine.clear();
    Launcher.run(200);
    assertEquals(0, calls("Tick.*").size());
    suspend();
    activate();
    assertTrue(NativeApplication.isRendererPaused());
    NativeApplication.resumeRenderer();
    assertFalse(NativeApplication.isRendererPaused());
    // This suspension pauses the renderer itself, and the activation below resumes it, because it
    // was the suspension's own pause.
    suspend();
    assertTrue(NativeApplication.isRendererPaused());
    activate();
    assertFalse(NativeApplication.isRendererPaused());
    Engine.clear();
    Launcher.await("NativeApplicationLifeCycleManager.nativeTick", 5000);
    // The renderer is paused only after a tick is journaled, then a pause and resume without a
    // stop must keep the application's pause in place.
    NativeApplication.pauseRenderer();
    controller.pause().resume();
    Launcher.await("NativeApplicationLifeCycleManager.nativeActivated", 5000);
    assertTrue(NativeApplication.isRendererPaused());
    controller.pause().stop().destroy();
  }

  @Test
  public void afterKillingTheGLViewEventsRunAtOnceOnTheCallersThread() throws InterruptedException {
    // After the kill the view is hidden and renders only when dirty, and processEvent runs each
    // event at once on the calling thread, so the log order equals the call order.
    NativeApplication.killCurrentGLSurfaceView();
    GLSurfaceView view = application.getGLSurfaceView();
    assertEquals(View.GONE, view.getVisibility());
    assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
    Thread other = new Thread(() -> log("other"), "Other");
    other.start();
    other.join();
    log("main");
    assertEquals(List.of("other Other", "main " + Thread.currentThread().getName()), log);
    controller.pause().stop().destroy();
  }

  @Test
  public void withoutGLQueuedEventsRunAtOnce() throws InterruptedException {
    // The default activity is torn down and relaunched with openGL off; the reset is in finally so
    // later tests get default shadow settings even if the launch throws.
    controller.pause().stop().destroy();
    ShadowNativeApplication.openGL = false;
    try {
      controller = Launcher.start();
    } finally {
      ShadowNativeApplication.reset();
    }
    // Even the queueing mode runs the event at once when there is no GL, which is why the
    // assertion follows with no wait.
    NativeApplication.getInstance().processEvent(() -> log.add("queued"), ProcessEventMode.QUEUE_EVENT_IF_GL_INACTIVE);
    assertEquals(List.of("queued"), log);
    controller.pause().stop().destroy();
  }

  @Test
  public void eventsFollowTheModesAndProcessors() throws InterruptedException {
    String main = Thread.currentThread().getName();
    // With the GL processor disabled each mode behaves differently: the RUN mode's event runs
    // inline on the test thread, the QUEUE mode's waits and later runs on the GL thread, and the
    // CANCEL mode's never appears in the log.
    application.disableGLEventProcessor();
    for (ProcessEventMode mode : ProcessEventMode.values()) {
      application.processEvent(() -> log.add(mode + " " + Thread.currentThread().getName()), mode);
    }
    application.enableGLEventsProcessor();
    application.processEvent(() -> log.add("enabled " + Thread.currentThread().getName()),
        ProcessEventMode.CANCEL_EVENT_IF_GL_INACTIVE);
    List<Runnable> external = new ArrayList<>();
    // The external processor receives the runnable instead of running it, so "external" never
    // reaches the log while the list holds exactly one entry.
    application.setExternalEventProcessor(external::add);
    application.processEvent(() -> log.add("external"), ProcessEventMode.CANCEL_EVENT_IF_GL_INACTIVE);
    application.setExternalEventProcessor(null);
    // The journal entry carries the thread name, which must be GLThread.
    NativeApplication.functionCallInGLThread(5, 6);
    Launcher.await("NativeSchedulerFunctionCall", 5000);
    assertEquals(List.of("RUN_EVENT_IF_GL_INACTIVE " + main, "QUEUE_EVENT_IF_GL_INACTIVE GLThread", "enabled GLThread"), log);
    assertEquals(1, external.size());
    assertEquals(List.of("NativeSchedulerFunctionCall.nativeFunctionCall(5, 6, GLThread)"), Engine.calls("NativeScheduler"));
    assertEquals(2, NativeApplication.getContextOpenGLVersion());
    controller.pause().stop().destroy();
    // After destroy a GL-thread call must throw IllegalStateException; releaseInstance runs in
    // finally so the instance fetched here does not leak into the next test.
    try {
      NativeApplication.getInstance();
      NativeApplication.functionCallInGLThread(5, 6);
      fail();
    } catch (IllegalStateException expected) {
    } finally {
      NativeApplication.releaseInstance();
    }
  }

  @Test
  public void aNewGLViewTakesOver() throws InterruptedException {
    // Replacing the view with one laid out at 200x100 must produce nativeResized(200, 100), and
    // the application's width and height follow it.
    GLSurfaceView view = new GLSurfaceView(controller.get());
    application.getLayout().removeView(application.getGLSurfaceView());
    application.getLayout().addView(view, new ViewGroup.LayoutParams(200, 100));
    application.setGLSurfaceView(view);
    Launcher.await("NativeApplicationLifeCycleManager.nativeResized(200, 100)", 5000);
    assertEquals(200, application.getWidth());
    assertEquals(100, application.getHeight());
    log("event");
    Engine.clear();
    // A tick journaled after the clear shows the new view's GL thread is running; by then the
    // queued event must have run on it.
    Launcher.await("NativeApplicationLifeCycleManager.nativeTick", 5000);
    assertEquals(List.of("event GLThread"), log);
    controller.pause().stop().destroy();
  }
}
