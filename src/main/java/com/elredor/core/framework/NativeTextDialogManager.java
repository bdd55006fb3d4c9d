package com.elredor.core.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.elredor.core.util.Log;

import java.util.HashMap;

/**
 * Keeps the engine's text input dialogs by id. The engine calls from its own thread, so the dialogs
 * are built, shown and hidden on the UI thread, in the order of the calls; an id that is not (or no
 * longer) known is logged and ignored there.
 * <p>
 * A dialog has a title, a message, a text field with the initial text, an OK and a cancel button.
 * OK sends the typed text to the engine; the cancel button and cancelling the dialog (the back
 * key) report a cancel. Both use the pointer given with the dialog.
 * <p>
 * inputValidation is an android.text.InputType value, given to the text field as its input type:
 * it says what may be typed (InputType.TYPE_CLASS_NUMBER only digits, TYPE_CLASS_PHONE a phone
 * number, TYPE_CLASS_TEXT any text, with their variations and flags). imeOptions are the
 * EditorInfo IME options of the text field, and hideTyping shows the typed text as dots.
 */
public class NativeTextDialogManager
{
	/**
	 * What a dialog was made from, to build it again in another activity.
	 */
	private class TextDialog
	{
		/**
		 * The same pointer is used for the OK report and for the cancel report.
		 */
		long nativeInputReceivedWrapperPointer;
		String title;
		String message;
		String okButtonText;
		String cancelButtonText;
		int inputValidation;
		int imeOptions;
		boolean hideTyping;
		AlertDialog dialog;
		/**
		 * Kept so the text can be read on OK and carried over on a rebuild.
		 */
		EditText editText;
	}

	private Activity activity = null;
	private boolean initialized = false;
	/**
	 * Ids start at 1 and are never reused while this manager lives.
	 */
	private int lastDialogId = 0;
	// Only read and changed on the UI thread.
	private HashMap<Integer, TextDialog> dialogs = new HashMap<Integer, TextDialog>();

	public void init(Activity activity)
	{
		if (activity == null)
		{
			throw new NullPointerException("The given activity cannot be null.");
		}

		if (this.initialized)
		{
			throw new IllegalStateException("Trying to initialize an already initialized text dialog manager.");
		}

		this.activity = activity;
		this.initialized = true;
	}

