package de.ixrolor.baselib.logic.objects;

/**
 * One entry of the region's regionColors: its name, its type and the colour as ARGB int.
 */
public class RegionColor {

	private String name;
	private String type;
	private int color;

	public RegionColor(String name, String type, int color) {
		this.name = name;
		this.type = type;
		this.color = color;
	}

}
