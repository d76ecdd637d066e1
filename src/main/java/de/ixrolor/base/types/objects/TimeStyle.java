/*
 * Wraps one choice of the Style enum, fixed in the constructor.
 */
package de.ixrolor.base.types.objects;

public class TimeStyle {

	public enum Style {
		HAVAG, LVB_DB
	}
	
	private Style style;

	public TimeStyle(Style style) {
		this.style = style;
	}
	
}
