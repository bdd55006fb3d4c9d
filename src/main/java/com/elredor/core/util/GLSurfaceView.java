/*
 * Requests a GL ES 2 context and installs one internal Renderer that passes each surface callback,
 * on the GL thread, to the renderers added with addGLSurfaceViewRenderer. The surface, renderer,
 * touch and gesture lists are guarded by the view's lock and read through array snapshots, so
 * callbacks run without holding the lock and may change the lists. onTouchEvent turns each
 * MotionEvent into touch listener calls, then feeds it to a GestureDetector that reports single
 * and double taps. surfaceDestroyed tells surface listeners before the superclass handles the
 * destruction.
 */
package com.elredor.core.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GL view that shares its GL thread among several renderers, called in the order they were
 * added, and that turns the touches on it into touch and gesture events.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView
{
	private ArrayList<GLSurfaceViewListener> glSurfaceViewListeners = new ArrayList<GLSurfaceViewListener>();
	/**
	 * A renderer added after the surface exists gets only later calls and misses the
	 * onSurfaceCreated and onSurfaceChanged already delivered.
	 */
	private ArrayList<Renderer> renderers = new ArrayList<Renderer>();
	private ArrayList<TouchListener> touchListeners = new ArrayList<TouchListener>();
	private ArrayList<GestureListener> gestureListeners = new ArrayList<GestureListener>();
	private GestureDetector gestureDetector;
	/**
	 * Set by the setEGLContextClientVersion override, so it holds 2 after construction.
	 */
	private int eglVersion;

	public GLSurfaceView(Context context)
	{
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		// This must come before setRenderer, which starts the GL thread. The override below
		// records the value.
		setEGLContextClientVersion(2);
		setRenderer(new Renderer()
		{
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				// A snapshot is used so that renderers added or removed from another thread do not
				// affect the callback in progress.
				for (Renderer renderer : toRendererArray())
				{
					renderer.onSurfaceCreated(gl, config);
				}
			}

			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				for (Renderer renderer : toRendererArray())
				{
					renderer.onSurfaceChanged(gl, width, height);
				}
			}

			public void onDrawFrame(GL10 gl)
			{
				for (Renderer renderer : toRendererArray())
				{
					renderer.onDrawFrame(gl);
				}
			}
		});
		// onSingleTapConfirmed fires only once the detector has ruled out a double tap, so the
		// first tap of a double tap never yields singleTap.
		this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event)
			{
				for (GestureListener gestureListener : toGestureListenerArray())
				{
					gestureListener.singleTap(GLSurfaceView.this, event.getX(), event.getY());
				}
				// The return value goes back to the detector, and onTouchEvent below ignores it.
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent event)
			{
				for (GestureListener gestureListener : toGestureListenerArray())
				{
					gestureListener.doubleTap(GLSurfaceView.this, event.getX(), event.getY());
				}
				return true;
			}
		});
	}

	@Override
	public void setEGLContextClientVersion(int version)
	{
		// The version is stored only after the superclass accepts it; if super throws, the stored
		// value is left unchanged.
		super.setEGLContextClientVersion(version);
		this.eglVersion = version;
	}

	/**
	 * Returns the client version of the GL ES context that this view creates.
	 */
	public int getEGLVersion()
	{
		return this.eglVersion;
	}

	private synchronized Renderer[] toRendererArray()
	{
		return this.renderers.toArray(new Renderer[this.renderers.size()]);
	}

	private synchronized GLSurfaceViewListener[] toGLSurfaceViewListenerArray()
	{
		return this.glSurfaceViewListeners.toArray(new GLSurfaceViewListener[this.glSurfaceViewListeners.size()]);
	}

	private synchronized TouchListener[] toTouchListenerArray()
	{
		return this.touchListeners.toArray(new TouchListener[this.touchListeners.size()]);
	}

	private synchronized GestureListener[] toGestureListenerArray()
	{
		return this.gestureListeners.toArray(new GestureListener[this.gestureListeners.size()]);
	}

	public synchronized void addGLSurfaceViewListener(GLSurfaceViewListener glSurfaceViewListener)
	{
		if (glSurfaceViewListener == null)
		{
			throw new NullPointerException("The given GL surface view listener cannot be null.");
		}
		// Duplicates are ignored, here and in every add method, so a listener added twice is
		// called once and a single remove takes it out; removing an unknown listener does nothing.
		if (!this.glSurfaceViewListeners.contains(glSurfaceViewListener))
		{
			this.glSurfaceViewListeners.add(glSurfaceViewListener);
		}
	}

	public synchronized void removeGLSurfaceViewListener(GLSurfaceViewListener glSurfaceViewListener)
	{
		this.glSurfaceViewListeners.remove(glSurfaceViewListener);
	}

	public synchronized void addGLSurfaceViewRenderer(Renderer renderer)
	{
		if (renderer == null)
		{
			throw new NullPointerException("The given renderer cannot be null.");
		}
		if (!this.renderers.contains(renderer))
		{
			this.renderers.add(renderer);
		}
	}

	public synchronized void removeGLSurfaceViewRenderer(Renderer renderer)
	{
		this.renderers.remove(renderer);
	}

	public synchronized void addTouchListener(TouchListener touchListener)
	{
		if (touchListener == null)
		{
			throw new NullPointerException("The given touch listener cannot be null.");
		}
		if (!this.touchListeners.contains(touchListener))
		{
			this.touchListeners.add(touchListener);
		}
	}

	public synchronized void removeTouchListener(TouchListener touchListener)
	{
		this.touchListeners.remove(touchListener);
	}

	public synchronized void addGestureListener(GestureListener gestureListener)
	{
		if (gestureListener == null)
		{
			throw new NullPointerException("The given gesture listener cannot be null.");
		}
		if (!this.gestureListeners.contains(gestureListener))
		{
			this.gestureListeners.add(gestureListener);
		}
	}

	public synchronized void removeGestureListener(GestureListener gestureListener)
	{
		this.gestureListeners.remove(gestureListener);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Listeners are told before super.surfaceDestroyed runs. GLEventProcessor uses this call
		// to mark GL inactive.
		for (GLSurfaceViewListener glSurfaceViewListener : toGLSurfaceViewListenerArray())
		{
			glSurfaceViewListener.surfaceDestroyed(this);
		}
		super.surfaceDestroyed(holder);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		// For POINTER_DOWN and POINTER_UP this is the index of the pointer that changed; for DOWN
		// and UP the single pointer is at index 0.
		int index = event.getActionIndex();

		// Other actions, such as hover, call no touch listener but still reach the gesture
		// detector below.
		switch (action)
		{
		// For example, a first finger gives ACTION_DOWN at index 0, and a second finger gives
		// ACTION_POINTER_DOWN at its own index. Each produces one touchBegins carrying that
		// pointer's id, not its index.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			for (TouchListener touchListener : toTouchListenerArray())
			{
				touchListener.touchBegins(this, event.getPointerId(index), event.getX(index), event.getY(index));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			for (TouchListener touchListener : toTouchListenerArray())
			{
				touchListener.touchEnds(this, event.getPointerId(index), event.getX(index), event.getY(index));
			}
			break;
		case MotionEvent.ACTION_MOVE:
		// A cancel yields no touchEnds for any pointer, only one touchesCancelled call that lists
		// every pointer still down.
		case MotionEvent.ACTION_CANCEL:
			int count = event.getPointerCount();
			int[] ids = new int[count];
			float[] xs = new float[count];
			float[] ys = new float[count];
			// For example, with two fingers down the count is 2, so each array holds two entries,
			// and ids[1] pairs with xs[1] and ys[1]. Pointers that did not move are included too.
			for (int i = 0; i < count; i++)
			{
				ids[i] = event.getPointerId(i);
				xs[i] = event.getX(i);
				ys[i] = event.getY(i);
			}
			for (TouchListener touchListener : toTouchListenerArray())
			{
				if (action == MotionEvent.ACTION_MOVE)
				{
					touchListener.touchesMoved(this, ids, xs, ys);
				}
				else
				{
					touchListener.touchesCancelled(this, ids, xs, ys);
				}
			}
			break;
		}

		// Every event reaches the detector after the touch listeners have run, so a tap produces
		// both raw touch calls and a gesture call.
		this.gestureDetector.onTouchEvent(event);
		// Returning true even for unhandled actions keeps the view receiving the rest of each
		// gesture, including its moves and ups.
		return true;
	}
}
