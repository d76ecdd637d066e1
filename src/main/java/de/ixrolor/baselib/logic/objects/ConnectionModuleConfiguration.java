/*
 * Holds the time styles for connections, replacing a null or empty list with one holding a single
 * HAVAG style.
 */
package de.ixrolor.baselib.logic.objects;

import de.ixrolor.base.types.objects.TimeStyle;

import java.util.ArrayList;

public class ConnectionModuleConfiguration {

	private ArrayList<TimeStyle> styles;

	public void setStyles(ArrayList<TimeStyle> styles) {
		if (styles == null) {
			styles = new ArrayList<TimeStyle>();
		}
		// An empty list passed in is filled in place, so the caller's list gains the element too.
		if (styles.isEmpty()) {
			styles.add(new TimeStyle(TimeStyle.Style.HAVAG));
		}
		this.styles = styles;
	}
}
