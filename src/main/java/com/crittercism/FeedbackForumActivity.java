/*
 * Loads a feedback forum page into a WebView that is rebuilt on each resume, with a progress
 * dialog shown while it loads. Load errors, a 15-second timeout and failed app-store launches post
 * codes to a Handler, which shows an alert only when none is up, tracked in the static
 * dialogState. Each alert's button posts the matching release code, which resets the state and
 * removes the dialog, and onResume posts that code too for an alert left from before a pause. A
 * link to the love page is caught and sent to an app store instead of being loaded.
 */
package com.crittercism;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crittercism.app.Crittercism;

import crittercism.android.a;

/**
 * Shows the feedback forum in a WebView. The handler and the timeout thread reach the activity
 * through activeInstance, which is set in onStart and cleared in onStop; onPageFinished and
 * onReceivedError use their own activity's fields, as they may come after onStop.
 */
public class FeedbackForumActivity extends Activity {

	// Dialog ids, which double as the dialog state values.
	private static final int NO_ALERT_DIALOG = 0;
	/**
	 * Alert ids are the values kept in dialogState and passed to showDialog and removeDialog; each
	 * id n pairs with show code n+1 and release code n+2, e.g. 7, 8, 9 for the timeout.
	 */
	private static final int NO_INTERNET_ALERT_DIALOG = 1;
	private static final int ERROR_WTF_ALERT_DIALOG = 4;
	private static final int CONNECTION_TIMEOUT_ALERT_DIALOG = 7;
	private static final int INTENT_FILTER_ERROR_ALERT_DIALOG = 10;
	private static final int OTHER_ERROR_ALERT_DIALOG = 13;

	// Handler message codes that show or release the dialogs.
	private static final int NO_INTERNET = 2;
	/**
	 * handleMessage acts only on these codes; any other what value falls through the switch and is
	 * ignored.
	 */
	private static final int RELEASE_NO_INTERNET = 3;
	private static final int ERROR = 5;
	private static final int RELEASE_ERROR = 6;
	private static final int CONNECTION_TIMEOUT = 8;
	private static final int RELEASE_CONNECTION_TIMEOUT = 9;
	private static final int INTENT_FILTER_ERROR = 11;
	private static final int RELEASE_INTENT_FILTER_ERROR = 12;
	private static final int OTHER_ERROR = 14;
	private static final int RELEASE_OTHER_ERROR = 15;

	/**
	 * Whichever instance ran onStart last is stored here; any onStop sets it back to null.
	 */
	private static FeedbackForumActivity activeInstance = null;
	
	private WebView forumView = null;
	private String springboardId = null;
	private String deviceId = null;
	private ProgressDialog loadingDialog = null;
	/**
	 * Static, so it outlives one activity object; onResume reads it to release an alert still
	 * recorded from an earlier run.
	 */
	private static int dialogState = NO_ALERT_DIALOG;
	
