package com.elredor.core.util;

import android.content.Context;

/**
 * Wraps the platform vibrator with a lifecycle: init once, end, then init again is allowed. Every
 * call except isInitialized throws IllegalStateException while not initialized.
 */
public class Vibrator
{
	private android.os.Vibrator vibrator;
	private Context context;
	private boolean initialized;

	public Vibrator()
	{
		this.context = null;
		this.vibrator = null;
	}

	public void init(Context context)
	{
		if(context == null)
		{
			throw new NullPointerException("The given context cannot be null.");
		}
		
		if(this.initialized == true)
		{
			throw new IllegalStateException("Trying to initialize an already initialized vibrator.");
		}
		
		this.context = context;
		this.vibrator = (android.os.Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
		this.initialized = true;
	}

	public void end()
	{
		if(this.initialized == false)
		{
			throw new IllegalStateException("Trying to end a non initialized vibrator.");
		}
		
		this.vibrator = null;
		this.context = null;
		this.initialized = false;
	}

	public boolean isInitialized()
	{
		return this.initialized;
	}

	public void setContext(Context context)
	{
		if(context == null)
		{
			throw new NullPointerException("The given context cannot be null.");
		}
		
		if(this.initialized == false)
		{
			throw new IllegalStateException("The vibrator has not been initialized yet.");
		}

		// Only the context changes; the vibrator obtained in init is kept.
		this.context = context;
	}

	public void vibrate(long milliseconds)
	{
		if(this.initialized == false)
		{
			throw new IllegalStateException("The vibrator has not been initialized yet.");
		}
		
		this.vibrator.vibrate(milliseconds);
	}

	public void vibrate(long[] pattern)
	{
		if(this.initialized == false)
		{
			throw new IllegalStateException("The vibrator has not been initialized yet.");
		}
		
		// Make room for a leading zero. The first item of an Android pattern is the delay
		// before vibrating, so a zero makes the given pattern start with a vibration.
		long[] newPattern = new long[pattern.length + 1];
		newPattern[0] = 0L;
		// For example, {100, 50} becomes {0, 100, 50}.
		System.arraycopy(pattern, 0, newPattern, 1, pattern.length);

		try
		{
			// First parameter is a vibration pattern. Second parameter is the start repeat index.
			// A repeat index of -1 means no repeat.
			this.vibrator.vibrate(newPattern, -1);
		}
		catch(Exception exception)
		{
			// Any exception from the pattern call is logged and swallowed, so callers see no
			// error. The message assumes the cause is a missing VIBRATE permission.
			Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Trying to vibrate and the application has not VIBRATE permission activated. " + exception.toString());
		}
	}

	public boolean canVibrate()
	{
		if(this.initialized == false)
		{
			throw new IllegalStateException("The vibrator has not been initialized yet.");
		}
		
		// False when getSystemService returned no vibrator for the context given to init, or the
		// device has no vibration hardware.
		return (this.vibrator != null && this.vibrator.hasVibrator());
	}

	public void cancel()
	{
		if(this.initialized == false)
		{
			throw new IllegalStateException("The vibrator has not been initialized yet.");
		}
		
		this.vibrator.cancel();
	}
}
