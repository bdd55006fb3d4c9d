/*
 * Relays Android activity lifecycle, GL renderer, orientation, touch and gesture callbacks to
 * native code. Lifecycle, tick, orientation, content and resize events also go to registered
 * ApplicationLifeCycleListener objects. Each event passes through an underscore wrapper that calls
 * the native method first and the listeners second. Most callbacks post that wrapper through
 * NativeApplication.processEvent, while onStop, onDestroy, onActivityResult and the renderer
 * callbacks call it directly. Two flags decide whether activation from suspension is sent by
 * onRestart() or by resume(), a third records whether suspension paused the renderer, and
 * onDrawFrame spaces native ticks by tickTimeInNanos.
 */
package com.elredor.core.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;

import com.elredor.core.util.ActivityListener;
import com.elredor.core.util.ApplicationLifeCycleListener;
import com.elredor.core.util.GestureListener;
import com.elredor.core.util.Log;
import com.elredor.core.util.Log.LogLevel;
import com.elredor.core.util.OrientationListener;
import com.elredor.core.util.OrientationManager;
import com.elredor.core.util.TimeUtils;
import com.elredor.core.util.TouchListener;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NativeApplicationLifeCycleManager 
  implements ActivityListener, GLSurfaceView.Renderer, OrientationListener, TouchListener, GestureListener
{
  /**
   * Guarded by this object's monitor: add and remove are synchronized, and readers work on a
   * snapshot from toApplicationLifeCycleListenerArray(). A listener already present is not added
   * again, so each registered listener is called once per event.
   */
  private ArrayList<ApplicationLifeCycleListener> applicationLifeCycleListeners = new ArrayList<ApplicationLifeCycleListener>();
  /**
   * Set by pause() and cleared by onStop() or by the resume() that sends an
   * activating-from-suspension event for it, because onStop()/onRestart() did not run to send it.
   */
  private boolean onPauseButNotOnStop = false;
  /**
   * Set by onPause() and cleared when the window loses focus. If it is still set at onResume(), no
   * focus gain will arrive to call resume(), so onResume() calls it instead.
   */
  private boolean onPauseButNotOnFocusLost = false;
  /**
   * Smallest gap allowed between two native ticks, checked in onDrawFrame(). It defaults to 1/60 s
   * and setTickTimeInSeconds() changes it.
   */
  private long tickTimeInNanos;
  /**
   * System.nanoTime() of the last tick. Because it starts at 0, the first active frame ticks as
   * long as nanoTime() is at least one interval.
   */
  private long lastTimeInNanos;
  /**
   * True only when _nativeSuspended() paused the renderer itself, so
   * _nativeActivatingFromSuspension() undoes just that pause and leaves a pause made elsewhere in
   * place.
   */
  private boolean pausedRendererOnSuspended;
  
  public NativeApplicationLifeCycleManager()
  {
    this.tickTimeInNanos = TimeUtils.fromSecondsToNanoseconds(1.0d / 60.0d);
    this.lastTimeInNanos = 0;
    this.pausedRendererOnSuspended = false;
  }
  
  /**
   * The listeners are copied under the lock and the copy is returned. Each notify method then
   * loops without holding the lock, so a listener can add or remove listeners during its callback
   * without disturbing the loop in progress.
   */
  private synchronized ApplicationLifeCycleListener[] toApplicationLifeCycleListenerArray()
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = new ApplicationLifeCycleListener[this.applicationLifeCycleListeners.size()];
    return this.applicationLifeCycleListeners.toArray(applicationLifeCycleListenerArray);
  }
  
  /**
   * Each notify method calls one listener method on every listener in the snapshot, in the order
   * they were added. A listener added or removed meanwhile is only affected from the next event
   * on.
   */
  private void notifyLaunched(int width, int height)
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationLaunched(width, height);
  }
  
  private void notifyFinished()
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationFinished();
  }
  
  private void notifySuspending()
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationSuspending();
  }
  
  private void notifySuspended()
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationSuspended();
  }
  
  private void notifyActivatingFromSuspension()
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationActivatingFromSuspension();
  }
  
  private void notifyActivated()
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationActivated();
  }
  
  private void notifyTick()
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationTick();
  }
  
  private void notifyOrientationChanging(int newOrientation)
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationOrientationChanging(newOrientation);
  }
  
  private void notifyOrientationChanged(int oldOrientation)
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationOrientationChanged(oldOrientation);
  }
  
  private void notifyHandleContent(final int requestCode, final int resultCode, final Intent data)
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationHandleContent(requestCode, resultCode, data);
  }
  
  private void notifyResized(int width, int height)
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationResized(width, height);
  }
  
  private void notifyTouchBegins(int id, float x, float y)
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationTouchBegins(id, x, y);
  }
  
  private void notifyTouchesMoved(int[] ids, float[] xs, float[] ys)
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationTouchesMoved(ids, xs, ys);
  }
  
  private void notifyTouchEnds(int id, float x, float y)
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationTouchEnds(id, x, y);
  }
  
  private void notifyTouchesCancelled(int[] ids, float[] xs, float[] ys)
  {
    ApplicationLifeCycleListener[] applicationLifeCycleListenerArray = toApplicationLifeCycleListenerArray();
    for (ApplicationLifeCycleListener applicationLifeCycleListener : applicationLifeCycleListenerArray)
      applicationLifeCycleListener.applicationTouchesCancelled(ids, xs, ys);
  }
  
  public synchronized void addApplicationLifeCycleListener(ApplicationLifeCycleListener applicationLifeCycleListener)
  {
    if (applicationLifeCycleListener == null)
      throw new NullPointerException("the given application life cycle listener cannot be null");
    if (!this.applicationLifeCycleListeners.contains(applicationLifeCycleListener))
      this.applicationLifeCycleListeners.add(applicationLifeCycleListener);
  }
  
  public synchronized void removeApplicationLifeCycleListener(ApplicationLifeCycleListener applicationLifeCycleListener)
  {
    this.applicationLifeCycleListeners.remove(applicationLifeCycleListener);
  }
  
  public synchronized void removeAllApplicationLigeCycleListeners()
  {
    this.applicationLifeCycleListeners.clear();
  }
  
  /**
   * Native code hears of the launch before the listeners do, and only after both is the requested
   * orientation set.
   */
  private void _nativeLaunched(final int width, final int height)
  {
    Log.log(LogLevel.IDTK_LOG_DEBUG, "nativeLaunched(" + width + ", " + height + "). " + Thread.currentThread().getName());
    System.out.flush();
    nativeLaunched(width, height);
    notifyLaunched(width, height);
    
    // When the framework is embedded as a view component, the activity's requested orientation is
    // left untouched.
    if (!NativeApplication.getInstance().isUsingFrameworkAsViewComponent())
    	setDesiredNativeOrientation();
  }
  
  private void _nativeFinished()
  {
    Log.log(LogLevel.IDTK_LOG_DEBUG, "nativeFinished. " + Thread.currentThread().getName());
    System.out.flush();
    nativeFinished();
    notifyFinished();
  }
  
  private void _nativeSuspending()
  {
    Log.log(LogLevel.IDTK_LOG_DEBUG, "nativeSuspending. " + Thread.currentThread().getName());
    System.out.flush();
    nativeSuspending();
    notifySuspending();
  }
  
  private void _nativeSuspended()
  {
    Log.log(LogLevel.IDTK_LOG_DEBUG, "nativeSuspended. " + Thread.currentThread().getName());
    System.out.flush();
    // A renderer that was already paused elsewhere stays paused and the flag records false, so a
    // later activation will not resume it.
    if (!NativeApplication.isRendererPaused())
    {
	    NativeApplication.pauseRenderer();
	    this.pausedRendererOnSuspended = true;
    }
    else
    {
    	this.pausedRendererOnSuspended = false;
    }
    nativeSuspended();
    notifySuspended();
  }
  
  private void _nativeActivatingFromSuspension()
  {
    Log.log(LogLevel.IDTK_LOG_DEBUG, "nativeActivatingFromSuspension. " + Thread.currentThread().getName());
    System.out.flush();
    // Only a renderer this class paused in _nativeSuspended() is resumed here. The flag is cleared
    // so that a second activation does not resume it again.
    if (this.pausedRendererOnSuspended)
    {
    	NativeApplication.resumeRenderer();
    	this.pausedRendererOnSuspended = false;
    }
    nativeActivatingFromSuspension();
    notifyActivatingFromSuspension();
  }
  
  private void _nativeActivated()
  {
    Log.log(LogLevel.IDTK_LOG_DEBUG, "nativeActivated. " + Thread.currentThread().getName());
    System.out.flush();
    nativeActivated();
    notifyActivated();
  }
  
  /**
   * Called from onDrawFrame() at most once per tick interval, and unlike the other wrappers it
   * logs nothing.
   */
  private void _nativeTick()
  {
    nativeTick();
    notifyTick();
  }
      
  private void _nativeOrientationChanging(int newOrientation)
  {
    Log.log(LogLevel.IDTK_LOG_DEBUG, "nativeOrientationChanging(" + newOrientation + "). " + Thread.currentThread().getName());
    System.out.flush();
    nativeOrientationChanging(newOrientation);
    notifyOrientationChanging(newOrientation);
  }
  
  private void _nativeOrientationChanged(int oldOrientation)
  {
    Log.log(LogLevel.IDTK_LOG_DEBUG, "nativeOrientationChanged(" + oldOrientation + "). " + Thread.currentThread().getName());
    System.out.flush();
    nativeOrientationChanged(oldOrientation);
    notifyOrientationChanged(oldOrientation);
  }
  
  private void _nativeHandleContent(final int requestCode, final int resultCode, final Intent data)
  {
    Log.log(LogLevel.IDTK_LOG_DEBUG, "nativeHandleContent(" + requestCode + "). " + Thread.currentThread().getName());
    System.out.flush();
    nativeHandleContent(requestCode, resultCode, data);
    notifyHandleContent(requestCode, resultCode, data);
  }
  
  private void _nativeResized(int width, int height)
  {
	    Log.log(LogLevel.IDTK_LOG_DEBUG, "nativeResized(" + width + ", " + height + "). " + Thread.currentThread().getName());
	    System.out.flush();
	    nativeResized(width, height);
	    notifyResized(width, height);
  }
  
  /**
   * The touch and tap wrappers only call native code.
   */
  private void _nativeTouchBegins(int id, float x, float y)
  {
    System.out.flush();
    nativeTouchBegins(id, x, y);
  }
  
  private void _nativeTouchesMoved(int[] ids, float[] xs, float[] ys)
  {
    System.out.flush();
    nativeTouchesMoved(ids, xs, ys);
  }
    
  private void _nativeTouchEnds(int id, float x, float y)
  {
    System.out.flush();
    nativeTouchEnds(id, x, y);
  }
  
  private void _nativeTouchesCancelled(int[] ids, float[] xs, float[] ys)
  {
    System.out.flush();
    nativeTouchesCancelled(ids, xs, ys);
  }
  
  private void _nativeSingleTap(float x, float y)
  {
	nativeSingleTap(x, y);
  }
  
  private void _nativeDoubleTap(float x, float y)
  {
    nativeDoubleTap(x, y);
  }
      
  private void setDesiredNativeOrientation()
  {
	  NativeApplication application = NativeApplication.getInstance();
	  Activity activity = application.getActivity();
	  // Native code is asked whether it auto-rotates to landscape and to portrait. Both true
	  // requests USER, only landscape requests LANDSCAPE, and anything else requests PORTRAIT, so
	  // native code answering false to both still gets PORTRAIT.
	  boolean supportsLandscape = application.nativeAutoRotateOnInterfaceOrientationChange(Configuration.ORIENTATION_LANDSCAPE);
	  boolean supportsPortrait = application.nativeAutoRotateOnInterfaceOrientationChange(Configuration.ORIENTATION_PORTRAIT);
	  int requestedOrientation = 0;
	  if (supportsLandscape && supportsPortrait)
		  requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
	  else if (supportsLandscape)
		  requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	  else
		  requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	  
	  activity.setRequestedOrientation(requestedOrientation);
  }
  
  
  /**
   * Called from onPause(). It first marks the pause so resume() can tell whether onStop()
   * followed, then pauses the scheduler at once on the calling thread, and only then posts the
   * suspending event.
   */
  private void pause()
  {
	  onPauseButNotOnStop = true;
	  NativeApplication application = NativeApplication.getInstance();
	  
	  application.getScheduler().onPause();
	  
	  application.processEvent(new Runnable() {
	  	    public void run() {
	  	    	_nativeSuspending();
	  	    }
	  	  });
  }
  
  /**
   * The scheduler resumes immediately. Then three events are posted in this order:
   * activating-from-suspension (only after a pause with no stop), activated, and resized.
   */
  private void resume()
  {
	  final NativeApplication application = NativeApplication.getInstance();
	  
	  application.getScheduler().onResume();
	  
	  // With onPause then onResume and no onStop, the flag is still set, so activation from
	  // suspension is posted here. With onPause, onStop, onRestart, onStop clears the flag and
	  // onRestart posts the event instead, so it is never sent by both paths.
	  if (onPauseButNotOnStop) {
		  onPauseButNotOnStop = false;
		  application.processEvent(new Runnable() {
		  	    public void run() {
		  	    	_nativeActivatingFromSuspension();
		  	    }
		  	  });
	  }
	  
	  application.processEvent(new Runnable() {
	  	    public void run() {
	  	    	_nativeActivated();
	  	    }
	  	  });
	  
	  application.processEvent(new Runnable() {
	  	    public void run() {
	  	    	// Width and height are read when the event runs, not when it is posted.
	  	    	_nativeResized(application.getWidth(), application.getHeight());
	  	    }
	  	  });
  }

  
  // ActivityListener implementation.
  public void onCreate(Bundle savedInstanceState)
  {
	  final NativeApplication application = NativeApplication.getInstance();
	  application.processEvent(new Runnable() {
	    public void run() {
	    	// The size is read inside the event, at the moment it runs.
	    	NativeApplication application = NativeApplication.getInstance();
	    	int width = application.getWidth();
	    	int height = application.getHeight();    	
	    	_nativeLaunched(width, height);
	    }
	  });
  }
  
  public void onStart()
  {
	  Activity activity = NativeApplication.getInstance().getActivity();
	  final Intent intent = activity.getIntent();
	  if (intent != null) {
		  NativeApplication application = NativeApplication.getInstance();
		  // Cleared as in onNewIntent(), so that a later onStart() does not deliver it again.
		  activity.setIntent(null);
		  // The event is queued through processEvent, but its runnable passes the work to the UI
		  // thread with runOnUiThread, so native content handling runs there with request and
		  // result codes of 0.
		  application.processEvent(new Runnable() {
		    public void run() {
		    	activity.runOnUiThread(new Runnable() {
		    		public void run() {
		    			_nativeHandleContent(0, 0, intent);
		    		}
		    	});
		    }
		  });
	  }
  }
  
  /**
   * Follows onStop(), which has already cleared onPauseButNotOnStop, so a pause that was followed
   * by a stop gets its activating-from-suspension event only from here.
   */
  public void onRestart()
  {
	  NativeApplication application = NativeApplication.getInstance();

	  application.processEvent(new Runnable() {
	    public void run() {
	    	_nativeActivatingFromSuspension();
	    }
	  });
  }
  
  public void onResume() 
  {
	  // Notice that some times this method is called without losing focus.
	  // In this case, the onWindowFocusChanged method is not called,
	  // so, if onPause() was called we have to call resume() from here.
	  if (onPauseButNotOnFocusLost) {
		  resume();
	  }
  }
      
  public void onPause() 
  {
	  onPauseButNotOnFocusLost = true;
	  pause();
  }
  
  public void onStop()
  {
	  // Clearing the flag first leaves activation from suspension to onRestart().
	  // _nativeSuspended() runs directly on the calling thread rather than through processEvent.
	  onPauseButNotOnStop = false;
	  _nativeSuspended();
  }
  
  public void onDestroy()
  {
	  // Called directly on the calling thread, not posted.
	  _nativeFinished();
  }
  
  public void onConfigurationChanged(Configuration newConfiguration)
  {
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
	  // Unlike onStart() and onNewIntent(), this path runs directly on the calling thread and
	  // passes the real request and result codes.
	  _nativeHandleContent(requestCode, resultCode, data);
  }
  
  public void onNewIntent(final Intent intent)
  {
	  if (intent != null) {
		  NativeApplication application = NativeApplication.getInstance();
		  final Activity activity = application.getActivity();
		  activity.setIntent(null);
		  // Handled the same way as in onStart(): queued, then run on the UI thread with request
		  // and result codes of 0.
		  application.processEvent(new Runnable() {
		    public void run() {
		      activity.runOnUiThread(new Runnable() {
		    	  public void run() {
		    		  _nativeHandleContent(0, 0, intent);
		    	  }
		      });
		    }
		  });
	  }
  }

  public void onLowMemory()
  {
	  NativeApplication application = NativeApplication.getInstance();

	  // Only native code is told about low memory; no listener method is called.
	  application.processEvent(new Runnable() {
	      @Override
	      public void run() {
	        Log.log(LogLevel.IDTK_LOG_DEBUG, "nativeLowMemoryWarning");
	        System.out.flush();
	        nativeLowMemoryWarning();
	      }
	    });
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
      // Losing focus clears the flag, so onResume() leaves resuming to the
      // following focus gain instead of resuming twice.
      if(hasFocus) {
          // The flag starts false, so on first launch onResume() does nothing and the first
          // activated and resized events come from here.
          resume(); 
      } else {
    	  onPauseButNotOnFocusLost = false;
      }
  }
  
  // Renderer implementation.
	public void onDrawFrame(GL10 gl) 
	{
	  NativeApplication application = NativeApplication.getInstance();
	  long timeInNanos = System.nanoTime();
	  // Ticks only while GL is active and once the tick time has passed since the last tick; a
	  // frame drawn otherwise advances nothing.
	  if ((application != null) && (application.isGLActive()) && (timeInNanos - this.lastTimeInNanos >= this.tickTimeInNanos))
	  {
	    // The interval is measured from the previous tick, not from a fixed grid. With a 16 ms
	    // interval and frames every 10 ms, ticks land at 0, 20 and 40 ms, so every second frame
	    // ticks.
	    this.lastTimeInNanos = timeInNanos;
	    _nativeTick();
	  }
	}

  public void onSurfaceChanged(GL10 gl, int width, int height)
  {
	  // Runs directly on the renderer's thread, so this resized event is not posted through
	  // processEvent, unlike the one sent from resume().
	  _nativeResized(width, height);
  }
  
  public void onSurfaceCreated(GL10 gl, EGLConfig config) 
  {
  }
  
  public void setTickTimeInSeconds(double tickTimeInSeconds)
  {
    // For example, 0.5 allows at most two ticks per second, while 0 lets every frame drawn with GL
    // active tick.
    this.tickTimeInNanos = TimeUtils.fromSecondsToNanoseconds(tickTimeInSeconds);
  }

	// OrientationListener interface.
	@Override
	public void orientationChanging(OrientationManager orientationManager, final int newOrientation) {
	  NativeApplication application = NativeApplication.getInstance(); 
	  // Orientation events are posted with CANCEL_EVENT_IF_GL_INACTIVE, unlike every other event
	  // posted in this class.
	  application.processEvent(new Runnable() {
		    public void run() {
		    	_nativeOrientationChanging(newOrientation);
		    }
		  }, NativeApplication.ProcessEventMode.CANCEL_EVENT_IF_GL_INACTIVE);
	}

	@Override
	public void orientationChanged(OrientationManager orientationManager,
			final int oldOrientation) {
	  NativeApplication application = NativeApplication.getInstance(); 
	  application.processEvent(new Runnable() {
		    public void run() {
		    	_nativeOrientationChanged(oldOrientation);
		    }
	    }, NativeApplication.ProcessEventMode.CANCEL_EVENT_IF_GL_INACTIVE);
	}

	// TouchListener
	@Override
	public void touchBegins(View source, final int id, final float x, final float y) {
		  NativeApplication application = NativeApplication.getInstance(); 
		  application.processEvent(new Runnable() {
			    public void run() {
                  _nativeTouchBegins(id, x, y);
			    }
	    });
	}

	@Override
	public void touchesMoved(View source, final int[] ids,
			final float[] xs, final float[] ys) {
	  NativeApplication application = NativeApplication.getInstance(); 
	  // The runnable captures the arrays themselves, not copies, so the event sees whatever they
	  // contain when it runs.
	  application.processEvent(new Runnable() {
		    public void run() {
                _nativeTouchesMoved(ids, xs, ys);
		    }
	  });
	}

	@Override
	public void touchEnds(View source, final int id, final float x, final float y) {
	  NativeApplication application = NativeApplication.getInstance(); 
	  application.processEvent(new Runnable() {
		    public void run() {
              _nativeTouchEnds(id, x, y);
		    }
	  });
	}

	@Override
	public void touchesCancelled(View source, final int[] ids,
			final float[] xs, final float[] ys) {
	  NativeApplication application = NativeApplication.getInstance(); 
	  application.processEvent(new Runnable() {
		    public void run() {
              _nativeTouchesCancelled(ids, xs, ys);
		    }
	  });
  }

	// GestureListener
	@Override
	public void singleTap(View view, final float x, final float y) {
		NativeApplication application = NativeApplication.getInstance(); 
		application.processEvent(new Runnable() {
			public void run() {
				_nativeSingleTap(x, y);
			}
		});
	}
	
	@Override
	public void doubleTap(View view, final float x, final float y) {
		NativeApplication application = NativeApplication.getInstance(); 
		application.processEvent(new Runnable() {
			public void run() {
				_nativeDoubleTap(x, y);
			}
		});
	}
	
  // Native methods.
  private native void nativeLaunched(int width, int height);
  private native void nativeFinished();
  private native void nativeSuspending();
  private native void nativeSuspended();
  private native void nativeActivatingFromSuspension();
  private native void nativeActivated();
  private native void nativeTick();
  private native void nativeOrientationChanging(int newOrientation);
  private native void nativeOrientationChanged(int oldOrientation);
  private native void nativeHandleContent(int requestCode, int resultCode, Intent data);
  /**
   * Called from the event posted by onLowMemory() rather than through an underscore wrapper.
   */
  private native void nativeLowMemoryWarning();
  private native void nativeResized(int width, int height);
  private native void nativeTouchBegins(int id, float x, float y);
  private native void nativeTouchesMoved(int[] ids, float[] xs, float[] ys);
  private native void nativeTouchEnds(int id, float x, float y);
  private native void nativeTouchesCancelled(int[] ids, float[] xs, float[] ys);
  private native void nativeSingleTap(float x, float y);
  private native void nativeDoubleTap(float x, float y);
}
