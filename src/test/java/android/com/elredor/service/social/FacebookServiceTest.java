/*
 * Tests the Facebook social service, created with the pointer 77, against a local graph server
 * where user 11 (ann) is friends with 12 and 13. Each check reads the answer string the engine
 * receives. Login either opens a cached token during requestInitialization or runs the login
 * screen, whose result returns through handleContent. Other tests cover the JSON calls answered
 * through numbered callbacks, user info and image URLs, graph errors, the listener methods invoked
 * by reflection, and the mobile cookie read from an attribution content provider. The after
 * helper, shared with FacebookGamingTest, makes each check see only the answer to its own request.
 */
package android.com.elredor.service.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elredor.core.framework.NativeApplicationActivity;
import com.elredor.engine.AttributionIdProvider;
import com.elredor.engine.Engine;
import com.elredor.engine.GraphServer;
import com.elredor.engine.Launcher;
import com.facebook.LoginActivity;
import com.facebook.Session;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FacebookServiceTest {
  private static final String SOCIAL = "NativeSocialServiceListener.";
  private static final String CALLBACK = "AndroidSocialGamingServiceFacebook.nativeCallCallback(";
  /**
   * The map reported for user 11 holds its username and id, not its full name.
   */
  private static final String ANN = "{userName=ann, userID=11}";

  private GraphServer graph;
  private ActivityController<NativeApplicationActivity> controller;
  private NativeAndroidSocialGamingServiceFacebook service;

  @Before
  public void setUp() throws Exception {
    Session.setActiveSession(null);
    graph = GraphServer.start();
    graph.addUser("11", "Ann Lee", "ann");
    graph.addUser("12", "Bo Ruiz", "bo");
    graph.addUser("13", "Cy Tam", "cy");
    graph.addFriends("11", "12");
    graph.addFriends("11", "13");
    controller = Launcher.start();
    service = new NativeAndroidSocialGamingServiceFacebook(77);
    HashMap<String, Object> info = map("FbAppKey", "4242");
    info.put("permissions", new String[] {"email"});
    service.init(controller.get(), info);
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
    graph.stop();
  }

  private static HashMap<String, Object> map(String key, Object value) {
    HashMap<String, Object> map = new HashMap<>();
    map.put(key, value);
    return map;
  }

  /** Clears the journal, makes the request and returns the engine's answer. */
  static String after(Runnable request, String prefix) throws InterruptedException {
    Engine.clear();
    request.run();
    return Launcher.await(prefix, 10000);
  }

  /** Runs the login screen that the service started and hands its result to the service. */
  private String logIn(String prefix) throws Exception {
    // Lets the service start the login activity before the test looks for it.
    Launcher.run(20);
    // The started screen must be LoginActivity. Its request code and intent are then taken for
    // graph.logIn.
    assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
    GraphServer.Result result = graph.logIn(controller.get(), started);
    return after(() -> service.handleContent(result.requestCode, result.resultCode, result.data), prefix);
  }

  private void logInWithCachedToken(String... permissions) throws InterruptedException {
    graph.cacheToken(controller.get(), "11", permissions);
    // Waits for the login success, since requestInitialization alone only reports initialization.
    after(() -> service.requestInitialization(map("applicationID", "4242")), SOCIAL + "nativeOnRequestLoginSucceed");
  }

  @Test
  public void initializationOpensTheCachedSessionWithoutAScreen() throws Exception {
    // Not initialized before requestInitialization is called.
    assertFalse(service.isInitialized());
    logInWithCachedToken("email", "publish_actions");
    assertEquals(List.of(SOCIAL + "nativeOnRequestInitializationSucceed(77, {applicationID=4242})",
        SOCIAL + "nativeOnRequestLoginSucceed(77, " + ANN + ")"), Engine.calls(SOCIAL));
    // No screen was started: the cached token opened the session.
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
    assertTrue(service.isInitialized() && service.isLoggedIn());
    // The permissions come back in the order they were cached with.
    assertEquals(List.of("email", "publish_actions"), Arrays.asList(service.getPermissions()));
    assertTrue(service.hasPublishPermission());
  }

  @Test
  public void initializationChecksItsArgumentAndStaysClosedWithoutACachedToken() throws Exception {
    String failed = SOCIAL + "nativeOnRequestInitializationFailed";
    // The three failure shapes are a missing applicationID, an id other than FbAppKey, and a
    // non-map argument, which is echoed as given.
    assertEquals(failed + "(77, {}, No applicationID was provided in the request initialization.)",
        after(() -> service.requestInitialization(new HashMap<String, Object>()), failed));
    assertEquals(failed + "(77, {applicationID=99}, The given application id does not match the application id"
        + " of the service configuration.)", after(() -> service.requestInitialization(map("applicationID", "99")), failed));
    assertEquals(failed + "(77, 4242, The given data is not a hashmap.)", after(() -> service.requestInitialization("4242"), failed));
    assertFalse(service.isInitialized());
    after(() -> service.requestInitialization(map("applicationID", "4242")), SOCIAL + "nativeOnRequestInitializationSucceed");
    // Leaves time for a session to open. Without a cached token none does, yet initialization
    // still counts as done.
    Launcher.run(100);
    assertTrue(service.isInitialized());
    assertFalse(service.isLoggedIn() || service.hasPublishPermission());
    assertEquals(0, service.getPermissions().length);
  }

  @Test
  public void loginThroughTheLoginScreenAgainWithTheOpenSessionAndLogout() throws Exception {
    String login = SOCIAL + "nativeOnRequestLoginSucceed";
    service.requestLogin();
    assertEquals(login + "(77, " + ANN + ")", logIn(login));
    // With the session open, a second requestLogin answers without a screen but fetches me again,
    // so two GET me calls are made in all.
    assertEquals(login + "(77, " + ANN + ")", after(service::requestLogin, login));
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
    assertEquals(2, Collections.frequency(graph.calls(), "GET me"));
    assertEquals(SOCIAL + "nativeOnLogout(77)", after(service::requestLogout, SOCIAL + "nativeOnLogout"));
    assertFalse(service.isLoggedIn());

    // When the OAuth dialog fails, the login failure wraps the server error text in an error
    // object with code -1.
    graph.fail("dialog/oauth", 2, "Service unavailable");
    service.requestLogin();
    assertEquals(SOCIAL + "nativeOnRequestLoginFailed(77, {\"error\":{\"code\":-1,\"message\":"
        + "\"{HttpStatus: -1, errorCode: 2, errorType: null, errorMessage: Service unavailable}\"}})",
        logIn(SOCIAL + "nativeOnRequestLoginFailed"));
  }

  @Test
  public void jsonCallsAnswerTheEngineCallback() throws Exception {
    // Logged out, the status is empty.
    assertEquals(CALLBACK + "5, {\"status\":\"\"})", after(() -> service.getLoginStatusCall(false, 5), CALLBACK));
    assertEquals(CALLBACK + "6, {\"error\":{\"code\":-1,\"message\":\"User not logged in.\"}})",
        after(() -> service.apiCall("me", "get", new HashMap<>(), 6), CALLBACK));

    service.loginCall(map("scope", "email,user_friends"), 7);
    // loginCall goes through the login screen and answers connected. The requested scope becomes
    // the permissions.
    assertEquals(CALLBACK + "7, {\"authResponse\":\"\",\"status\":\"connected\"})", logIn(CALLBACK));
    assertEquals(List.of("email", "user_friends"), Arrays.asList(service.getPermissions()));
    assertEquals(CALLBACK + "8, {\"status\":\"connected\"})", after(() -> service.getLoginStatusCall(true, 8), CALLBACK));
    // The friends of 11 come back as id, name and username records in a data array.
    assertEquals(CALLBACK + "9, {\"data\":[{\"id\":\"12\",\"name\":\"Bo Ruiz\",\"username\":\"bo\"},"
        + "{\"id\":\"13\",\"name\":\"Cy Tam\",\"username\":\"cy\"}]})",
        after(() -> service.apiCall("me/friends", "GET", map("limit", 5), 9), CALLBACK));

    service.requestAdditionalPermissions("Publish", "publish_actions", 10);
    // The added publish permission answers callback 10 with an empty object.
    assertEquals(CALLBACK + "10, {})", logIn(CALLBACK));
    assertTrue(service.hasPublishPermission());
    // The extra run makes sure no second answer for callback 10 arrives.
    Launcher.run(300);
    assertEquals(List.of(CALLBACK + "10, {})"), Engine.calls(CALLBACK));

    assertEquals(CALLBACK + "11, {})", after(() -> service.logoutCall(11), CALLBACK));
    assertFalse(service.isLoggedIn());
    // After logoutCall, the status is empty again.
    assertEquals(CALLBACK + "12, {\"status\":\"\"})", after(() -> service.getLoginStatusCall(false, 12), CALLBACK));
  }

  @Test
  public void jsonErrorsKeepTheirCode() {
    // The given code and message are kept inside an error object.
    assertEquals("{\"error\":{\"code\":190,\"message\":\"Token expired\"}}", FacebookUtils.makeJSONError(190, "Token expired"));
  }

  @Test
  public void userInfoFriendsAndImageURLs() throws Exception {
    logInWithCachedToken();
    assertEquals(SOCIAL + "nativeOnRequestUserInfoSucceed(77, " + ANN + ")",
        after(() -> service.requestUserInfo("11"), SOCIAL + "nativeOnRequestUserInfo"));
    assertEquals(SOCIAL + "nativeOnRequestUserInfoSucceed(77, {userName=bo, userID=12})",
        after(() -> service.requestUserInfo("12"), SOCIAL + "nativeOnRequestUserInfo"));
    assertEquals(SOCIAL + "nativeOnRequestUserFriendsUserInfosSucceed(77, 11, [{userName=bo, userID=12}, {userName=cy, userID=13}])",
        after(() -> service.requestUserFriendsUserInfos("11"), SOCIAL + "nativeOnRequestUserFriendsUserInfos"));
    String[] types = {"square", "small", "normal", "large"};
    for (SocialService.ImageSizeType size : SocialService.ImageSizeType.values()) {
      // Each ImageSizeType maps, by ordinal, to the type name at the same index in types.
      assertEquals(SOCIAL + "nativeOnRequestUserImageURLSucceed(77, 12, http://graph.facebook.com/12/picture?type=" + types[size.ordinal()] + ")",
          after(() -> service.requestUserImageURL(size, "12"), SOCIAL + "nativeOnRequestUserImageURL"));
    }
  }

  @Test
  public void userRequestsFailLoggedOutAndOnGraphErrors() throws Exception {
    String notLoggedIn = ", 11, User not logged in)";
    assertEquals(SOCIAL + "nativeOnRequestUserInfoFailed(77" + notLoggedIn,
        after(() -> service.requestUserInfo("11"), SOCIAL + "nativeOnRequestUserInfo"));
    assertEquals(SOCIAL + "nativeOnRequestUserFriendsUserInfosFailed(77" + notLoggedIn,
        after(() -> service.requestUserFriendsUserInfos("11"), SOCIAL + "nativeOnRequestUserFriendsUserInfos"));
    assertEquals(SOCIAL + "nativeOnRequestUserImageURLFailed(77" + notLoggedIn,
        after(() -> service.requestUserImageURL(SocialService.ImageSizeType.IMAGE_SIZE_SMALL, "11"), SOCIAL + "nativeOnRequestUserImageURL"));

    logInWithCachedToken();
    // Both paths fail with their codes, 2 and 4. The answers carry only the code and a subcode of
    // 0, not the message.
    graph.fail("11", 2, "An unexpected error has occurred");
    graph.fail("me/friends", 4, "Application request limit reached");
    assertEquals(SOCIAL + "nativeOnRequestUserInfoFailed(77, 11, {\"error\":{\"code\":2,\"subcode\":0}})",
        after(() -> service.requestUserInfo("11"), SOCIAL + "nativeOnRequestUserInfo"));
    assertEquals(SOCIAL + "nativeOnRequestUserFriendsUserInfosFailed(77, 11, {\"error\":{\"code\":4,\"subcode\":0}})",
        after(() -> service.requestUserFriendsUserInfos("11"), SOCIAL + "nativeOnRequestUserFriendsUserInfos"));
    // A null user id fails with a message quoting null, even while logged in.
    assertEquals(SOCIAL + "nativeOnRequestUserImageURLFailed(77, null, Error getting user 'null' picture)",
        after(() -> service.requestUserImageURL(SocialService.ImageSizeType.IMAGE_SIZE_LARGE, null), SOCIAL + "nativeOnRequestUserImageURL"));
  }

  @Test
  public void everyListenerEventReachesTheEngineWithThePointerUntilEnd() throws Exception {
    List<String> expected = new ArrayList<>();
    Engine.clear();
    // Calls each public notifyOn method by reflection and builds the engine call it should
    // produce. Methods declared on AbstractSocialService map to the social listener prefix and the
    // rest to the gaming one, with notify renamed native and the pointer 77 first.
    for (Method method : service.getClass().getMethods()) {
      if (method.getName().startsWith("notifyOn")) {
        Object[] args = new Object[method.getParameterCount()];
        StringBuilder call = new StringBuilder(method.getDeclaringClass() == AbstractSocialService.class ? SOCIAL
            : "NativeSocialGamingServiceListener.").append(method.getName().replace("notify", "native")).append("(77");
        for (int i = 0; i < args.length; i++) {
          Class<?> type = method.getParameterTypes()[i];
          // Doubles get 2.5 and strings get "s" plus their index. A SocialGamingService parameter
          // gets the service and is left out of the expected call; any other type gets null.
          args[i] = type == double.class ? 2.5 : type == String.class ? "s" + i : type == SocialGamingService.class ? service : null;
          if (type != SocialGamingService.class) {
            call.append(", ").append(args[i]);
          }
        }
        method.invoke(service, args);
        expected.add(call.append(')').toString());
      }
    }
    // Waits for the last expected call, and the next assertion requires every call to arrive in
    // invocation order.
    Launcher.await(expected.get(expected.size() - 1), 5000);
    // Adding or removing a notifyOn method changes this count.
    assertEquals(13 + 22, expected.size());
    assertEquals(expected, Engine.calls("NativeSocial"));

    service.end();
    Engine.clear();
    // After end, notifications no longer reach the engine.
    service.notifyOnLogout();
    service.notifyOnRequestAllAchievementsFailed("s0");
    Launcher.run(100);
    assertEquals(List.of(), Engine.calls("NativeSocial"));
  }

  @Test
  public void mobileCookieIsTheAttributionIdOfTheProvider() {
    // Null before a provider is registered, and still null while the provider holds no attribution
    // id.
    assertNull(service.getMobileCookie());
    AttributionIdProvider provider = Robolectric.setupContentProvider(AttributionIdProvider.class,
        "com.facebook.katana.provider.AttributionIdProvider");
    assertNull(service.getMobileCookie());
    provider.attributionId = "aid-5e2f";
    assertEquals("aid-5e2f", service.getMobileCookie());
  }
}
