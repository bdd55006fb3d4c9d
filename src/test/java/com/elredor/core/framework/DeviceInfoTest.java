/*
 * Checks the device and web helpers the engine calls on the application: ids, versions, locale,
 * screen metrics, sensors, connectivity, audio focus, URL joining and splitting, and opening or
 * sharing. Each test starts the app activity through the launcher and destroys it afterwards.
 * Callbacks into the engine are checked through the engine's recorded calls, filtered by prefix.
 * Screen values follow from the configured qualifiers.
 */
package com.elredor.core.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import com.elredor.engine.Engine;
import com.elredor.engine.Launcher;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class DeviceInfoTest {
  private ActivityController<NativeApplicationActivity> controller;
  private NativeApplicationActivity activity;

  @Before
  public void start() throws InterruptedException {
    Engine.clear();
    controller = Launcher.start();
    activity = controller.get();
  }

  @After
  public void finish() {
    controller.pause().stop().destroy();
  }

  @Test
  public void deviceInfoAnswersTheEngine() throws Exception {
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("490154203237518");
    String deviceId = NativeApplication.getDeviceId();
    // Both entry points give the same device id.
    assertEquals(SystemInfo.getDeviceId(activity), deviceId);
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
    // A new Android id changes the device id, so it is derived from that setting on each call
    // rather than kept from the first one.
    assertNotEquals(deviceId, NativeApplication.getDeviceId());

    // The IMEI is the telephony device id, and the platform id is the Android id set just above.
    assertEquals(List.of("com.elredor.core", "1.0", Build.VERSION.RELEASE, Build.MODEL, Build.BRAND,
            Build.MANUFACTURER, "en-US", "490154203237518", "1234567890abcdef"),
        List.of(NativeApplication.getBundleId(), SystemInfo.getApplicationVersion(), SystemInfo.getAndroidVersion(),
            SystemInfo.getModel(), SystemInfo.getBrand(), SystemInfo.getManufacturer(),
            NativeApplication.getCurrentLocaleIdentifier(), SystemInfo.getIMEI(), SystemInfo.getPlatformId()));
    byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("1234567890abcdef".getBytes("UTF-8"));
    // The odin value is the SHA-1 of the Android id's UTF-8 bytes as 40 lowercase hex digits; the
    // format's width keeps leading zeros.
    assertEquals(String.format("%040x", new BigInteger(1, sha1)), SystemInfo.getOdin());
    assertTrue(SystemInfo.getOpenUDID().matches("[0-9a-f]{16}"));
    assertTrue(SystemInfo.isDeviceOnline());
    // The hex digits of each byte lose their leading zero: 00 becomes 0.
    assertEquals("90150983cd24fb0d6963f7d28e17f72", SystemInfo.md5("abc"));
    assertEquals(List.of(800, 1400, 2.0f, 0), List.of(NativeApplication.getScreenWidth(),
        NativeApplication.getScreenHeight(), NativeApplication.getScreenDensity(), NativeApplication.getDeviceRotation()));
    // There is no gyroscope until one is added to the sensor manager, so the check asks the
    // manager on each call.
    assertFalse(NativeApplication.hasGyroscope());
    shadowOf(activity.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    assertTrue(NativeApplication.hasGyroscope());
  }

  @Test
  public void networkChangesAndAudioFocusReachTheEngine() throws InterruptedException {
    AudioManager.OnAudioFocusChangeListener focus =
        shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
    // A transient loss that allows ducking still reaches the engine as a loss.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals(List.of("SystemInfo.nativeAudioFocusLost()", "SystemInfo.nativeAudioFocusGained()"),
        Engine.calls("SystemInfo.nativeAudio"));

    Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    activity.sendBroadcast(change);
    Launcher.run(10);
    // Before a native pointer is set, a connectivity broadcast produces no engine call.
    assertTrue(Engine.calls("SystemInfo.nativeNetwork").isEmpty());

    // From here on, each connectivity broadcast reports one call carrying this pointer and whether
    // the device is online.
    SystemInfo.setNativeSystemInfoPtr(77);
    String openUDID = SystemInfo.getOpenUDID();
    ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
    // Switching activity abandons audio focus with the same listener, while the OpenUDID stays as
    // it was.
    NativeApplication.getInstance().setActivity(other.get());
    assertEquals(focus, shadowOf(activity.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
    assertEquals(openUDID, SystemInfo.getOpenUDID());
    activity.sendBroadcast(change);
    Launcher.run(10);
    // With no active network the device reads as offline, so the next broadcast reports false.
    shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    assertFalse(SystemInfo.isDeviceOnline());
    activity.sendBroadcast(change);
    Launcher.run(10);
    assertEquals(List.of("SystemInfo.nativeNetworkStatusChanged(77, true)", "SystemInfo.nativeNetworkStatusChanged(77, false)"),
        Engine.calls("SystemInfo.nativeNetwork"));
    // Restores the first activity before the other one is destroyed and teardown runs.
    NativeApplication.getInstance().setActivity(activity);
    other.pause().stop().destroy();
  }

  @Test
  public void webUtilsCombineSplitOpenAndShare() {
    // Relative paths resolve against the base's directory, so ../ from /b/c/ lands in /b/.
    assertEquals("http://a.com/b/x.js", NativeApplication.combineURL("http://a.com/b/c/d.html", "../x.js"));
    // The base's query is dropped and the relative part's query kept.
    assertEquals("http://a.com/b/y?z=2", NativeApplication.combineURL("http://a.com/b/c?q=1", "y?z=2"));
    // A base with no path is treated as the root, so the relative part follows a single slash.
    assertEquals("http://a.com/img/p.png", NativeApplication.combineURL("http://a.com", "img/p.png"));
    assertEquals("file:///android_asset/js/a.js", NativeApplication.combineURL("file:///android_asset/w/i.html", "../js/a.js"));
    // A relative part starting with a slash replaces the whole path; a full URL replaces
    // everything.
    assertEquals("http://a.com/root", NativeApplication.combineURL("http://a.com/b/", "/root"));
    assertEquals("https://o.org/z", NativeApplication.combineURL("http://a.com/b/", "https://o.org/z"));
    // A base that does not parse as a URL leaves the relative part returned unchanged.
    assertEquals("x.js", NativeApplication.combineURL("not a url", "x.js"));

    // The port comes back as a string, and parts absent from the URL come back as empty strings.
    assertEquals(Map.of("protocol", "http", "host", "h.org", "path", "/p", "query", "x=1", "port", "8080"),
        NativeApplication.getURLComponents("http://h.org:8080/p?x=1"));
    assertEquals(Map.of("protocol", "https", "host", "h.org", "path", "", "query", "", "port", ""),
        NativeApplication.getURLComponents("https://h.org"));
    assertEquals(Map.of("protocol", ":", "host", "", "path", "", "query", "", "port", ""),
        NativeApplication.getURLComponents("h.org/p"));

    // Opening a URL starts a view intent carrying the URL unchanged.
    NativeApplication.openURL("http://localhost:8080/page");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("http://localhost:8080/page", view.getDataString());
    // Sharing wraps a text intent in a chooser.
    NativeApplication.share("hello");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("hello", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
  }
}
