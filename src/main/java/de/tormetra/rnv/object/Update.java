package de.tormetra.rnv.object;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity-class of updates 
 */
public class Update {

	/** 
	 * Class constructor reading an given JSONObject containing information about the update.
	 * Sets all parameters of the update.
	 * @param jsonObject JSONObject containing the information about the update.
	 * @throws JSONException
	 */
	public Update(JSONObject jsonObject) throws JSONException {

		// Get the element
		this.element = jsonObject.getString("element");
		
		// Get the ID of the element
		this.elementID = jsonObject.getString("elementID");
		
		// Get the description of the update
		this.description = jsonObject.getString("description");
		
	}

	/** Returns the element of the update. */
	public String getElement() {
		return element;
	}
	
	
	/**
	 * All three fields are required JSON keys; the constructor throws JSONException if any is
	 * missing.
	 */
	private String element;
	
	private String elementID;
	
	private String description;
}
