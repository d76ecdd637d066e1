/*
 * Turns a JSON error object into a message and a status code. init reads the "message" and
 * "statusCode" keys, and then getMessage returns the result; a null object or a JSONException from
 * either lookup makes init return false.
 */
package de.tormetra.tafdroid.objects;

import de.tormetra.tafdroid.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessage {

    private String message = null;

    @SuppressWarnings("unused")
    private String statusCode = null;

    public boolean init(JSONObject jsonObj) {
        boolean returnVal = false;
        if (jsonObj != null) {
            try {
                String value = null;
                String key = "message";
                value = jsonObj.getString(key);
                String value2 = null;
                String key2 = "statusCode";
                value2 = jsonObj.getString(key2);

                // Both setters run only after both lookups succeed, so a failed parse leaves any
                // earlier values unchanged.
                setMessage(value);
                setStatusCode(value2);

                returnVal = true;
            } catch (JSONException e) {
                LogUtil.log("JSONException. ErrorMessage");

                returnVal = false;
            }
        }
        return returnVal;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
}
