package de.tormetra.tafdroid.server;

import de.tormetra.tafdroid.JSONUtil;
import de.tormetra.tafdroid.LogUtil;
import de.tormetra.tafdroid.objects.ErrorMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class ServerRequest {

	public int requestStatus = 0;
	private String url;

	private ArrayList<BasicHeader> headers = null;
	private HttpEntity requestBody = null;
	public String response = null;
    private long responseTime = 0;

    /**
     * These defaults are shared by every instance through setDefaultTimeout. For HttpClient, 0
     * means no timeout, so a request can wait indefinitely until they are set.
     */
    private static int timeoutConnection = 0;
	private static int timeoutSocket = 0;

	public int sendRequest(String url) {
		return sendRequest(url, "get");
	}

	public int sendRequest(String url, String myMethod) {
		return sendRequest(url, myMethod, timeoutConnection, timeoutSocket);
	}

	/**
	 * Sendet die übergebene WebRequest mit den gespeicherten Headern und dem Request-Body. Der resultierende HTTP
	 * Status-Code oder ein lokaler Fehlercode wird zurückgegeben.
	 * 
	 * @param url
	 * @param myMethod
	 *            can be get, post, put or delete. Any other method is rejected as a local error.
	 * @param timeoutConnection
	 *            ConnectionTimeout in ms
	 * @param timeoutSocket
	 *            SocketTimeout in ms
	 * @return RequestStatus
	 */
	public int sendRequest(String url, String myMethod, int timeoutConnection, int timeoutSocket) {
		LogUtil.log("REST", "URL: " + url);

		// Returns 1 without changing requestStatus or url.
		if (url == null) {
			return 1;
		}
		// Store the sent request
		this.url = url;

		HttpRequestBase request = null;

		/* Sets the type of the HTTP call */
		try {
			// POST
			if (myMethod.equalsIgnoreCase("post")) {
				request = new HttpPost(url);
			}
			// GET
			else if (myMethod.equalsIgnoreCase("get")) {
				request = new HttpGet(url);
			}
			else if (myMethod.equalsIgnoreCase("put")) {
				request = new HttpPut(url);
			}
			else if (myMethod.equalsIgnoreCase("delete")) {
				request = new HttpDelete(url);
			}
			else
				throw new IllegalArgumentException("Unknown method " + myMethod);
		} catch (Exception e) {
			// Invalid URL or unknown method
			LogUtil.log("REST", "Exception", e);
			// Local code 1 covers an unknown or null method and a URL the request classes reject.
			requestStatus = 1;
			return requestStatus;
		}

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		/* Adds the Headers */
		if (headers != null) {
			for (BasicHeader header : headers) {
				request.addHeader(header);
			}
		}

		/* Adds the requestBody */
		if (requestBody != null && (myMethod.equalsIgnoreCase("post") || myMethod.equalsIgnoreCase("put"))) {
			((HttpEntityEnclosingRequestBase) request).setEntity(requestBody);
		}

		// A new client is made for each call, so the static timeouts are the only thing shared
		// between requests.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		long startTime = System.currentTimeMillis(); // Starting time

		/* Request senden und bearbeiten */
		try {
			HttpResponse httpResponse = httpClient.execute(request);
            responseTime = System.currentTimeMillis() - startTime; // Response time

			HttpEntity resEntity = httpResponse.getEntity();
			// StatusLine present
			if (httpResponse.getStatusLine() != null) {
				// HTTP Response Code
				requestStatus = httpResponse.getStatusLine().getStatusCode();
                // If request code is 204 and resEntity is null
                if (requestStatus == 204 && resEntity == null) {
                    // A 204 with no entity sets response to "". Any other response without an
                    // entity keeps the response from an earlier call.
                    response = "";
                }
			}
			// If Response is empty, return requestStatus
			if (resEntity == null) {
				return requestStatus;
			}

			// Decode the entity as a UTF-8 string
			response = EntityUtils.toString(resEntity, "UTF-8");

			LogUtil.log("REST", "Response: " + response);
		} catch (ClientProtocolException e) {
			LogUtil.log("REST", "ClientProtocolException", e);
			requestStatus = 1;
			return requestStatus;
		} catch (UnknownHostException e) {
			// UnknownHostException, SocketTimeoutException and ConnectTimeoutException are
			// IOExceptions, so they must be caught before IOException. They map to 5, 2 and 2;
			// other IO failures map to 1.
			LogUtil.log("REST", "UnknownHostException", e);
			requestStatus = 5;
			return requestStatus;
		} catch (SocketTimeoutException e) {
			LogUtil.log("REST", "SocketTimeoutException", e);
			requestStatus = 2;
			return requestStatus;
		} catch (ConnectTimeoutException e) {
			LogUtil.log("REST", "ConnectTimeoutException", e);
			requestStatus = 2;
			return requestStatus;
		} catch (IOException e) {
			LogUtil.log("REST", "IOException", e);
			requestStatus = 1;
			return requestStatus;
		} catch (Exception e) {
			// Code 6 covers failures that are not IOExceptions, including runtime errors while
			// reading the response.
			requestStatus = 6;
			LogUtil.log("REST", "Exception", e);
			return requestStatus;
		} finally {
            if(responseTime == 0) {
                // responseTime is only written here when it is still 0, so a time measured right
                // after execute is kept.
                responseTime = System.currentTimeMillis() - startTime; // Response time in case of error
            }

        /* Abort request */
            request.abort();
		}
		LogUtil.log("REST", "requestStatus: " + requestStatus);
		return requestStatus;
	}

	/**
	 * The function returns the response after passing it into an JSONArray.
	 * 
	 * @return JSONArray of the servers response
	 */
	public JSONArray getResponseAsJSONArray() {
		return JSONUtil.stringToJSONArray(response);
	}

	/**
	 * The function returns the servers raw response.
	 * 
	 * @return servers raw response
	 */
	public String getResponse() {
		return response;
	}

	public String getResponseErrorMessage() {
		String messageString = "";
		ErrorMessage emsg = new ErrorMessage();
		// Returns "" unless the response is JSON with both "message" and "statusCode".
		if (emsg.init(JSONUtil.stringToJSONObject(getResponse()))) {
			messageString = emsg.getMessage();
		}
		return messageString;
	}

	/**
	 * Der Status des ServerRequest
	 * 
	 * @return Der Status des ServerRequest
	 */
	public int getRequestStatus() {
		return requestStatus;
	}

	/**
	 * Checks if the request was successful.
	 * 
	 * @return isSuccesfullRequest.
	 */
	public boolean isSuccesfullRequest() {
		// Only 2xx counts. The local codes 1, 2, 5 and 6, and 0 before any request, give 0 after
		// the division.
		return (getRequestStatus() / 100 == 2);
	}

	public void addHeader(BasicHeader b) {
		if (headers == null)
			headers = new ArrayList<BasicHeader>();

		// Headers keep their order, including duplicates, and are sent with every later request of
		// this instance.
		headers.add(b);
	}

	public void setRequestBody(String requestBody) {
		try {
			// The body is sent only with POST and PUT, whose requests can carry an entity. GET and
			// DELETE ignore it. It stays set for later calls.
			this.requestBody = new StringEntity(requestBody, "UTF-8");
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			e.printStackTrace();
		}
	}

	public static void setDefaultTimeout(int connection, int socket) {
		timeoutConnection = connection;
		timeoutSocket = socket;
	}
}
