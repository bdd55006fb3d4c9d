package com.elredor.core.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.elredor.core.framework.NativeApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * XMLHttpRequest instances provide client functionality for transferring data
 * between a client and a server.
 */
public class XMLHttpRequest {
	
	/**
	 * Ready states of the XMLHttpRequest API.
	 */
	static final short UNSENT = 0;
	
	static final short OPENED = 1;
	
	static final short HEADERS_RECEIVED = 2;
	
	static final short LOADING = 3;
	
	static final short DONE = 4;
	
	/**
	 * One cookie store is shared by all instances.
	 */
	private static CookieManager sCookieManager = new CookieManager();
	
	/**
	 * XMLHttpRequestUrlInterceptor allows interception of URLs processed by
	 * XMLHttpRequest instances.
	 */
	public interface XMLHttpRequestUrlInterceptor {
		/**
		 * The returned string replaces the URL passed to open.
		 */
		public String overrideUrlLoading(String url);
	}
	
	private static XMLHttpRequestUrlInterceptor urlInterceptor = null;
	
	/**
	 * Assigns an XMLHttpRequestUrlInterceptor to intercept URLs.
	 */
	public static void setXMLHttpRequestUrlInterceptor(XMLHttpRequestUrlInterceptor listener) {
		urlInterceptor = listener;
	}
	
	/**
	 * Contains the method of a method invocation.
	 */
	private String method = "GET";
	
	/**
	 * Contains the url of a method invocation.
	 */
	private String url = "";
	
	/**
	 * Contains the user of a method invocation.
	 */
	private String user = "";
	
	/**
	 * Contains the password of a method invocation.
	 */
	private String password = "";
	
	/**
	 * Sets whether the method is invoked asynchronously.
	 */
	private boolean async = true;
	
	/**
	 * Headers sent with the request.
	 */
	private HashMap<String, String> requestHeaders = new HashMap<String, String>();
	
	/**
	 * Contains the request data sent during an invocation.
	 */
	private byte[] requestData;
	
	/**
	 * Mutual exclusion to ensure the response object is not reset while being
	 * written.
	 */
	private final Object mutex = new Object();
	
	/**
	 * Used to store the parsed URL.
	 */
	private URL parsedURL;
	
	/**
	 * Used to carry out the request asynchronously.
	 */
	private AsyncXMLHttpRequestTask asyncTask;
	
	/**
	 * Receives the downloaded data.
	 */
	private OutputStream outputStream;
	
	/**
	 * Used to transfer data via communication protocols.
	 */
	private URLConnection connection;
	
	/**
	 * Connect timeout in milliseconds; 0 means none is set.
	 */
	private int timeout = 0;
	
	/**
	 * Stores the current state of the instance.
	 */
	private short state = UNSENT;
	
	/**
	 * The body size currently downloaded.
	 */
	private long downloadedSize = 0;
	
	/**
	 * The expected body size to be downloaded.
	 */
	private long expectedSize = 0;
	
	/**
	 * The listeners to be notified of various events.
	 */
	private ArrayList<XMLHttpRequestListener> listeners = new ArrayList<XMLHttpRequestListener>();
	
	/**
	 * The size of the buffer used to read the response.
	 */
	private int chunkSize = 50 * 1024;
	
	/**
	 * The cache policy setting.
	 */
	private short cachePolicy = 0;
	
	/**
	 * Path of the file the response body is written to, if set.
	 */
	private String outputPath;
	
	/**
	 * The status code for the response.
	 */
	private int statusCode = 0;
	
	/**
	 * A HashMap for the response headers.
	 */
	private HashMap<String, String> responseHeaders = new HashMap<String, String>();
	
	/**
	 * The Application Context.
	 */
	private Context ctx = null;
	
	/**
	 * If true, the AssetManager will be used instead of the FileSystem.
	 */
	private boolean useAssetManager = false;
	
