/*
 * Builds server URLs under a shared region base and turns the JSON array responses into model
 * objects. Each fetch method appends a module path to the static base URL and usually hands it to
 * getRNVServerRequest, which attaches Accept and User-Agent headers before sending; a same-named
 * overload then parses that call's JSONArray response. setBasisUrl has to run before any URL
 * builder, because they all read basisUrl. Parsers report missing or malformed data through null
 * or a default value rather than by throwing JSONException.
 */
package de.tormetra.rnv.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import de.tormetra.rnv.RNVApp;
import de.tormetra.rnv.model.InfoItem;
import de.tormetra.rnv.object.DatabaseStation;
import de.tormetra.rnv.object.JourneyStation;
import de.tormetra.rnv.object.Line;
import de.tormetra.rnv.object.LineJourney;
import de.tormetra.rnv.object.NetPlan;
import de.tormetra.rnv.object.RNVJourney;
import de.tormetra.rnv.object.ScoutMessage;
import de.tormetra.rnv.object.Update;
import de.tormetra.rnv.server.RNVServerRequest;
import de.tormetra.rnv.ui.fragment.scout.ScoutBaseFragment;
import de.tormetra.tafdroid.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RESTUtil {
	/**
	 * Holds the region base URL for all builders; it is null until setBasisUrl runs, and after
	 * that it always ends in "/regions/".
	 */
	private static String basisUrl = null;

	public static void setBasisUrl(String url) {
		// Appends the region segment, so a base "X" becomes "X/regions/" and builders can add
		// paths such as "rnv/impress" directly.
		RESTUtil.basisUrl = url + "/regions/";
	}

	/**
	 * get update in JSON format
	 * 
	 * @param lastUpdateTime
	 *            time of last update
	 * @return update as JSON
	 */
	public static RNVServerRequest getUpdates(String lastUpdateTime) {
		// Strips "/regions" but keeps the trailing slash, so "X/regions/" becomes
		// "X/update?regionID=1&time=…" and sits beside the region routes. replaceAll removes every
		// match, including any "/regions" inside the configured base.
		String url = RESTUtil.basisUrl.replaceAll("/regions", "")
				+ "update?regionID=1&time=" + lastUpdateTime;
		return getRNVServerRequest(url);
	}

	/**
	 * parse Updates from JSONArray
	 * 
	 * @param jsonArray
	 *            server response
	 * @return ArrayList of Updates
	 */
	public static ArrayList<Update> getUpdates(JSONArray jsonArray) {
		// The list starts out empty, so null input gives an empty list here, while most other
		// parsers give null.
		ArrayList<Update> updates = new ArrayList<Update>();

		if (jsonArray != null) {
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					Update tmpUpdate = new Update(jsonObject);
					updates.add(tmpUpdate);
				}
			} catch (JSONException e) {
				// One bad element discards everything parsed so far; the caller gets null, not a
				// partial list.
				updates = null;
			}
		}

		return updates;
	}

	/************************************************** SERVICE PAGES ********************************************/
	/********************************************** SERVICE MAIN MENU ***************************************/
	/**
	 * getDataServerResponse impressum
	 */
	public static RNVServerRequest getImpressum() {
		String url = RESTUtil.basisUrl + "rnv/impress";
		return getRNVServerRequest(url);
	}

	/**
	 * parse impress
	 * 
	 * @param jsonResp
	 *            server response
	 * @return text
	 */
	public static String getImpressum(JSONArray jsonResp) {
		String impressumText = null;

		if (jsonResp != null) {
			try {
				// Only the first element's "text" is read; an empty array or a missing key leaves
				// the result null.
				JSONObject jsonObject = jsonResp.getJSONObject(0);
				impressumText = jsonObject.getString("text");
			} catch (JSONException e) {
			}
		}

		return impressumText;
	}

	/**
	 * getDataServerResponse FAQs
	 */
	public static RNVServerRequest getFAQ() {
		// FAQ, ticker, ticket types and news share the info-item route, so each of their responses
		// is parsed with getInfoItems(JSONArray).
		String url = RESTUtil.basisUrl + "rnv/modules/faq/";
		return getInfoItems(url);
	}

	/**
	 * getDataServerResponse Ticker
	 */
	public static RNVServerRequest getLiveTicker() {
		String url = RESTUtil.basisUrl + "rnv/modules/ticker/";
		return getInfoItems(url);
	}

	/**
	 * getDataServerResponse tickets
	 */
	public static RNVServerRequest getTicketTypes() {
		String url = RESTUtil.basisUrl + "rnv/modules/paymentinfo/";
		return getInfoItems(url);
	}

	/**
	 * getDataServerResponse news
	 */
	public static RNVServerRequest getNews() {
		String url = RESTUtil.basisUrl + "rnv/modules/news/";
		return getInfoItems(url);
	}

	/**
	 * getScoutMessages
	 * 
	 * @param scoutType
	 *            scout category
	 */
	public static RNVServerRequest getScoutMessages(ScoutBaseFragment.SCOUT_TYPE scoutType) {
		// The category is the enum constant's name verbatim, so a constant named A produces
		// "…rnv/modules/scout?category=A".
		String url = String.format(RESTUtil.basisUrl + "rnv/modules/scout"
				+ "?category=%s", scoutType.name());
		return getRNVServerRequest(url);
	}

	/**
	 * getScoutMessages
	 * 
	 * @param jArrayScoutMessages
	 *            server response
	 * @return list of scout messages, null on parse error
	 */
	public static ArrayList<ScoutMessage> getScoutMessages(
			JSONArray jArrayScoutMessages) {
		ArrayList<ScoutMessage> resultList = null;
		// Null input returns null; a non-null but empty array returns an empty list.
		if (jArrayScoutMessages != null) {
			resultList = new ArrayList<ScoutMessage>();
			try {
				for (int i = 0; i < jArrayScoutMessages.length(); i++) {
					JSONObject jsonTmp = jArrayScoutMessages.getJSONObject(i);
					ScoutMessage tmpScoutMsg = new ScoutMessage();
					// An element whose init returns false is skipped without notice, whereas a
					// JSONException drops the whole list.
					if (tmpScoutMsg.init(jsonTmp)) {
						resultList.add(tmpScoutMsg);
					}
				}
			} catch (JSONException e) {
				Log.d("RESTUtil", "error for "+"scout message");
				e.printStackTrace();
				return null;
			}
		}
		return resultList;
	}

	/**
	 * getDataServerResponse netplan
	 * 
	 * @param thumbnailSize
	 *            size of thumbnail image
	 */
	public static RNVServerRequest getNetPlanItems(int thumbnailSize) {
		// A size of 200, for example, yields "…rnv/modules/maps?format=pdf&thumbnailSize=200".
		String url = String.format(RESTUtil.basisUrl + "rnv/modules/maps"
				+ "?" + "format=pdf" + "&"
				+ "thumbnailSize=%s", String
				.valueOf(thumbnailSize));
		return getRNVServerRequest(url);
	}

	/**
	 * create a request with JSON accept and user agent headers and send it
	 * if the url is not empty
	 * 
	 * @return RNVServerRequest
	 */
	public static RNVServerRequest getRNVServerRequest(String url) {
		// Headers are added before sendRequest so that they travel with the request; every module
		// route except server time and the station monitor element goes through this method.
		RNVServerRequest request = new RNVServerRequest();
		// Set Accept-Header
		// Mime Format
		BasicHeader acceptHeader = new BasicHeader("Accept",
				"application/json");

		// Set User-Agent
		String user_agent = 	RNVApp.getInstance().getUserAgent();
		BasicHeader userAgentHeader = new BasicHeader("User-Agent", user_agent);

		request.addHeader(acceptHeader);
		request.addHeader(userAgentHeader);

		// StringUtils.isEmpty covers both null and "", so in either case the caller gets a request
		// that has headers but was never sent.
		if (!StringUtils.isEmpty(url)) {
			request.sendRequest(url);
		}

		return request;
	}

	/**
	 * parse netplan
	 * 
	 * @param jArrayNetPlanItems
	 *            netplan JSON array
	 * @return list of net plans, null on parse error
	 */
	public static ArrayList<NetPlan> getNetPlanItems(JSONArray jArrayNetPlanItems) {
		// Follows the same rules as the scout parser: null in gives null out, rejected items are
		// skipped, and a JSON error gives null.
		ArrayList<NetPlan> resultList = null;
		if (jArrayNetPlanItems != null) {
			resultList = new ArrayList<NetPlan>();
			try {
				for (int i = 0; i < jArrayNetPlanItems.length(); i++) {
					JSONObject jsonTmp = jArrayNetPlanItems.getJSONObject(i);
					NetPlan tmpNetPlan = new NetPlan();
					if (tmpNetPlan.init(jsonTmp)) {
						resultList.add(tmpNetPlan);
					}
				}
			} catch (JSONException e) {
				Log.d("RESTUtil", "error for "+"netplan");
				e.printStackTrace();
				return null;
			}
		}
		return resultList;
	}

	/********************************************** SERVICE MAIN MENU ***************************************/

	/********************************************** INFO LIST ***************************************/
	/**
	 * getDataServerResponse info list
	 * 
	 * @param url
	 *            server url
	 * @return RNVServerRequest
	 */
	public static RNVServerRequest getInfoItems(String url) {
		// Adds nothing to the URL, so the info-list routes share one entry point and one parser.
		return getRNVServerRequest(url);
	}

	/**
	 * parse informationList
	 * 
	 * @param jsonInfoItems
	 *            JSON array
	 * @return ArrayList of InfoItems
	 */
	public static ArrayList<InfoItem> getInfoItems(JSONArray jsonInfoItems) {
		ArrayList<InfoItem> infoItems = null;

		if (jsonInfoItems != null) {
			try {
				// The list is created inside the try, so on a parse error the partly filled list
				// is replaced by null.
				infoItems = new ArrayList<InfoItem>();

				for (int i = 0; i < jsonInfoItems.length(); i++) {
					JSONObject jsonTmpInfoItem = jsonInfoItems.getJSONObject(i);

					InfoItem tmpInfoItem = new InfoItem(jsonTmpInfoItem);
					infoItems.add(tmpInfoItem);
				}
			} catch (JSONException e) {
				infoItems = null;
			}
		}

		return infoItems;
	}

	/********************************************** INFO LIST ***************************************/

	/********************************************** SERVER TIME FOR COMPARE CLIENT/SERVER TIME ***************************************/
	/**
	 * getDataServerResponse server time
	 * @param optTimeout optional timeout
	 */
	public static RNVServerRequest getServerTime(Integer optTimeout) {
		String url = RESTUtil.basisUrl;

		// This request gets no Accept or User-Agent header because it does not go through
		// getRNVServerRequest.
		RNVServerRequest request = new RNVServerRequest();

		try {
			URL test2 = new URL(url);
			url = test2.getProtocol() + "://" + test2.getAuthority();
			url += "/time.php";
			
			// One timeout value is passed for both timeout arguments of a "get" request; null
			// keeps sendRequest's defaults.
			if (optTimeout!=null) { 
				request.sendRequest(url,"get",optTimeout,optTimeout);
			} else {
				request.sendRequest(url);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return request;
	}

	/********************************************** SERVER TIME FOR COMPARE **finish** CLIENT/SERVER TIME ***************************************/

	
	/********************************************** FOOTPATH STATISTICS **************************************/
	/**
	 * getDataServerResponse footpath statistics
	 * 
	 * @param stationId
	 *            HAFAS station id
	 * @return RNVServerRequest
	 */
	public static RNVServerRequest sendFootPathStatistics(String stationId) {
		// The station id is concatenated without URL encoding, so it reaches the server exactly as
		// given.
		String url = RESTUtil.basisUrl + "rnv/modules/stationmonitor" + "/"
				+ "footpath" + "?"
				+ "hafasID=" + stationId;
		return getRNVServerRequest(url);
	}

	/********************************************** FOOTPATH STATISTICS **finish** **********************************/

	/********************************************** NEWS **************************************/
	public static RNVServerRequest getNumberOfLatestNews(Activity currActivity,
			String newsTS) {
		// The line filter is read from the "rnv_prefs" preferences under "newsFilter"; if nothing
		// is stored, no query string is added.
		String oldLineFilterString = currActivity.getSharedPreferences(
				"rnv_prefs", Context.MODE_PRIVATE).getString(
				"newsFilter", null);
		String url = RESTUtil.basisUrl + "rnv/modules/news" + "/"
				+ "numberOfNewEntries" + "/" + newsTS;
		if (oldLineFilterString != null) {
			// Only spaces are escaped, so a stored filter "1 5" is sent as "lineFilter=1%205";
			// other characters pass through unchanged.
			oldLineFilterString = oldLineFilterString.replace(" ", "%20");
			url += "?" + "lineFilter="
					+ oldLineFilterString;
		}
		return getRNVServerRequest(url);
	}

	public static RNVServerRequest getNumberOfLatestTickerNews(
			Activity currActivity, String newsTS) {
		// Works the same way as the news count but reads "tickerFilter" and queries the ticker
		// route.
		String oldLineFilterString = currActivity.getSharedPreferences(
				"rnv_prefs", Context.MODE_PRIVATE).getString(
				"tickerFilter", null);
		String url = RESTUtil.basisUrl + "rnv/modules/ticker" + "/"
				+ "numberOfNewEntries" + "/" + newsTS;
		if (oldLineFilterString != null) {
			oldLineFilterString = oldLineFilterString.replace(" ", "%20");
			url += "?" + "lineFilter="
					+ oldLineFilterString;
		}
		return getRNVServerRequest(url);
	}

	/********************************************** NEWS **finish** **************************************/

	/********************************************** DISPLAY LIST ***************************************/
	public static RNVServerRequest getRNVJourney(String hafasId, String lineID,
			String refTime, String privText, String uiSourceType) {
		// The request is built here rather than in getRNVServerRequest so that the User-Agent can
		// be swapped for widget calls.
		RNVServerRequest request = new RNVServerRequest();
		try {
			String url = RESTUtil.basisUrl + "rnv/modules/stationmonitor"
					+ "/element" + "?";
			// hafasID is the only parameter added without a leading "&"; the later parameters
			// always prepend one.
			if (StringUtils.isNotEmpty(hafasId)) {
				url += "hafasID" + "="
						+ URLEncoder.encode(hafasId, "UTF-8");
			}
			if (StringUtils.isNotEmpty(lineID)) {
				url += "&" + "transportFilter" + "="
						+ URLEncoder.encode(lineID, "UTF-8");
			}
			// An empty or null refTime is sent as the literal text "null", encoded like any other
			// value.
			url += "&"
					+ "time"
					+ "="
					+ URLEncoder
							.encode(TextUtils.isEmpty(refTime) ? "null" : refTime,"UTF-8");
			// Defaulting to "IGNORE" also guarantees that the equalsIgnoreCase check below never
			// runs on null.
			if (TextUtils.isEmpty(uiSourceType)) {
				uiSourceType = "IGNORE";
			}
			url += "&" + "uiSource" + "=" + uiSourceType;
			
			// Accept header
			// Mime Format
			BasicHeader acceptHeader = new BasicHeader("Accept",
					"application/json");
			String user_agent = 	RNVApp.getInstance().getUserAgent();
			BasicHeader userAgentHeader = new BasicHeader("User-Agent",
					user_agent);

			// "WIDGET" in any letter case replaces the app's User-Agent with a fixed widget
			// string; the log still prints the app's value.
			if (uiSourceType.equalsIgnoreCase("WIDGET")) {
				userAgentHeader = new BasicHeader("User-Agent",
						"RNV Androi_d Desktop Widget v0.1");
				Log.i("Widget", "Widget_User_Agent:" + user_agent);
			}

			request.addHeader(acceptHeader);
			request.addHeader(userAgentHeader);

			request.sendRequest(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return request;

	}

	/**
	 * parse journey
	 * 
	 * @param jsonArray
	 *            JSON array
	 * @return RNVJourney
	 */
	public static RNVJourney getRNVJourney(JSONArray jsonArray) {
		// Only the first array element is turned into a journey; an empty or malformed array
		// yields null.
		RNVJourney rnvJourney = null;

		if (jsonArray != null) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				rnvJourney = new RNVJourney(jsonObject);
			} catch (JSONException e) {
			}
		}

		return rnvJourney;
	}

	/********************************************** DISPLAY LIST **finish** **********************************/

	/********************************************** Journey Stations List ***************************************/
	/**
	 * getDataServerResponse stations of a journey
	 */
	public static RNVServerRequest getJourneyStations(String hafasId,
			String lineID, String stopIndex, String tourType, String tourID,
			String time) {
		// hafasId, lineID and time are URL-encoded, while stopIndex, tourType and tourID are
		// appended raw; an empty time becomes "null".
		String url = null;
		try {
			url = RESTUtil.basisUrl + "rnv/modules/lines" + "?";
			url = url + "hafasID" + "="
					+ URLEncoder.encode(hafasId, "UTF-8");
			url = url + "&" + "lineID" + "="
					+ URLEncoder.encode(lineID, "UTF-8");
			url = url + "&" + "stopIndex" + "=" + stopIndex;
			url = url + "&" + "tourType" + "=" + tourType;
			url = url + "&" + "tourID" + "=" + tourID;
			url = url + "&" + "time" + "="
					+ URLEncoder.encode(TextUtils.isEmpty(time) ? "null" : time,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return getRNVServerRequest(url);
	}

	/**
	 * parse validFromIndex of journey stations
	 * 
	 * @return index, -1 if not available
	 */
	public static int getJourneyStationsValidIndex(JSONArray journeyStations) {
		// The result stays -1 when the input is null, the array is empty, or "validFromIndex" is
		// missing or not an integer.
		int validFromIndex = -1; // default when missing
		if (journeyStations != null) {
			try {
				JSONObject jsonJourneyStations = journeyStations
						.getJSONObject(0);

				validFromIndex = jsonJourneyStations
						.getInt("validFromIndex");
			} catch (JSONException e) {
			}
		}
		return validFromIndex;
	}
	

	/**
	 * parse ticker text of journey stations
	 * 
	 * @return ticker text, empty if not available
	 */
	public static String getJourneyStationsTickerText(JSONArray journeyStations) {
		// Starts as "" so that a caller can use the result as text without checking for null.
		String tickerText = "";
		if (journeyStations != null) {
			try {
				JSONObject jsonJourneyStations = journeyStations
						.getJSONObject(0);

				tickerText = jsonJourneyStations
						.getString("ticker");
			} catch (JSONException e) {
				
			}
		}
		return tickerText;
	}

	/**
	 * parse journey station list
	 * 
	 * @param jsonJourneyStations
	 *            JSON array
	 * @return ArrayList of JourneyStation
	 */
	public static ArrayList<JourneyStation> getJourneyStations(
			JSONArray jsonJourneyStations) {
		// Reads five parallel arrays from the first element and joins them index by index into one
		// JourneyStation per entry.
		ArrayList<JourneyStation> journeyStations = null;
		if (jsonJourneyStations != null) {
			try {
				journeyStations = new ArrayList<JourneyStation>();

				JSONObject jsonObject = jsonJourneyStations.getJSONObject(0);

				JSONArray jsonJourneyTimes = jsonObject
						.getJSONArray("timeList");
				JSONArray jsonJourneyPredictedTimes = jsonObject
						.getJSONArray("predictedTimeList");
				JSONArray jsonLineIDs = jsonObject.getJSONArray("lineIDs");
				JSONArray jsonJourneyStationIDs = jsonObject
						.getJSONArray("stationIDs");
				JSONArray jsonJourneyDirections = jsonObject
						.getJSONArray("directionList");

				// The count comes from lineIDs, so every other array must be at least as long. For
				// example, with three lineIDs and two predicted times, getString(2) throws and the
				// whole result becomes null.
				int cnt = jsonLineIDs.length();
				for (int i = 0; i < cnt; i++) {
					String stationTimeStamp = jsonJourneyPredictedTimes
							.getString(i);
					String stationTimeStringOld = jsonJourneyTimes
							.getString(i);
					String stationName = jsonLineIDs.getString(i);
					String stationID = jsonJourneyStationIDs
							.getString(i);
					String stationDirection = jsonJourneyDirections
							.getString(i);

					// The scheduled time from "timeList" is passed before the predicted time, and
					// the entry from lineIDs is passed as the name.
					JourneyStation tmpJourneyStation = new JourneyStation(
							stationTimeStringOld, stationTimeStamp,
							stationName, stationID, stationDirection);

					journeyStations.add(tmpJourneyStation);
				}
			} catch (JSONException e) {
				journeyStations = null;
			}
		}

		return journeyStations;
	}

	/********************************************** Journey Stations List ***************************************/

	/********************************************** StationsDatabase ***************************************/
	public static RNVServerRequest getStations() {
		// Always requests station package 1.
		String url = RESTUtil.basisUrl + "rnv/modules/stations"
				+ "/packages" + "/" + "1";
		return getRNVServerRequest(url);
	}

	/**
	 * parse stations
	 * 
	 * @param jsonArray
	 *            JSON array
	 * @return ArrayList of DatabaseStation
	 */
	public static ArrayList<DatabaseStation> getStations(JSONArray jsonArray) {
		ArrayList<DatabaseStation> stations = null;

		if (jsonArray != null) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(0);

				// The stations are nested under "stations" in the first element rather than
				// forming the top-level array.
				JSONArray jsonStations = jsonObject.getJSONArray("stations");

				stations = new ArrayList<DatabaseStation>();

				for (int i = 0; i < jsonStations.length(); i++) {
					JSONObject jsonTmpStation = jsonStations.getJSONObject(i);

					DatabaseStation tmpStation = new DatabaseStation(
							jsonTmpStation);
					stations.add(tmpStation);
				}
			} catch (JSONException e) {
				// Any failing station, or a missing "stations" key, discards the list and returns
				// null.
				stations = null;
			}
		}

		return stations;
	}

	/********************************************** Station Database Ende ***************************************/

	/********************************************** LINE DATABASE ***************************************/
	/**
	 * getDataServerResponse all lines
	 * 
	 * @return RNVServerRequest
	 */
	public static RNVServerRequest getLines() {
		// Asks for the complete line list in one response; getLines(JSONArray) parses it.
		String url = RESTUtil.basisUrl + "rnv/modules/lines" + "/all";
		return getRNVServerRequest(url);
	}

	/**
	 * parse lines
	 * 
	 * @param jsonArray
	 *            JSON array
	 * @return ArrayList of Line
	 */
	public static ArrayList<Line> getLines(JSONArray jsonArray) {
		// Each top-level element becomes one Line; null input or any JSONException gives null, and
		// an empty array gives an empty list.
		ArrayList<Line> lines = null;

		if (jsonArray != null) {
			try {
				lines = new ArrayList<Line>();

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonTmpLine = jsonArray.getJSONObject(i);

					Line tmpLine = new Line(jsonTmpLine);
					lines.add(tmpLine);
				}
			} catch (JSONException e) {
				lines = null;
			}
		}

		return lines;
	}

	/********************************************** LINE DATABASE ***************************************/

	/********************************************** LINE JOURNEY DATABASE ***************************************/
	/**
	 * getDataServerResponse all line journeys
	 * 
	 * @return RNVServerRequest
	 */
	public static RNVServerRequest getLineJourneys() {
		// Fetches every line journey at once; parse the result with getLineJourneys(JSONArray).
		String url = RESTUtil.basisUrl + "rnv/modules/lines"
				+ "/allJourney";
		return getRNVServerRequest(url);
	}

	/**
	 * parse line journeys
	 * 
	 * @param jsonArray
	 *            JSON array
	 * @return ArrayList of LineJourney
	 */
	public static ArrayList<LineJourney> getLineJourneys(JSONArray jsonArray) {
		// Each element becomes a LineJourney; null input or one malformed element returns null
		// instead of a partial list.
		ArrayList<LineJourney> journeys = null;

		if (jsonArray != null) {
			try {
				journeys = new ArrayList<LineJourney>();

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonTmpJourney = jsonArray.getJSONObject(i);

					LineJourney tmpJourney = new LineJourney(jsonTmpJourney);
					journeys.add(tmpJourney);
				}
			} catch (JSONException e) {
				journeys = null;
			}
		}

		return journeys;
	}

	/********************************************** LINE JOURNEY DATABASE ***************************************/

}
