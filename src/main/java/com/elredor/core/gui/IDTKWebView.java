/*
 * Wraps an Android WebView that native code, identified by nativePtr, drives. View work such as
 * creation, loading, layout, visibility and pause/resume is posted to the UI thread, while page
 * events and messages from page scripts go to native methods through
 * NativeApplication.processEvent. Page scripts reach back through the JSCallbackObject registered
 * as "CocoonJSWebViewCallbackObject". The result-returning calls block their thread on a Condition
 * for up to 5 seconds. visibility, rect and touchEnabled are kept on this object and reapplied
 * each time loadURL or loadFromPath builds a fresh web view, so they can be set before any view
 * exists.
 */
package com.elredor.core.gui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.util.ApplicationLifeCycleListener;
import com.elredor.core.util.Condition;
import com.elredor.core.util.Condition.Timed_out;
import com.elredor.core.util.FileSystem.StorageType;
import com.elredor.core.util.Log;
import com.elredor.core.util.Log.LogLevel;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.Locale;

public class IDTKWebView implements ApplicationLifeCycleListener{
	private WebView webView=null;
	private Activity activity;
	private Rect rect=null;
	private long nativePtr;
	private String currentURL="";
	/**
	 * Signals evaluateJSScriptForResult once CocoonJSResult has stored cocoonJSResult;
	 * webViewCondition plays the same role for CocoonJSMessageForResult and webviewResult.
	 */
	private Condition 	condition=new Condition(false);
	private Condition 	webViewCondition=new Condition(false);
	/**
	 * Requested visibility, kept even when no web view exists and applied whenever one is created
	 * or loaded.
	 */
	private int visibility=View.GONE;
	private boolean touchEnabled=true;

	private String cocoonJSResult;
	private String webviewResult;
	private boolean useAcceleratedWebView=false;
	private boolean enableRemoteDebug=true;
	private LinearLayout mLayout=null;
	private ViewGroup mParentLayout=null;
	/**
	 * Held by evaluateJSScriptForResult so only one caller at a time resets and waits on condition
	 * and cocoonJSResult.
	 */
	private Object cocoonJSLock=new Object();
	private JSCallbackObject jsCallbackObject;
	
