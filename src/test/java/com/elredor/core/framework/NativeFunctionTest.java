/*
 * Checks NativeFunction wrappers built around a Java Function and around an engine pointer: their
 * synchronous and asynchronous answers, the thread a Java function runs on, destruction of the
 * engine side, and rejection of a null function or zero pointer. Pointer-backed wrappers are built
 * through the private create(long) by reflection, and their calls appear in the journal with the
 * pointer and arguments.
 */
package com.elredor.core.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import com.elredor.core.util.Function;
import com.elredor.core.util.FunctionCallback;
import com.elredor.engine.Engine;
import com.elredor.engine.Launcher;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeFunctionTest {
  /** A Java function answering the thread it runs on and its first argument doubled. */
  private static final Function TWICE = new Function() {
    public Object invokeSync(Object[] arguments) {
      // Null arguments answer 0; otherwise the first argument is cast to Integer and doubled, so
      // 21 gives "…:42".
      return NativeApplication.getCurrentThreadName() + ":" + (arguments == null ? 0 : 2 * (Integer) arguments[0]);
    }

    public void invokeAsync(Object[] arguments, FunctionCallback callback) {
      callback.invoked(invokeSync(arguments));
    }
  };

  @Before
  public void clearJournal() {
    Engine.clear();
  }

  /** Builds a pointer-backed function as the engine does through JNI. */
  private static NativeFunction engineFunction(long pointer) throws Exception {
    // create(long) is not accessible, so it is reached by reflection; anything it throws arrives
    // wrapped in InvocationTargetException.
    Method create = NativeFunction.class.getDeclaredMethod("create", long.class);
    create.setAccessible(true);
    return (NativeFunction) create.invoke(null, pointer);
  }

  @Test
  public void javaAndEngineFunctionsAnswerSyncAndAsync() throws Throwable {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    NativeFunction java = NativeFunction.create(TWICE);
    NativeFunction engine = engineFunction(77);
    // Though called from the test thread, the Java function runs on the GL thread, as its answer's
    // prefix shows.
    assertEquals("GLThread:42", java.invokeSync(new Object[] {21}));
    assertEquals("77+a+1", engine.invokeSync(new Object[] {"a", 1}));
    List<Object> results = Collections.synchronizedList(new ArrayList<>());
    FunctionCallback callback = results::add;
    java.invokeAsync(new Object[] {5}, callback);
    engine.invokeAsync(new Object[] {"b"}, callback);
    // Waits for the engine's asynchronous call, after which both callbacks have run, the Java one
    // first.
    Launcher.await("NativeFunction.nativeInvokeAsync", 2000);
    assertEquals(List.of("GLThread:10", "77+b"), results);
    // Calling finalize directly releases the engine function, which journals nativeDestroy with
    // the same pointer.
    engine.finalize();
    assertEquals(List.of("NativeFunction.nativeInvokeSync(77, [a, 1])", "NativeFunction.nativeInvokeAsync(77, [b])",
        "NativeFunction.nativeDestroy(77)"), Engine.calls("NativeFunction"));
    controller.pause().stop().destroy();
  }

  @Test
  public void syncCallsNeitherDeadlockOnTheEventThreadNorWhenRunInline() throws Exception {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    NativeFunction java = NativeFunction.create(TWICE);
    Object[] fromEvent = new Object[1];
    long start = System.currentTimeMillis();
    // invokeSync from inside an event already on the GL thread must answer without deadlocking;
    // the loop polls for up to 3000 ms.
    NativeApplication.getInstance().processEvent(() -> fromEvent[0] = java.invokeSync(new Object[] {3}));
    while (fromEvent[0] == null && System.currentTimeMillis() - start < 3000) {
      Launcher.run(5);
    }
    assertEquals("GLThread:6", fromEvent[0]);
    // With the GL processor disabled, invokeSync runs inline on the calling thread, here the main
    // looper's.
    NativeApplication.getInstance().disableGLEventProcessor();
    assertEquals(Looper.getMainLooper().getThread().getName() + ":8", java.invokeSync(new Object[] {4}));
    NativeApplication.getInstance().enableGLEventsProcessor();

    // A zero pointer is rejected with IllegalArgumentException, found as the cause of the
    // reflection wrapper.
    assertTrue(assertThrows(InvocationTargetException.class, () -> engineFunction(0)).getCause()
        instanceof IllegalArgumentException);
    assertThrows(NullPointerException.class, () -> NativeFunction.create(null));
    controller.pause().stop().destroy();
  }
}
