/*
 * Maps module names from the server onto ModuleType constants and wraps each in a ServerModule
 * carrying its resource URI and a configuration object of any type. The list of modules is held as
 * given, without copying or checking.
 */
package de.ixrolor.baselib.logic.objects;

import de.tormetra.tafdroid.Log;

import java.util.ArrayList;

public class ServerModules {
	private ArrayList<ServerModule> modules;

	public static ServerModule createModule(String name) {
		ServerModule module = null;
		try {
			// valueOf needs the exact constant name, case included; an unknown name is logged and
			// null is returned, so callers must check the result.
			ModuleType type = ModuleType.valueOf(name);
			module = new ServerModule(type);
		} catch (IllegalArgumentException e) {
			Log.e("ServerModules", "Unknown module " + name);
		}
		return module;
	}
	
	public ArrayList<ServerModule> getModules() {
		return modules;
	}

	public void setModules(ArrayList<ServerModule> modules) {
		this.modules = modules;
	}

	public enum ModuleType {
		PAYMENT, WEBPAYMENT, CONNECTION, STATIONS, SERVICE, STATIONMONITOR, NEWS, FAQ, CAMPAIGN, MAPS
	}
	
	public static class ServerModule {
		private final ModuleType type;
		private String resourceURI;
		private Object configuration;
		
		public ServerModule(ModuleType type) {
			this.type = type;
		}
		
		public ModuleType getType() {
			return type;
		}

		public String getResourceURI() {
			return resourceURI;
		}

		public void setResourceURI(String resourceURI) {
			this.resourceURI = resourceURI;
		}
		
		public void setConfiguration(Object configuration) {
			this.configuration = configuration;
		}
	}
}
