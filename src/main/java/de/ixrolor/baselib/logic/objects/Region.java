/*
 * Plain data holder for a region: name variants, description, status, numeric id, config resource
 * URI, raw JSON description, colors by key and its server modules. It has setters only, except for
 * the modules getter, so other code can fill it but read back only the modules.
 */
package de.ixrolor.baselib.logic.objects;

import java.util.HashMap;
import java.util.Map;

public class Region {

	
	private String agb;

	private String configResourceURI;
	private String name;
	private String shortName;
	private String displayShortName;
	private String description;
	private int id;
	private String status;
	private String jsonDescription;

	/**
	 * Starts as an empty map, and setRegionColors replaces the map object itself rather than
	 * merging into it.
	 */
	private Map<String, RegionColor> regionColors = new HashMap<String, RegionColor>();
	/**
	 * Package-private field that stays null until setModules runs.
	 */
	ServerModules modules;

	
	public void setJsonDescription(String jsonDescription) {
		this.jsonDescription = jsonDescription;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setDisplayShortName(String displayShortName) {
		this.displayShortName = displayShortName;
	}

	public void setName(String name) {
		this.name = name;
	}


	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setAgb(String agb) {
		this.agb = agb;
	}



	public void setConfigResourceURI(String configResourceURI) {
		this.configResourceURI = configResourceURI;
	}

	public ServerModules getModules() {
		return modules;
	}

	public void setModules(ServerModules modules) {
		this.modules = modules;
	}

	public void setRegionColors(Map<String, RegionColor> regionColors) {
		this.regionColors = regionColors;
	}

}