	/**
	 * Constructor.
	 */
	public XMLHttpRequest(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Adds an XMLHttpRequestListener to be notified of interesting events.
	 */
	public void addListener(XMLHttpRequestListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Null listener");
		}
		// Adding the same listener twice registers it only once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes an XMLHttpRequestListener to be notified of interesting events.
	 */
	public void removeListener(XMLHttpRequestListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Getter method for downloaded size.
	 */
	public long getDownloadedSize() {
		return this.downloadedSize;
	}
	
	/**
	 * Getter method for expected size.
	 */
	public long getExpectedSize() {
		return this.expectedSize;
	}
	
	/**
	 * Getter method for URL.
	 */
	public String getURL() {
		return this.url;
	}
	
	/**
	 * Setter method for timeout.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Sets a request header.
	 */
	public void setRequestHeader(String key, String value) {
		this.requestHeaders.put(key, value);
	}
	
	/**
	 * Gets a response header.
	 */
	public String getResponseHeader(String key) {
		// Header names are case-insensitive, as servers spell them in their own way.
		for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
			if (key.equalsIgnoreCase(header.getKey())) {
				return header.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Gets all response headers.
	 */
	public String getAllResponseHeaders() {
		String result = "";
		
		// After clearConnection, no headers are listed, even if some are still stored.
		if (this.connection != null) {
			for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
				result = result + header.getKey() + ": " + header.getValue() + "\n";
			}
		}
		
		return result;
	}
	
	/**
	 * Opens a method invocation.
	 *
	 * @param method
	 *            The method to invoke.
	 * @param url
	 *            The target destination.
	 * @param async
	 *            Sets whether the invocation is asynchronous.
	 * @param user
	 *            The optional user.
	 * @param password
	 *            The optional password.
	 * @exception MalformedURLException,
	 *                URISyntaxException
	 */
	public void open(String method, String url, boolean async, String user, String password)
			throws MalformedURLException, URISyntaxException {
		// Handle the parameter list
		this.method = method;
		this.url = url;
		this.async = async;
		this.user = user;
		this.password = password;
		
		// Prepare the instance for the method invocation
		clearConnection();
		// Each open decides anew between the filesystem and the assets.
		useAssetManager = false;
		
		// The interceptor runs before parsing, so its result is what gets parsed and what getURL
		// returns.
		if (urlInterceptor != null) {
			this.url = urlInterceptor.overrideUrlLoading(this.url);
		}
		
		try {
			parsedURL = new URL(this.url);
		}
		catch (Exception e) {
			parsedURL = new URL("file:///" + this.url);
			File f = new File(this.url);
			if (!f.exists()) {
				useAssetManager = true;
			}
		}
		
		// Rebuild the URL from its components so that they are encoded, unless it is a valid URI
		// already: the components' percent signs would be encoded a second time.
		try {
			parsedURL.toURI();
		}
		catch (URISyntaxException e) {
			parsedURL = new URI(parsedURL.getProtocol(), parsedURL.getUserInfo(), parsedURL.getHost(),
					parsedURL.getPort(), parsedURL.getPath(), parsedURL.getQuery(), null).toURL();
		}
		
		state = OPENED;
		notifyOnReadyState();
	}
	
	/**
	 * Sends a method invocation.
	 *
	 * @param data
	 *            The request data to send.
	 * @param ownThreadHint
	 *            Whether the background task should get its own thread.
	 */
	public void send(byte[] data, boolean ownThreadHint) {
		// Calls are ignored unless open was called since the last request. A finished request
		// stays DONE until open is called again.
		if (state == OPENED) {
			// Cache the provided data
			requestData = data;
			
			// Determine how to carry out the request
			if (async) {
				// Prepare the asynchronous task
				asyncTask = new AsyncXMLHttpRequestTask(this);
				
				// Execute the asynchronous method call
				NativeApplication.getInstance().getScheduler().scheduleInBackground(asyncTask, ownThreadHint, "XHR");
			}
			else {
				// Used for moving data
				InputStream inputStream = null;
				
				// Prepare the stream (and close it later)
				outputStream = null;
				
				// The synchronous path blocks the calling thread and notifies listeners directly
				// from it.
				try {
					// Carry out the request
					prepareConnection();
					
					// Find an appropriate input stream
					if (statusCode >= 200 && statusCode < 300) {
						// Non-2xx responses are read from the error stream, which requires an HTTP
						// connection.
						inputStream = connection.getInputStream();
					}
					else {
						// Managed Errors; an error without a body has no error stream
						inputStream = ((HttpURLConnection) connection).getErrorStream();
						if (inputStream == null) {
							inputStream = new ByteArrayInputStream(new byte[0]);
						}
					}
					
					// Cache the expected size of the response
					expectedSize = connection.getContentLength();
					
					// Prepare the destination of the data
					outputStream = prepareOutputStream();
					
					// Used to exchange data between streams
					byte[] tempData = new byte[chunkSize];
					
					// Reset the total amount of data
					downloadedSize = 0;
					
					do {
						// Read data from the source if available
						int numberOfBytesRead = inputStream.read(tempData);
						
						// Keep looping until the end of the stream is reached
						if (numberOfBytesRead != -1) {
							// Count the bytes received
							downloadedSize += numberOfBytesRead;
							
							// Write exactly the number of bytes read
							outputStream.write(tempData, 0, numberOfBytesRead);
						}
						else {
							break;
						}
					}
					while (true);
					
					// Move to a completed state
					expectedSize = downloadedSize;
					// The final size replaces the advertised one, so a response without
					// Content-Length (-1) reports its real length once done.
					state = DONE;
					notifyOnReadyState();
					
					// Signal completion
					notifyOnLoad();
				}
				catch (SocketTimeoutException e) {
					// The request timed out, check if a custom timeout was set
					state = DONE;
					notifyOnReadyState();
					// A socket timeout counts as a timeout only when a custom timeout was set;
					// otherwise listeners receive it as an error.
					if (timeout > 0) {
						notifyOnTimeout(e.getLocalizedMessage());
					}
					else {
						notifyOnError(e.getLocalizedMessage());
					}
				}
				catch (Exception e) {
					// An unexpected error has occurred
					state = DONE;
					notifyOnReadyState();
					notifyOnError(e.getLocalizedMessage());
				}
				finally {
					// Attempt to close the data destination
					if (outputStream != null) {
						try {
							outputStream.close();
						}
						catch (IOException ignored) {
						}
					}
					
					// Attempt to close the data source
					if (inputStream != null) {
						try {
							inputStream.close();
						}
						catch (IOException ignored) {
						}
					}
				}
				
				// loadend fires after both streams are closed, whether the request succeeded or
				// failed.
				notifyOnLoadEnd();
			}
		}
	}
	
	/**
	 * Forcibly aborts any activity for the object.
	 */
	public void abort() {
		// Abort any asynchronous operation
		if (asyncTask != null) {
			// Cancellation runs on the UI thread. asyncTask is checked again there because open or
			// release may have set it to null before the runnable runs.
			NativeApplication.getInstance().getActivity().runOnUiThread(new Runnable() {
				
				public void run() {
					if (asyncTask != null) {
						asyncTask.cancel();
					}
				}
			});
		}
	}
	
	/**
	 * Polls the instance readyState.
	 */
	public short getReadyState() {
		return state;
	}
	
	/**
	 * Polls the response HTTP status code.
	 */
	public int getStatus() {
		return statusCode;
	}
	
	/**
	 * Returns the encoding set in the Content-Type header.
	 */
	public String getCharset() {
		String contentType = getResponseHeader("Content-Type");
		String charset = "";
		if (contentType != null) {
			// Spaces are removed before splitting, so "text/html; charset=utf-8" yields "UTF-8".
			// Without a charset parameter the result is "".
			String[] parameters = contentType.replace(" ", "").split(";");
			for (String parameter : parameters) {
				if (parameter.startsWith("charset=")) {
					charset = parameter.split("=", 2)[1];
					break;
				}
			}
		}
		if (charset != null) {
			charset = charset.toUpperCase();
		}
		return charset;
	}
	
	/**
	 * Returns the text response and encoding for the current response, if any.
	 */
	public String[] getResponseTextAndEncoding(boolean resetData) {
		String encoding = getCharset();
		byte[] responseData = getResponseData(resetData);
		if (responseData == null) {
			return new String[]{"", encoding};
		}
		else {
			String text = null;
			// When no charset was given, or decoding with it gives null, the encoding is detected
			// from the bytes instead.
			if ((encoding != null) && (encoding.length() > 0)) {
				text = StringUtils.stringWithData(responseData, encoding);
			}
			return ((text != null) ? new String[]{text, encoding} : StringUtils.stringWithDataDetectEncoding(responseData));
		}
	}
	
	/**
	 * Returns the binary response for the current response, if it is held in
	 * memory.
	 */
	public byte[] getResponseData(boolean resetData) {
		// The lock keeps a read or reset from interleaving with a chunk write on the worker
		// thread. With resetData, each call returns only the bytes received since the previous
		// reset. A file output stream yields null.
		synchronized (mutex) {
			if (outputStream != null) {
				if (outputStream instanceof ByteArrayOutputStream) {
					ByteArrayOutputStream memoryStream = (ByteArrayOutputStream) outputStream;
					byte[] result = memoryStream.toByteArray();
					
					// If requested, reset the response data to avoid memory growth
					if (resetData) {
						memoryStream.reset();
					}
					
					return result;
				}
			}
			return null;
		}
	}
	
	/**
	 * Sets the chunk size for the receive buffer.
	 */
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
	
	/**
	 * Gets the chunk size of the receive buffer.
	 */
	public int getChunkSize() {
		return this.chunkSize;
	}
	
	/**
	 * Sets the path of the file the response body is written to.
	 */
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}
	
	/**
	 * Gets the path of the file the response body is written to.
	 */
	public String getOutputPath() {
		return this.outputPath;
	}
	
	/**
	 * Sets the cache policy to be used.
	 */
	public void setCachePolicy(short newCachePolicy) {
		this.cachePolicy = newCachePolicy;
	}
	
	/**
	 * Gets the cache policy to be used.
	 */
	public short getCachePolicy() {
		return this.cachePolicy;
	}
	
	/**
	 * Opens the connection, sends the request data and reads the response
	 * headers and status code.
	 */
	public void prepareConnection() throws IOException {
		// Clear out the previous response and status code
		responseHeaders.clear();
		statusCode = 0;
		
		// Attempt to establish communication
		if (!useAssetManager) {
			connection = parsedURL.openConnection();
		}
		else {
			connection = new AssetsURLConnection(ctx, url);
		}
		
		// Disable keep-alive
		connection.setRequestProperty("Connection", "close");
		
		// Apply available cookies if any
		URI cookieURI = URI.create(parsedURL.toString());
		List<HttpCookie> cookies = sCookieManager.getCookieStore().get(cookieURI);
		if (cookies.size() > 0) {
			// The host's stored cookies are joined into a single Cookie header. Any "Cookie" set
			// through setRequestHeader is applied after this and replaces it.
			connection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
		}
		
		// Prepare the request with available headers if any
		for (String key : requestHeaders.keySet()) {
			connection.setRequestProperty(key, requestHeaders.get(key));
		}
		
		// Add protocol-dependent implementations if needed
		if (connection instanceof java.net.HttpURLConnection) {
			// Configure the connection with basic settings
			HttpURLConnection httpConn = (HttpURLConnection) connection;
			// The method name is upper-cased, so "get" is sent as "GET".
			httpConn.setRequestMethod(method.toUpperCase());
			if (timeout > 0) {
				httpConn.setConnectTimeout(timeout);
			}
			
			// Add basic authentication if credentials were given
			if (!((user == null) || (user.length() == 0) || (password == null) || (password.length() == 0))) {
				// Basic authentication is only added when both user and password are non-empty.
				// For "u" and "p", the header is "Basic dTpw".
				String userpass = user + ":" + password;
				String basicAuth = "Basic " + new String(Base64.encode(userpass.getBytes(), Base64.NO_WRAP));
				httpConn.setRequestProperty("Authorization", basicAuth);
			}
			
			// Use fixed-length streaming when there is request data
			if (requestData != null) {
				// The streaming mode must be set before getOutputStream is called; the length is
				// the exact byte count of the body.
				httpConn.setFixedLengthStreamingMode(requestData.length);
			}
			
			// Send the request body, if any
			if (requestData != null) {
				connection.setDoOutput(true);
				
				// Define the default content type if it was not specified in
				// the headers
				if (requestHeaders.get("Content-Type") == null) {
					// The lookup is exact-case, so only a header set under the key "Content-Type"
					// suppresses this default.
					connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
				}
				
				// Always notify the server of the expected length of data
				connection.setRequestProperty("Content-Length", Integer.toString(requestData.length));
				
				// Push the request data
				OutputStream output = null;
				try {
					// The body is written before getHeaderFields, which is the call that waits for
					// the response.
					output = connection.getOutputStream();
					output.write(requestData);
				}
				finally {
					if (output != null) {
						output.close();
					}
				}
			}
			
			// Retrieve possible response headers
			Map<String, List<String>> connHeaders = httpConn.getHeaderFields();
			if (connHeaders != null) {
				List<String> cookiesHeader = null;
				for (Map.Entry<String, List<String>> header : connHeaders.entrySet()) {
					if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
						cookiesHeader = header.getValue();
					}
					// Repeated values of one header are joined with a space, so values "a" and "b"
					// become "a b".
					String value = "";
					int n = 0;
					for (String headerValue : header.getValue()) {
						if (n > 0) {
							value += " ";
						}
						value += headerValue;
						++n;
					}
					responseHeaders.put(header.getKey(), value);
				}
				
				// Store the received cookies
				if (cookiesHeader != null) {
					for (String cookie : cookiesHeader) {
						// Cookies go into the static store shared by every instance and are sent
						// with later requests to the host that set them. Only the first cookie
						// parsed from each Set-Cookie value is kept, and a malformed one is skipped.
						try {
							sCookieManager.getCookieStore().add(cookieURI, HttpCookie.parse(cookie).get(0));
						}
						catch (IllegalArgumentException ignored) {
						}
					}
				}
			}
			
			// Process the response HTTP code, if any
			statusCode = httpConn.getResponseCode();
		} 
		else {
			// File and asset connections have no status line and count as 200. The 2xx branch then
			// reads their input stream and never casts them to HttpURLConnection.
			statusCode = HttpURLConnection.HTTP_OK;
		}
	}
	
	/**
	 * Creates the stream that receives the response body: a file if an output
	 * path is set, memory otherwise.
	 */
	OutputStream prepareOutputStream() throws FileNotFoundException {
		if ((outputPath != null) && (!outputPath.equals(""))) {
			return new FileOutputStream(outputPath);
		}
		else {
			// The in-memory buffer is presized from Content-Length; a length of 1,000,000 gives a
			// 1,000,000-byte buffer. When the length is unknown (-1) or 0, it starts at 50 KiB and
			// grows as needed.
			return new ByteArrayOutputStream(((expectedSize > 0) ? (int) expectedSize
					: 50 * 1024));
		}
	}
	
	/**
	 * Cancel asynchronous tasks and disconnect network connection. Protected
	 * function used internally.
	 */
	protected void clearConnection() {
		// Any running task is cancelled before its connection is dropped.
		if (asyncTask != null) {
			asyncTask.cancel();
			asyncTask = null;
		}
		if (connection != null) {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
			connection = null;
		}
	}
	
	/**
	 * Releases all resources used by the instance.
	 */
	public void release() {
		clearConnection();
	}
	
	/**
	 * Notifies listeners of state transition. Protected function used
	 * internally.
	 */
	protected void notifyOnReadyState() {
		for (XMLHttpRequestListener listener : listeners) {
			listener.onReadyStateChange(this, state);
		}
	}
	
	/**
	 * Notifies listeners of an abort. Protected function used internally.
	 */
	protected void notifyOnAbort() {
		for (XMLHttpRequestListener listener : listeners) {
			listener.onAbort(this);
		}
	}
	
	/**
	 * Notifies listeners of a completed load. Protected function used
	 * internally.
	 */
	protected void notifyOnLoad() {
		for (XMLHttpRequestListener listener : listeners) {
			listener.onLoad(this);
		}
	}
	
	/**
	 * Notifies listeners of the end of a load. Protected function used
	 * internally.
	 */
	protected void notifyOnLoadEnd() {
		for (XMLHttpRequestListener listener : listeners) {
			listener.onLoadEnd(this);
		}
	}
	
	/**
	 * Notifies listeners of the start of a load. Protected function used
	 * internally.
	 */
	protected void notifyOnLoadStart() {
		for (XMLHttpRequestListener listener : listeners) {
			listener.onLoadStart(this);
		}
	}
	
	/**
	 * Notifies listeners of download progress. Protected function used
	 * internally.
	 */
	protected void notifyOnProgress(long loaded, long total) {
		for (XMLHttpRequestListener listener : listeners) {
			listener.onProgress(this, loaded, total);
		}
	}
	
	/**
	 * Notifies listeners of an error. Protected function used internally.
	 */
	protected void notifyOnError(String errorMessage) {
		for (XMLHttpRequestListener listener : listeners) {
			listener.onError(this, errorMessage);
		}
	}
	
	/**
	 * Notifies listeners of a timeout. Protected function used internally.
	 */
	protected void notifyOnTimeout(String errorMessage) {
		for (XMLHttpRequestListener listener : listeners) {
			listener.onTimeout(this, errorMessage);
		}
	}
	
	/**
	 * A simple specialization of a URLConnection that retrieves assets.
	 * Useful when the callers are passing in a file name only, and they expect:
	 * 1) The file if it's on the filesystem
	 * 2) The asset if it's not
	 */
	private class AssetsURLConnection extends URLConnection {
		private String assetPath;
		private Context ctx;
		
		protected AssetsURLConnection(Context ctx, String assetPath) throws MalformedURLException {
			super(new URL("file:///" + assetPath));
			this.assetPath = assetPath;
			this.ctx = ctx;
		}
		
		@Override
		public void connect() throws IOException {
			// NO-OP
			return;
		}
		
		@Override
		public InputStream getInputStream() throws IOException {
			// The path is canonicalized, then its leading slash is stripped, because asset names
			// are relative, e.g. "/img/a.png" becomes "img/a.png".
			String cleanedPath = new File(assetPath).getCanonicalPath();
			// Path should have no leading slash
			if (cleanedPath.startsWith("/")) {
				cleanedPath = cleanedPath.substring(1);
			}
			// Retrieve asset from AssetManager
			return this.ctx.getAssets().open(cleanedPath);
		}
	}
	
	/**
	 * Used to process an asynchronous XMLHttpRequest invocation.
	 */
	private class AsyncXMLHttpRequestTask implements Runnable {
		boolean cancelled = false;
		XMLHttpRequest binding;
		
		public AsyncXMLHttpRequestTask(XMLHttpRequest binding) {
			this.binding = binding;
		}
		
		protected boolean isCancelled() {
			return cancelled;
		}
		
		/**
		 * Runs the given notification through the application's event queue.
		 */
		void publishProgress(Runnable progress) {
			// Every listener call made by the worker goes through this queue, never directly from
			// run().
			NativeApplication.getInstance().processEvent(progress);
		}
		
		/**
		 * Cancel the task and notify listeners of the abort.
		 */
		public void cancel() {
			// Cancelling twice has no effect. A request that has already reached DONE is not
			// cancelled, so it never reports an abort and its worker still sends its loadend.
			if (cancelled == false) {
				if (state != DONE) {
					cancelled = true;
					publishProgress(new Runnable() {
						
						public void run() {
							// Once open has started a new request, its state is left alone.
							if (asyncTask == AsyncXMLHttpRequestTask.this) {
								state = DONE;
							}
							notifyOnReadyState();
							
							notifyOnAbort();
							
							notifyOnLoadEnd();
						}
					});
				}
			}
		}
		
		public void run() {
			// Create an input stream identifier for the connection
			InputStream inputStream = null;
			
			// Prepare the stream (and close it later)
			outputStream = null;
			
			try {
				// Returning inside the try still runs the finally block that closes the streams.
				// It skips the trailing loadend, because cancel queues its own abort and loadend
				// notifications.
				if (isCancelled()) {
					// Pre-canceled
					return;
				}
				
				publishProgress(new Runnable() {
					
					public void run() {
						notifyOnLoadStart();
					}
				});
				
				// Carry out the request
				binding.prepareConnection();
				
				if (isCancelled()) {
					// Post-canceled request
					return;
				}
				
				// Signal the receipt of the headers (success or error)
				publishProgress(new Runnable() {
					
					public void run() {
						state = HEADERS_RECEIVED;
						notifyOnReadyState();
					}
				});
				
				// Find an appropriate input stream
				if (statusCode >= 200 && statusCode < 300) {
					inputStream = connection.getInputStream();
				}
				else {
					// Managed Errors; an error without a body has no error stream
					inputStream = ((HttpURLConnection) connection).getErrorStream();
					if (inputStream == null) {
						inputStream = new ByteArrayInputStream(new byte[0]);
					}
				}
				
				// Read through the input
				inputStream = new BufferedInputStream(inputStream);
				
				// Cache the expected size of the response
				expectedSize = connection.getContentLength();
				
				if (isCancelled()) {
					// Post-canceled request
					return;
				}
				
				// Open the specified output stream
				outputStream = prepareOutputStream();
				
				// Used for the writable buffer
				byte[] tempData = new byte[chunkSize];
				
				// Reset the total amount of data
				binding.downloadedSize = 0;
				
				int numberOfBytesRead;
				do {
					if (isCancelled()) {
						// Canceled
						return;
					}
					
					// Read data from the source if available
					numberOfBytesRead = inputStream.read(tempData);
					
					// A zero-byte read writes nothing and sends no progress; only -1 ends the
					// loop.
					if (numberOfBytesRead > 0) {
						// Update the downloaded size
						binding.downloadedSize += numberOfBytesRead;
						
						// Write to the buffer
						synchronized (mutex) {
							outputStream.write(tempData, 0, numberOfBytesRead);
						}
						
						// Create a final copy to be accessible from within the inner classes
						final long bytesProgress = binding.downloadedSize;
						// The final locals capture this chunk's values, because the queued
						// runnable may run after later chunks have changed the fields.
						final long expectedSize = binding.expectedSize;
						publishProgress(new Runnable() {
							
							public void run() {
								notifyOnProgress(bytesProgress, expectedSize);
								// LOADING is reported once per chunk, after its progress event.
								state = LOADING;
								notifyOnReadyState();
							}
						});
					}
				}
				// Keep looping until the end of the stream is reached
				while (numberOfBytesRead != -1);
				
				if (isCancelled()) {
					return;
				}
				
				// Signal completion
				publishProgress(new Runnable() {
					
					public void run() {
						state = DONE;
						notifyOnReadyState();
						notifyOnLoad();
					}
				});
			}
			catch (SocketTimeoutException e) {
				if (isCancelled()) {
					// Canceled, the abort is reported instead
					return;
				}
				final String msg = e.getLocalizedMessage();
				
				// Request timed out
				publishProgress(new Runnable() {
					
					public void run() {
						state = DONE;
						// The connection is dropped before listeners hear of the failure.
						clearConnection();
						notifyOnReadyState();
						if (timeout > 0) {
							notifyOnTimeout(msg);
						}
						else {
							notifyOnError(msg);
						}
					}
				});
			}
			catch (Exception e) {
				if (isCancelled()) {
					// Canceled, the abort is reported instead
					return;
				}
				final String msg = e.getLocalizedMessage();
				
				// Unexpected error
				publishProgress(new Runnable() {
					
					public void run() {
						state = DONE;
						clearConnection();
						notifyOnReadyState();
						notifyOnError(msg);
					}
				});
			}
			finally {
				// Attempt to close the streams
				if (outputStream != null) {
					try {
						outputStream.close();
					}
					catch (IOException ignored) {
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					}
					catch (IOException ignored) {
					}
				}
			}
			
			// A cancelled task posts no loadend here, since cancel already queued one; listeners
			// get it exactly once.
			if (isCancelled()) {
				return;
			}
			publishProgress(new Runnable() {
				
				public void run() {
					notifyOnLoadEnd();
				}
			});
		}
	}
}
