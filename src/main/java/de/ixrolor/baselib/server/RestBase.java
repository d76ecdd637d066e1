package de.ixrolor.baselib.server;

import java.net.URL;

/**
 * Base implementation for the Rest API
 */
public class RestBase extends RestHelper implements IRestBase {
	private URL baseUrl;

	/**
	 * Receives the URL that IxroLorRest has already suffixed with the API version path.
	 */
	public RestBase(URL baseUrl) {
		this.baseUrl = baseUrl;
	}
}
