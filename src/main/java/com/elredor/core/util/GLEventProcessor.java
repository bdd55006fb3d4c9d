package com.elredor.core.util;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The application's event queue: events run in order on the GL thread while GL is active, and
 * wait while it is not. Before GL is paused, the events already queued are run.
 */
public class GLEventProcessor implements ActivityListener, android.opengl.GLSurfaceView.Renderer, GLSurfaceViewListener
{
	/** How long onPause() waits for the queued events to run before pausing GL. */
	private static final long FLUSH_TIMEOUT_MILLIS = 2000;

	private GLSurfaceView glSurfaceView = null;
	private boolean initialized = false;
	private boolean surfaceCreated = false;
	private boolean paused = false;
	/**
	 * True while an event runs outside the lock, so onPause also waits for one already taken off
	 * the queue.
	 */
	private boolean runningEvent = false;
	private int width = 0;
	private int height = 0;
	private LinkedList<Runnable> events = new LinkedList<Runnable>();

	/**
	 * One shared runner: each run drains the whole queue, so extra queued runs find it empty and
	 * return.
	 */
	private final Runnable eventsRunner = new Runnable()
	{
		public void run()
		{
			runEvents();
		}
	};

	public void init(GLSurfaceView glSurfaceView)
	{
		if (glSurfaceView == null)
		{
			throw new NullPointerException("The given GL surface view cannot be null.");
		}

		if (this.initialized)
		{
			throw new IllegalStateException("Trying to initialize an already initialized GL event processor.");
		}

		this.glSurfaceView = glSurfaceView;
		this.initialized = true;
	}

	public synchronized void end()
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("Trying to end a non initialized GL event processor.");
		}

		// Queued events are dropped unrun; notifyAll wakes an onPause waiting for them.
		this.events.clear();
		this.glSurfaceView = null;
		this.initialized = false;
		notifyAll();
	}

	public boolean isInitialized()
	{
		return this.initialized;
	}

	public synchronized boolean isGLActive()
	{
		return this.surfaceCreated && !this.paused;
	}

	public int getWidth()
	{
		return this.width;
	}

	public int getHeight()
	{
		return this.height;
	}

	/**
	 * Queues the event to run on the GL thread.
	 */
	public void processEvent(Runnable runnable)
	{
		GLSurfaceView view;

		synchronized (this)
		{
			if (!this.initialized)
			{
				return;
			}
			this.events.add(runnable);
			view = this.glSurfaceView;
		}

		// Outside the lock, so the view's own locking never runs while this one is held.
		view.queueEvent(this.eventsRunner);
	}

	/**
	 * Runs the queued events, on the GL thread, while GL is active.
	 */
	private void runEvents()
	{
		while (true)
		{
			Runnable event;

			synchronized (this)
			{
				// Cleared on every pass, so onPause sees false once the last event has returned.
				this.runningEvent = false;
				if (!isGLActive() || this.events.isEmpty())
				{
					// Wakes onPause whenever the loop stops, also when GL became inactive.
					notifyAll();
					return;
				}
				event = this.events.removeFirst();
				this.runningEvent = true;
			}

			// Run outside the lock, so other threads can queue events meanwhile; an event queued
			// from an event runs in this same loop.
			event.run();
		}
	}

	// Renderer implementation.
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		synchronized (this)
		{
			this.surfaceCreated = true;
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		this.width = width;
		this.height = height;
		runEvents();
	}

	public void onDrawFrame(GL10 gl)
	{
		// Every frame drains the queue, so queued events run even when no runner is pending.
		runEvents();
	}

	// GLSurfaceViewListener implementation.
	public synchronized void surfaceDestroyed(GLSurfaceView glSurfaceView)
	{
		this.surfaceCreated = false;
	}

	// ActivityListener implementation.
	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onStart()
	{
	}

	public void onRestart()
	{
	}

	public void onResume()
	{
		GLSurfaceView view;

		synchronized (this)
		{
			this.paused = false;
			view = this.glSurfaceView;
		}

		if (view != null)
		{
			view.onResume();
			// Queued so events that waited while paused run without a new processEvent.
			view.queueEvent(this.eventsRunner);
		}
	}

	/**
	 * Waits for the events already queued, and the one running, to run, then pauses GL.
	 */
	public void onPause()
	{
		GLSurfaceView view;

		synchronized (this)
		{
			long deadline = System.currentTimeMillis() + FLUSH_TIMEOUT_MILLIS;
			// Waits only while GL is active, since otherwise nothing can run the events; it gives
			// up after 2000 ms.
			while (isGLActive() && (!this.events.isEmpty() || this.runningEvent) && System.currentTimeMillis() < deadline)
			{
				try
				{
					wait(deadline - System.currentTimeMillis());
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			// Set before the view pauses, so no event starts after this.
			this.paused = true;
			view = this.glSurfaceView;
		}

		if (view != null)
		{
			view.onPause();
		}
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}

	public void onConfigurationChanged(Configuration newConfiguration)
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onNewIntent(Intent intent)
	{
	}

	public void onLowMemory()
	{
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
	}
}
