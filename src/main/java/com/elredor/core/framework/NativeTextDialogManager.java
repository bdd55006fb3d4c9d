package com.elredor.core.framework;

import android.app.Activity;

public class NativeTextDialogManager
{
	public void init(Activity activity)
	{
	}

	public void end()
	{
	}

	public void setActivity(Activity activity)
	{
	}

	public int newTextDialog(long nativeInputReceivedWrapperPointer, String title, String message,
			String okButtonText, String cancelButtonText, String initialText, int inputValidation, int imeOptions,
			boolean hideTyping)
	{
		return 0;
	}

	public void releaseTextDialog(int id)
	{
	}

	public void show(int id)
	{
	}

	public void hide(int id)
	{
	}
}
