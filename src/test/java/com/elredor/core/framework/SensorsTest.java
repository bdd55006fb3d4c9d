/*
 * Checks that device location, acceleration, rotation and vibration pass between the platform and
 * the engine. Robolectric shadows feed locations and sensor events, and the journal must show the
 * matching native calls with their values and timestamps. The location and sensor tests also check
 * that destroying the activity unregisters every listener. The rotation test adds and removes a
 * Java RotationListener to show it hears events only while registered.
 */
package com.elredor.core.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import com.elredor.core.util.RotationListener;
import com.elredor.core.util.RotationManagerSensorFusion;
import com.elredor.engine.Engine;
import com.elredor.engine.Launcher;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
  @Before
  public void clearJournal() {
    Engine.clear();
  }

  /**
   * Altitude 120 and accuracy 5 are fixed so every expected journal entry carries them.
   */
  private static Location location(String provider, double latitude, double longitude, long time) {
    Location location = new Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAltitude(120);
    location.setAccuracy(5);
    location.setTime(time);
    return location;
  }

  @Test
  public void locationsReachTheEngineUntilTheEnd() throws InterruptedException {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    ShadowLocationManager device = shadowOf(controller.get().getSystemService(LocationManager.class));
    device.simulateLocation(location(LocationManager.GPS_PROVIDER, 41.39, 2.17, 1000));
    // While another activity is set, a location from the newly enabled network provider must still
    // reach the engine; the original activity is set back before it is destroyed.
    NativeApplication.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    device.simulateLocation(location(LocationManager.NETWORK_PROVIDER, 48.85, 2.35, 2000));
    Launcher.await("NativeLocationListener.nativeLocationChanged(48.85", 5000);
    NativeApplication.getInstance().setActivity(controller.get());
    controller.pause().stop().destroy();
    // After destroy no location listener is left registered.
    assertTrue(device.getLocationUpdateListeners().isEmpty());
    assertEquals(List.of("NativeLocationListener.nativeLocationChanged(41.39, 2.17, 120.0, 5.0, 1000)",
        "NativeLocationListener.nativeLocationChanged(48.85, 2.35, 120.0, 5.0, 2000)"),
        Engine.calls("NativeLocationListener"));
  }

  @Test
  public void accelerationAndRotationReachTheEngine() throws InterruptedException {
    // Both sensors are added to the shadow manager before the launch; rotation needs an
    // accelerometer and a magnetometer reading, which is why the accelerometer event alone
    // journals no rotation.
    ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    sensors.addSensor(accelerometer);
    sensors.addSensor(magnetometer);
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    List<String> heard = new ArrayList<>();
    // Records only the timestamp of each rotation it hears.
    RotationListener mine = (manager, azimuth, pitch, roll, timestamp) -> heard.add("" + timestamp);
    RotationManagerSensorFusion rotation = NativeApplication.getInstance().getRotationManager();
    rotation.addRotationListener(mine);
    assertThrows(NullPointerException.class, () -> rotation.addRotationListener(null));

    // Lying flat, facing north, then facing east (north on the device's left).
    sensors.sendSensorEventToListeners(event(accelerometer, 1, 0, 0, 9.8f), accelerometer);
    sensors.sendSensorEventToListeners(event(magnetometer, 2, 0, 30, -40), magnetometer);
    // Removed after the first rotation, so it hears only timestamp 2 while the engine still gets
    // the rotation at timestamp 3.
    rotation.removeRotationListener(mine);
    sensors.sendSensorEventToListeners(event(magnetometer, 3, -30, 0, -40), magnetometer);
    // The east-facing azimuth is about π/2 radians, matching the expected 1.5707964.
    Launcher.await("NativeRotationListener.nativeRotationChanged(1.57", 5000);
    controller.pause().stop().destroy();
    // Destroy leaves no sensor listener registered.
    assertTrue(sensors.getListeners().isEmpty());
    assertEquals(List.of("2"), heard);
    assertEquals(List.of("NativeAccelerometerListener.nativeAccelerationChanged(0.0, 0.0, 9.8, 1)",
        "NativeRotationListener.nativeRotationChanged(-0.0, -0.0, -0.0, 2)",
        "NativeRotationListener.nativeRotationChanged(1.5707964, -0.0, -0.0, 3)"),
        Engine.calls().stream().filter(call -> call.matches("Native(Acc|Rot).*")).toList());
  }

  private static android.hardware.SensorEvent event(Sensor sensor, long timestamp, float x, float y, float z) {
    return SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(timestamp).setValues(new float[] {x, y, z}).build();
  }

  @Test
  public void vibrationGoesThroughTheDeviceVibrator() throws InterruptedException {
    ActivityController<NativeApplicationActivity> controller = Launcher.start();
    com.elredor.core.util.Vibrator vibrator = NativeApplication.getInstance().getVibrator();
    ShadowVibrator device = shadowOf(controller.get().getSystemService(Vibrator.class));
    assertTrue(vibrator.canVibrate());
    // A single duration goes straight to the device vibrator.
    vibrator.vibrate(300);
    assertEquals(300, device.getMilliseconds());
    vibrator.vibrate(new long[] {100, 50, 200});
    // The pattern gains a leading 0 delay and is played once, with repeat -1.
    assertArrayEquals(new long[] {0, 100, 50, 200}, device.getPattern());
    assertEquals(-1, device.getRepeat());
    vibrator.cancel();
    assertTrue(device.isCancelled());
    controller.pause().stop().destroy();
  }
}
