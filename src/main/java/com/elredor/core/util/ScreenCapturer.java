package com.elredor.core.util;

import android.app.Activity;
import android.graphics.Bitmap;

public class ScreenCapturer
{
	public static interface ScreenCapturerListener
	{
		public void screenCaptured(Bitmap bmp);
	}

	public static Bitmap captureScreenSync(Activity activity)
	{
		return null;
	}

	public static void captureScreenAsync(Activity activity, ScreenCapturerListener listener)
	{
	}
}
