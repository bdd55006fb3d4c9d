/*
 * Stand-in for the renderer (EGL does not exist here): a shadow of android.opengl.GLSurfaceView
 * whose GL thread is one plain thread. It runs the queued events, calls the renderer's
 * onSurfaceCreated and onSurfaceChanged(width, height) once the view has a size (and
 * onSurfaceChanged again when that size changes), and then onDrawFrame continuously, or on
 * requestRender when the render mode is RENDERMODE_WHEN_DIRTY. onPause stops the frames until
 * onResume, which recreates the surface as Android does; so do the surface holder's
 * surfaceDestroyed and surfaceCreated.
 */
package com.elredor.engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
  /** Milliseconds between two frames. */
  private static final long FRAME_MILLIS = 4;

  private static final List<ShadowGLSurfaceView> running = new ArrayList<>();

  @RealObject private GLSurfaceView realView;

  private final LinkedList<Runnable> events = new LinkedList<>();
  private GLSurfaceView.Renderer renderer;
  private Thread glThread;
  private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
  private boolean dirty = true;
  private boolean paused;
  private boolean surfaceReady;
  private boolean hasSurface = true;
  private int width;
  private int height;
  private boolean exit;

  @Implementation
  protected void setRenderer(GLSurfaceView.Renderer renderer) {
    this.renderer = renderer;
    // A second call starts another GL thread here; GLSurfaceView throws IllegalStateException when
    // setRenderer was already called.
    glThread = new Thread(this::loop, "GLThread");
    glThread.setDaemon(true);
    synchronized (running) {
      running.add(this);
    }
    glThread.start();
  }

  @Implementation
  protected synchronized void setRenderMode(int renderMode) {
    this.renderMode = renderMode;
    notifyAll();
  }

  @Implementation
  protected synchronized int getRenderMode() {
    return renderMode;
  }

  @Implementation
  protected synchronized void requestRender() {
    dirty = true;
    notifyAll();
  }

  @Implementation
  protected synchronized void queueEvent(Runnable event) {
    if (event == null) {
      throw new IllegalArgumentException("r must not be null");
    }
    events.add(event);
    notifyAll();
  }

  @Implementation
  protected synchronized void onPause() {
    paused = true;
    notifyAll();
  }

  @Implementation
  protected synchronized void onResume() {
    if (paused) {
      paused = false;
      surfaceReady = false;
      dirty = true;
    }
    notifyAll();
  }

  @Implementation
  protected synchronized void surfaceCreated(SurfaceHolder holder) {
    hasSurface = true;
    notifyAll();
  }

  @Implementation
  protected synchronized void surfaceDestroyed(SurfaceHolder holder) {
    hasSurface = false;
    surfaceReady = false;
    notifyAll();
  }

  /**
   * Once detached, the GL thread stays stopped; GLSurfaceView starts a new one in
   * onAttachedToWindow.
   */
  @Implementation
  protected void onDetachedFromWindow() {
    stop();
    reflector(GLSurfaceViewReflector.class, realView).onDetachedFromWindow();
  }

  private void stop() {
    synchronized (this) {
      exit = true;
      notifyAll();
    }
    if (glThread != null && glThread != Thread.currentThread()) {
      try {
        glThread.join(2000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private void loop() {
    while (true) {
      Runnable event = null;
      boolean createSurface = false;
      boolean resize = false;
      boolean draw = false;
      synchronized (this) {
        if (exit) {
          return;
        }
        boolean sized = realView.getWidth() > 0 && realView.getHeight() > 0;
        if (!events.isEmpty()) {
          event = events.removeFirst();
        } else if (!paused && hasSurface && !surfaceReady && sized) {
          createSurface = true;
          surfaceReady = true;
        } else if (!paused && surfaceReady && sized
            && (realView.getWidth() != width || realView.getHeight() != height)) {
          resize = true;
        } else if (!paused && surfaceReady
            && (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || dirty)) {
          draw = true;
          dirty = false;
        } else {
          try {
            wait(FRAME_MILLIS);
          } catch (InterruptedException e) {
            return;
          }
          continue;
        }
        if (createSurface || resize) {
          width = realView.getWidth();
          height = realView.getHeight();
        }
      }
      if (event != null) {
        event.run();
      } else if (createSurface || resize) {
        if (createSurface) {
          // Every renderer call gets null for GL10 and EGLConfig, where GLSurfaceView passes live
          // objects.
          renderer.onSurfaceCreated(null, null);
        }
        renderer.onSurfaceChanged(null, width, height);
      } else if (draw) {
        renderer.onDrawFrame(null);
        try {
          Thread.sleep(FRAME_MILLIS);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  /**
   * Stops every GL thread still running from an earlier test (Launcher calls it before each start:
   * Robolectric runs @Resetter only for its own shadows).
   */
  public static void reset() {
    List<ShadowGLSurfaceView> views;
    synchronized (running) {
      views = new ArrayList<>(running);
      running.clear();
    }
    for (ShadowGLSurfaceView view : views) {
      view.stop();
    }
  }

  @ForType(GLSurfaceView.class)
  interface GLSurfaceViewReflector {
    @Direct
    void onDetachedFromWindow();
  }
}
