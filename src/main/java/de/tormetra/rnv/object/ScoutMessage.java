/*
 * A scout message with category, title, element id and a list of ScoutSubMessage entries. init
 * parses all of these from JSON and reports whether parsing succeeded.
 */
package de.tormetra.rnv.object;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoutMessage {
	
	/**
	 * "category", "title", "elementID" and "subMessages" are required; a missing one logs an error
	 * and returns false. Setters run only after everything is parsed, so a failure changes no
	 * field.
	 */
	public boolean init(JSONObject json) {
		// Init had no errors
		boolean error = true;
		
		ArrayList<ScoutSubMessage> subMessages = new ArrayList<ScoutSubMessage>();
		
			try {
				String category = json.getString("category");
				String title = json.getString("title");
				String elementID = json.getString("elementID");
				
				JSONArray subMessagesArray = json.getJSONArray("subMessages");
				
				for (int i = 0; i < subMessagesArray.length(); i++) {
					
					JSONObject tmpJson = subMessagesArray.getJSONObject(i);
					ScoutSubMessage tmpSubMessage = new ScoutSubMessage();
					
					// A sub-message whose own init fails is skipped rather than failing the whole
					// message. For example, three entries with one lacking "title" yield a list of
					// two.
					if(tmpSubMessage.init(tmpJson)) {
						subMessages.add(tmpSubMessage);						
					}
				}
		
				setCategory(category);
				setTitle(title);
				setSubMessages(subMessages);
				setElementID(elementID);
			} catch (JSONException e) {
				e.printStackTrace();
				
				Log.e("ScoutMessage", "Error parsing scout messages");
				
				error = false;
			}
		
		return error;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public ArrayList<ScoutSubMessage> getSubMessages() {
		return subMessages;
	}
	
	public void setSubMessages(ArrayList<ScoutSubMessage> subMessages) {
		this.subMessages = subMessages;
	}
	
	public void setElementID(String elementID) {
		this.elementID = elementID;
	}

	private String category;
	
	private String title;
	
	private ArrayList<ScoutSubMessage> subMessages;

	private String elementID;
}
