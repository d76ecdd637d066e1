package de.tormetra.tafdroid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * @param jsonStr
     * @return null in case of an invalid JSON object. Otherwise a valid JSONArray-Object.
     */
    public static JSONArray stringToJSONArray(String jsonStr) {
        JSONArray jsonArray = null;
        try {
            if (jsonStr != null) {
                // The method looks only at the first character. Leading whitespace or any other
                // start returns null without logging.
                if (jsonStr.startsWith("{")) {
                    // A single object is wrapped in a one-element array, so callers always get an
                    // array.
                    jsonArray = new JSONArray();
                    JSONObject json = new JSONObject(jsonStr);
                    jsonArray.put(json);
                } else if (jsonStr.startsWith("[")) {
                    jsonArray = new JSONArray(jsonStr);
                }
            }
        } catch (JSONException e) {
            LogUtil.log("JSONException", "NOT VALID JSON RESPONSE");
            jsonArray = null;
        }
        return jsonArray;
    }

    /**
     * @param jsonStr
     * @return null in case of an invalid JSON object. Otherwise a valid JSONObject-Object.
     */
    public static JSONObject stringToJSONObject(String jsonStr) {
        // Returns null for null input or invalid JSON. Only invalid JSON is logged.
        JSONObject jsonObj = null;
        try {
            if (jsonStr != null) {
                jsonObj = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {
            LogUtil.log("JSONException", "Not valid JSONObject");
        }
        return jsonObj;
    }
}
