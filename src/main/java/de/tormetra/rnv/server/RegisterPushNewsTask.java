/*
 * Subscribes a device token to push topics. A semicolon-separated line string becomes a JSON
 * topics array, is sent next to a client object with the token and platform type, and is POSTed
 * with JSON headers and the app's client id. onPostExecute then posts a RegisterPushNewsTaskAnswer
 * with the lines and the request's success flag on the event bus. Unlike the other tasks, it is a
 * plain AsyncTask with no fragment.
 */
package de.tormetra.rnv.server;

import android.os.AsyncTask;
import android.util.Log;

import de.tormetra.rnv.AppBuildSettings;
import de.tormetra.rnv.DIObjectTree;
import de.tormetra.rnv.RNVApp;
import de.tormetra.rnv.TopicType;
import de.tormetra.rnv.model.RegisterPushNewsTaskAnswer;
import de.tormetra.rnv.util.RESTUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPushNewsTask extends AsyncTask<Void, Void, Void> {

	private RNVServerRequest rnvServerRequest;

	private String regID;

	private String regsiterLines;

	private TopicType topicType;

	public RegisterPushNewsTask(String regID, String regsiterLines,
			TopicType topicType) {
		super();
		this.regID = regID;
		this.regsiterLines = regsiterLines;
		this.topicType = topicType;
	}

	public String getRegID() {
		return regID;
	}

	public String getRegsiterLines() {
		return regsiterLines;
	}

	@Override
	protected Void doInBackground(Void... params) {

		// StringUtils.split drops empty tokens, so "5;7;;" gives the two topics 5 and 7.
		List<String> lines = Arrays.asList(StringUtils.split(regsiterLines, ";"));

		JSONObject root = new JSONObject();

		try {

			JSONObject client = new JSONObject();

			// Aufbau des Clients
			client.put("deviceToken", regID);
			// The platform type is "GCM" followed by the build type from AppBuildSettings.
			client.put("platformType",
					"GCM" + new AppBuildSettings().getBuildTyp());

			// Aufbau der Body
			root.put("topicType", topicType);
			root.put("topics", new JSONArray(lines));

			root.putOpt("client", client);

		} catch (JSONException e) {
			// If a put fails, root stays partly filled and is still logged and sent.
			e.printStackTrace();
		}

		Log.i("Register GCM at Server", root.toString());

		// The request is kept in a field because onPostExecute reads its success flag, so that
		// method relies on doInBackground having run first.
		this.rnvServerRequest = RESTUtil.getRNVServerRequest(null);
		rnvServerRequest.addHeader(new BasicHeader("Accept",
				"application/json"));
		rnvServerRequest.addHeader(new BasicHeader("Content-type",
				"application/json"));
		rnvServerRequest.addHeader(new BasicHeader("ixrolor-client-id", RNVApp
				.getInstance().getClientID()));
		rnvServerRequest.setRequestBody(root.toString());
		rnvServerRequest.sendRequest(new AppBuildSettings().getServerURL()
				+ "/ixrolor2/rest/regions/rnv/modules/push/subscribe", "post");
		Log.i("Register GCM at Server", "Request send with status "
				+ rnvServerRequest.getRequestStatus());

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		RegisterPushNewsTaskAnswer registerPushNewsTaskAnswer = new RegisterPushNewsTaskAnswer();
		registerPushNewsTaskAnswer.setSubscribeLines(regsiterLines);
		registerPushNewsTaskAnswer.setIsRegisterSuccessful(rnvServerRequest
				.isSuccesfullRequest());

		DIObjectTree.getInstance().provideEventBus()
				.post(registerPushNewsTaskAnswer);
	}

}
