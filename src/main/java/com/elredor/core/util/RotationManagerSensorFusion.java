package com.elredor.core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * Computes the device rotation from the accelerometer (gravity) and the magnetometer (the earth's
 * field) and tells its listeners the azimuth, pitch and roll in radians, as
 * SensorManager.getOrientation gives them, on every reading once both sensors have given one. The
 * sensors are listened to while the manager is initialized and has listeners, and left when the
 * last listener goes, at end and before a new context is set.
 */
public class RotationManagerSensorFusion
{
	private ArrayList<RotationListener> rotationListeners = new ArrayList<RotationListener>();
	private SensorManager sensorManager = null;
	private boolean initialized = false;
	private boolean listening = false;
	/** The last readings of each sensor; null until the sensor gives one after listening starts. */
	private float[] gravity = null;
	private float[] geomagnetic = null;
	/**
	 * These are reused for every reading, so no array is allocated per event. Listeners receive
	 * the values, not the arrays.
	 */
	private final float[] rotationMatrix = new float[9];
	private final float[] orientation = new float[3];

	private SensorEventListener sensorEventListener = new SensorEventListener()
	{
		public void onSensorChanged(SensorEvent event)
		{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				// The values are copied because the platform may reuse the event's array for later
				// events.
				gravity = event.values.clone();
			}
			else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			{
				geomagnetic = event.values.clone();
			}

			// getRotationMatrix fails in free fall or next to a strong magnet; such a reading is skipped.
			if (gravity == null || geomagnetic == null || !SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic))
			{
				return;
			}

			// Fills azimuth, pitch and roll in radians; azimuth runs from -π to π.
			SensorManager.getOrientation(rotationMatrix, orientation);
			for (RotationListener rotationListener : toRotationListenerArray())
			{
				// The timestamp comes from whichever sensor completed the pair, accelerometer or
				// magnetometer.
				rotationListener.rotationChanged(RotationManagerSensorFusion.this, orientation[0], orientation[1], orientation[2], event.timestamp);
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
			throw new IllegalStateException("Trying to initialize an already initialized rotation manager.");
		}

		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.initialized = true;
		// Listening starts here only if listeners were added before init.
		this.startListening();
	}

	public void end()
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("Trying to end a non initialized rotation manager.");
		}

		// Listening must stop before sensorManager is dropped, because stopListening unregisters
		// through it.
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
			throw new IllegalStateException("The rotation manager has not been initialized yet.");
		}

		// The sensors are listened to through the sensor service of the new context.
		this.stopListening();
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.startListening();
	}

	private synchronized RotationListener[] toRotationListenerArray()
	{
		return this.rotationListeners.toArray(new RotationListener[this.rotationListeners.size()]);
	}

	public synchronized void addRotationListener(RotationListener rotationListener)
	{
		if (rotationListener == null)
		{
			throw new NullPointerException("The given rotation listener cannot be null.");
		}
		if (!this.rotationListeners.contains(rotationListener))
		{
			this.rotationListeners.add(rotationListener);
		}
		// Each add retries, so a listener added after a failed start can still start listening.
		this.startListening();
	}

	public synchronized void removeRotationListener(RotationListener rotationListener)
	{
		this.rotationListeners.remove(rotationListener);
		if (this.rotationListeners.isEmpty())
		{
			this.stopListening();
		}
	}

	/** A device that lacks either sensor gives no rotation, and then nothing is listened to. */
	private synchronized void startListening()
	{
		if (!this.initialized || this.listening || this.rotationListeners.isEmpty())
		{
			return;
		}

		final Sensor accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		final Sensor magneticField = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (accelerometer != null && magneticField != null)
		{
			// Both sensors run at the game rate. Once both have given a reading, every reading
			// from either one yields a new rotation.
			this.sensorManager.registerListener(this.sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			this.sensorManager.registerListener(this.sensorEventListener, magneticField, SensorManager.SENSOR_DELAY_GAME);
			this.listening = true;
		}
	}

	/** The readings are forgotten, so that the next start does not mix them with new ones. */
	private synchronized void stopListening()
	{
		if (this.listening)
		{
			// One call unregisters the listener from both sensors.
			this.sensorManager.unregisterListener(this.sensorEventListener);
			this.gravity = null;
			this.geomagnetic = null;
			this.listening = false;
		}
	}
}
