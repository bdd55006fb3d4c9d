package com.elredor.core.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.elredor.core.util.Log;

import java.util.HashMap;

/**
 * Keeps the engine's progress dialogs by id. The engine calls from its own thread, so every change
 * is made on the UI thread, in the order of the calls; an id that is not (or no longer) known is
 * logged and ignored there. A new dialog shows a horizontal bar and is not cancelable until
 * setCancelable allows it; a user's cancel is then reported to the engine with the given pointer.
 */
public class NativeProgressDialogManager
{
	/**
	 * A dialog with what it does not tell back, to build it again in another activity.
	 */
	private class ProgressDialogEntry
	{
		ProgressDialog dialog;
		String message;
		boolean cancelable;
		long androidCancelNotificationWrapperPointer;
	}

	/**
	 * Calls read this field on the caller's thread. setActivity replaces it.
	 */
	private Activity activity = null;
	private boolean initialized = false;
	/**
	 * Ids start at 1 and are never reused while this manager lives.
	 */
	private int lastDialogId = 0;
	// Only read and changed on the UI thread.
	private HashMap<Integer, ProgressDialogEntry> dialogs = new HashMap<Integer, ProgressDialogEntry>();

	public void init(Activity activity)
	{
		if (activity == null)
		{
			throw new NullPointerException("The given activity cannot be null.");
		}

		if (this.initialized)
		{
			throw new IllegalStateException("Trying to initialize an already initialized progress dialog manager.");
		}

		this.activity = activity;
		this.initialized = true;
	}