	/**
	 * One client per activity, reused for every WebView built in onResume, so its flag and counter
	 * span all pages loaded by this activity.
	 */
	private WebViewClient webClient = new WebViewClient() {

		// Written by the page callbacks and read by the timer threads, hence volatile.
		private volatile boolean loading = false;
		// Incremented only in onPageStarted; a timer compares its captured number with this to
		// know whether its page is still the newest.
		private volatile int pageStarts = 0;
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {

			loading = true;
			// Example: page 1 starts, page 2 starts 5 s later; timer 1 wakes with pageStart 1
			// while pageStarts is 2 and does nothing, and only timer 2 may fire.
			final int pageStart = ++pageStarts;
			
			// Each page start gets its own timer thread, and none is ever cancelled. A timer times
			// out only if no later page has started since its own.
			final Thread timeoutThread = new Thread(new Runnable() {
				
				@Override
				public final void run() {
					
					try {
						// An interrupt or other exception only logs and falls through to the check
						// below, which then runs early.
						Thread.sleep(15000L);
					}
					catch (InterruptedException e)
					{
						Log.d("FeedbackForumActivity", "InterruptedException in onPageStarted");
					}
					catch (Exception e)
					{
						Log.d("FeedbackForumActivity", "Exception in onPageStarted: " + e.getClass().getName());
					}
					
					// After onStop there is no active instance, and the timeout is dropped.
					final FeedbackForumActivity forum = FeedbackForumActivity.getActiveInstance();
					// Fires only if no onPageFinished has cleared the flag, no newer page has
					// started and an activity is active.
					if (loading && pageStart == pageStarts && forum != null)
					{
						// The dialog and the WebView are touched on the UI thread; the handler
						// message below can be sent from this thread because the handler runs it
						// on its own thread.
						forum.runOnUiThread(new Runnable() {
							
							@Override
							public final void run() {
								
								try
								{
									if (forum.getLoadingDialog() != null)
									{
										if (forum.getLoadingDialog().isShowing())
										{
											forum.getLoadingDialog().hide();
										}
										
										forum.getLoadingDialog().dismiss();
									}
								}
								catch (Exception e)
								{
									Log.d("FeedbackForumActivity", "EXCEPTION in runOnUiThread: " + e.getClass().getName());
								}
								
							}
						});
						
						// Shows the timeout alert only if no other alert is up; its button
						// finishes the forum.
						forum.getMessageHandler().sendEmptyMessage(CONNECTION_TIMEOUT);
						
						try
						{
							// Stops the stalled load after the alert is queued, so a late
							// onPageFinished cannot race the timeout.
							forum.runOnUiThread(new Runnable() {
								
								@Override
								public final void run() {
									
									if (forum.getForumView() != null)
									{
										forum.getForumView().stopLoading();
									}
								}
							});
						}
						catch (Exception e)
						{
							//Do nothing
						}
					}
				}
			});

			timeoutThread.start();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {

			// Any timer still sleeping sees false when it wakes and does nothing.
			loading = false;
			
			// Only a showing dialog is dismissed here, unlike onPause, which dismisses even a
			// hidden one.
			if (loadingDialog != null && loadingDialog.isShowing())
			{
				loadingDialog.hide();
				loadingDialog.dismiss();
			}

			super.onPageFinished(view, url);
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			Log.d("NewFeedbackSpringboardActivity", "HASH = " + FeedbackForumActivity.this.hashCode() + ":  onReceivedError() called.");

			if (loadingDialog != null)
			{
				loadingDialog.dismiss();
			}

			// The handler shows the alert only when none is up and drops the message when no
			// activity is active.
			messageHandler.sendEmptyMessage(NO_INTERNET);

			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		// Returning true keeps the WebView from loading the URL; only the love link is taken over,
		// every other URL gets the default handling.
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			Log.d("NewFeedbackActivity", "entered shouldOverrideUrlLoading(view, url)");
			boolean retval = false;
			
			// Example: with springboardId abc, any URL containing /forum/love/abc matches,
			// wherever it sits in the URL.
			if (url.contains("/forum/love/" + FeedbackForumActivity.getActiveInstance().getSpringboardId()))
			{
				Log.d("NewFeedbackActivity", "url contains love");
				
				/* User clicked the button to love (rate) the app. Attempt to launch the app store. */
				try
				{
					Intent i;
					
					// The market: URI is built when Crittercism.s() is false, the amazon web URL
					// otherwise; both end in the string from Crittercism.a().q().
					if (!Crittercism.s())
					{
						i = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + Crittercism.a().q()));	
					}
					else
					{
						i = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + Crittercism.a().q()));
					}
					
					// startActivity runs only when Crittercism.a().a(i) returns true; otherwise
					// the INTENT_FILTER_ERROR alert is raised, which leaves the forum open.
					if (Crittercism.a().a(i)) {

						startActivity(i);
					}
					else
					{
						FeedbackForumActivity.getActiveInstance().getMessageHandler().sendEmptyMessage(INTENT_FILTER_ERROR);
					}
				} catch (Exception e)
				{

					/* launching the app store caused an exception. */
					Log.d("NewFeedbackSpringboardActivity",
							"EXCEPTION with Love button: " + e.getClass().getName());
					// Any exception while building or starting the intent raises the OTHER_ERROR
					// alert, which also leaves the forum open.
					FeedbackForumActivity.getActiveInstance().getMessageHandler().sendEmptyMessage(OTHER_ERROR);
				}
				
