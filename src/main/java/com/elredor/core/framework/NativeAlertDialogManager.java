package com.elredor.core.framework;

import android.app.Activity;

public class NativeAlertDialogManager
{
	public void init(Activity activity)
	{
	}

	public void end()
	{
	}

	public void createAlertDialogAndShow(long androidMessageBoxWrapperPointer, String title, String message,
			String cancelButtonText, String[] otherButtons)
	{
	}
}
