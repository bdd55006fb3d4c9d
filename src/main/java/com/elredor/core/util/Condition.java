package com.elredor.core.util;

/**
 * A boolean flag that threads can wait on until it is true.
 */
public class Condition
{
	public static class Timed_out extends Exception
	{
		private static final long serialVersionUID = 1L;

		public Timed_out(String message)
		{
			super(message);
		}
	}

	private boolean value;

	public Condition(boolean initialValue)
	{
		this.value = initialValue;
	}

	public synchronized void set_true()
	{
		this.value = true;
		notifyAll();
	}

	public synchronized void reset()
	{
		this.value = false;
	}

	/**
	 * Returns at once if the flag is true, otherwise waits for it up to the given milliseconds.
	 */
	public synchronized void wait_for_true(long timeoutMillis) throws InterruptedException, Timed_out
	{
		long deadline = System.currentTimeMillis() + timeoutMillis;
		// A loop, since wait can return spuriously or after a reset made the flag false again.
		while (!this.value)
		{
			long remaining = deadline - System.currentTimeMillis();
			// Example: a timeout of 0 throws at once unless the flag is already true.
			if (remaining <= 0)
			{
				throw new Timed_out("The condition was not true after " + timeoutMillis + " ms.");
			}
			// remaining is above 0 here; wait(0) would wait with no limit.
			wait(remaining);
		}
	}
}
