package com.elredor.core.util;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The framework's root layout: the GL view and the overlays such as web views are its children.
 */
public class TouchEventsHandlingLayout extends RelativeLayout
{
	/**
	 * With no AttributeSet constructor, this layout can be built in code but not inflated from
	 * XML.
	 */
	public TouchEventsHandlingLayout(Context context)
	{
		super(context);
	}
}
