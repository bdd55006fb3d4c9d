/*
 * Drives a forum activity under Robolectric through its WebView load of the forum page, its
 * loading dialog, its error, no-internet, store-link and timeout dialogs, and its back key. Most
 * tests start the activity through a helper that also drains the main looper, then call the
 * WebViewClient callbacks by hand. A page start spawns a timer thread. The helpers find that
 * thread by comparing live threads before and after the callback, end its wait by interrupting it,
 * and fail if it threw. The dialog state is static, so it is reset before each test.
 */
package com.crittercism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.crittercism.app.Crittercism;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeedbackForumActivityTest {
  /**
   * Prefix from which every page URL these tests pass or expect is built.
   */
  private static final String FORUM = crittercism.android.a.c.h;

  @Before
  public void setUpCrittercism() {
    // Every test initialises the agent under the app id "app-7", which the expected URLs repeat;
    // one test clears it again afterwards.
    Crittercism.init(RuntimeEnvironment.getApplication(), "app-7", new JSONObject());
    // The dialog state lives in a static field, so without this reset one test's dialog would leak
    // into the next test's checks.
    FeedbackForumActivity.setDialogState(0);
  }

  private static FeedbackForumActivity startForum() {
    FeedbackForumActivity forum = Robolectric.setupActivity(FeedbackForumActivity.class);
    // Runs whatever the activity posted while starting, such as showing its dialogs, before the
    // test looks.
    ShadowLooper.idleMainLooper();
    return forum;
  }

  private static WebViewClient client(FeedbackForumActivity forum) {
    // The activity installs this client on its view; tests call its callbacks directly instead of
    // loading real pages.
    return shadowOf(forum.getForumView()).getWebViewClient();
  }

  private static void pressButton(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    // The click handler may post work, so the looper is drained before the test asserts on
    // finishing.
    ShadowLooper.idleMainLooper();
  }

  /** Starts a page load and returns the timeout thread it started. */
  private static Thread pageStarted(FeedbackForumActivity forum, String url) {
    // Snapshot of live threads; the one thread present only after the callback is taken to be its
    // timer.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    client(forum).onPageStarted(forum.getForumView(), url, null);
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(thread)) {
        return thread;
      }
    }
    throw new AssertionError("no timeout thread");
  }

  /** Ends the timer's 15 s wait at once (an interrupt does) and fails on what it throws. */
  private static void expire(Thread timer) throws InterruptedException {
    List<Throwable> thrown = new ArrayList<>();
    // An exception on the timer thread would otherwise only be printed; collecting it lets the
    // assertion below fail the test.
    timer.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
    timer.interrupt();
    // Joining first makes sure the timer has posted whatever it posts before the looper runs it.
    timer.join();
    ShadowLooper.idleMainLooper();
    assertEquals(List.of(), thrown);
  }

  private static String latestMessage() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void theForumLoadsItsPageAndClosesTheLoadingDialogWhenFinished() {
    FeedbackForumActivity forum = startForum();
    WebView view = forum.getForumView();
    String deviceId = Crittercism.a().l().b();
    // The first load appends the app id as a path segment, plus platform and did query parameters.
    assertEquals(FORUM + "/app-7?platform=android&did=" + deviceId, shadowOf(view).getLastLoadedUrl());
    assertTrue(forum.getLoadingDialog().isShowing());

    client(forum).onPageFinished(view, FORUM + "/app-7");
    assertFalse(forum.getLoadingDialog().isShowing());

    // With history available, back is consumed (true) and reaches the view as exactly one goBack.
    shadowOf(view).setCanGoBack(true);
    assertTrue(forum.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, shadowOf(view).getGoBackInvocations());
  }

  @Test
  public void withoutCrittercismTheErrorDialogFinishesTheForum() {
    // Clearing the static agent makes the activity start as if never initialised, so it shows the
    // generic error instead of loading.
    ReflectionHelpers.setStaticField(Crittercism.class, "agent", null);
    FeedbackForumActivity forum = startForum();
    assertEquals("An error occurred while loading the Forum Springboard page.", latestMessage());
    pressButton(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(forum.isFinishing());
  }

  @Test
  public void aLoadErrorShowsTheNoInternetDialogWhoseButtonFinishesTheForum() {
    FeedbackForumActivity forum = startForum();
    // A load error reported to the client leads to the no-internet dialog once the looper runs.
    client(forum).onReceivedError(forum.getForumView(), -2, "offline", FORUM);
    ShadowLooper.idleMainLooper();
    assertTrue(latestMessage().startsWith("Failed to load Forum page."));
    pressButton(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(forum.isFinishing());
  }

  @Test
  public void theLoveLinkOpensTheStoreOrTellsThatNothingCanOpenIt() {
    FeedbackForumActivity forum = startForum();
    String love = FORUM + "/love/app-7";
    // The link is consumed (true) rather than loaded in the view; with nothing able to handle the
    // store intent, the activity says so and stays open after the button.
    assertTrue(client(forum).shouldOverrideUrlLoading(forum.getForumView(), love));
    ShadowLooper.idleMainLooper();
    assertTrue(latestMessage().startsWith("Oops!  This feature is not available"));
    pressButton(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(forum.isFinishing());

    Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + forum.getPackageName()));
    ResolveInfo storeApp = new ResolveInfo();
    storeApp.activityInfo = new ActivityInfo();
    storeApp.activityInfo.packageName = "store";
    storeApp.activityInfo.name = "store.Details";
    // Registering an app for the exact store intent for this package makes the same link start
    // that intent instead.
    shadowOf(forum.getPackageManager()).addResolveInfoForIntent(store, storeApp);
    client(forum).shouldOverrideUrlLoading(forum.getForumView(), love);
    assertEquals(store.getData(), shadowOf(forum).getNextStartedActivity().getData());
  }

  @Test
  public void anEarlierPagesTimerLeavesALaterLoadAloneWhoseOwnTimerTimesOut() throws Exception {
    FeedbackForumActivity forum = startForum();
    Thread first = pageStarted(forum, FORUM + "/app-7");
    client(forum).onPageFinished(forum.getForumView(), FORUM + "/app-7");
    Thread second = pageStarted(forum, FORUM + "/topic");
    // The first page's timer fires after a newer page has started, so it must leave the dialog
    // state at 0.
    expire(first);
    assertEquals(0, FeedbackForumActivity.getDialogState());
    // Only the timer of the page still loading shows the timeout dialog, whose button finishes the
    // activity.
    expire(second);
    assertEquals("Connection timed out!  Please try again later.", latestMessage());
    pressButton(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(forum.isFinishing());
  }

  @Test
  public void aTimeoutOrAFinishedPageAfterTheForumStoppedDoesNotCrash() throws Exception {
    ActivityController<FeedbackForumActivity> controller = Robolectric.buildActivity(FeedbackForumActivity.class).setup();
    FeedbackForumActivity forum = controller.get();
    WebView view = forum.getForumView();
    Thread timer = pageStarted(forum, FORUM + "/app-7");
    // The timer, the finished callback and the error all arrive after the activity has stopped;
    // none may crash, and the dialog state must stay 0.
    controller.pause().stop();
    expire(timer);
    client(forum).onPageFinished(view, FORUM + "/app-7");
    client(forum).onReceivedError(view, -2, "offline", FORUM);
    ShadowLooper.idleMainLooper();
    assertEquals(0, FeedbackForumActivity.getDialogState());
  }
}