				// The love URL is never loaded, whether or not the store launch worked.
				retval = true;
			}
			else
			{
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			return retval;
		}
	};
	
	/**
	 * Each show code sets dialogState and shows its alert only while the state is NO_ALERT_DIALOG;
	 * each release code resets the state whatever it was and removes its alert. Exceptions in
	 * either are swallowed.
	 */
	private Handler messageHandler = new Handler() {
		
		public final void handleMessage(Message msg) {
			
			// With no active instance the message is dropped whole, so dialogState keeps its value
			// until a later release, such as the one onResume posts.
			if (FeedbackForumActivity.getActiveInstance() == null) return;
			
			switch (msg.what) {

			case NO_INTERNET:
			{
				try
				{
					if (getDialogState() == NO_ALERT_DIALOG)
					{
						// The state is set before showDialog, so a second show code arriving
						// before a release, e.g. a timeout after an error, is ignored.
						setDialogState(NO_INTERNET_ALERT_DIALOG);
						FeedbackForumActivity.getActiveInstance().showDialog(NO_INTERNET_ALERT_DIALOG);
					}
				}
				catch (Exception e)
				{
					//Do nothing
				}
			}
			break;
			
			case RELEASE_NO_INTERNET:
			{
				try
				{
					// removeDialog also discards the cached dialog, so the next showDialog for
					// this id builds it again through onCreateDialog.
					setDialogState(NO_ALERT_DIALOG);
					FeedbackForumActivity.getActiveInstance().removeDialog(NO_INTERNET_ALERT_DIALOG);
				}
				catch (Exception e)
				{
					//Do nothing
				}
			}
			break;
			
			case CONNECTION_TIMEOUT:
			{
				try
				{
					if (getDialogState() == NO_ALERT_DIALOG)
					{
						setDialogState(CONNECTION_TIMEOUT_ALERT_DIALOG);
						FeedbackForumActivity.getActiveInstance().showDialog(CONNECTION_TIMEOUT_ALERT_DIALOG);
					}
				}
				catch (Exception e)
				{
					//Do nothing
				}
			}
			break;
			
			case RELEASE_CONNECTION_TIMEOUT:
			{
				try
				{
					setDialogState(NO_ALERT_DIALOG);
					FeedbackForumActivity.getActiveInstance().removeDialog(CONNECTION_TIMEOUT_ALERT_DIALOG);
				}
				catch (Exception e)
				{
					//Do nothing
				}
			}
			break;
			
			case ERROR:
			{
				try
				{
					if (getDialogState() == NO_ALERT_DIALOG)
					{
						setDialogState(ERROR_WTF_ALERT_DIALOG);
						FeedbackForumActivity.getActiveInstance().showDialog(ERROR_WTF_ALERT_DIALOG);
					}
				}
				catch (Exception e)
				{
					//Do nothing
				}
			}
			break;
			
			case RELEASE_ERROR:
			{
				try
				{
					setDialogState(NO_ALERT_DIALOG);
					FeedbackForumActivity.getActiveInstance().removeDialog(ERROR_WTF_ALERT_DIALOG);
				}
				catch (Exception e)
				{
					//Do nothing
				}
			}
			break;
			
			case INTENT_FILTER_ERROR:
			{
				try
				{
					if (getDialogState() == NO_ALERT_DIALOG)
					{
						setDialogState(INTENT_FILTER_ERROR_ALERT_DIALOG);
						FeedbackForumActivity.getActiveInstance().showDialog(INTENT_FILTER_ERROR_ALERT_DIALOG);
					}
				}
				catch (Exception e)
				{
					//Do nothing
				}
			}
			break;
			
			case RELEASE_INTENT_FILTER_ERROR:
			{
				try
				{
					setDialogState(NO_ALERT_DIALOG);
					FeedbackForumActivity.getActiveInstance().removeDialog(INTENT_FILTER_ERROR_ALERT_DIALOG);
				}
				catch (Exception e)
				{
					//Do nothing
				}
			}
			break;
			
			case OTHER_ERROR:
			{
				try
				{
					if (getDialogState() == NO_ALERT_DIALOG)
					{
						setDialogState(OTHER_ERROR_ALERT_DIALOG);
						FeedbackForumActivity.getActiveInstance().showDialog(OTHER_ERROR_ALERT_DIALOG);
					}
				}
				catch (Exception e)
				{
					//Do nothing
				}
			}
			break;
			
			case RELEASE_OTHER_ERROR:
			{
				try
				{
					setDialogState(NO_ALERT_DIALOG);
					FeedbackForumActivity.getActiveInstance().removeDialog(OTHER_ERROR_ALERT_DIALOG);
				}
				catch (Exception e)
				{
					//Do nothing
				}
			}
			break;
			}
		}
	};
	
	public static FeedbackForumActivity getActiveInstance() { return activeInstance; }
	/**
	 * Static pair used by the handler; any int is stored without a check.
	 */
	public static void setDialogState(int newState) { dialogState = newState; }
	public static int getDialogState() { return dialogState; }
	public final String getSpringboardId() { return springboardId; }
	public final ProgressDialog getLoadingDialog() { return loadingDialog; }
	public final Handler getMessageHandler() { return messageHandler; }
	public final WebView getForumView() { return forumView; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("FeedbackForumActivity", "HASH = " + this.hashCode() + ":  onCreate() called.");
	}
	
	/**
	 * Reached through showDialog for an id not yet built or already removed. The no-internet,
	 * timeout and load-error alerts post their release code and then finish the forum; the two OK
	 * alerts only post the release code.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case NO_INTERNET_ALERT_DIALOG: {
			// Built on the active instance, the same one the handler calls showDialog on.
			return new AlertDialog.Builder(
					FeedbackForumActivity.getActiveInstance()).setMessage(
					"Failed to load Forum page.  Please make sure you are connected to the Internet, and try again later.")
					.setNeutralButton("Back to App",
							new Dialog.OnClickListener() {

								@Override
								public final void onClick(
										DialogInterface dialog, int which) {
									Log.d("FeedbackForumActivity",
											"HASH = "
													+ hashCode()
													+ ":  onCreateDialog(): NO INTERNET ALERT DIALOG.");

									try
									{
										// The release is queued; the handler resets dialogState
										// and removes this dialog after the click returns.
										FeedbackForumActivity.getActiveInstance().getMessageHandler().sendEmptyMessage(RELEASE_NO_INTERNET);
									}
									catch (Exception e)
									{
										//Do nothing
									}
									FeedbackForumActivity.getActiveInstance()
											.finish();
								}
							}).create();
		}
		case CONNECTION_TIMEOUT_ALERT_DIALOG: {
			return new AlertDialog.Builder(
					FeedbackForumActivity.getActiveInstance()).setMessage(
					"Connection timed out!  Please try again later.")
					.setNeutralButton("Back to App",
							new Dialog.OnClickListener() {

								@Override
								public final void onClick(
										DialogInterface dialog, int which) {
									Log.d("FeedbackForumActivity",
											"HASH = "
													+ hashCode()
													+ ":  onCreateDialog(): CONNECTION TIMEOUT ALERT DIALOG.");

									try
									{
										FeedbackForumActivity.getActiveInstance().getMessageHandler().sendEmptyMessage(RELEASE_CONNECTION_TIMEOUT);
									}
									catch (Exception e)
									{
										//Do nothing
									}
									FeedbackForumActivity.getActiveInstance()
											.finish();
								}
							}).create();
		}
		case ERROR_WTF_ALERT_DIALOG: {
			return new AlertDialog.Builder(
					FeedbackForumActivity.getActiveInstance()).setMessage(
					"An error occurred while loading the Forum Springboard page.")
					.setNeutralButton("Back to App",
							new Dialog.OnClickListener() {

								@Override
								public final void onClick(
										DialogInterface dialog, int which) {
									Log.d("FeedbackForumActivity",
											"HASH = "
													+ hashCode()
													+ ":  onCreateDialog(): ERROR WTF ALERT DIALOG.");

									try
									{
										FeedbackForumActivity.getActiveInstance().getMessageHandler().sendEmptyMessage(RELEASE_ERROR);
									}
									catch (Exception e)
									{
										//Do nothing
									}
									FeedbackForumActivity.getActiveInstance()
											.finish();
								}
							}).create();
		}
		case INTENT_FILTER_ERROR_ALERT_DIALOG: {
			return new AlertDialog.Builder(
					FeedbackForumActivity.getActiveInstance())
					.setMessage(
							"Oops!  This feature is not available for this app.  Feel free to share your thoughts in the app store!")
					.setNeutralButton("OK", new Dialog.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog,
								int which) {

							Log.d("FeedbackForumActivity",
									"HASH = "
											+ hashCode()
											+ ":  onCreateDialog(): INTENT FILTER ERROR ALERT DIALOG.");

							// This dialog does not finish() the Forum.
							try
							{
								// Once released, the forum stays open and a later failure can show
								// a new alert.
								FeedbackForumActivity.getActiveInstance().getMessageHandler().sendEmptyMessage(RELEASE_INTENT_FILTER_ERROR);
							}
							catch (Exception e)
							{
								//Do nothing
							}
						}
					}).create();
		}
		case OTHER_ERROR_ALERT_DIALOG: {
			return new AlertDialog.Builder(
					FeedbackForumActivity.getActiveInstance()).setMessage(
					"Oops!  There was an error loading this feature!")
					.setNeutralButton("OK", new Dialog.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog,
								int which) {

							Log.d("FeedbackForumActivity",
									"HASH = "
											+ hashCode()
											+ ":  onCreateDialog(): OTHER ERROR ALERT DIALOG.");

							// This dialog does not finish() the Forum.
							try
							{
								FeedbackForumActivity.getActiveInstance().getMessageHandler().sendEmptyMessage(RELEASE_OTHER_ERROR);
							}
							catch (Exception e)
							{
								//Do nothing
							}
						}
					}).create();
		}
		// Ids other than the five alerts give no dialog.
		default:
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.d("FeedbackForumActivity", "KEY DOWN: " + Integer.toString(keyCode));
		// Back walks the WebView history while there is any; at the first page it reaches the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && forumView.canGoBack()) {
			forumView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		Log.d("FeedbackForumActivity", "HASH = " + this.hashCode() + ":  onPause() called.");
		
		// Dismissed whether or not it is showing, so no progress dialog stays attached while
		// paused.
		if (loadingDialog != null)
		{
			if (loadingDialog.isShowing())
			{
				loadingDialog.hide();
			}
			
			loadingDialog.dismiss();
		}
		
		if (forumView != null)
		{
			// Stopping here may leave a page unfinished; the next onResume builds a new view and
			// reloads anyway.
			forumView.stopLoading();
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {

		super.onResume();
		
		Log.d("FeedbackForumActivity", "HASH = " + this.hashCode() + ":  onResume() called.");
		
		// onStart has already set activeInstance, so these release messages are handled; e.g.
		// dialogState 7 posts RELEASE_CONNECTION_TIMEOUT (9), resetting the state so a fresh load
		// can show a new alert.
		try
		{
			//Release alert dialogs, if relevant.
			switch (dialogState)
			{
			case NO_ALERT_DIALOG:
				Log.d("FeedbackForumActivity", "HASH = " + this.hashCode() + ":  releaseAlertDialog(): NO ALERT DIALOG.");
				break;
				
			case NO_INTERNET_ALERT_DIALOG:
				Log.d("FeedbackForumActivity", "HASH = " + this.hashCode() + ":  releaseAlertDialog(): NO INTERNET ALERT DIALOG.");
				messageHandler.sendEmptyMessage(RELEASE_NO_INTERNET);
				break;

			case CONNECTION_TIMEOUT_ALERT_DIALOG:
				Log.d("FeedbackForumActivity", "HASH = " + this.hashCode() + ":  releaseAlertDialog(): CONNECTION TIMEOUT ALERT DIALOG.");
				messageHandler.sendEmptyMessage(RELEASE_CONNECTION_TIMEOUT);
				break;

			case ERROR_WTF_ALERT_DIALOG:
				Log.d("FeedbackForumActivity", "HASH = " + this.hashCode() + ":  releaseAlertDialog(): ERROR WTF ALERT DIALOG.");
				messageHandler.sendEmptyMessage(RELEASE_ERROR);
				break;
				
			case INTENT_FILTER_ERROR_ALERT_DIALOG:
				Log.d("FeedbackForumActivity", "HASH = " + this.hashCode() + ":  releaseAlertDialog(): INTENT FILTER ERROR ALERT DIALOG.");
				messageHandler.sendEmptyMessage(RELEASE_INTENT_FILTER_ERROR);
				break;

			case OTHER_ERROR_ALERT_DIALOG:
				Log.d("FeedbackForumActivity", "HASH = " + this.hashCode() + ":  releaseAlertDialog(): OTHER ERROR ALERT DIALOG.");
				messageHandler.sendEmptyMessage(RELEASE_OTHER_ERROR);
				break;
			}
		}

		catch (Exception e) {
		}
		
		// A fresh WebView on every resume, so the page is reloaded each time the activity comes
		// back. The previous one is destroyed.
		if (forumView != null)
		{
			forumView.destroy();
		}
		forumView = new WebView(this);
		
		try
		{
			// An exception from either call is treated the same as a missing value.
			springboardId = Crittercism.a().j();
			deviceId = Crittercism.a().l().b();
		}
		catch (Exception e)
		{
			springboardId = null;
			deviceId = null;
		}

		// With either value missing, nothing is loaded and the new view is not set as content; the
		// ERROR alert is raised instead, and its button finishes the forum.
		if ((springboardId == null) || (deviceId == null))
		{
			messageHandler.sendEmptyMessage(ERROR);
		}
		else
		{
			// Example: springboardId abc and deviceId 42 give the base, then
			// /abc?platform=android&did=42; both values go in as they are, without encoding.
			String forumUrl = a.c.h + "/";
			forumUrl = forumUrl + springboardId;
			forumUrl = forumUrl + "?platform=";
			forumUrl = forumUrl + "android";
			forumUrl = forumUrl + "&did=";
			forumUrl = forumUrl + deviceId;

			// The client is set before loadUrl, so the first onPageStarted already starts a timer.
			forumView.setWebViewClient(webClient);
			forumView.getSettings().setJavaScriptEnabled(true);
			forumView.loadUrl(forumUrl);
			setContentView(forumView);

			// Indeterminate progress dialog with an empty title; it is the one the page callbacks,
			// the timer and onPause dismiss.
			loadingDialog = ProgressDialog.show(this, "", a.a(29), true);
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
		// Set before onResume runs, which the handler needs to show or release any alert during
		// loading.
		activeInstance = this;
		Log.d("FeedbackForumActivity", "HASH = " + this.hashCode() + ":  onStart() called.");
	}

	@Override
	protected void onStop() {

		Log.d("FeedbackForumActivity", "HASH = " + this.hashCode() + ":  onStop() called.");

		// Cleared before super.onStop; from now on the handler drops its messages and sleeping
		// timers skip their timeout.
		activeInstance = null;
		
		super.onStop();
	}
}
