package com.elredor.core.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Shows the engine's message boxes and tells the engine which button the user pressed. The
 * engine calls from its own thread, so the dialogs are built on the UI thread.
 * <p>
 * Button indexes: the cancel button is 0, and otherButtons[i] is i + 1. Cancelling the message box
 * (the back key) reports 0, as the cancel button does. The other buttons are shown in a column
 * under the message, so there can be any number of them.
 */
public class NativeAlertDialogManager
{
	/**
	 * The activity given to init is not kept. Dialogs use the activity NativeApplication holds
	 * when each one is shown.
	 */
	private boolean initialized = false;

	public void init(Activity activity)
	{
		if (activity == null)
		{
			throw new NullPointerException("The given activity cannot be null.");
		}

		if (this.initialized)
		{
			throw new IllegalStateException("Trying to initialize an already initialized alert dialog manager.");
		}

		this.initialized = true;
	}

	public void end()
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("Trying to end a non initialized alert dialog manager.");
		}

		this.initialized = false;
	}

	/**
	 * Shows a message box; the pressed button is reported to the engine with the given pointer.
	 * A null otherButtons shows only the cancel button.
	 */
	public void createAlertDialogAndShow(final long androidMessageBoxWrapperPointer, final String title,
			final String message, final String cancelButtonText, final String[] otherButtons)
	{
		if (!this.initialized)
		{
			throw new IllegalStateException("The alert dialog manager has not been initialized yet.");
		}

		// The activity is read on the calling thread at call time. Building the dialog is then
		// posted to that activity's UI thread.
		final Activity activity = NativeApplication.getInstance().getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						buttonPressed(androidMessageBoxWrapperPointer, 0);
					}
				});
				// Pressing the cancel button dismisses the dialog rather than cancelling it, so
				// index 0 is reported only once.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						buttonPressed(androidMessageBoxWrapperPointer, 0);
					}
				});

				// The other buttons are plain views in a column because AlertDialog has only three
				// button slots of its own.
				LinearLayout buttons = new LinearLayout(activity);
				buttons.setOrientation(LinearLayout.VERTICAL);
				builder.setView(buttons);
				// The dialog is created before its buttons so their listeners can dismiss it. They
				// are added to the layout that is already its view.
				final AlertDialog alertDialog = builder.create();

				for (int i = 0; otherButtons != null && i < otherButtons.length; i++)
				{
					final int buttonIndex = i + 1;
					Button button = new Button(activity);
					button.setText(otherButtons[i]);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// A plain Button does not close the dialog, so it is dismissed here.
							// Dismissing does not fire the cancel listener, so only buttonIndex is
							// reported.
							alertDialog.dismiss();
							buttonPressed(androidMessageBoxWrapperPointer, buttonIndex);
						}
					});
					buttons.addView(button);
				}

				alertDialog.show();
			}
		});
	}

	private void buttonPressed(final long androidMessageBoxWrapperPointer, final int buttonIndex)
	{
		NativeApplication.getInstance().processEvent(new Runnable() {
			@Override
			public void run() {
				nativeOnButtonPressed(androidMessageBoxWrapperPointer, buttonIndex);
			}
		});
	}

	private native void nativeOnButtonPressed(long androidMessageBoxWrapperPointer, int buttonIndex);
}
