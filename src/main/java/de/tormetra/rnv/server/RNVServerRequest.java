package de.tormetra.rnv.server;

import de.tormetra.tafdroid.server.ServerRequest;

/**
 * Servercommunicator Klasse um mit den Servern zu kommunizieren
 * 
 */
public class RNVServerRequest extends ServerRequest {

	@Override
	public int sendRequest(String url, String method) {
		// Every two-argument call gets both timeout arguments fixed at 20000.
		return this.sendRequest(url, method, 20000, 20000);
	}

}
