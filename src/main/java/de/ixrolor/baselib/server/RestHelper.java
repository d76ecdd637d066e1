/*
 * Builds JSON ServerRequests with the app's standard headers and sends them to a URL.
 * createRequest reads its header values from the BaseApp singleton, so that must be set up first.
 * The sendRequest overloads chain down to the last one, which uses the given timeouts or the
 * defaults and returns the same request object it received.
 */
package de.ixrolor.baselib.server;

import android.text.TextUtils;

import biz.source_code.base64Coder.Base64Coder;

import de.ixrolor.baselib.R;
import de.ixrolor.baselib.logic.BaseApp;
import de.tormetra.tafdroid.server.ServerRequest;

import org.apache.http.message.BasicHeader;

/**
 * Utility class for the default REST calls
 */
public class RestHelper {

	public ServerRequest createRequest() {
		return createRequest(null, null, null);
	}

	public ServerRequest createRequest(String requestBody, String userId, String password) {
		//Create default request of the easy.GO format
		ServerRequest request = new ServerRequest();
		request.addHeader(new BasicHeader("Accept", "application/json"));
		request.addHeader(new BasicHeader("Content-type", "application/json"));

		String user_agent = BaseApp.getInstance().getUserAgent();
		request.addHeader(new BasicHeader("User-Agent", user_agent));

		String client_id = BaseApp.getInstance().getClientID();
		request.addHeader(new BasicHeader("IxroLor-Client-ID", client_id));

		String language = BaseApp.getInstance().getApplicationContext().getString(R.string.id_1000);
		request.addHeader(new BasicHeader("Accept-Language", language));

		// The colon is always kept: userId "u" with a null or empty password encodes "u:", and
		// with password "p" it encodes "u:p".
		if( userId != null ) {
			String auth = userId + ":";
			if( ! TextUtils.isEmpty(password)) {
				auth += password;
			}
			String auth64 = Base64Coder.encodeString(auth);
			request.addHeader(new BasicHeader("Authorization", auth64));
		}

		if( requestBody != null ) {
			request.setRequestBody(requestBody);
		}
		return request;
	}

	public ServerRequest sendRequest(String url) {
		return sendRequest(url, "get", createRequest());
	}

	public ServerRequest sendRequest(String url, String method, ServerRequest request) {
		return sendRequest(url, method, request, null, null);
	}

	public ServerRequest sendRequest(String url, String method, ServerRequest request, Integer soTimeout, Integer soSOTimeout) {
		// Both timeouts must be non-null to be used; passing only one falls back to the request's
		// default timeouts.
		if( soTimeout != null && soSOTimeout != null ) {
			request.sendRequest(url, method, soTimeout.intValue(), soSOTimeout.intValue());
		}
		else {
			request.sendRequest(url, method);
		}
		return request;
	}
}
