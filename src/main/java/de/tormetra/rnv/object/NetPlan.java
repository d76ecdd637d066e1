/*
 * Network plan metadata: names, author, thumbnail and map URLs, a validity string and an element
 * id. init reads these from JSON, and getJSON writes the same seven keys back. A populated plan's
 * getJSON output can therefore be passed to init again.
 */
package de.tormetra.rnv.object;

import org.json.JSONException;
import org.json.JSONObject;

public class NetPlan {
	
	public NetPlan() {
		
	}
	
	/**
	 * Returns true on success, even though the variable is named error. It returns false when
	 * "shortName", "name", "author", "thumbnailUrl" or "mapUrl" is missing. All reads finish
	 * before any setter runs, so a failed call leaves earlier field values untouched. "validFrom"
	 * and "elementID" are optional and become empty strings.
	 */
	public boolean init(JSONObject json) {
		// Init had no errors
		boolean error = true;
		
			try {
				String shortName = json.getString("shortName");
				String name = json.getString("name");
				String author = json.getString("author");
				String thumbnail = json.getString("thumbnailUrl");
				String mapUrl = json.getString("mapUrl");
				String valid = json.optString("validFrom");
				String elementId = json.optString("elementID");
				
				setShortName(shortName);
				setName(name);
				setAuthor(author);
				setThumbNailUrl(thumbnail);
				setMapUrl(mapUrl);
				setValid(valid);
				setElementId(elementId);
			} catch (JSONException e) {
				e.printStackTrace();
				error = false;
			}
		
		return error;
	}
	
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name= name;
	}
	
	public String getMapUrl() {
		return mapUrl;
	}
	
	public void setMapUrl(String url) {
		this.mapUrl= url;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getThumbNailUrl() {
		return thumbNailUrl;
	}
	
	public void setThumbNailUrl(String thumbNailUrl) {
		this.thumbNailUrl = thumbNailUrl;
	}
	
	public String getValid() {
		return valid;
	}
	
	public void setValid(String valid) {
		this.valid = valid;
	}
	
	public String getElementId() {
		return elementId;
	}
	
	public void setElementId(String elementId) {
		this.elementId = elementId;
	}
	
	/**
	 * Putting a null value removes that key, so unset fields are left out. For example, a fresh
	 * NetPlan yields an empty object, and init then returns false for it. The method returns null
	 * if any put throws.
	 */
	public JSONObject getJSON() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("name", name);
			json.put("shortName", shortName);
			json.put("thumbnailUrl", thumbNailUrl);
			json.put("author", author);
			json.put("validFrom", valid);
			json.put("mapUrl", mapUrl);
			json.put("elementID", elementId);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}
	
	private String shortName;
	
	private String name;
	
	private String author;
	
	private String thumbNailUrl;
	
	private String valid;
	
	private String mapUrl;
	
	private String elementId;
	
	
	
	

}
