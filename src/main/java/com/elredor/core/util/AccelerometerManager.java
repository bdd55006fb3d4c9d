/*
 * A SensorManager taken from the context drives one SensorEventListener, whose readings are handed
 * to a snapshot of the registered listeners. startListening does nothing unless the manager is
 * initialized, not yet listening and has at least one listener, so init, setContext and
 * addAccelerometerListener can all call it freely. stopListening unregisters only when a
 * registration was made.
 */
package com.elredor.core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * Follows the device's accelerometer and tells its listeners of every reading. The sensor is
 * listened to while the manager is initialized and has listeners, and left when the last listener
 * goes, at end and before a new context is set.
 */
public class AccelerometerManager
{
	private ArrayList<AccelerometerListener> accelerometerListeners = new ArrayList<AccelerometerListener>();
	private SensorManager sensorManager = null;
	private boolean initialized = false;
	/**
	 * True only while sensorEventListener is registered with sensorManager; it stays false when
	 * there is no accelerometer or registration fails, so a later start tries again.
	 */
	private boolean listening = false;

	private SensorEventListener sensorEventListener = new SensorEventListener()
	{
		public void onSensorChanged(SensorEvent event)
		{
			// The loop runs over a copy taken under the lock, so a listener may add or remove
			// listeners during its callback; a listener removed here still gets this reading.
			for (AccelerometerListener accelerometerListener : toAccelerometerListenerArray())
			{
				// values[0], values[1] and values[2] are the x, y and z axes.
				accelerometerListener.accelerationChanged(AccelerometerManager.this, event.values[0], event.values[1], event.values[2], event.timestamp);
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	public void init(Context context)
	{
		if (context == null)
		{
			throw new NullPointerException("The given context cannot be null.");
		}

		if (this.initialized)
		{
			throw new IllegalStateException("Trying to initialize an already initialized accelerometer manager.");
		}

		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.initialized = true;
		// This registers at once only if listeners were added before init; otherwise the first
		// addAccelerometerListener registers.
		this.startListening();
	}

	public void end()
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("Trying to end a non initialized accelerometer manager.");
		}

		// This runs before sensorManager is cleared, because stopListening unregisters through it.
		this.stopListening();
		this.sensorManager = null;
		this.initialized = false;
	}

	public void setContext(Context context)
	{
		if (context == null)
		{
			throw new NullPointerException("The given context cannot be null.");
		}

		if (!this.initialized)
		{
			throw new IllegalStateException("The accelerometer manager has not been initialized yet.");
		}

		// The sensor is listened to through the sensor service of the new context.
		this.stopListening();
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.startListening();
	}

	private synchronized AccelerometerListener[] toAccelerometerListenerArray()
	{
		return this.accelerometerListeners.toArray(new AccelerometerListener[this.accelerometerListeners.size()]);
	}

	public synchronized void addAccelerometerListener(AccelerometerListener accelerometerListener)
	{
		if (accelerometerListener == null)
		{
			throw new NullPointerException("The given accelerometer listener cannot be null.");
		}
		if (!this.accelerometerListeners.contains(accelerometerListener))
		{
			this.accelerometerListeners.add(accelerometerListener);
		}
		// This is called even for a listener that is already present, and it returns at once if
		// the manager is already listening or not initialized.
		this.startListening();
	}

	public synchronized void removeAccelerometerListener(AccelerometerListener accelerometerListener)
	{
		this.accelerometerListeners.remove(accelerometerListener);
		if (this.accelerometerListeners.isEmpty())
		{
			this.stopListening();
		}
	}

	/** A device without an accelerometer gives no sensor, and then nothing is heard. */
	private synchronized void startListening()
	{
		if (!this.initialized || this.listening || this.accelerometerListeners.isEmpty())
		{
			return;
		}

		final Sensor accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// When registerListener returns false, listening stays false, so stopListening will not
		// unregister.
		this.listening = accelerometer != null
				&& this.sensorManager.registerListener(this.sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	private synchronized void stopListening()
	{
		if (this.listening)
		{
			this.sensorManager.unregisterListener(this.sensorEventListener);
			this.listening = false;
		}
	}
}
