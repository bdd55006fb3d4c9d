package com.elredor.core.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Captures what the activity's window shows (its view hierarchy, drawn again into a bitmap).
 */
public class ScreenCapturer
{
	public static interface ScreenCapturerListener
	{
		public void screenCaptured(Bitmap bmp);
	}

	/**
	 * Draws the activity's decor view into a new bitmap of its size; null while the window has no
	 * size yet.
	 */
	public static Bitmap captureScreenSync(Activity activity)
	{
		View view = activity.getWindow().getDecorView();

		// createBitmap rejects a zero width or height, so a window not yet laid out gives null.
		if((view.getWidth() == 0) || (view.getHeight() == 0))
		{
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Only the view drawing is captured; GL surface content can come out empty.
		view.draw(new Canvas(bitmap));

		return bitmap;
	}

	/**
	 * Captures the screen on the UI thread, where views are drawn, and gives the bitmap (or null) to
	 * the listener there.
	 */
	public static void captureScreenAsync(final Activity activity, final ScreenCapturerListener listener)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The listener can run before captureScreenAsync returns when it is called on the
				// UI thread.
				listener.screenCaptured(captureScreenSync(activity));
			}
		});
	}
}
