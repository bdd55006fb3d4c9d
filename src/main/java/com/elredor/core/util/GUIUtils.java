package com.elredor.core.util;

import android.view.ViewGroup;

public class GUIUtils
{
	/**
	 * Removes every child view of the given view group, and of the view groups inside it.
	 */
	public static void removeEverything(ViewGroup viewGroup)
	{
		for (int i = 0; i < viewGroup.getChildCount(); i++)
		{
			if (viewGroup.getChildAt(i) instanceof ViewGroup)
			{
				// Nested groups are emptied first, depth first, before this group drops its own
				// children.
				removeEverything((ViewGroup) viewGroup.getChildAt(i));
			}
		}
		viewGroup.removeAllViews();
	}
}
