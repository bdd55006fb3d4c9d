/*
 * Runs under Robolectric with an application subclass that registers two listeners. The first is a
 * Crittercism listener given configuration data; the second records the events it hears. The first
 * test checks that the configuration reached the Crittercism library and that the recorder heard
 * creation, then termination, in that order. The second test checks that a Flurry service's start
 * and stop set and clear the library's session key, and that a null key starts no session.
 */
package android.com.elredor.service.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import com.crittercism.app.Crittercism;
import com.elredor.core.framework.IDTKApplication;
import com.flurry.android.FlurryAgent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsServicesTest.AnalyticsApplication.class)
public class AnalyticsServicesTest {
  /** An application built on the framework, with the Crittercism service and a recording listener. */
  public static class AnalyticsApplication extends IDTKApplication {
    /**
     * Events the recording listener heard, in order of arrival.
     */
    final List<String> heard = new ArrayList<>();

    public AnalyticsApplication() {
      HashMap<String, Object> data = new HashMap<>();
      data.put("appId", "app-7");
      data.put("collectLogcat", Boolean.TRUE);
      // The first test reads the appId and collectLogcat entries back from the library, as the app
      // id and as its shouldCollectLogcat flag.
      addApplicationEventListener(new AndroidAnalyticsServiceCrittercism(), data);
      // This listener is registered with null data, which is why its creation entry reads "created
      // null".
      addApplicationEventListener(new ApplicationEventListener() {
        public void onAppCreated(Application application, HashMap<String, Object> data) {
          heard.add("created " + data);
        }

        public void onAppDestroyed() {
          heard.add("destroyed");
        }
      }, null);
    }
  }

  @Test
  public void theApplicationSetsCrittercismUpAndTellsItsListeners() throws Exception {
    AnalyticsApplication application = (AnalyticsApplication) RuntimeEnvironment.getApplication();
    assertEquals("app-7", Crittercism.a().j());
    JSONObject config = ReflectionHelpers.getStaticField(Crittercism.class, "config");
    assertEquals(true, config.getBoolean("shouldCollectLogcat"));

    // onTerminate is expected to reach the recorder's onAppDestroyed, which appends "destroyed"
    // after the creation entry.
    application.onTerminate();
    assertEquals(List.of("created null", "destroyed"), application.heard);
  }

  @Test
  public void flurrySessionsFollowStartAndStopAndNeedAKey() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    AndroidAnalyticsServiceFlurry flurry = new AndroidAnalyticsServiceFlurry(activity, "flurry-key");
    flurry.start();
    assertEquals("flurry-key", ReflectionHelpers.getStaticField(FlurryAgent.class, "sessionKey"));
    flurry.stop();
    assertNull(ReflectionHelpers.getStaticField(FlurryAgent.class, "sessionKey"));

    // With a null key, start leaves the session key null, so no session is open.
    new AndroidAnalyticsServiceFlurry(activity, null).start();
    assertNull(ReflectionHelpers.getStaticField(FlurryAgent.class, "sessionKey"));
  }
}
