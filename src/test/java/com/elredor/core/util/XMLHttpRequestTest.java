/*
 * Exercises XMLHttpRequest against a local HTTP server started for each test, with events reaching
 * the engine through a listener numbered 7. The server records each request's headers, and a line
 * of method, URI and body, in shared lists indexed by arrival order, and it answers according to
 * the path. Tests check the order of ready-state, progress and load events on async and sync
 * paths, and error bodies. They also cover authentication, cookies, headers, the URL interceptor,
 * output files, file and asset paths, and the abort, timeout and bad-URL cases.
 */
package com.elredor.core.util;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elredor.core.framework.NativeApplicationActivity;
import com.elredor.core.framework.NativeXMLHttpRequestListener;
import com.elredor.engine.Engine;
import com.elredor.engine.Launcher;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class XMLHttpRequestTest {
  private static final String CALL = "NativeXMLHttpRequestListener.nativeOn";
  /**
   * These lists are written from server threads and read by the test thread, so they are
   * synchronized; index n holds the nth request received.
   */
  private final List<Headers> headers = Collections.synchronizedList(new ArrayList<>());
  private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
  /**
   * Holds /slow responses until it is counted down; tearDown counts it down so that waiting
   * handler threads can finish.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  private String base;
  private ActivityController<NativeApplicationActivity> controller;

  @Before
  public void setUp() throws Exception {
    // Port 0 takes any free port, and base then holds the port chosen.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool lets a /slow request wait on the latch while other requests are still
    // answered.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::answer);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    controller = Launcher.start();
    // Cleared after launch so the journal holds only request events.
    Engine.clear();
  }

  @After
  public void tearDown() {
    // The interceptor is static, so it is reset after each test.
    XMLHttpRequest.setXMLHttpRequestUrlInterceptor(null);
    release.countDown();
    server.stop(0);
    controller.pause().stop().destroy();
  }

  /** Latin-1 text with its charset at /latin, else UTF-8 without; 404 at /missing, 201 at /echo. */
  private void answer(HttpExchange x) throws IOException {
    headers.add(x.getRequestHeaders());
    bodies.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(), UTF_8));
    String path = x.getRequestURI().getPath();
    if (path.equals("/none")) {
      // A length of -1 makes HttpServer send the 500 with no body at all.
      x.sendResponseHeaders(500, -1);
      x.close();
      return;
    }
    // The string "café ü" is 6 bytes in Latin-1, which is the 6 that the progress events report as
    // total; "café" in UTF-8 is 5 bytes.
    byte[] body = path.equals("/latin") ? "café ü".getBytes(ISO_8859_1) : "café".getBytes(UTF_8);
    x.getResponseHeaders().add("Content-Type", path.equals("/latin") ? "text/plain; charset=ISO-8859-1" : "text/plain");
    // Any query string is sent back as a cookie, so the cookie store can be checked on a later
    // request.
    if (x.getRequestURI().getQuery() != null) {
      x.getResponseHeaders().add("Set-Cookie", x.getRequestURI().getQuery());
    }
    if (path.equals("/slow")) {
      try {
        // Headers are not sent until release, so the client sees no response while it waits.
        release.await();
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
    }
    // The 404 still carries a body, which the sync test reads.
    x.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/echo") ? 201 : 200, body.length);
    x.getResponseBody().write(body);
    x.close();
  }

  /**
   * Opens without sending, so callers can set options before send.
   */
  private XMLHttpRequest request(String url, boolean async, String user, String password) throws Exception {
    XMLHttpRequest xhr = new XMLHttpRequest(controller.get());
    xhr.addListener(new NativeXMLHttpRequestListener(7));
    xhr.open("GET", url, async, user, password);
    return xhr;
  }

  /** The requests' events that reached the engine, as "Event(pointer, values)". */
  private static List<String> heard() {
    // Strips the shared prefix, so for example NativeXMLHttpRequestListener.nativeOnLoad(7)
    // becomes Load(7).
    return Engine.calls(CALL).stream().map(call -> call.substring(CALL.length())).toList();
  }

  @Test
  public void asyncGetAndPostReportEachStepInOrder() throws Exception {
    XMLHttpRequest xhr = request(base + "/latin", true, "", "");
    // With 4-byte chunks the 6-byte Latin-1 body arrives as two progress events, 4 of 6 and then 6
    // of 6, each followed by ready state 3.
    xhr.setChunkSize(4);
    xhr.send(null, false);
    Launcher.await(CALL + "LoadEnd", 5000);
    assertEquals(List.of("ReadyStateChange(7, 1)", "LoadStart(7)", "ReadyStateChange(7, 2)", "Progress(7, 4, 6)",
        "ReadyStateChange(7, 3)", "Progress(7, 6, 6)", "ReadyStateChange(7, 3)", "ReadyStateChange(7, 4)", "Load(7)",
        "LoadEnd(7)"), heard());
    assertEquals(200, xhr.getStatus());
    assertEquals("text/plain; charset=ISO-8859-1", xhr.getResponseHeader("Content-Type"));
    // The combined header text uses the name as the server sent it, Content-type, and ends each
    // line with a newline.
    assertTrue(xhr.getAllResponseHeaders().contains("Content-type: text/plain; charset=ISO-8859-1\n"));
    assertArrayEquals(new String[] {"café ü", "ISO-8859-1"}, xhr.getResponseTextAndEncoding(true));
    // The data comes back as an empty array here, not null as when the body went to an output
    // file.
    assertEquals(0, xhr.getResponseData(false).length);

    Engine.clear();
    // A lower-case method is accepted: the server records POST.
    xhr.open("post", base + "/echo", true, "", "");
    xhr.send("a=1".getBytes(UTF_8), true);
    Launcher.await(CALL + "LoadEnd", 5000);
    Engine.clear();
    xhr.open("POST", base + "/echo", true, "", "");
    xhr.setRequestHeader("Content-Type", "application/json");
    xhr.send("{}".getBytes(UTF_8), true);
    Launcher.await(CALL + "LoadEnd", 5000);
    assertEquals(201, xhr.getStatus());
    assertArrayEquals(new String[] {"café", "UTF-8"}, xhr.getResponseTextAndEncoding(false));
    // Index 0 is the /latin GET, and indexes 1 and 2 are the two posts.
    assertEquals(List.of("POST /echo a=1", "POST /echo {}"), bodies.subList(1, 3));
    // A body sent without a Content-Type is labelled as UTF-8 text, with a length of 3 for a=1.
    assertEquals("text/plain;charset=UTF-8", headers.get(1).getFirst("Content-Type"));
    assertEquals("3", headers.get(1).getFirst("Content-Length"));
    assertEquals("application/json", headers.get(2).getFirst("Content-Type"));
  }

  @Test
  public void syncRequestsAnswerOnTheCallingThreadAndReadErrorsFromTheErrorStream() throws Exception {
    XMLHttpRequest xhr = request(base + "/utf", false, "", "");
    xhr.send(null, false);
    // A sync request reports only ready states 1 and 4, with no LoadStart or progress.
    assertEquals(List.of("ReadyStateChange(7, 1)", "ReadyStateChange(7, 4)", "Load(7)", "LoadEnd(7)"), heard());
    assertArrayEquals(new String[] {"café", "UTF-8"}, xhr.getResponseTextAndEncoding(false));
    xhr.open("GET", base + "/missing", false, "", "");
    xhr.send(null, false);
    assertEquals(404, xhr.getStatus());
    // The 404's body is still read, from the error stream.
    assertEquals("café", xhr.getResponseTextAndEncoding(false)[0]);
    for (boolean async : new boolean[] {false, true}) { // an error without a body
      Engine.clear();
      xhr.open("GET", base + "/none", async, "", "");
      xhr.send(null, false);
      // On the sync pass LoadEnd is already recorded by the time send returns.
      Launcher.await(CALL + "LoadEnd", 5000);
      assertEquals(500, xhr.getStatus());
      // The last two events are the same on both paths, even though the response has no body.
      assertEquals(List.of("Load(7)", "LoadEnd(7)"), heard().subList(heard().size() - 2, heard().size()));
    }
  }

  @Test
  public void authCookiesHeadersAndTheInterceptorShapeTheRequest() throws Exception {
    // The cookie value is unique to each run, so a cookie kept from an earlier run cannot match.
    String cookie = "k=" + System.nanoTime();
    // The query comes back as a cookie, which the next request to the same host sends.
    request(base + "/echo?" + cookie, false, "u", "p").send(null, false);
    XMLHttpRequest xhr = request(base + "/echo", false, "u", "");
    xhr.setRequestHeader("X-Tag", "t");
    xhr.send(null, false);
    XMLHttpRequest.setXMLHttpRequestUrlInterceptor(url -> url.replace("/old", "/latin"));
    xhr.open("GET", base + "/old", false, "", "p");
    xhr.send(null, false);
    // Only the first request, which has both a user and a password, sends an Authorization header;
    // the second, with an empty password, sends none.
    assertEquals("Basic dTpw", headers.get(0).getFirst("Authorization"));
    assertNull(headers.get(1).getFirst("Authorization"));
    assertEquals(cookie, headers.get(1).getFirst("Cookie"));
    assertEquals("t", headers.get(1).getFirst("X-Tag"));
    // The interceptor rewrote /old to /latin before sending, and getURL reports the rewritten URL.
    assertEquals("GET /latin ", bodies.get(2));
    assertEquals(base + "/latin", xhr.getURL());
    request(base.replace("127.0.0.1", "localhost") + "/a%20b", false, "", "").send(null, false);
    assertEquals("GET /a%20b ", bodies.get(3));
    assertNull(headers.get(3).getFirst("Cookie"));
  }

  @Test
  public void bodiesGoToAnOutputFileAndPathsAreReadFromFilesOrAssets() throws Exception {
    File file = File.createTempFile("xhr", ".txt");
    XMLHttpRequest xhr = request(base + "/utf", true, "", "");
    // With an output path set, the body goes to the file and getResponseData gives null.
    xhr.setOutputPath(file.getPath());
    xhr.send(null, false);
    Launcher.await(CALL + "LoadEnd", 5000);
    assertEquals("café", new String(Files.readAllBytes(file.toPath()), UTF_8));
    assertNull(xhr.getResponseData(false));
    xhr.setOutputPath(null);
    // A plain file path is read from disk, and /xhr/data.txt is answered with the asset's text.
    xhr.open("GET", file.getPath(), false, "", "");
    xhr.send(null, false);
    assertEquals("café", xhr.getResponseTextAndEncoding(false)[0]);
    xhr.open("GET", "/xhr/data.txt", false, "", "");
    xhr.send(null, false);
    assertEquals("asset text", xhr.getResponseTextAndEncoding(false)[0]);
  }

  @Test
  public void openDuringARequestAbortsItAndTheNextSendRuns() throws Exception {
    // The server holds /slow until the latch is counted down, so the request is still running when
    // open is called.
    XMLHttpRequest xhr = request(base + "/slow", true, "", "");
    xhr.send(null, true);
    Launcher.await(CALL + "LoadStart", 5000);
    xhr.open("GET", base + "/utf", true, "", "");
    Launcher.await(CALL + "Abort", 5000);
    // Gives the abort's remaining events a short run before the next send.
    Launcher.run(100);
    xhr.send(null, false);
    // The parenthesis keeps LoadStart and LoadEnd from matching.
    Launcher.await(CALL + "Load(", 5000);
    assertEquals("café", xhr.getResponseTextAndEncoding(false)[0]);
  }

  @Test
  public void timeoutAbortBadUrlAndSendWithoutOpen() throws Exception {
    // Sending before any open must return without throwing; this object has no listener, so it
    // adds nothing to the journal.
    new XMLHttpRequest(controller.get()).send(null, false);
    XMLHttpRequest xhr = request(base + "/slow", true, "", "");
    xhr.send(null, true);
    Launcher.await(CALL + "LoadStart", 5000);
    // Aborting after LoadStart moves to ready state 4 and then reports Abort and LoadEnd.
    xhr.abort();
    Launcher.await(CALL + "LoadEnd", 5000);
    release.countDown();
    // This send without a new open adds no events: the expected list ends at the abort's LoadEnd.
    xhr.send(null, false);
    Launcher.run(200);
    assertEquals(List.of("ReadyStateChange(7, 1)", "LoadStart(7)", "ReadyStateChange(7, 4)", "Abort(7)",
        "LoadEnd(7)"), heard());

    // A backlog of 1 with no accept call lets only a few connections queue, so the loop soon hits
    // a connect timeout.
    ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    try { // fills the backlog of a server that never accepts, so that connecting times out
      while (true) {
        new Socket().connect(full.getLocalSocketAddress(), 100);
      }
    } catch (SocketTimeoutException e) {
    }
    Engine.clear();
    xhr.open("GET", "http://127.0.0.1:" + full.getLocalPort() + "/", true, "", "");
    // The 300 ms timeout set on the request turns the stalled connect into a Timeout event that
    // carries the exception's message.
    xhr.setTimeout(300);
    xhr.send(null, false);
    Launcher.await(CALL + "LoadEnd", 5000);
    assertEquals(List.of("ReadyStateChange(7, 1)", "LoadStart(7)", "ReadyStateChange(7, 4)",
        "Timeout(7, Connect timed out)", "LoadEnd(7)"), heard());
    full.close();

    // Without a set timeout, the platform's read timeout (3 s here, set in the pom) is an error
    // (here through the sync path).
    ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Engine.clear();
    request("http://127.0.0.1:" + silent.getLocalPort() + "/", false, "", "").send(null, false);
    assertEquals(List.of("ReadyStateChange(7, 1)", "ReadyStateChange(7, 4)", "Error(7, Read timed out)",
        "LoadEnd(7)"), heard());
    silent.close();

    Engine.clear();
    // An unknown scheme is answered with an Error carrying the canonical file path of the URL,
    // less its first character.
    xhr.open("GET", "nope://x", true, "", "");
    xhr.send(null, false);
    Launcher.await(CALL + "LoadEnd", 5000);
    assertEquals(List.of("ReadyStateChange(7, 1)", "LoadStart(7)", "ReadyStateChange(7, 2)", "ReadyStateChange(7, 4)",
        "Error(7, " + new File("nope://x").getCanonicalPath().substring(1) + ")", "LoadEnd(7)"), heard());
    // A space in the host fails URI parsing, so open itself throws.
    assertThrows(URISyntaxException.class, () -> xhr.open("GET", "http://bad host/", true, "", ""));
  }
}
