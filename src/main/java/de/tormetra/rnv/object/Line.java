/*
 * Describes a transit line by id, type, icon name and hex color string. It is filled either from
 * JSON or, through the empty constructor, by the setters.
 */
package de.tormetra.rnv.object;

import org.json.JSONException;
import org.json.JSONObject;

public class Line {
	
	public Line() {
	}
	
	
	/**
	 * All four keys are required, and any missing one throws JSONException. The id comes from
	 * "lineID", and the icon comes from "iconName".
	 */
	public Line(JSONObject jsonLine) throws JSONException {
		
		this.id = jsonLine.getString("lineID");
		this.lineType = jsonLine.getString("lineType");
		this.icon = jsonLine.getString("iconName");
		this.hexcolor = jsonLine.getString("hexcolor");
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}
	
	public void setLineType(String type) {
		this.lineType = type;
	}

	public String getLineType() {
		return lineType;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}
	
	public void setHexColor(String hex) {
		this.hexcolor = hex;
	}

	public String getHexColor() {
		return hexcolor;
	}
	
	private String id;
	
	private String lineType;
	
	private String icon;
	
	private String hexcolor;
	
	
}
