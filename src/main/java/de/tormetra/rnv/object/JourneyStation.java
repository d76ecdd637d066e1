package de.tormetra.rnv.object;

/**
 * Class showing the stations of bus/train
 */
public class JourneyStation {

	/** 
	 * Class constructor setting all parameters of the station.
	 * A "+" part of the given time is stored as delay.
	 */
	public JourneyStation(String time, String predictedTime, String name, String id, String direction) {

		// Indicate the position of a "+" sign in the string
		int plusPosition = time.indexOf("+");
		
		// If we have found a "+" sign
		if (plusPosition != -1) {
			
			// The time is up to "+"
			this.time = time.substring(0, plusPosition);
			
			// The delay begins at the "+" sign
			this.delay = time.substring(plusPosition);
		} 
		// Otherwise
		else {
			
			// The time is the full time
			this.time = time;
			
			// The delay is empty
			this.delay = "";
		}	

	
		
		// The part of time before "+" becomes time and the rest from "+" becomes delay, e.g.
		// "8:10+3" gives "8:10" and "+3"; time must not be null.
		this.name = name;
		this.predictedTime = predictedTime;
		this.id = id;
		this.direction = direction;
	}

	/** Returns the time of the station. */
	public String getTime() {
		return time;
	}

	/** Returns the name of the station. */
	public String getName() {
		return name;
	}

	/** Returns the delay of the station. */
	public String getDelay() {

		// Empty string, never null, when the given time held no "+".
		return delay;
	}
	
	/** Returns the id of the station. */
	public String getId() {
		return id;
	}
	
	/** Returns the predicted time for the station. */
	public String getPredictedTime() {
		return predictedTime;
	}
	
	/** Returns the direction for the station. */
	
	public String getDirection() {
		return direction;
	}
	
	private String time;

	private String name;

	private String delay;

	private String predictedTime;
	
	private String id;
	
	private String direction;
}
