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
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeedbackForumActivityTest {
  private static final String FORUM = crittercism.android.a.c.h;

  @Before
  public void setUpCrittercism() {
    Crittercism.init(RuntimeEnvironment.getApplication(), "app-7", new JSONObject());
  }

  private static FeedbackForumActivity startForum() {
    FeedbackForumActivity forum = Robolectric.setupActivity(FeedbackForumActivity.class);
    ShadowLooper.idleMainLooper();
    return forum;
  }

  private static WebViewClient client(FeedbackForumActivity forum) {
    return shadowOf(forum.getForumView()).getWebViewClient();
  }

  private static void pressButton(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    ShadowLooper.idleMainLooper();
  }

  private static String latestMessage() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void theForumLoadsItsPageAndClosesTheLoadingDialogWhenFinished() {
    FeedbackForumActivity forum = startForum();
    WebView view = forum.getForumView();
    String deviceId = Crittercism.a().l().b();
    assertEquals(FORUM + "/app-7?platform=android&did=" + deviceId, shadowOf(view).getLastLoadedUrl());
    assertTrue(forum.getLoadingDialog().isShowing());

    client(forum).onPageFinished(view, FORUM + "/app-7");
    assertFalse(forum.getLoadingDialog().isShowing());

    shadowOf(view).setCanGoBack(true);
    assertTrue(forum.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, shadowOf(view).getGoBackInvocations());
  }

  @Test
  public void withoutCrittercismTheErrorDialogFinishesTheForum() {
    ReflectionHelpers.setStaticField(Crittercism.class, "agent", null);
    FeedbackForumActivity forum = startForum();
    assertEquals("An error occurred while loading the Forum Springboard page.", latestMessage());
    pressButton(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(forum.isFinishing());
  }

  @Test
  public void aLoadErrorShowsTheNoInternetDialogWhoseButtonFinishesTheForum() {
    FeedbackForumActivity forum = startForum();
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
    shadowOf(forum.getPackageManager()).addResolveInfoForIntent(store, storeApp);
    client(forum).shouldOverrideUrlLoading(forum.getForumView(), love);
    assertEquals(store.getData(), shadowOf(forum).getNextStartedActivity().getData());
  }
}