	public void end()
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("Trying to end a non initialized progress dialog manager.");
		}

		// The dismissal is queued on the old activity's UI thread. Any call after end throws at
		// once.
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				for (ProgressDialogEntry entry : dialogs.values())
					entry.dialog.dismiss();
				dialogs.clear();
			}
		});
		this.activity = null;
		this.initialized = false;
	}

	/**
	 * Builds every dialog again in the given activity, with its state; shown dialogs stay shown.
	 */
	public void setActivity(final Activity activity)
	{
		if (activity == null)
		{
			throw new NullPointerException("The given activity cannot be null.");
		}

		if (!this.initialized)
		{
			throw new IllegalStateException("The progress dialog manager has not been initialized yet.");
		}

		// The field is set before the rebuild is posted. All activities of the app share one UI
		// thread, so a change queued afterwards runs after the rebuild.
		this.activity = activity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				for (ProgressDialogEntry entry : dialogs.values())
				{
					ProgressDialog oldDialog = entry.dialog;
					buildDialog(activity, entry);
					// Max, progress and indeterminate live only in the dialog, not in the entry,
					// so they are copied from the old dialog.
					entry.dialog.setMax(oldDialog.getMax());
					entry.dialog.setProgress(oldDialog.getProgress());
					entry.dialog.setIndeterminate(oldDialog.isIndeterminate());
					// The new dialog is shown before the old one is dismissed. showDialog also
					// applies the copied progress to the bar.
					if (oldDialog.isShowing())
						showDialog(entry.dialog);
					// Dismissing, unlike cancelling, does not fire the cancel listener, so the
					// engine is not told of a cancel.
					oldDialog.dismiss();
				}
			}
		});
	}

	private void buildDialog(Activity activity, final ProgressDialogEntry entry)
	{
		entry.dialog = new ProgressDialog(activity);
		// The style has to be set before the dialog is first shown.
		entry.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		entry.dialog.setMessage(entry.message);
		entry.dialog.setCancelable(entry.cancelable);
		entry.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// The pointer is read when the cancel happens, so the one from the latest
				// setCancelable is used.
				final long androidCancelNotificationWrapperPointer = entry.androidCancelNotificationWrapperPointer;
				NativeApplication.getInstance().processEvent(new Runnable() {
					@Override
					public void run() {
						nativeOnCancelled(androidCancelNotificationWrapperPointer);
					}
				});
			}
		});
	}

	/**
	 * Shows the dialog with its progress. ProgressDialog keeps a progress set before its first show
	 * without passing it to the bar, so it is set again once shown.
	 */
	private static void showDialog(ProgressDialog dialog)
	{
		int progress = dialog.getProgress();
		dialog.show();
		dialog.setProgress(progress);
	}

	/**
	 * Runs the change on the UI thread with the dialog of the given id, if there is one.
	 */
	private abstract class DialogChange implements Runnable
	{
		private final int id;

		DialogChange(int id)
		{
			this.id = id;
		}

		public void run()
		{
			// The lookup runs on the UI thread. A change queued after a release finds no entry and
			// only logs.
			ProgressDialogEntry entry = dialogs.get(this.id);
			if (entry == null)
			{
				Log.log(Log.LogLevel.IDTK_LOG_WARNING, "There is no progress dialog with id " + this.id + ". Ignoring.");
				return;
			}

			change(entry);
		}

		abstract void change(ProgressDialogEntry entry);
	}

	private void runOnUiThread(DialogChange change)
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("The progress dialog manager has not been initialized yet.");
		}

		// Activity.runOnUiThread runs the change at once when called on the UI thread. Otherwise
		// it queues the change.
		this.activity.runOnUiThread(change);
	}

	/**
	 * Synchronized so that concurrent callers get distinct ids.
	 */
	public synchronized int newProgressDialog()
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("The progress dialog manager has not been initialized yet.");
		}

		final int id = ++this.lastDialogId;
		final Activity activity = this.activity;
		// The entry is put into the map later, on the UI thread. Changes for this id queued after
		// this call run after the put, so they still find it.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialogEntry entry = new ProgressDialogEntry();
				buildDialog(activity, entry);
				dialogs.put(id, entry);
			}
		});

		return id;
	}

	public void releaseProgressDialog(final int id)
	{
		runOnUiThread(new DialogChange(id) {
			void change(ProgressDialogEntry entry) {
				entry.dialog.dismiss();
				// Dismissed and removed, so any later call with this id is logged and ignored.
				dialogs.remove(id);
			}
		});
	}

	public void setMax(int id, final int max)
	{
		runOnUiThread(new DialogChange(id) {
			void change(ProgressDialogEntry entry) {
				entry.dialog.setMax(max);
			}
		});
	}

	public void setProgress(int id, final int value)
	{
		runOnUiThread(new DialogChange(id) {
			void change(ProgressDialogEntry entry) {
				entry.dialog.setProgress(value);
			}
		});
	}

	public void incrementProgress(int id, final int value)
	{
		runOnUiThread(new DialogChange(id) {
			void change(ProgressDialogEntry entry) {
				// Not incrementProgressBy: before the first show its increment is not in getProgress.
				entry.dialog.setProgress(entry.dialog.getProgress() + value);
			}
		});
	}

	public void show(int id)
	{
		runOnUiThread(new DialogChange(id) {
			void change(ProgressDialogEntry entry) {
				showDialog(entry.dialog);
			}
		});
	}

	/**
	 * Hides the dialog without dismissing it, so it keeps its state for the next show.
	 */
	public void hide(int id)
	{
		runOnUiThread(new DialogChange(id) {
			void change(ProgressDialogEntry entry) {
				entry.dialog.hide();
			}
		});
	}

	public void setIndeterminate(int id, final boolean indeterminate)
	{
		runOnUiThread(new DialogChange(id) {
			void change(ProgressDialogEntry entry) {
				entry.dialog.setIndeterminate(indeterminate);
			}
		});
	}

	public void setMessage(int id, final String message)
	{
		runOnUiThread(new DialogChange(id) {
			void change(ProgressDialogEntry entry) {
				entry.message = message;
				entry.dialog.setMessage(message);
			}
		});
	}

	/**
	 * Whether the user may cancel the dialog; the cancel is reported to the engine with the given
	 * pointer.
	 */
	public void setCancelable(int id, final boolean cancelable, final long androidCancelNotificationWrapperPointer)
	{
		runOnUiThread(new DialogChange(id) {
			void change(ProgressDialogEntry entry) {
				// Both are kept in the entry so a rebuild in another activity keeps them.
				entry.cancelable = cancelable;
				entry.androidCancelNotificationWrapperPointer = androidCancelNotificationWrapperPointer;
				entry.dialog.setCancelable(cancelable);
			}
		});
	}

	private native void nativeOnCancelled(long androidCancelNotificationWrapperPointer);
}