	public void end()
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("Trying to end a non initialized text dialog manager.");
		}

		// The dismissal is queued on the old activity's UI thread. Any call after end throws at
		// once.
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				for (TextDialog textDialog : dialogs.values())
					textDialog.dialog.dismiss();
				dialogs.clear();
			}
		});
		this.activity = null;
		this.initialized = false;
	}

	/**
	 * Builds every dialog again in the given activity, with the text typed so far; shown dialogs
	 * stay shown.
	 */
	public void setActivity(final Activity activity)
	{
		if (activity == null)
		{
			throw new NullPointerException("The given activity cannot be null.");
		}

		if (!this.initialized)
		{
			throw new IllegalStateException("The text dialog manager has not been initialized yet.");
		}

		// The field is set before the rebuild is posted. A change queued afterwards runs after the
		// rebuild on the shared UI thread.
		this.activity = activity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				for (TextDialog textDialog : dialogs.values())
				{
					AlertDialog oldDialog = textDialog.dialog;
					// The typed text is read from the old field before buildDialog replaces
					// textDialog.editText.
					buildDialog(activity, textDialog, textDialog.editText.getText().toString());
					if (oldDialog.isShowing())
						textDialog.dialog.show();
					oldDialog.dismiss();
				}
			}
		});
	}

	private void buildDialog(Activity activity, final TextDialog textDialog, String text)
	{
		textDialog.editText = new EditText(activity);
		// The input type goes first because setInputType can replace the transformation method.
		// The password dots are set after it.
		textDialog.editText.setInputType(textDialog.inputValidation);
		textDialog.editText.setImeOptions(textDialog.imeOptions);
		if (textDialog.hideTyping)
			textDialog.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// A null text shows an empty field.
		textDialog.editText.setText(text);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(textDialog.title);
		builder.setMessage(textDialog.message);
		builder.setView(textDialog.editText);
		builder.setPositiveButton(textDialog.okButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The text is read here, on the UI thread, at click time. The engine's event gets
				// only the string.
				final String text = textDialog.editText.getText().toString();
				NativeApplication.getInstance().processEvent(new Runnable() {
					@Override
					public void run() {
						nativeOnInputReceived(textDialog.nativeInputReceivedWrapperPointer, text);
					}
				});
			}
		});
		builder.setNegativeButton(textDialog.cancelButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				inputCancelled(textDialog);
			}
		});
		// A press on the cancel button dismisses rather than cancels, so a cancel is reported once
		// either way.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				inputCancelled(textDialog);
			}
		});
		textDialog.dialog = builder.create();
	}

	private void inputCancelled(final TextDialog textDialog)
	{
		NativeApplication.getInstance().processEvent(new Runnable() {
			@Override
			public void run() {
				nativeOnInputCancelled(textDialog.nativeInputReceivedWrapperPointer);
			}
		});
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
			TextDialog textDialog = dialogs.get(this.id);
			if (textDialog == null)
			{
				Log.log(Log.LogLevel.IDTK_LOG_WARNING, "There is no text dialog with id " + this.id + ". Ignoring.");
				return;
			}

			change(textDialog);
		}

		abstract void change(TextDialog textDialog);
	}

	private void runOnUiThread(DialogChange change)
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("The text dialog manager has not been initialized yet.");
		}

		this.activity.runOnUiThread(change);
	}

	/**
	 * Makes a dialog, not shown yet, and returns its id.
	 */
	public synchronized int newTextDialog(long nativeInputReceivedWrapperPointer, String title, String message,
			String okButtonText, String cancelButtonText, final String initialText, int inputValidation,
			int imeOptions, boolean hideTyping)
	{
		// Synchronized so that concurrent callers get distinct ids.
		if (!this.initialized)
		{
			throw new IllegalStateException("The text dialog manager has not been initialized yet.");
		}

		final TextDialog textDialog = new TextDialog();
		textDialog.nativeInputReceivedWrapperPointer = nativeInputReceivedWrapperPointer;
		textDialog.title = title;
		textDialog.message = message;
		textDialog.okButtonText = okButtonText;
		textDialog.cancelButtonText = cancelButtonText;
		textDialog.inputValidation = inputValidation;
		textDialog.imeOptions = imeOptions;
		textDialog.hideTyping = hideTyping;

		final int id = ++this.lastDialogId;
		final Activity activity = this.activity;
		// The dialog is built and mapped later, on the UI thread. Changes for this id queued after
		// this call still find it.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				buildDialog(activity, textDialog, initialText);
				dialogs.put(id, textDialog);
			}
		});

		return id;
	}

	public void releaseTextDialog(final int id)
	{
		runOnUiThread(new DialogChange(id) {
			void change(TextDialog textDialog) {
				// Dismissed and removed, so any later call with this id is logged and ignored.
				textDialog.dialog.dismiss();
				dialogs.remove(id);
			}
		});
	}

	public void show(int id)
	{
		runOnUiThread(new DialogChange(id) {
			void change(TextDialog textDialog) {
				textDialog.dialog.show();
			}
		});
	}

	/**
	 * Hides the dialog without dismissing it, so it keeps the typed text for the next show.
	 */
	public void hide(int id)
	{
		runOnUiThread(new DialogChange(id) {
			void change(TextDialog textDialog) {
				textDialog.dialog.hide();
			}
		});
	}

	private native void nativeOnInputReceived(long nativeInputReceivedWrapperPointer, String text);

	private native void nativeOnInputCancelled(long nativeInputReceivedWrapperPointer);
}
