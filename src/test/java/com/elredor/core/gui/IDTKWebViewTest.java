/*
 * Drives the web view overlay as the engine does, with a running activity and Robolectric's web
 * view shadow. setUp builds an overlay numbered 7 inside the application layout, initialises it
 * and registers it for lifecycle events. Each test reads the inner WebView back from the layout's
 * last child. Tests cover page loading and its client callbacks, touch gating, file and asset URLs
 * served with a MIME type, placement, navigation and teardown, script evaluation and the
 * JavaScript bridge, and pausing on suspension. Engine calls are matched by the shared web view
 * prefix.
 */
package com.elredor.core.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import com.elredor.core.framework.NativeApplication;
import com.elredor.core.framework.NativeApplicationActivity;
import com.elredor.engine.Engine;
import com.elredor.engine.Launcher;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class IDTKWebViewTest {
  private static final String WEB = "IDTKWebView.nativeWebView";
  private ActivityController<NativeApplicationActivity> controller;
  private ViewGroup layout;
  private IDTKWebView view;

  @Before
  public void setUp() throws InterruptedException {
    Engine.clear();
    controller = Launcher.start();
    layout = NativeApplication.getInstance().getLayout();
    view = new IDTKWebView(controller.get(), layout, 7);
    view.init();
    // This registration is what lets suspension and activation reach the overlay in the last test.
    NativeApplication.getInstance().getApplicationLifeCycleManager().addApplicationLifeCycleListener(view);
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
  }

  private WebView webView() {
    // Relies on init having added a LinearLayout as the layout's last child, with the WebView as
    // its first child; any view added to the layout after it would break this cast.
    return (WebView) ((LinearLayout) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(0);
  }

  private ShadowWebView load(String url) throws InterruptedException {
    // Clears the journal so that only this load's calls are counted, then waits for the restore
    // call that follows loading before giving queued work a short run.
    Engine.clear();
    view.loadURL(url);
    Launcher.await(WEB + "Restore", 2000);
    Launcher.run(20);
    return shadowOf(webView());
  }

  @Test
  public void theEngineLoadsAPageAndHearsItsEvents() throws Exception {
    assertTrue(webView().getSettings().getJavaScriptEnabled());
    ShadowWebView page = load("http://127.0.0.1/a.html");
    assertEquals("http://127.0.0.1/a.html", page.getLastLoadedUrl());
    WebViewClient client = page.getWebViewClient();
    client.onPageStarted(webView(), "http://127.0.0.1/a.html", null);
    client.onPageFinished(webView(), "http://127.0.0.1/a.html");
    // The error code, description and failing URL all reach the engine after the overlay's number
    // 7.
    client.onReceivedError(webView(), -2, "no host", "http://127.0.0.1/b.html");
    Launcher.await(WEB + "OnPageFailed", 2000);
    // Restore comes first because load cleared the journal just before loadURL.
    assertEquals(List.of(WEB + "RestoreAllJSBindingsAndDependencies(7)", WEB + "OnPageStarted(7)",
        WEB + "OnPageLoaded(7)", WEB + "OnPageFailed(7, -2, no host, http://127.0.0.1/b.html)"), Engine.calls(WEB));
  }

  @Test
  public void aDisabledWebViewTakesTouchesWithoutHandingThemToThePage() throws Exception {
    view.setTouchEnabled(false);
    load("http://127.0.0.1/a.html");
    MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
    // While touch is disabled the WebView reports the touch as handled, so it never reaches the
    // page.
    assertTrue(webView().dispatchTouchEvent(down));
    view.setTouchEnabled(true);
    assertFalse(webView().dispatchTouchEvent(down)); // handed to the page, which takes nothing here
  }

  @Test
  public void fileAndAssetUrlsAreAnsweredWithTheirMimeType() throws Exception {
    WebViewClient client = shadowOf(webView()).getWebViewClient();
    File file = File.createTempFile("page", ".html");
    Files.writeString(file.toPath(), "<p>hi</p>");
    // Registers the html mapping so that the response's MIME type can be found from the file
    // extension.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
    WebResourceResponse page = client.shouldInterceptRequest(webView(), file.toURI().toString());
    assertEquals("text/html", page.getMimeType());
    assertEquals("<p>hi</p>", new String(page.getData().readAllBytes()));
    // A file URL that does not exist yields null, which leaves the request to the WebView.
    assertNull(client.shouldInterceptRequest(webView(), file.toURI() + ".gone"));
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    // The query string is ignored when the asset is found; the content is compared below with the
    // same file under src/test/assets.
    WebResourceResponse asset = client.shouldInterceptRequest(webView(), "file:///android_asset/xhr/data.txt?v=1");
    assertEquals("text/plain", asset.getMimeType());
    assertEquals(Files.readString(new File("src/test/assets/xhr/data.txt").toPath()),
        new String(asset.getData().readAllBytes()));
    // Plain http URLs are not intercepted.
    assertNull(client.shouldInterceptRequest(webView(), "http://127.0.0.1/a.js"));
  }

  @Test
  public void theEngineShowsMovesNavigatesAndEndsTheOverlay() throws Exception {
    view.loadURL("http://127.0.0.1/a.html");
    view.loadFromPath("file:///android_asset/webview/b.html");
    // The later loadFromPath is the one the WebView ends with, and getURL reports that URL.
    Launcher.run(200);
    ShadowWebView page = shadowOf(webView());
    assertEquals("file:///android_asset/webview/b.html", page.getLastLoadedUrl());
    assertEquals("file:///android_asset/webview/b.html", view.getURL());
    // The overlay stays hidden after loading until show is called.
    assertFalse(view.isVisible());
    view.show();
    assertTrue(view.isVisible());
    view.setRectangle(new Rect(10, 20, 110, 220));
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView().getLayoutParams();
    // Rect(10, 20, 110, 220) becomes width 110 − 10 = 100 and height 220 − 20 = 200, with margins
    // 10 and 20.
    assertEquals(List.of(100, 200, 10, 20), List.of(params.width, params.height, params.leftMargin, params.topMargin));
    view.setFullScreen();
    // Full screen drops the rectangle and makes the width match the parent.
    assertNull(view.getRectangle());
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView().getLayoutParams().width);
    view.hide();
    assertFalse(view.isVisible());
    view.stop();
    // The shadow's history starts empty; pushing two entries leaves one entry to go back to.
    assertFalse(view.canGoBack());
    page.pushEntryToHistory("file:///android_asset/webview/b.html");
    page.pushEntryToHistory("file:///android_asset/webview/c.html");
    assertTrue(view.canGoBack());
    view.goBack();
    assertEquals(1, page.getGoBackInvocations());
    // The count is taken before end, which destroys the WebView and removes one child from the
    // layout.
    int children = layout.getChildCount();
    WebView webView = webView();
    view.end();
    assertTrue(shadowOf(webView).wasDestroyCalled());
    assertEquals(children - 1, layout.getChildCount());
  }

  @Test
  public void scriptsAndThePageBridgeReachTheEngine() throws Exception {
    ShadowWebView page = load("http://127.0.0.1/a.html");
    IDTKWebView.JSCallbackObject bridge =
        (IDTKWebView.JSCallbackObject) page.getJavascriptInterface("CocoonJSWebViewCallbackObject");
    // A script is run by loading it as a javascript: URL.
    view.evaluateJSScript("go()");
    assertEquals("javascript:go()", page.getLastLoadedUrl());
    // Plays the page's part from another thread, because evaluateJSScriptForResult blocks the test
    // thread. It waits until the result wrapper has been loaded and then answers through the
    // bridge.
    Thread pageThread = new Thread(() -> {
      while (!page.getLastLoadedUrl().contains("CocoonJSResult(__ret)")) {
        Thread.yield();
      }
      bridge.CocoonJSResult("2");
    });
    pageThread.start();
    assertEquals("2", view.evaluateJSScriptForResult("1+1"));
    // No thread answers this call, so it returns an empty string once its wait ends.
    assertEquals("", view.evaluateJSScriptForResult("never()"));
    view.evaluateJSScriptAsyncResult("f()", 99);
    // The async form tags the script with the id as a string, so the page's reply can be matched
    // to 99.
    assertTrue(page.getLastLoadedUrl().endsWith("CocoonJSResultAsync(__ret,'99');"));
    bridge.CocoonJSResultAsync("r", "99");
    bridge.log("hello");
    bridge.CocoonJSMessage("cocoonjs://m");
    bridge.CocoonJSMessage("other://m");
    // The two characters reach the engine as the four bytes listed in the expected call.
    bridge.CocoonJSMessageBinary("cocoonjb://b", "\u0102\u0304");
    bridge.CocoonJSMessageBinary("cocoonjs://b", "x");
    assertEquals("Q", bridge.CocoonJSMessageForResult("cocoonjs://q"));
    // A message on another scheme gets null back instead of an engine answer.
    assertNull(bridge.CocoonJSMessageForResult("other://q"));
    // Index 0 is the restore call recorded by load, so the slice starts at 1.
    assertEquals(List.of(WEB + "ProcessResultAsync(99, r)", WEB + "ProcessMessage(7, cocoonjs://m)",
        WEB + "ProcessMessageBinary(7, cocoonjb://b, [1, 2, 3, 4])", WEB + "ProcessMessageForResult(7, cocoonjs://q)"),
        Engine.calls(WEB).subList(1, 5));
  }

  @Test
  public void suspensionPausesTheWebViewAndActivationResumesIt() throws Exception {
    ShadowWebView page = load("http://127.0.0.1/a.html");
    // Stopping the activity suspends the application, and the registered overlay pauses its
    // WebView.
    controller.pause().stop();
    assertTrue(page.wasOnPauseCalled());
    controller.restart().resume();
    // Regaining window focus triggers activation from suspension; the test waits for that engine
    // call before it checks resume.
    controller.windowFocusChanged(true);
    Launcher.await("NativeApplicationLifeCycleManager.nativeActivatingFromSuspension", 2000);
    Launcher.run(20);
    assertTrue(page.wasOnResumeCalled());
  }
}