	/**
	 * Builds only the container layout here; nothing is attached to uiLayout until init runs on
	 * the UI thread.
	 */
	public IDTKWebView(Activity activity, ViewGroup uiLayout, long nativePtr){
		mLayout=new LinearLayout(activity);
		mParentLayout=uiLayout;
		this.activity=activity;
		this.nativePtr=nativePtr;
		jsCallbackObject=new JSCallbackObject();

		
		visibility=View.GONE;
		
	}
	/**
	 * Creates the first web view with an empty page, attaches mLayout to the parent with
	 * match-parent size, then puts the web view inside mLayout.
	 */
	public void init(){
		this.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				createWebView(activity);
				webView.loadData("<html></html>", "text/html", "UTF-8");
				webView.setVisibility(visibility);
				
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mParentLayout.addView(mLayout,params);
				
				if(!hasChild(mLayout, webView)){
					mLayout.addView(webView);
				}
				
			}
		});
	}

	/**
	 * Destroys the web view before detaching the container from the parent layout.
	 */
	public void end(){
		this.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				destroyWebview();
				mParentLayout.removeView(mLayout);
			}
		});
	}
	
	
	private class IDTKWebChromeClient extends WebChromeClient{
		/**
		 * 100 * 1024 * 1024 = 104,857,600 bytes.
		 */
		private long MAX_QUOTA = 100 * 1024 * 1024;
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// A 5 MB estimate is granted as 5 MB. A 150 MB estimate leaves the quota at
			// currentQuota, so a database never grows past this cap through this callback.
			if (estimatedSize < MAX_QUOTA)
			{
				// grant the estimated size while it stays under 100 MB
				quotaUpdater.updateQuota(estimatedSize);
			}
			else
			{
				// Sets the quota to whatever it is already
				quotaUpdater.updateQuota(currentQuota);
			}
		}
	}

	private class IDTKWebViewClient extends WebViewClient{
		/**
		 * Makes onPageFinished notify native code once per page; onPageStarted clears it again.
		 */
		private boolean pageLoaded=false;

		private IDTKWebViewClient(){
			super();
		}
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse wr=null;
			// Intercepts only file and asset URLs, and only below Honeycomb or from Jelly Bean MR1
			// on. Every other request returns null, so the WebView loads it itself.
			if((Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) && (URLUtil.isFileUrl(url) || URLUtil.isAssetUrl(url))){
				String filepath=null;

				URI uri=URI.create(url);
				String assetUrlPrefix="file:///android_asset";
				if(url.startsWith(assetUrlPrefix)){
					filepath=url.substring(assetUrlPrefix.length()+1);
					int paramsIndex=filepath.indexOf("?");
					if(paramsIndex>0){
						filepath=filepath.substring(0, paramsIndex);
					}
					// Null or empty data leaves wr null, so the WebView falls back to its own
					// loading.
					byte[] fileData=NativeApplication.loadFile(StorageType.APP_STORAGE, filepath);
					if(fileData!=null && fileData.length>0){
						ByteArrayInputStream bais=new ByteArrayInputStream(fileData);
						String mimeType=getMimeTypeFromPath(filepath);
						wr=new WebResourceResponse(mimeType, "UTF8", bais);
					}
					
				}
				else{
					// Opens uri.getPath(), which carries no query string; a missing file yields
					// null.
					FileInputStream is;
					try {
						is = new FileInputStream(uri.getPath());
						String mimeType=getMimeTypeFromPath(url);
						wr=new WebResourceResponse(mimeType, "UTF8", is);
					} catch (FileNotFoundException e) {
						wr=null;
						e.printStackTrace();
					}
				}
				
			}
			return wr;
		}

		/**
		 * Takes the text after the last dot, or the whole path if there is no dot, and lowercases
		 * it. "3ga" and "js" are mapped here and any other extension goes to MimeTypeMap, which
		 * can return null. For example, "www/Main.JS" gives "js" and then "text/javascript".
		 */
		private String getMimeTypeFromPath(String path){
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			int index = path.lastIndexOf('.');
			String ret=path;
			if(index != -1)
			{
				ret = path.substring(index+1);
			}
			ret=ret.toLowerCase(Locale.getDefault());
			if(ret.equals("3ga")){
				ret="audio/3gpp";
			}
			else if(ret.equals("js")){
				ret="text/javascript";
			}
			else{
				ret = mime.getMimeTypeFromExtension(ret);
			}
				
			return ret;
				
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the web view follow every navigation itself.
			return false;
		}
		@Override
		public void onLoadResource(WebView view, String url) { }
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			pageLoaded=false;
			// The native notification is handed to NativeApplication.processEvent rather than
			// called directly from this WebView callback; the same applies to every native call in
			// this class except the binding restore.
			NativeApplication.getInstance().processEvent(new Runnable(){
				@Override
				public void run() {
					nativeWebViewOnPageStarted(nativePtr);
				}
			});
		}
		@Override
		public void onPageFinished(WebView view, String url){
			if(webView!=null && !pageLoaded){
				pageLoaded=true;
				// Overview mode and a wide viewport are switched on after the first page finishes
				// loading.
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				NativeApplication.getInstance().processEvent(new Runnable(){
					@Override
					public void run() {
						nativeWebViewOnPageLoaded(nativePtr);
					}
				});
			}
		}

		@Override
		public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
			
			NativeApplication.getInstance().processEvent(new Runnable(){
				@Override
				public void run() {
					nativeWebViewOnPageFailed(nativePtr, errorCode, description, failingUrl);
				}
			});
		}
	}

	native void nativeWebViewOnPageStarted(long nativePtr);
	native void nativeWebViewOnPageLoaded(long nativePtr);
	native void nativeWebViewOnPageFailed(long nativePtr, int errorCode, String description, String failingUrl);
	native void nativeWebViewProcessMessage(long nativePtr, String jsonEvent);
	native void nativeWebViewProcessMessageBinary(long nativePtr, String jsonEvent, byte[] data);
	native String  nativeWebViewProcessMessageForResult(long nativePtr, String jsonEvent);
	native void nativeWebViewProcessResultAsync(long nativePtr, String jsonEvent);
	native void nativeWebViewRestoreAllJSBindingsAndDependencies(long nativePtr);
	
	/**
	 * Removes the view from mLayout before destroying it, then nulls the field, which the null
	 * checks in show, hide, evaluate and lifecycle methods rely on.
	 */
	private void destroyWebview(){
		if(webView!=null){
			mLayout.removeView(webView);
			webView.destroyDrawingCache();
			webView.destroy();
			webView=null;
			System.gc();			
		}
	}

	public class JSCallbackObject{
		private Object webViewLock=new Object();
		@JavascriptInterface
		public void log(String msg){
			Log.log(LogLevel.IDTK_LOG_DEBUG, "CocoonJSWebViewCallbackObject.log: "+msg);
		}
		@JavascriptInterface
		public void CocoonJSResult(String ret){
			// Stores the value before signalling, so the waiting thread reads the result once it
			// wakes.
			cocoonJSResult=ret;
			condition.set_true();
		}
		@JavascriptInterface
		public void CocoonJSMessageBinary(final String message, final String data){

			if(message!=null && message.length()>11 && message.substring(0, 11).equalsIgnoreCase("cocoonjb://")){

				NativeApplication.getInstance().processEvent(new Runnable(){
					@Override
					public void run() {
						
						// each char carries two bytes, high byte first
						char [] chars=data.toCharArray();
						// Each char becomes two bytes, so the output is twice the char count: char
						// 0x4142 yields 0x41 then 0x42.
						byte [] b= new byte[chars.length*2];
						for(int i=0;i<chars.length;i++){
							b[i*2]=(byte)(chars[i]>>8);
							b[i*2+1]=(byte)(chars[i]);
						}
						nativeWebViewProcessMessageBinary(nativePtr,message, b);
					}
				});
			}	

		}
		@JavascriptInterface
		public void CocoonJSMessage(final String message){

			if(message!=null && message.length()>11 && message.substring(0, 11).equalsIgnoreCase("cocoonjs://")){

				NativeApplication.getInstance().processEvent(new Runnable(){
					@Override
					public void run() {
						nativeWebViewProcessMessage(nativePtr,message);
					}
				});
			}	

		}
		@JavascriptInterface
		public String CocoonJSMessageForResult(final String message){
			// Serializes calls so one result cannot overwrite another while both wait on
			// webViewCondition.
			synchronized (webViewLock) {
				webViewCondition.reset();
				webviewResult=null;
				NativeApplication.getInstance().processEvent(new Runnable(){
					@Override
					public void run() {
						// If the prefix check fails, the condition is still set, so the waiter
						// returns null at once instead of waiting.
						if(message!=null && message.length()>11 && message.substring(0, 11).equalsIgnoreCase("cocoonjs://")){
							webviewResult=nativeWebViewProcessMessageForResult(nativePtr,message);
						}
						webViewCondition.set_true();
					}
				});	

				try {		
					// After 5000 ms without a signal, the method returns whatever webviewResult
					// holds, which is null unless native code already finished.
					webViewCondition.wait_for_true(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Timed_out e) {
					Log.log(LogLevel.IDTK_LOG_ERROR,"Javascript code evaluation took more than 5 secs to complete: "+message);
				}
			}
			return webviewResult;
		}
		@JavascriptInterface
		public void CocoonJSResultAsync(final String message, final String callback){
			NativeApplication.getInstance().processEvent(new Runnable(){
				@Override
				public void run() {
					// callback arrives as the decimal string built by evaluateJSScriptAsyncResult
					// and is passed where the other native calls take nativePtr. A non-numeric
					// string throws NumberFormatException inside the posted runnable.
					nativeWebViewProcessResultAsync(Long.parseLong(callback),message);
				}
			});	
		}
	}
	

	/**
	 * Always replaces any existing view, so callers must re-add it to mLayout. All callers run
	 * this on the UI thread.
	 */
	private void createWebView(Context ctx){
		if(webView!=null){
			destroyWebview();
		}
		
		webView=WebViewFactory.createWebView(ctx,useAcceleratedWebView,enableRemoteDebug);
		webView.setWebViewClient(new IDTKWebViewClient());
		webView.setWebChromeClient(new IDTKWebChromeClient());
		// Page scripts reach jsCallbackObject as window.CocoonJSWebViewCallbackObject.
		webView.addJavascriptInterface(jsCallbackObject, "CocoonJSWebViewCallbackObject");				
		webView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes the touch while touch is disabled, so the web view does not react to it.
				return !touchEnabled;
			}
		});

		// Rect(10,20,110,220) gives a 100x200 view offset 10 left and 20 down inside mLayout; with
		// no rect the view fills mLayout.
		if(rect!=null){
			LayoutParams params=new LayoutParams(rect.width(), rect.height());
			params.leftMargin=rect.left;
			params.topMargin=rect.top;
			webView.setLayoutParams(params);
		}
		else{
			LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			webView.setLayoutParams(params);
		}

	}
	
	public void setAcceleratedWebViewEnabled(boolean enabled){
		useAcceleratedWebView=enabled;
	}
	
	public void setRemoteDebugEnabled(boolean enabled){
		enableRemoteDebug=enabled;
	}
	
	/**
	 * Makes three hops: on the UI thread a fresh view is built, then native code restores its JS
	 * bindings, then back on the UI thread the URL loads. This keeps the bindings restored before
	 * the page starts. currentURL is updated immediately.
	 */
	public void loadURL(final String url){
		currentURL=url;
		this.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				createWebView(activity);
				NativeApplication.getInstance().processEvent(new Runnable(){
					@Override
					public void run() {
						nativeWebViewRestoreAllJSBindingsAndDependencies(nativePtr);
						IDTKWebView.this.activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								webView.loadUrl(url);
								webView.setVisibility(visibility);
								if(!hasChild(mLayout, webView)){
									mLayout.addView(webView);
								}
							}
						});

					}
				});
			}
		});
	}

	/**
	 * Same sequence as loadURL; the path goes to loadUrl unchanged.
	 */
	public void loadFromPath(final String path){
		currentURL=path;
		this.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				createWebView(activity);
				
				NativeApplication.getInstance().processEvent(new Runnable(){
					@Override
					public void run() {
						nativeWebViewRestoreAllJSBindingsAndDependencies(nativePtr);
						IDTKWebView.this.activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								webView.loadUrl(path);
								webView.setVisibility(visibility);
								if(!hasChild(mLayout, webView)){
									mLayout.addView(webView);
								}
							}
						});

					}
				});	
			}
		});
	}
	
	public void stop(){
		this.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				webView.stopLoading();
			}
		});
	}
	
	/**
	 * Compares children by identity.
	 */
	private static boolean hasChild(ViewGroup vg, View child){
		boolean ret=false;
		for(int i=0;i<vg.getChildCount();i++){
			if(vg.getChildAt(i)==child){
				ret=true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Returns the last URL requested through loadURL or loadFromPath, not the page reached by
	 * later navigation.
	 */
	public String getURL(){
		return currentURL;
	}

	/**
	 * Stores VISIBLE first so that a view created later also starts visible; it posts only when a
	 * view exists.
	 */
	public void show(){
		visibility=View.VISIBLE;
		if(webView!=null){
			this.activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					webView.setVisibility(visibility);

				}
			});			
		}
	}

	public void hide(){
		visibility=View.GONE;
		if(webView!=null){
			this.activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					webView.setVisibility(visibility);
				}
			});			
		}
	}

	/**
	 * Reads the view's own state, so it stays false until a posted setVisibility has run.
	 */
	public boolean isVisible(){
		return (webView!=null) && (webView.getVisibility()==View.VISIBLE);
	}


	public void setFullScreen(){
		rect=null;
		if(webView!=null){
			this.activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					webView.setLayoutParams(params);
				}
			});
		}
	}
	
	/**
	 * Stored for the next createWebView and applied now only if a view exists.
	 */
	public void setRectangle(final Rect rect){
		this.rect=rect;
		if(webView!=null){
			this.activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					LayoutParams params=new LayoutParams(rect.width(), rect.height());
					params.leftMargin=rect.left;
					params.topMargin=rect.top;
					webView.setLayoutParams(params);
				}
			});
		}
	}
	
	public Rect getRectangle(){return rect;}

	/**
	 * The touch listener reads this on every event, so the change takes effect without posting to
	 * the UI thread.
	 */
	public void setTouchEnabled(boolean enabled) {
		touchEnabled=enabled;
	}
	
	public void evaluateJSScript(final String js){
		if(webView!=null){
			this.activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Runs the script in the current page; nothing is returned.
					webView.loadUrl("javascript:"+js);
				}
			});			
		}
	}
	
	public void evaluateJSScriptAsyncResult(final String js, final long callback){
		if(webView!=null){
			this.activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// The trailing "undefined" keeps the javascript: URL from replacing the page
					// with the expression's value; __ret survives as a page global for the second
					// call.
					webView.loadUrl("javascript:var __ret=null; __ret="+js+";undefined;");
					// callback is embedded as a quoted decimal string and comes back through
					// CocoonJSResultAsync.
					webView.loadUrl("javascript:window.CocoonJSWebViewCallbackObject.CocoonJSResultAsync(__ret,'"+callback+"');");
				}
			});			
		}
	}


	/**
	 * Blocks the calling thread until the page calls CocoonJSResult or 5 seconds pass. It returns
	 * "" when no view exists, on timeout, or when the result is null.
	 */
	public String evaluateJSScriptForResult(final String js){
		synchronized (cocoonJSLock) {
			if(webView!=null){
				condition.reset();
				cocoonJSResult=null;
				this.activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						webView.loadUrl("javascript:var __ret=null ; __ret="+js+";undefined;");
						webView.loadUrl("javascript:window.CocoonJSWebViewCallbackObject.CocoonJSResult(__ret);");
					}
				});
				try {
					condition.wait_for_true(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag that catching InterruptedException cleared.
					Thread.currentThread().interrupt();
				} catch (Timed_out e) {
					Log.log(LogLevel.IDTK_LOG_ERROR,"Javascript code evaluation took more than 5 secs to complete: "+js);
				}
			}
		}
		return cocoonJSResult==null?"":cocoonJSResult;
	}

	
	@Override
	public void applicationLaunched(int width, int height) {}
	@Override
	public void applicationFinished() {}
	@Override
	public void applicationSuspending() {}
	/**
	 * Pauses the view on the UI thread once the application is suspended.
	 */
	@Override
	public void applicationSuspended() {
		if(webView!=null){
			this.activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					pauseWebView();
				}
			});

		}		
	}
	@Override
	public void applicationActivatingFromSuspension() {
		if(webView!=null){
			this.activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Resumes the view, then requests a new layout pass.
					resumeWebView();
					webView.requestLayout();
				}
			});
		}
	}
	
	@Override
	public void applicationActivated() {}

	@Override
	public void applicationTick() {}
	@Override
	public void applicationOrientationChanging(int to) {}
	@Override
	public void applicationOrientationChanged(int from) { }
	@Override
	public void applicationHandleContent(int requestCode, int resultCode, Intent data) {}
	@Override
	public void applicationResized(int width, int height) {}
	@Override
	public void applicationTouchBegins(int id, float x, float y) {}
	@Override
	public void applicationTouchesMoved(int[] id, float[] x, float[] y) {}
	@Override
	public void applicationTouchEnds(int id, float x, float y) {}
	@Override
	public void applicationTouchesCancelled(int[] id, float[] x, float[] y) {}

	/**
	 * Written on the UI thread and read by the waiting caller; synchronized on the method keeps
	 * calls from sharing it. It is cleared first, so a timeout reports false.
	 */
	boolean canGoBack=false;
	public synchronized boolean canGoBack(){
		boolean ret=false;
		if(webView!=null){
			canGoBack=false;
			final Condition condition=new Condition(false);
			this.activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					canGoBack=webView.canGoBack();
					condition.set_true();
				}
			});	
			
			try {
				condition.wait_for_true(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Timed_out e) {
				e.printStackTrace();
			}
			
			ret=canGoBack;
		}
		return ret;
	}

	/**
	 * The null check sits inside the runnable because the view may be destroyed between posting
	 * and running.
	 */
	public void goBack(){
		this.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(webView!=null){
					webView.goBack();
				}
			}
		});	
	}
	

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void pauseWebView(){
		// WebView.onPause and onResume are public only from Honeycomb, hence the version guard.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if(webView!=null){
				webView.onPause();
			}
		}
		
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void resumeWebView(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if(webView!=null){
				webView.onResume();
			}
		}
	}
}
