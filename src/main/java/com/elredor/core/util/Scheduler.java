package com.elredor.core.util;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks after a delay, and in background threads. Delayed tasks whose time comes while the
 * scheduler is paused are held until it is resumed.
 */
public class Scheduler
{
	private Activity activity = null;
	private boolean initialized = false;
	private boolean paused = false;
	/**
	 * Ids start at 1 and only grow; 0 never names a task. The counter is not reset by end, so ids
	 * are not reused.
	 */
	private long lastTaskId = 0;
	private ScheduledExecutorService delayedExecutor = null;
	private ExecutorService serialBackgroundExecutor = null;
	/**
	 * Tasks still waiting for their delay. A task leaves this map when it fires or is cancelled.
	 */
	private HashMap<Long, ScheduledFuture<?>> pendingTasks = new HashMap<Long, ScheduledFuture<?>>();
	/**
	 * Insertion order keeps held tasks in the order their delays elapsed.
	 */
	private LinkedHashMap<Long, Runnable> heldTasks = new LinkedHashMap<Long, Runnable>();

	public void init(Activity activity)
	{
		if (activity == null)
		{
			throw new NullPointerException("The given activity cannot be null.");
		}

		if (this.initialized)
		{
			throw new IllegalStateException("Trying to initialize an already initialized scheduler.");
		}

		this.activity = activity;
		this.delayedExecutor = Executors.newSingleThreadScheduledExecutor();
		this.serialBackgroundExecutor = Executors.newSingleThreadExecutor();
		this.initialized = true;
	}

	public synchronized void end()
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("Trying to end a non initialized scheduler.");
		}

		// Running tasks are interrupted, and tasks still queued never run.
		this.delayedExecutor.shutdownNow();
		this.serialBackgroundExecutor.shutdownNow();
		this.pendingTasks.clear();
		this.heldTasks.clear();
		this.activity = null;
		this.initialized = false;
	}

	public void setActivity(Activity activity)
	{
		if (activity == null)
		{
			throw new NullPointerException("The given activity cannot be null.");
		}

		if (!this.initialized)
		{
			throw new IllegalStateException("The scheduler has not been initialized yet.");
		}

		this.activity = activity;
	}

	/**
	 * Runs the task once after the given delay in milliseconds.
	 * 
	 * @return the unique id of the task, to cancel it with.
	 */
	public synchronized long scheduleWithDelay(final Runnable task, long delay)
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("The scheduler has not been initialized yet.");
		}

		// The id is taken under the monitor, so two callers never get the same id.
		final long taskId = ++this.lastTaskId;
		ScheduledFuture<?> future = this.delayedExecutor.schedule(new Runnable()
		{
			public void run()
			{
				delayElapsed(taskId, task);
			}
		}, delay, TimeUnit.MILLISECONDS);
		// The task is stored while the lock is still held. A zero delay therefore cannot reach
		// delayElapsed, which needs the lock, before the entry exists.
		this.pendingTasks.put(taskId, future);

		return taskId;
	}

	private void delayElapsed(long taskId, Runnable task)
	{
		synchronized (this)
		{
			// A missing id means the task was cancelled, or the scheduler ended, after its timer
			// fired.
			if (this.pendingTasks.remove(taskId) == null)
			{
				return;
			}

			// The task waits for onResume while the scheduler is paused.
			if (this.paused)
			{
				this.heldTasks.put(taskId, task);
				return;
			}
		}

		// Runs on the single delayed thread, outside the lock. A long task delays later ones but
		// does not block callers.
		task.run();
	}

	/**
	 * Cancels a delayed task that has not run yet.
	 * 
	 * @return whether the task was cancelled.
	 */
	public synchronized boolean cancelScheduleWithDelay(long taskId)
	{
		ScheduledFuture<?> future = this.pendingTasks.remove(taskId);

		if (future != null)
		{
			// With false, a task that has already started is not interrupted.
			future.cancel(false);
			return true;
		}

		// A task held during a pause can still be cancelled before resume runs it.
		return this.heldTasks.remove(taskId) != null;
	}

	/**
	 * Runs the task off the UI and GL threads, in a thread with the given name.
	 * 
	 * @param ownThreadHint
	 *            true to run it in a thread of its own, in parallel with other background
	 *            tasks; false to run it after the other tasks given false.
	 */
	public void scheduleInBackground(final Runnable task, boolean ownThreadHint, final String name)
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("The scheduler has not been initialized yet.");
		}

		if (ownThreadHint)
		{
			// Each call creates a new thread, which end does not stop.
			new Thread(task, name != null ? name : "Background").start();
		}
		else
		{
			this.serialBackgroundExecutor.execute(new Runnable()
			{
				public void run()
				{
					// The one serial thread is renamed for each task it runs.
					Thread.currentThread().setName(name != null ? name : "Background");
					task.run();
				}
			});
		}
	}

	public synchronized void onPause()
	{
		this.paused = true;
	}

	/**
	 * Runs the delayed tasks held while paused, in the order their time came, on the UI thread
	 * once the current UI callback has returned: the caller queues the engine's activation events
	 * first. Safe to call when the scheduler is not paused.
	 */
	public void onResume()
	{
		Activity activity;

		synchronized (this)
		{
			this.paused = false;
			if (this.heldTasks.isEmpty())
			{
				return;
			}
			activity = this.activity;
		}

		new Handler(activity.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				runHeldTasks();
			}
		});
	}

	private void runHeldTasks()
	{
		ArrayList<Runnable> tasks;

		synchronized (this)
		{
			// Paused again before the UI thread came to them: they wait for the next resume.
			if (this.paused)
			{
				return;
			}
			// Copied and cleared under the lock, then run outside it, so these tasks can schedule
			// or cancel others.
			tasks = new ArrayList<Runnable>(this.heldTasks.values());
			this.heldTasks.clear();
		}

		for (Runnable task : tasks)
		{
			task.run();
		}
	}
}
