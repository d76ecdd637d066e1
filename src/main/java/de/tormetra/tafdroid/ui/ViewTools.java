package de.tormetra.tafdroid.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Helpers for view trees.
 */
public class ViewTools {

	/**
	 * Refreshes the drawable state of every view below the group, so state-dependent drawables
	 * (selectors) show the current state. A null group is ignored.
	 */
	public static void setViewGroupDrawableStateChanged(ViewGroup group) {
		if (group == null) return;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			child.refreshDrawableState();
			if (child instanceof ViewGroup) {
				setViewGroupDrawableStateChanged((ViewGroup) child);
			}
		}
	}
}
