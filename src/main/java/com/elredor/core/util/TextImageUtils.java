package com.elredor.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Measures and draws one line of text for the engine. The font is a font file in the assets given
 * by its path; an empty or missing path gives the default typeface. The style holds the Typeface
 * style bits (Typeface.BOLD, Typeface.ITALIC).
 */
public class TextImageUtils
{
	/** Alignments of the text in the bitmap of createTextBitmap. */
	private static final int ALIGNMENT_LEFT = 0;
	private static final int ALIGNMENT_CENTER = 1;
	private static final int ALIGNMENT_RIGHT = 2;

	/**
	 * The advance width of the text and the height of a line (descent minus ascent), in pixels.
	 */
	public static Dimension2D measureText(Context context, String text, String fontPath, int fontSize, int style)
	{
		Paint paint = createPaint(context, fontPath, fontSize, style);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();

		// ascent is negative. For example, an ascent of -28 and a descent of 7 give a height of
		// 35.
		return new Dimension2D(paint.measureText(text), fontMetrics.descent - fontMetrics.ascent);
	}

	/**
	 * The metrics of the font as {top, ascent, descent, bottom, leading}, in pixels from the
	 * baseline: above it is negative, below it positive.
	 */
	public static float[] getFontMetrics(Context context, String fontPath, int fontSize, int style)
	{
		Paint.FontMetrics fontMetrics = createPaint(context, fontPath, fontSize, style).getFontMetrics();

		return new float[] { fontMetrics.top, fontMetrics.ascent, fontMetrics.descent, fontMetrics.bottom,
				fontMetrics.leading };
	}

	/**
	 * Draws the text in the given colour on a transparent bitmap of the given size, with the top of
	 * the line at the top of the bitmap, placed by the alignment: 0 left, 1 centred, 2 right (any
	 * other value left). With a stroke width above 0 only the outline of the letters is drawn,
	 * that wide.
	 */
	public static ImageBytes createTextBitmap(Context context, String text, String fontPath, float fontSize,
			int style, int alignment, int width, int height, float strokeWidth, int argbColor)
	{
		Paint paint = createPaint(context, fontPath, fontSize, style);
		paint.setColor(argbColor);

		// A stroke width of zero or less fills the letters.
		if(strokeWidth > 0)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
		}

		float x = 0;

		if(alignment == ALIGNMENT_CENTER)
		{
			// Text wider than the bitmap gives a negative x and is cut on both sides.
			x = (width - paint.measureText(text)) / 2;
		}
		else if(alignment == ALIGNMENT_RIGHT)
		{
			x = width - paint.measureText(text);
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A baseline at -ascent puts the ascent line at y 0. Glyph parts reaching above it, up to
		// top, are cut off.
		new Canvas(bitmap).drawText(text, x, -paint.getFontMetrics().ascent, paint);

		ImageBytes imageBytes = ImageUtils.fromBitmapToImageBytes(bitmap);
		// The pixels have already been copied out, so the bitmap can be freed at once.
		bitmap.recycle();

		return imageBytes;
	}

	private static Paint createPaint(Context context, String fontPath, float fontSize, int style)
	{
		Typeface typeface = Typeface.DEFAULT;

		if((fontPath != null) && (fontPath.length() > 0))
		{
			try
			{
				typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
			}
			catch(RuntimeException exception)
			{
				// A font that fails to load only logs a warning; the default typeface is used
				// instead.
				Log.log(Log.LogLevel.IDTK_LOG_WARNING, "Cannot load the font " + fontPath + ", using the default one.");
			}
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The style bits are applied here. Bold or italic is synthesised when the font has no such
		// face.
		paint.setTypeface(Typeface.create(typeface, style));
		paint.setTextSize(fontSize);

		return paint;
	}
}
