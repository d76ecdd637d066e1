/*
 * Holds one news entry read from a JSON object: title, text and elementID are required, and every
 * other field falls back to an empty default when its key is absent. The JSON constructor fills
 * all fields once, and callers then read them through getters. The one computed getter, getTime,
 * turns validFrom into a display label each time it is called.
 */
package de.tormetra.rnv.model;

import android.graphics.Bitmap;

import de.tormetra.tafdroid.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoItem {

	private String time;
	private String title;
	private String text;
	private long validFrom;
	private Bitmap bitmap;
	private String dateAsString;
	private String elementId;
	private String lines = null;
	private String textAsHTML;
	private String imageURL;
    private String thumbUrl;


    ArrayList<String> seperatedLines;


    public InfoItem() {

    }

	/**
	 * Throws JSONException when "title", "text" or "elementID" is missing. optLong gives 0 for a
	 * missing "validFrom", so getTime then formats the epoch start.
	 */
	public InfoItem(JSONObject jsonObject) throws JSONException {

		title = jsonObject.getString("title");
		text = jsonObject.getString("text");
		validFrom = jsonObject.optLong("validFrom");
		dateAsString = jsonObject.optString("dateAsString");
		elementId = jsonObject.getString("elementID");
		lines = jsonObject.optString("lines");
		textAsHTML = jsonObject.optString("textAsHtml");
		imageURL = jsonObject.optString("imgUrl");
        setThumbUrl(jsonObject.optString("thumbUrl"));
		// seperatedLines is always a non-null list after this constructor, and stays empty when
		// the "seperatedLines" array is absent.
		JSONArray jArrayLines = jsonObject.optJSONArray("seperatedLines");
		seperatedLines = new ArrayList<String>();

		if (jArrayLines != null){
			for (int i = 0; i < jArrayLines.length(); i++) {
				seperatedLines.add(jArrayLines.getString(i));
			}
		}

        Log.d("InfoItem", seperatedLines.toString());
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public long getValidFrom() {
		return validFrom;
	}

	public String getElementId() {
		return elementId;
	}

	public String getLines() {
		return lines;
	}

	public String getImageURL() {
		return imageURL;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getTextAsHTML() {
		return textAsHTML;
	}

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public ArrayList<String> getSeperatedLines() {
        return seperatedLines;
    }

	/**
	 * Treats validFrom as epoch milliseconds and prefixes the result with "gültig ab: ". It writes
	 * the time field on every call, so that field only ever holds the most recently formatted
	 * label.
	 */
	public String getTime() {
		Calendar tmpCalendar = Calendar.getInstance(Locale.getDefault());
		tmpCalendar.setFirstDayOfWeek(Calendar.MONDAY);
		tmpCalendar.setTimeInMillis(validFrom);
		// The pattern prints the full weekday name, a two-digit day, the full month name and a
		// four-digit year, using Joda's default zone and locale.
		DateTimeFormatter dtfOut = DateTimeFormat.forPattern("EEEE, dd. MMMM yyyy");
		time = "gültig ab: " + dtfOut.print(tmpCalendar.getTimeInMillis());
		return time;
	}

}
