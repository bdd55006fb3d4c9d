/*
 * Stand-in for the Facebook Graph service and its login dialog: a small HTTPS server on 127.0.0.1
 * that answers the Graph paths the social service calls from its own in-memory users and friends.
 * start() points the Facebook SDK at it (Settings.setFacebookDomain("localhost:" + port); the
 * build's hosts file maps graph.localhost and m.localhost to 127.0.0.1 and its trust store holds
 * the server's certificate). Tokens are the ones this server issued, each standing for one user.
 * Tests add users and friends, cache a token as an earlier login would, and make a path answer a
 * Graph error. Robolectric's WebView loads nothing, so browse() plays the browser for the SDK's
 * dialogs and logIn() runs the SDK's login screen. More paths: add a case to answer(...) (or
 * dialog(...)) and a method that builds the answer.
 */
package com.elredor.engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public final class GraphServer {
  private static final char[] PASSWORD = "changeit".toCharArray();

  /** One request as the server received it. */
  static final class Call {
    public final String method;
    /** The path without the API version, such as "me/friends". */
    public final String path;
    public final Map<String, String> params;
    /** Files of a multipart body, by part name. */
    public final Map<String, byte[]> files;
    /** The user whose token came with the request, or null. */
    public final String user;

    Call(String method, String path, Map<String, String> params, Map<String, byte[]> files, String user) {
      this.method = method;
      this.path = path;
      this.params = params;
      this.files = files;
      this.user = user;
    }

    @Override
    public String toString() {
      return method + " " + path;
    }
  }

  /** A Graph error answer (status 400 with an "error" object). */
  static final class GraphError extends Exception {
    final int code;

    GraphError(int code, String message) {
      super(message);
      this.code = code;
    }

    JSONObject toJSON() throws JSONException {
      // Only code 190 gets the type OAuthException here; Facebook gives that type to other codes
      // too, such as the permission error 200 that answerGaming throws.
      return new JSONObject().put("error", new JSONObject().put("message", getMessage())
          .put("type", code == 190 ? "OAuthException" : "GraphMethodException").put("code", code)
          .put("error_subcode", 0));
    }
  }

  private final HttpsServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "GraphServer");
    thread.setDaemon(true);
    return thread;
  });
  private final Map<String, JSONObject> users = new LinkedHashMap<>();
  private final Map<String, List<String>> friends = new HashMap<>();
  /** The permissions each user has granted the app. */
  private final Map<String, Set<String>> granted = new HashMap<>();
  private final Map<String, String> tokens = new HashMap<>();
  private final Map<String, GraphError> errors = new HashMap<>();
  private final List<Call> calls = new ArrayList<>();
  private String dialogUser;
  private int nextToken = 1;

  private GraphServer() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("tls.dir", "target/test-tls") + "/server.p12")) {
      keyStore.load(in, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
  }

  /** Starts a server and points the Facebook SDK at it. */
  public static GraphServer start() throws Exception {
    GraphServer graph = new GraphServer();
    Settings.setFacebookDomain("localhost:" + graph.server.getAddress().getPort());
    return graph;
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /** Adds a user; the first one added is the user signed in to the login dialog. */
  public synchronized void addUser(String id, String name, String username) {
    try {
      users.put(id, new JSONObject().put("id", id).put("name", name).put("username", username));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    friends.put(id, new ArrayList<>());
    granted.put(id, new LinkedHashSet<>());
    if (dialogUser == null) {
      dialogUser = id;
    }
  }

  /** Makes the two users friends of each other. */
  public synchronized void addFriends(String id, String friendId) {
    friends.get(id).add(friendId);
    friends.get(friendId).add(id);
  }

  /** Makes every request to the path (such as "me/friends", or the dialog "dialog/oauth") answer a Graph error. */
  public synchronized void fail(String path, int code, String message) {
    errors.put(path, new GraphError(code, message));
  }

  /** Issues a token for the user, who grants the app these permissions too. */
  private synchronized String token(String id, List<String> permissions) {
    String token = "token" + nextToken++ + "-" + id;
    tokens.put(token, id);
    granted.get(id).addAll(permissions);
    return token;
  }

  /**
   * Caches a token of the user in the shared preferences, as an earlier login would have, so that
   * a session built with SharedPreferencesTokenCachingStrategy loads it.
   */
  public void cacheToken(Context context, String id, String... permissions) {
    Bundle bundle = new Bundle();
    TokenCachingStrategy.putToken(bundle, token(id, Arrays.asList(permissions)));
    TokenCachingStrategy.putExpirationDate(bundle, new Date(System.currentTimeMillis() + 3600_000L));
    TokenCachingStrategy.putLastRefreshDate(bundle, new Date());
    TokenCachingStrategy.putPermissions(bundle, Arrays.asList(permissions));
    TokenCachingStrategy.putSource(bundle, AccessTokenSource.WEB_VIEW);
    new SharedPreferencesTokenCachingStrategy(context).save(bundle);
  }

  /** The requests received so far, oldest first, as "METHOD path". */
  public synchronized List<String> calls() {
    List<String> list = new ArrayList<>();
    for (Call call : calls) {
      list.add(call.toString());
    }
    return list;
  }

  /** The result of an activity for the one that started it, as the engine receives it. */
  public static final class Result {
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    Result(int requestCode, int resultCode, Intent data) {
      this.requestCode = requestCode;
      this.resultCode = resultCode;
      this.data = data;
    }
  }

  /**
   * Runs the SDK's login screen that the caller started for a result, as Android would: its login
   * dialog, answered by this server, signs in the dialog user. Returns the screen's result.
   */
  public Result logIn(Activity caller, ShadowActivity.IntentForResult started) throws IOException, InterruptedException {
    ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
    shadowOf(login.get()).setCallingPackage(caller.getPackageName());
    // Android grants the manifest's INTERNET permission at install; the login dialog checks it.
    shadowOf(caller.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    login.setup();
    shadowOf(Looper.getMainLooper()).idle();
    browse(ShadowDialog.getLatestDialog());
    // A new permission is checked with a batch of Graph calls before the screen finishes.
    for (long end = System.currentTimeMillis() + 10000; !login.get().isFinishing() && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    Result result = new Result(started.requestCode, shadowOf(login.get()).getResultCode(),
        shadowOf(login.get()).getResultIntent());
    login.pause().stop().destroy();
    return result;
  }

  /**
   * Plays the browser for a dialog shown in a WebView (Robolectric's WebView loads nothing): fetches
   * the page that the view loaded from this server and hands the redirect that ends the dialog to
   * the view's WebViewClient, as the WebView would.
   */
  public void browse(Dialog dialog) throws IOException {
    WebView view = findWebView(dialog.getWindow().getDecorView());
    // The SDK builds dialog URLs with Uri.Builder.authority(), which encodes the ':' before the
    // port of this server's domain; the decoded authority is the host and port.
    Uri page = Uri.parse(shadowOf(view).getLastLoadedUrl());
    URL url = new URL(page.getScheme() + "://" + page.getAuthority() + page.getEncodedPath() + "?" + page.getEncodedQuery());
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false);
    String location = connection.getHeaderField("Location");
    connection.disconnect();
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location);
  }

  private static WebView findWebView(View view) {
    if (view instanceof WebView) {
      return (WebView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        WebView found = findWebView(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      Call call = read(exchange);
      Object answer;
      int status = HttpURLConnection.HTTP_OK;
      synchronized (this) {
        try {
          // Every dialog answers at once with the redirect that ends it. Facebook instead serves a
          // page that the user must act on before it redirects.
          if (call.path.startsWith("dialog/")) {
            calls.add(call);
            redirect(exchange, dialog(call));
            return;
          }
          answer = call.params.containsKey("batch") ? batch(call) : answer(call);
        } catch (GraphError e) {
          answer = e.toJSON();
          status = HttpURLConnection.HTTP_BAD_REQUEST;
        }
      }
      byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    } catch (JSONException e) {
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
    } finally {
      exchange.close();
    }
  }

  /** Answers the calls of a batch, each with its status and body. */
  private JSONArray batch(Call call) throws JSONException {
    JSONArray requests = new JSONArray(call.params.get("batch"));
    JSONArray answers = new JSONArray();
    // Unlike the Graph API, which refuses a batch of more than 50 requests, any number is answered
    // here. Each answer also lacks the "headers" list that Facebook's batch answers carry.
    for (int i = 0; i < requests.length(); i++) {
      JSONObject request = requests.getJSONObject(i);
      String[] url = request.getString("relative_url").split("\\?", 2);
      Map<String, String> params = new HashMap<>();
      params.put("access_token", call.params.get("access_token"));
      parseQuery(url.length > 1 ? url[1] : null, params);
      parseQuery(request.optString("body"), params);
      Call part = call(request.getString("method"), url[0], params, new HashMap<>());
      try {
        answers.put(new JSONObject().put("code", HttpURLConnection.HTTP_OK).put("body", answer(part).toString()));
      } catch (GraphError e) {
        answers.put(new JSONObject().put("code", HttpURLConnection.HTTP_BAD_REQUEST).put("body", e.toJSON().toString()));
      }
    }
    return answers;
  }

  /** Answers a Graph call. */
  private JSONObject answer(Call call) throws GraphError, JSONException {
    calls.add(call);
    if (errors.containsKey(call.path)) {
      throw errors.get(call.path);
    }
    // A token is refused only when this server never issued it. Neither expires_in nor the cached
    // expiration date is ever checked, whereas Facebook rejects an expired token with code 190.
    if (call.user == null) {
      throw new GraphError(190, "Invalid OAuth access token.");
    }
    String[] path = call.path.split("/");
    String id = path[0].equals("me") ? call.user : path[0];
    JSONObject gaming = answerGaming(call, path, id);
    if (gaming != null) {
      return gaming;
    }
    if (!users.containsKey(id)) {
      throw new GraphError(803, "Some of the aliases you requested do not exist: " + path[0]);
    }
    if (path.length == 1 && call.method.equals("GET")) {
      return users.get(id);
    }
    if (path.length == 2 && path[1].equals("friends") && call.method.equals("GET")) {
      return friends(id);
    }
    // Only permissions granted through a token of this server are listed, each as "granted".
    // Facebook also lists declined permissions, with the status "declined".
    if (path.length == 2 && path[1].equals("permissions") && call.method.equals("GET")) {
      return permissions(id);
    }
    throw new GraphError(100, "Unknown path components: /" + call.path);
  }

  private JSONObject friends(String id) throws JSONException {
    JSONArray data = new JSONArray();
    for (String friend : friends.get(id)) {
      data.put(users.get(friend));
    }
    return new JSONObject().put("data", data);
  }

  private JSONObject permissions(String id) throws JSONException {
    JSONArray data = new JSONArray();
    for (String permission : granted.get(id)) {
      data.put(new JSONObject().put("permission", permission).put("status", "granted"));
    }
    return new JSONObject().put("data", data);
  }

  /**
   * Answers a dialog (as a browser would see it) with the redirect that ends it: the login dialog
   * "oauth" signs in the dialog user, who grants the requested scope. A failing path ends with its
   * error.
   */
  private String dialog(Call call) throws GraphError {
    String redirect = call.params.get("redirect_uri");
    GraphError error = errors.get(call.path);
    if (error != null) {
      return redirect + "?error_code=" + error.code + "&error_msg=" + URLEncoder.encode(error.getMessage(), StandardCharsets.UTF_8);
    }
    if (call.path.equals("dialog/oauth") && dialogUser != null) {
      String scope = call.params.containsKey("scope") ? call.params.get("scope") : "";
      String token = token(dialogUser, scope.isEmpty() ? List.of() : Arrays.asList(scope.split(",")));
      return redirect + "#access_token=" + token + "&expires_in=3600&granted_scopes="
          + URLEncoder.encode(String.join(",", granted.get(dialogUser)), StandardCharsets.UTF_8);
    }
    if (call.path.equals("dialog/feed") || call.path.equals("dialog/apprequests")) {
      return redirect + gamingDialog(call);
    }
    throw new GraphError(100, "Unknown dialog: /" + call.path);
  }

  private static void redirect(HttpExchange exchange, String location) throws IOException {
    exchange.getResponseHeaders().set("Location", location);
    exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
  }

  private Call read(HttpExchange exchange) throws IOException {
    Map<String, String> params = new HashMap<>();
    Map<String, byte[]> files = new HashMap<>();
    parseQuery(exchange.getRequestURI().getRawQuery(), params);
    byte[] body;
    try (InputStream in = exchange.getRequestBody()) {
      body = in.readAllBytes();
    }
    // The SDK sends its POST bodies gzipped.
    if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
    }
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("multipart/form-data")) {
      parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
    } else if (body.length > 0) {
      parseQuery(new String(body, StandardCharsets.UTF_8), params);
    }
    return call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, files);
  }

  private synchronized Call call(String method, String path, Map<String, String> params, Map<String, byte[]> files) {
    return new Call(method, path.replaceFirst("^/?(v\\d+\\.\\d+/)?", ""), params, files, tokens.get(params.get("access_token")));
  }

  private static void parseQuery(String query, Map<String, String> params) {
    if (query == null || query.isEmpty()) {
      return;
    }
    for (String pair : query.split("&")) {
      int equals = pair.indexOf('=');
      String key = equals < 0 ? pair : pair.substring(0, equals);
      String value = equals < 0 ? "" : pair.substring(equals + 1);
      params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
  }

  private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
    String text = new String(body, StandardCharsets.ISO_8859_1);
    for (String part : text.split("--" + boundary)) {
      int headersEnd = part.indexOf("\r\n\r\n");
      if (headersEnd < 0) {
        continue;
      }
      String headers = part.substring(0, headersEnd);
      String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
      int nameStart = headers.indexOf("name=\"") + 6;
      String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
      byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
      if (headers.contains("filename=")) {
        files.put(name, bytes);
      } else {
        params.put(name, new String(bytes, StandardCharsets.UTF_8));
      }
    }
  }

  // Scores, achievements, feed posts, photos and app requests: the gaming half of the service.

  private String application;
  private final Map<String, JSONObject> achievements = new LinkedHashMap<>();
  private final Map<String, List<String>> userAchievements = new HashMap<>();
  private final Map<String, Double> scores = new HashMap<>();
  private final List<JSONObject> posts = new ArrayList<>();
  private final Map<String, JSONObject> photos = new LinkedHashMap<>();
  private final List<JSONObject> requests = new ArrayList<>();
  private int nextObject = 1;

  /** Makes "id/scores" and "id/achievements" (and "/achievements") answer for this application. */
  public synchronized void setApplication(String id) {
    application = id;
  }

  /** Adds an achievement type of the application. */
  public synchronized void addAchievement(String id, String title, double points) {
    String url = "https://localhost/achievements/" + id;
    try {
      achievements.put(id, new JSONObject().put("id", id).put("title", title).put("url", url)
          .put("description", "Achievement " + title).put("data", new JSONObject().put("points", points))
          .put("image", new JSONArray().put(new JSONObject().put("url", url + ".png"))));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Gives the user an achievement of the application, as a submission would. */
  public synchronized void giveAchievement(String user, String achievementId) {
    userAchievements.computeIfAbsent(user, key -> new ArrayList<>()).add(achievementId);
  }

  /** The ids of the user's achievements. */
  public synchronized List<String> achievementsOf(String user) {
    return new ArrayList<>(userAchievements.getOrDefault(user, new ArrayList<>()));
  }

  public synchronized void setScore(String user, double score) {
    scores.put(user, score);
  }

  /** The user's score in the application, or null. */
  public synchronized Double scoreOf(String user) {
    return scores.get(user);
  }

  /** The feed posts made so far (by a request or the feed dialog), oldest first. */
  public synchronized List<JSONObject> posts() {
    return new ArrayList<>(posts);
  }

  /** The photos uploaded so far, oldest first. */
  public synchronized List<JSONObject> photos() {
    return new ArrayList<>(photos.values());
  }

  /** The app requests sent so far through the requests dialog, oldest first. */
  public synchronized List<JSONObject> requests() {
    return new ArrayList<>(requests);
  }

  /** Answers the gaming paths; null for any other path. */
  private JSONObject answerGaming(Call call, String[] path, String id) throws GraphError, JSONException {
    String what = path.length == 2 ? path[1] : "";
    if (what.equals("achievements") && (id.isEmpty() || id.equals(application))) {
      return new JSONObject().put("data", new JSONArray(achievements.values()));
    }
    if (id.equals(application) && what.equals("scores")) {
      return scores(call.user, friends.get(call.user));
    }
    if (path.length == 1 && photos.containsKey(id)) {
      return photos.get(id);
    }
    if (!users.containsKey(id) || path.length != 2) {
      return null;
    }
    if (!call.method.equals("GET") && !(id.equals(call.user) && granted.get(id).contains("publish_actions"))) {
      throw new GraphError(200, "Requires extended permission: publish_actions");
    }
    switch (call.method + " " + what) {
      case "GET scores":
        return scores(id, List.of());
      case "POST scores":
        scores.put(id, Double.parseDouble(call.params.get("score")));
        return scores(id, List.of());
      case "GET achievements":
        return userAchievements(id);
      case "POST achievements":
        userAchievements.computeIfAbsent(id, key -> new ArrayList<>())
            .add(achievement(call.params.get("achievement")).getString("id"));
        return userAchievements(id);
      case "DELETE achievements":
        boolean deleted = userAchievements.getOrDefault(id, new ArrayList<>())
            .remove(achievement(call.params.get("achievement")).getString("id"));
        return new JSONObject().put("success", deleted);
      case "POST feed":
        return new JSONObject().put("id", post(posts, id, call.params).getString("id"));
      case "POST photos":
        if (!call.files.containsKey("picture")) {
          throw new GraphError(324, "Requires upload file");
        }
        JSONObject photo = new JSONObject().put("id", "photo" + nextObject++)
            .put("from", users.get(id))
            .put("bytes", call.files.get("picture").length);
        photos.put(photo.getString("id"), photo);
        return new JSONObject().put("id", photo.getString("id"));
      default:
        return null;
    }
  }

  /** The achievement type with the given id or url. */
  private JSONObject achievement(String idOrUrl) throws GraphError, JSONException {
    for (JSONObject achievement : achievements.values()) {
      if (achievement.getString("id").equals(idOrUrl) || achievement.getString("url").equals(idOrUrl)) {
        return achievement;
      }
    }
    throw new GraphError(3501, "Unknown achievement: " + idOrUrl);
  }

  private JSONObject userAchievements(String id) throws JSONException {
    JSONArray data = new JSONArray();
    for (String achievementId : userAchievements.getOrDefault(id, new ArrayList<>())) {
      data.put(new JSONObject().put("from", users.get(id)).put("achievement", achievements.get(achievementId)));
    }
    return new JSONObject().put("data", data);
  }

  /** The scores of the user and of the given friends that have one, highest first. */
  private JSONObject scores(String id, List<String> others) throws JSONException {
    List<String> players = new ArrayList<>(others);
    players.add(0, id);
    players.removeIf(player -> !scores.containsKey(player));
    players.sort((a, b) -> Double.compare(scores.get(b), scores.get(a)));
    JSONArray data = new JSONArray();
    for (String player : players) {
      data.put(new JSONObject().put("user", users.get(player)).put("score", scores.get(player)));
    }
    return new JSONObject().put("data", data);
  }

  private JSONObject post(List<JSONObject> into, String id, Map<String, String> params) throws JSONException {
    JSONObject post = new JSONObject().put("id", id + "_" + nextObject++).put("from", users.get(id));
    for (String key : new String[] {"message", "link", "name", "caption", "description", "picture", "source", "to"}) {
      if (params.containsKey(key)) {
        post.put(key, params.get(key));
      }
    }
    into.add(post);
    return post;
  }

  /**
   * Completes the feed or requests dialog as its user (the token's) would: posts to their feed, or
   * sends the request to the friends in "to" (all of them without it); the query of the redirect.
   */
  private String gamingDialog(Call call) throws GraphError {
    if (call.user == null) {
      throw new GraphError(190, "Invalid OAuth access token.");
    }
    try {
      if (call.path.equals("dialog/feed")) {
        return "?post_id=" + post(posts, call.user, call.params).getString("id");
      }
      List<String> to = call.params.containsKey("to") ? Arrays.asList(call.params.get("to").split(","))
          : friends.get(call.user);
      JSONObject request = new JSONObject().put("id", "request" + nextObject++).put("from", users.get(call.user))
          .put("to", new JSONArray(to)).put("message", call.params.get("message"));
      requests.add(request);
      StringBuilder query = new StringBuilder("?request=").append(request.getString("id"));
      for (int i = 0; i < to.size(); i++) {
        query.append("&to%5B").append(i).append("%5D=").append(to.get(i));
      }
      return query.toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
