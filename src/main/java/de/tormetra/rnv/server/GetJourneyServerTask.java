/*
 * Fetches the stations of one journey in the background from a station, line, stop index, tour
 * type, tour id and request time. The one server response is parsed three times into public
 * fields: the station list, a valid index and a ticker text. The constructor only stores the query
 * values, and doInBackground sends the request and fills the results.
 */
package de.tormetra.rnv.server;

import de.tormetra.rnv.object.JourneyStation;
import de.tormetra.rnv.ui.fragment.RNVBaseFragment;
import de.tormetra.rnv.util.RESTUtil;
import de.tormetra.rnv.util.ui.RNVBaseServerTask;

import java.util.ArrayList;

public class GetJourneyServerTask extends RNVBaseServerTask {

	private String stationId;
	private String lineId;
	private String stopIndex;
	private String tourType;
	private String tourId;
	private String requestTime;

	/**
	 * These three results stay null or zero until doInBackground has run.
	 */
	public String tickerText;
	public ArrayList<JourneyStation> mJourneyStations;
	public int validIndex;

	public GetJourneyServerTask(RNVBaseFragment fragment, String stationId,
			String lineId, String stopIndex, String tourType, String tourId,
			String requestTime) {
		super(fragment);
		this.stationId = stationId;
		this.lineId = lineId;
		this.stopIndex = stopIndex;
		this.tourType = tourType;
		this.tourId = tourId;
		this.requestTime = requestTime;
	}

	@Override
	protected Void doInBackground(Void... params) {
		this.status = false;
		this.serverRequest = RESTUtil.getJourneyStations(stationId, lineId,
				stopIndex, tourType, tourId, requestTime);
		// Each RESTUtil call reads the JSON array of the same serverRequest, so all three results
		// come from a single request.
		this.mJourneyStations = RESTUtil.getJourneyStations(serverRequest
				.getResponseAsJSONArray());
		this.validIndex = RESTUtil.getJourneyStationsValidIndex(serverRequest
				.getResponseAsJSONArray());
		this.tickerText = RESTUtil.getJourneyStationsTickerText(serverRequest
				.getResponseAsJSONArray());
		return null;
	}

}
