package com.elredor.core.framework;

import android.app.Activity;

public class NativeProgressDialogManager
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

	public int newProgressDialog()
	{
		return 0;
	}

	public void releaseProgressDialog(int id)
	{
	}

	public void setMax(int id, int max)
	{
	}

	public void setProgress(int id, int value)
	{
	}

	public void incrementProgress(int id, int value)
	{
	}

	public void show(int id)
	{
	}

	public void hide(int id)
	{
	}

	public void setIndeterminate(int id, boolean indeterminate)
	{
	}

	public void setMessage(int id, String message)
	{
	}

	public void setCancelable(int id, boolean cancelable, long androidCancelNotificationWrapperPointer)
	{
	}
}
