/*
 * Parses a departure-board response: ticker and past-request texts, a time, refresh settings, a
 * list of Departure objects and optional station info strings.
 */
package de.tormetra.rnv.object;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RNVJourney {

    /**
     * "ticker", "pastRequestText" and "listOfDepartures" are required. A single malformed
     * departure makes Departure throw, which aborts the whole constructor.
     */
    public RNVJourney(JSONObject jsonObject) throws JSONException {
        this.tickerText = jsonObject.getString("ticker");
        this.pastRequestText = jsonObject.getString("pastRequestText");
        this.time = jsonObject.optString("time");

        // Both values are read as strings and then parsed, so a JSON number 30 becomes "30" and
        // then 30. A missing key gives 0, and non-numeric text throws NumberFormatException.
        this.updateTime = Integer.parseInt(jsonObject.optString("updateTime", "0"));
        this.updateIterations = Integer.parseInt(jsonObject.optString("updateIterations", "0"));

        final JSONArray jsonDepartures = jsonObject.getJSONArray("listOfDepartures");
        this.departures = new ArrayList<Departure>();
        for (int i = 0; i < jsonDepartures.length(); i++) {
            final Departure tmpDeparture = new Departure(jsonDepartures.getJSONObject(i));
            this.departures.add(tmpDeparture);
        }
        // Without "stationInfos", the field keeps its initial empty list. With it, a new list
        // replaces that one, and each element is stored via toString, so nested objects become
        // JSON text.
        JSONArray jsonStationInfos = jsonObject.optJSONArray("stationInfos");
        if (jsonStationInfos != null) {
            stationInfos = new ArrayList<String>();
            for (int i = 0; i < jsonStationInfos.length(); i++) {
                stationInfos.add(jsonStationInfos.get(i).toString());
            }
        }
    }

    public String getTickerText() {
        return tickerText;
    }

    public String getPastRequestText() {
        return pastRequestText;
    }

    public List<Departure> getDepartures() {
        return departures;
    }

    public String getTime() {
        return time;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public List<String> getStationInfos() {
        return stationInfos;
    }

    private String tickerText;
    private String pastRequestText;
    private List<Departure> departures;
    private String time;
    private int updateTime;
    private int updateIterations;
    private List<String> stationInfos = new ArrayList<String>();


}
