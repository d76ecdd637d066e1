/*
 * Supplies fixed build values through the RNVBuildSettings getters: release build on, developer
 * info off, an empty app id and client type "Android". It also exposes a project id and a server
 * address; the server address can be replaced through a system property.
 */
package de.tormetra.rnv;

public class AppBuildSettings implements RNVBuildSettings {
	
	@Override
	public boolean getIsReleaseVersion() {
		return RELEASE_VERSION;
	}
	
	@Override
	public boolean getDeveloperInfosAvailable() {
		return DEV_INFOS_AVAILABLE;
	}

	@Override
	public String getFacebookAppId() {
		return FACEBOOK_APP_ID;
	}

	@Override
	public String getClientType() {
		return CLIENT_TYPE;
	}


	private final boolean RELEASE_VERSION = true;
	private final boolean DEV_INFOS_AVAILABLE = false;
	private final String FACEBOOK_APP_ID = "";
	private final String CLIENT_TYPE = "Android";

	private final String GOOGL_API_PROJECT_ID = "YOUR_GOOGLE_API_PROJECT_ID";
	
	private final String serverURL 		              	= "http://rnv-server.example:8080";

	
	public String getGoogleApiProjectId() {
		return GOOGL_API_PROJECT_ID;
	}

	/**
	 * When the property is not set, the serverURL field is returned.
	 */
	public String getServerURL() {
		// The system property "rnv.serverURL", when set by the host, points the app at another server.
		return System.getProperty("rnv.serverURL", serverURL);
	}

	/**
	 * Always returns an empty string.
	 */
	public String getBuildTyp() {
		return "";
	}
	
}
