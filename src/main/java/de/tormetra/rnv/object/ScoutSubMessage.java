/*
 * One sub-entry of a scout message, holding a title and an element id.
 */
package de.tormetra.rnv.object;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoutSubMessage {
	
	/**
	 * Returns true only when both "title" and "elementID" exist. Otherwise it prints the stack
	 * trace, returns false and leaves the fields unchanged, because the setters run after both
	 * reads.
	 */
	public boolean init(JSONObject json) {
		// Init had no errors
				boolean error = true;
			
				
			try {
				String title = json.getString("title");
				String elementID = json.getString("elementID");
	
				setTitle(title);
				setElementID(elementID);
			} catch (JSONException e) {
				e.printStackTrace();
				error = false;
			}
		
		return error;
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setElementID(String elementID) {
		this.elementID = elementID;
	}

	private String title;
	private String elementID;
}
