/*
 * Drives the Facebook social gaming service, created with the pointer 88, against a local graph
 * server that holds four users and the application id 5151. It checks the strings the service
 * reports to the engine. Each check clears the engine journal, makes one request and waits for the
 * call with a given prefix, through the after helper of FacebookServiceTest. Logging in opens a
 * cached token for user 21, whose friends are 22 and 23. Dialogs, the login screen and the friend
 * picker are driven through Robolectric shadows, and their results are handed back to the service
 * with handleContent.
 */
package android.com.elredor.service.social;

import static android.com.elredor.service.social.FacebookServiceTest.after;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.ListView;
import com.elredor.core.R;
import com.elredor.core.framework.NativeApplicationActivity;
import com.elredor.engine.Engine;
import com.elredor.engine.GraphServer;
import com.elredor.engine.Launcher;
import com.facebook.Session;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookGamingTest {
  /**
   * Prefix shared by the gaming listener's calls. Each check appends an event name such as
   * OnRequestUserScore, so it matches one family of answers, successes and failures alike.
   */
  private static final String G = "NativeSocialGamingServiceListener.native";
  private static final String S = "NativeSocialServiceListener.nativeOnRequestMessagePublication";
  /**
   * Prefix of the answers to calls made with a numeric callback. The number right after the
   * parenthesis is the callback given to the request, so a check can wait for one request's
   * answer.
   */
  private static final String CALLBACK = "AndroidSocialGamingServiceFacebook.nativeCallCallback(";
  /**
   * Failure message of the score and achievement-submission calls made while no session is open.
   * Achievement info reports "User not logged in" instead.
   */
  private static final String NOT_LOGGED_IN = "The user is not logged in the Facebook social gaming service";
  private GraphServer graph;
  private ActivityController<NativeApplicationActivity> controller;
  private NativeAndroidSocialGamingServiceFacebook service;

  @Before
  public void setUp() throws Exception {
    // Clears the engine journal and the active session, so no call or login left by an earlier
    // test is taken as an answer here.
    Engine.clear();
    Session.setActiveSession(null);
    graph = GraphServer.start();
    // User 24 has no friends, and only 22 and 23 are friends of 21, so 24 is left out of the
    // user-and-friends scores.
    graph.addUser("21", "Dee Park", "dee");
    graph.addUser("22", "Eli Moss", "eli");
    graph.addUser("23", "Fay Lund", "fay");
    graph.addUser("24", "Gus Hale", "gus");
    graph.addFriends("21", "22");
    graph.addFriends("21", "23");
    graph.setApplication("5151");
    controller = Launcher.start();
    // 88 is echoed as the first argument of each gaming and social listener call asserted below.
    service = new NativeAndroidSocialGamingServiceFacebook(88);
    HashMap<String, Object> info = new HashMap<>();
    // FbAppKey is the same 5151 that logIn passes as applicationID. FacebookServiceTest shows that
    // a different id makes initialization fail.
    info.put("FbAppKey", "5151");
    service.init(controller.get(), info);
  }

  @After
  public void tearDown() {
    if (Session.getActiveSession() != null) {
      // The SDK keeps the first application context for its token cache: leave no token behind.
      Session.getActiveSession().closeAndClearTokenInformation();
    }
    // Tears the activity down in lifecycle order, then stops the graph server started in setUp.
    controller.pause().stop().destroy();
    graph.stop();
  }

  /** Logs user 21 in from a token cached with the given permissions. */
  private void logIn(String... permissions) throws Exception {
    // The cached token lets requestInitialization open the session without the login screen. The
    // permissions given here decide, for instance, whether publish_actions is granted.
    graph.cacheToken(controller.get(), "21", permissions);
    HashMap<String, Object> data = new HashMap<>();
    data.put("applicationID", "5151");
    service.requestInitialization(data);
    // Waits up to ten seconds for the login success, so each caller continues with an open session
    // for user 21.
    Launcher.await("NativeSocialServiceListener.nativeOnRequestLoginSucceed", 10000);
  }

  /**
   * Collects, in order, the value of each userID or achievementID in an engine call string. For
   * "{userID=22}, {userID=21}" it returns [22, 21].
   */
  private static List<String> ids(String call) {
    List<String> ids = new ArrayList<>();
    Matcher matcher = Pattern.compile("(?:userID|achievementID)=(\\w+)").matcher(call);
    while (matcher.find()) {
      ids.add(matcher.group(1));
    }
    return ids;
  }

  @Test
  public void scoresAreReadAndOnlyAHigherOneIsPosted() throws Exception {
    // Scores are 300 for 22, 120 for 21, 50 for 23 and none for 24. The user-and-friends list is
    // expected highest first: 22, 21, 23.
    graph.setScore("21", 120);
    graph.setScore("22", 300);
    graph.setScore("23", 50);
    logIn("publish_actions");
    String score = after(() -> service.requestUserScore("22", "board"), G + "OnRequestUserScore");
    // Only the start and the end of the answer are fixed, so the order of the map's other entries
    // is not checked.
    assertTrue(score, score.startsWith(G + "OnRequestUserScoreSucceed(88, {score=300.0") && score.endsWith("userID=22})"));
    assertEquals(G + "OnRequestUserScoreFailed(88, 24, board, No score has been submitted yet for the user.)",
        after(() -> service.requestUserScore("24", "board"), G + "OnRequestUserScore"));
    assertEquals(List.of("22", "21", "23"),
        ids(after(() -> service.requestUserAndFriendsScores("board", ""), G + "OnRequestUserAndFriendsScoresSucceed")));

    // 100 is below the stored 120, so nothing is posted and the answer reports the stored 120. The
    // empty user id resolves to the logged-in 21.
    assertEquals(G + "OnSubmitUserScoreSucceed(88, 21, board, 120.0)",
        after(() -> service.submitUserScore(100, "", "board"), G + "OnSubmitUserScore"));
    // 150 beats 120, so this is the one submission posted. "me" also resolves to 21.
    assertEquals(G + "OnSubmitUserScoreSucceed(88, 21, board, 150.0)",
        after(() -> service.submitUserScore(150, "me", "board"), G + "OnSubmitUserScore"));
    // Counts the POST requests the graph server saw; the only one is the 150 submission.
    assertEquals(1, graph.calls().stream().filter(call -> call.startsWith("POST")).count());
    assertEquals(150.0, graph.scoreOf("21"), 0);
    // The application's scores (of 21 and friends) hold no entry with its own id: there is no previous score.
    assertEquals(G + "OnRequestUserScoreFailed(88, 5151, board, No score has been submitted yet for the user.)",
        after(() -> service.requestUserScore("5151", "board"), G + "OnRequestUserScore"));
    // With no previous score for 5151, the 100 is posted and reported.
    assertEquals(G + "OnSubmitUserScoreSucceed(88, 5151, board, 100.0)",
        after(() -> service.submitUserScore(100, "5151", "board"), G + "OnSubmitUserScore"));
  }

  @Test
  public void scoreRequestsFailLoggedOutAndOnAGraphError() throws Exception {
    // Before login, the ids are echoed as given, here "me", rather than resolved to 21.
    assertEquals(G + "OnRequestUserScoreFailed(88, me, board, " + NOT_LOGGED_IN + ")",
        after(() -> service.requestUserScore("me", "board"), G + "OnRequestUserScore"));
    assertEquals(G + "OnRequestUserAndFriendsScoresFailed(88, me, board, " + NOT_LOGGED_IN + ")",
        after(() -> service.requestUserAndFriendsScores("board", "me"), G + "OnRequestUserAndFriendsScores"));
    assertEquals(G + "OnSubmitUserScoreFailed(88, me, board, 5.0, " + NOT_LOGGED_IN + ")",
        after(() -> service.submitUserScore(5, "me", "board"), G + "OnSubmitUserScore"));
    logIn("publish_actions");
    // Each fail call makes the graph answer that path with code 2 and the message. After login,
    // the failures name 21 and carry the server's message.
    graph.fail("21/scores", 2, "Service unavailable");
    graph.fail("5151/scores", 2, "Service unavailable");
    assertEquals(G + "OnRequestUserScoreFailed(88, 21, board, Service unavailable)",
        after(() -> service.requestUserScore("me", "board"), G + "OnRequestUserScore"));
    assertEquals(G + "OnRequestUserAndFriendsScoresFailed(88, 21, board, Service unavailable)",
        after(() -> service.requestUserAndFriendsScores("board", "me"), G + "OnRequestUserAndFriendsScores"));
    assertEquals(G + "OnSubmitUserScoreFailed(88, 21, board, 5.0, Service unavailable)",
        after(() -> service.submitUserScore(5, "me", "board"), G + "OnSubmitUserScore"));
  }

  @Test
  public void achievementsAreListedSubmittedAndReset() throws Exception {
    // a1 belongs to user 21, a2 to user 22, and a3 to nobody.
    graph.addAchievement("a1", "First", 10);
    graph.addAchievement("a2", "Second", 20);
    graph.addAchievement("a3", "Third", 30);
    graph.giveAchievement("21", "a1");
    graph.giveAchievement("22", "a2");
    logIn("publish_actions");
    // The list is sorted before comparing, since the order of the full list is not asserted.
    List<String> all = ids(after(() -> service.requestAllAchievements(), G + "OnRequestAllAchievementsSucceed"));
    all.sort(null);
    assertEquals(List.of("a1", "a2", "a3"), all);
    // Relies on the requestAllAchievements call above having loaded the list. The prefix with 21
    // also checks that "me" was resolved.
    assertEquals(List.of("a1"), ids(after(() -> service.requestUserAchievements("me"), G + "OnRequestUserAchievementsSucceed(88, 21")));
    String info = after(() -> service.requestAchievementInfo("a2"), G + "OnRequestAchievementInfoSucceed");
    assertTrue(info, info.contains("achievementID=a2") && info.contains("title=Second") && info.contains("points=20.0"));

    assertEquals(G + "OnSubmitUserAchievementSucceed(88, 21, a3)",
        after(() -> service.submitUserAchievement("", "a3"), G + "OnSubmitUserAchievement"));
    assertEquals(List.of("a1", "a3"), graph.achievementsOf("21"));
    // After the first success, Launcher.run(300) leaves time for any further reset answers, so the
    // count that follows shows that only one was sent.
    after(() -> service.resetUserAchievements("me"), G + "OnResetUserAchievementsSucceed(88, 21)");
    Launcher.run(300);
    assertEquals(1, Engine.calls(G + "OnResetUserAchievements").size());
    // The reset removes 21's achievements only; 22 keeps a2.
    assertEquals(List.of(), graph.achievementsOf("21"));
    assertEquals(List.of("a2"), graph.achievementsOf("22"));
    // Resetting a list that is already empty still answers success.
    assertEquals(G + "OnResetUserAchievementsSucceed(88, 21)", after(() -> service.resetUserAchievements("me"), G + "OnResetUserAchievements"));
  }

  @Test
  public void achievementRequestsFailWithTheirIds() throws Exception {
    graph.addAchievement("a1", "First", 10);
    graph.giveAchievement("21", "a1");
    // Unlike the other gaming calls, achievement info reports its own not-logged-in message.
    assertEquals(G + "OnRequestAchievementInfoFailed(88, a1, User not logged in)",
        after(() -> service.requestAchievementInfo("a1"), G + "OnRequestAchievementInfo"));
    assertEquals(G + "OnSubmitUserAchievementFailed(88, me, a1, " + NOT_LOGGED_IN + ")",
        after(() -> service.submitUserAchievement("me", "a1"), G + "OnSubmitUserAchievement"));
    logIn("publish_actions");
    // The user's achievements are looked up in the list that requestAllAchievements fetches.
    assertEquals(G + "OnRequestUserAchievementsFailed(88, 21, All achievements have not been requested yet)",
        after(() -> service.requestUserAchievements("me"), G + "OnRequestUserAchievements"));
    // Unknown ids fail by name. Info and submission word the failure differently, and submission
    // names the resolved user 21.
    assertEquals(G + "OnRequestAchievementInfoFailed(88, a9, No achievement with the id a9)",
        after(() -> service.requestAchievementInfo("a9"), G + "OnRequestAchievementInfo"));
    assertEquals(G + "OnSubmitUserAchievementFailed(88, 21, a9, Unknown achievement: a9)",
        after(() -> service.submitUserAchievement("", "a9"), G + "OnSubmitUserAchievement"));
    // When the achievements path fails, info answers the raw error JSON with code 2 and subcode 0,
    // not the server's message.
    graph.fail("/achievements", 2, "Service unavailable");
    assertEquals(G + "OnRequestAchievementInfoFailed(88, a1, {\"error\":{\"code\":2,\"subcode\":0}})",
        after(() -> service.requestAchievementInfo("a1"), G + "OnRequestAchievementInfo"));
  }

  @Test
  public void dialogsReportTheIdOnCompletionAndTheCancelOnClosing() throws Exception {
    // Logged in without publish_actions, since dialogs are asserted to work without it.
    logIn();
    Message message = new Message("Hello all", "http://localhost/pic.png", "http://localhost/game", "The game", "Play it");
    service.requestMessagePublicationWithDialog(message);
    // browse completes the dialog the service opened. The answer's map follows the pointer, and
    // the graph stores the post with the message text as its description.
    graph.browse(ShadowDialog.getLatestDialog());
    assertTrue(Launcher.await(S, 10000).startsWith(S + "Succeed(88, {"));
    assertEquals("Hello all", graph.posts().get(0).getString("description"));
    service.requestMessagePublicationWithDialog(message);
    // Cancelling the dialog instead reports an error object with code -1 and the message "null".
    assertTrue(after(() -> ShadowDialog.getLatestDialog().cancel(), S).endsWith(", {\"error\":{\"code\":-1,\"message\":\"null\"}})"));

    HashMap<String, Object> params = new HashMap<>();
    params.put("message", "Join me");
    // The to array arrives on the stored request as the JSON array ["22","23"].
    params.put("to", new String[] {"22", "23"});
    service.uiCall("apprequests", params, 501);
    graph.browse(ShadowDialog.getLatestDialog());
    JSONObject request = graph.requests().get(0);
    // The answer to callback 501 carries the id the graph gave to the request.
    assertEquals(CALLBACK + "501, {\"request\":\"" + request.getString("id") + "\"})", Launcher.await(CALLBACK + "501", 10000));
    assertEquals("[\"22\",\"23\"]", request.getJSONArray("to").toString());
    params.put("link", "http://localhost/game");
    service.uiCall("feed", params, 502);
    graph.browse(ShadowDialog.getLatestDialog());
    // posts index 1 is used because the message dialog above made the first post.
    assertEquals(CALLBACK + "502, {\"post_id\":\"" + graph.posts().get(1).getString("id") + "\"})", Launcher.await(CALLBACK + "502", 10000));
    service.uiCall("feed", params, 503);
    assertEquals(CALLBACK + "503, {\"error\":{\"code\":-1,\"message\":\"null\"}})",
        after(() -> ShadowDialog.getLatestDialog().cancel(), CALLBACK + "503"));
    // The method share is rejected at once, and the callback gets an error naming it.
    assertEquals(CALLBACK + "504, {\"error\": \"Invalid uiCall method: share\"})",
        after(() -> service.uiCall("share", params, 504), CALLBACK + "504"));
  }

  @Test
  public void postsAskForPublishPermissionFirstAndPhotosUpload() throws Exception {
    logIn();
    File file = new File(System.getProperty("java.io.tmpdir"), "facebook-photo.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // A 4 by 3 PNG written to the temp directory gives uploadPhoto a real file URL.
      Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Without publish permission, the photo asks for it first through the login screen.
    service.uploadPhoto("file://" + file.getPath(), 600);
    // Gives the service time to start the login screen for the permission request.
    Launcher.run(50);
    ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
    // graph.logIn plays the login screen that was started for a result and returns its request
    // code, result code and intent, which are handed to the service as the engine would.
    GraphServer.Result login = graph.logIn(controller.get(), started);
    service.handleContent(login.requestCode, login.resultCode, login.data);
    String answer = Launcher.await(CALLBACK + "600", 10000);
    // The answer is the uploaded photo's JSON as the graph stored it, and it names 21 as the
    // sender.
    assertEquals(CALLBACK + "600, " + graph.photos().get(0) + ")", answer);
    assertTrue(service.hasPublishPermission());
    Message message = new Message("Hello all", "http://localhost/pic.png", "http://localhost/game", "The game", "Play it");
    // Now that publish permission is held, the post goes to the graph with no dialog. Its name
    // field holds the fourth constructor argument.
    service.requestMessagePublicationWithoutDialog(message);
    assertTrue(Launcher.await(S, 10000).startsWith(S + "Succeed(88, {"));
    assertEquals("The game", graph.posts().get(0).getString("name"));
    assertTrue(answer, answer.contains("\"from\":{\"id\":\"21\""));
  }

  @Test
  public void friendPickerAnswersThePickedFriendsOrTheCancel() throws Exception {
    // Before login, the callback gets an error with code -1 and the message "User not logged in.".
    assertEquals(CALLBACK + "700, {\"error\":{\"code\":-1,\"message\":\"User not logged in.\"}})",
        after(() -> service.showFriendPicker(700), CALLBACK + "700"));
    logIn();
    // Row 1 of the picker is 23, and rows 0 and 1 are 22 and 23, so friends are listed in id order
    // here.
    assertEquals(CALLBACK + "701, {\"data\":[{\"id\":\"23\",\"name\":\"Fay Lund\",\"username\":\"fay\"}]})", pick(701, 1));
    assertEquals(CALLBACK + "702, {\"data\":[{\"id\":\"22\",\"name\":\"Eli Moss\",\"username\":\"eli\"},"
        + "{\"id\":\"23\",\"name\":\"Fay Lund\",\"username\":\"fay\"}]})", pick(702, 0, 1));
    // With no rows, pick goes back, and the answer reports a cancel.
    assertEquals(CALLBACK + "703, {\"error\":{\"code\":-1,\"message\":\"Operation canceled by the user\"}})", pick(703));
    graph.fail("me/friends", 2, "Service unavailable");
    // With the friends list failing, the picker can finish by itself, and the answer carries code
    // 2.
    assertEquals(CALLBACK + "704, {\"error\":{\"code\":2,\"subcode\":0}})", pick(704));
  }

  /** Picks the friends in the rows (none: goes back) in the picker that showFriendPicker starts, unless it ends by itself. */
  private String pick(long callback, int... rows) throws Exception {
    service.showFriendPicker(callback);
    ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
    ActivityController<PickerActivity> picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup();
    ListView list = picker.get().findViewById(R.id.picker_friends);
    // Polls in steps of 10, at most 500 times, until the list has rows or the picker is finishing.
    // That bounds the wait when the friend request fails.
    for (int i = 0; i < 500 && list.getCount() == 0 && !picker.get().isFinishing(); i++) {
      Launcher.run(10);
    }
    for (int row : rows) {
      // Each click uses the row index as both position and id.
      list.performItemClick(list.getChildAt(row), row, row);
    }
    // With rows picked, Done returns them. Otherwise back cancels, unless the picker has already
    // finished.
    if (rows.length > 0) {
      picker.get().findViewById(R.id.picker_done).performClick();
    } else if (!picker.get().isFinishing()) {
      picker.get().onBackPressed();
    }
    ShadowActivity result = shadowOf(picker.get());
    // The engine receives the activity result and hands it to the service.
    shadowOf(controller.get()).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
    // Passes the request code that the picker was started with, so the service can tie the result
    // to its callback.
    service.handleContent(started.requestCode, result.getResultCode(), result.getResultIntent());
    // The picker is destroyed before waiting, and the answer is awaited under the given callback
    // number.
    picker.pause().stop().destroy();
    return Launcher.await(CALLBACK + callback, 10000);
  }
}
