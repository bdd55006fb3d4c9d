/*
 * Stand-in for the network layer under the Facebook SDK's Request: its private
 * createConnection(URL) sets the chunked streaming mode, which the JDK's HttpURLConnection refuses
 * on a GET (it turns the GET into a POST). This builds the same connection without it.
 */
package com.elredor.engine;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.Request", isInAndroidSdk = false)
public class ShadowRequest {
  @Implementation
  protected static HttpURLConnection createConnection(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestProperty("User-Agent", "FBAndroidSDK.3.23.1");
    connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
    return connection;
  }
}
