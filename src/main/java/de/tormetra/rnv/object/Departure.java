package de.tormetra.rnv.object;

import android.content.Context;

import de.ixrolor.base.types.objects.InfoMessages;
import de.tormetra.rnv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity-class of departures 
 */
public class Departure {

    /**
     * Only OK is checked, ignoring case, when isOk is set.
     */
    public static enum DEPARTURE_STATUS {
        OK, CANCELED
    }
	/**
	 * Class constructor reading an given JSONObject containing information about the departure.
	 * Sets all parameters of the departure.
	 * @param jsonObject JSONObject containing the information about the departure.
	 * @throws JSONException
	 */
	public Departure(JSONObject jsonObject) throws JSONException {

		// Define full time
		String fulltime = jsonObject.getString("time");

		// Indicate the position of a "+" sign in the string
		int plusPosition = fulltime.indexOf("+");

		// If we have found a "+" sign
		if (plusPosition != -1) {

			// The time is up to "+"
			time = fulltime.substring(0, plusPosition);

			// The delay begins at the "+" sign
			delay = fulltime.substring(plusPosition);
		}
		// Otherwise
		else {

			// The time is the full time
			time = fulltime;

			// The delay is empty
			delay = "";
		}

		// Get the direction of the train/bus
		direction = jsonObject.getString("direction");

		// Get the tour ID of the train/bus
		tourId = jsonObject.getString("tourId");

		// Get the kind of tour
		kindOfTour = jsonObject.getString("kindOfTour");

		// Get the position in tour
		positionInTour = jsonObject.getString("positionInTour");

		// Get the line ID
		lineId = jsonObject.getString("lineId");

		// Get the label of the line
		lineLabel = jsonObject.getString("lineLabel");

		// Get the difference time
		differenceTime = jsonObject.getString("differenceTime");

		// Get the name of the foreign line
		foreignLine = jsonObject.getString("foreignLine");

		// Get the indicator if news available
		newsAvailable = jsonObject.getString("newsAvailable");

        // Get status
        status = jsonObject.optString("status", DEPARTURE_STATUS.OK.toString());

        // Get status note
        statusNote = jsonObject.optString("statusNote", "");

        // Get transportation
        setTransportation(jsonObject.optString("transportation"));

        // A missing status defaults to "OK", so isOk is true; any other value, such as "CANCELED",
        // makes it false.
        isOk = status.equalsIgnoreCase(DEPARTURE_STATUS.OK.toString());

        // infoMessages keeps its empty default unless journeyInfos is present; each entry is then
        // stored as an INFO message in its string form.
        JSONArray jsonDepartureInfos = jsonObject.optJSONArray("journeyInfos");
        if (jsonDepartureInfos != null) {
            infoMessages = new InfoMessages();
            for (int i = 0; i < jsonDepartureInfos.length(); i++) {
                InfoMessages.InfoMessage im = new InfoMessages.InfoMessage();
                im.setMessage(jsonDepartureInfos.get(i).toString());
                im.setType(InfoMessages.MessageType.INFO);
                infoMessages.addInfoMessage(im);
            }
        }


	}

	/** Returns the time of the departure. */
	public String getTime() {
		// Only the part before any "+", e.g. "12:05" from "12:05+2".
		return time;
	}

	/** Returns the direction of the departure. */
	public String getDirection() {
		return direction;
	}

	/** Returns the tour ID of the departure. */
	public String getTourId() {
		return tourId;
	}

	/** Returns the kind of the tour of the departure. */
	public String getKindOfTour() {
		return kindOfTour;
	}

	/** Returns the position in the tour of the departure. */
	public String getPositionInTour() {
		return positionInTour;
	}

	/** Returns the line ID of the departure. */
	public String getLineId() {
		return lineId;
	}

	/** Returns the line label of the departure. */
	public String getLineLabel() {
		return lineLabel;
	}

	/** Returns the difference time of the departure. */
	public String getDifferenceTime() {
		return differenceTime;
	}

    public String getTransportation() {
        return transportation;
    }

    public void setTransportation(String transportation) {
        this.transportation = transportation;
    }

	/** Returns the delay of the departure. */
	public String getDelay() {
		// Starts with "+", e.g. "+2" from "12:05+2"; empty, never null, when the time held no "+".
		return delay;
	}

    public String getStatusNote() {
        return statusNote;
    }

    public Boolean isOk() {
        return isOk;
    }

    public InfoMessages getInfoMessages() {
        return infoMessages;
    }

	/** Returns the time of the departure in a special formatted form. */
	public String getFormattedDepartureString(Context c) {

		// Get the time
		String departureTime = getTime();

		// Get the kind of tour
		String kindOfTour = getKindOfTour();

		// If the kind of tour is 454AUS
		if (kindOfTour != null && kindOfTour.equals("454AUS")) {

			// differenceTime is parsed only for this kind of tour; non-integer text throws
			// NumberFormatException here.
			int diffTime = Integer.valueOf(getDifferenceTime());

			// If the time to departure is at most 30 minutes 
			if (diffTime <= 30) {

				// If the time to departure is 0
				if (diffTime == 0) {
					departureTime = c.getString(R.string.text_now);
				}
				// If the time to departure is 1 
				else if (diffTime == 1) {
					departureTime = c.getString(R.string.text_in_one_minute_short);
				}
				// If the time to departure is higher than 1
				else {
					// For example, diffTime 5 fills the format resource with 5; negative values
					// also take this branch.
					departureTime = String.format(c.getString(R.string.text_in_x_minutes_short), diffTime);
				}
			}
			// If the time to departure is higher than 30 minutes 
			else {
				
				// Get the delay
				String delay = getDelay();

				// If the delay is 0
				if (delay.equals("+0")) {
					// Only the exact delay "+0" is green; an empty delay or any other value is
					// red.
					departureTime = departureTime + " <font color='green'>" + delay + "</font>";
				}
				// Otherwise
				else {
					departureTime = departureTime + " <font color='red'>" + delay + "</font>";
				}
			}
		}
		// If the kind of tour is not 454AUS
		else {
			
			// Get the delay
			String delay = getDelay();

			// If the delay is 0
			if (delay.equals("+0")) {
				// Same colouring as above: green only for "+0", red otherwise, including an empty
				// delay.
				departureTime = departureTime + " <font color='green'>" + delay + "</font>";
			}
			// Otherwise
			else {
				departureTime = departureTime + " <font color='red'>" + delay + "</font>";
			}
		}

		return departureTime;
	}

    private String transportation;

	private String time = null;

	private String direction;

	private String tourId;

	private String kindOfTour;

	private String positionInTour;

	private String lineId;

	private String lineLabel;

	private String differenceTime;

	private String delay = null;

	private String foreignLine;

	private String newsAvailable;

    private String status;

    private String statusNote;

    /**
     * Default empty container, replaced only when journeyInfos is present.
     */
    private InfoMessages infoMessages = new InfoMessages();

    private Boolean isOk = true;
}
