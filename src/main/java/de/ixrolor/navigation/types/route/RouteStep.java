package de.ixrolor.navigation.types.route;

import de.ixrolor.navigation.types.objects.MeansOfTransportation;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A simple or complex step of a route like walk or transfer.
 */
public class RouteStep {

	/**
	 * The type of a step: a walk or a journey.
	 */
	public enum StepType {
		/**
		 * Taken from the first mode that is set: Foot gives WALK, any other mode gives JOURNEY.
		 */
		WALK, JOURNEY
	}

	/**
	 * The stepType of this step.
	 */
	private StepType stepType = null;

	/**
	 * The icon name of this step in human readable format.
	 */
	private String icon = "";

	/**
	 * The color of this {@link RouteStep}.
	 */
	private String color = null;

	/**
	 * Set to <code>true</code> if this Step is a feeder.
	 */
	private boolean isFeeder = false;

	/**
	 * This variable represents the humanreadable name of the line. If it has no name like
	 * a walk has, then the var represents the transportation mode.
	 */
	private String line = "";

	/**
	 * The label of this step in a human readable format.
	 */
	private String label = "";

	/**
	 * The direction of this step in a human readable format.
	 */
	private String direction = "";

	/**
	 * The direction to turn for this step.
	 */
	private String turnDirection = "";

	/**
	 * The time and location the step starts.
	 */
	private RouteStop departure = null;

	/**
	 * The time and location the step ends.
	 */
	private RouteStop arrival = null;

	/**
	 * The duration of this step.
	 */
	private Integer duration = null;

	/**
	 * The distance of this step in human readable format.
	 */
	private String distance = null;

	/**
	 * Contains the points needed to display this step on the map.
	 */
	private LinkedList<RouteStepPoint> points = new LinkedList<RouteStepPoint>();

	/**
	 * This map is a variant to store alternative paths.
	 */
	private HashMap<Integer, LinkedList<RouteStepPoint>> alternativePoints = new HashMap<Integer, LinkedList<RouteStepPoint>>();

	/**
	 * Flag that represents that this step uses the default polyline and does not need to use
	 * the {@link #alternativePoints}
	 */
	private boolean isDefaultPolyline = false;

	/**
	 * The {@link MeansOfTransportation} this step uses.
	 */
	private MeansOfTransportation mot = MeansOfTransportation.NotSpecified;

	/**
	 * Whether this Step is a transfer.
	 */
	private boolean transfer = false;

	/**
	 * The instruction of this step in a human readable format.
	 */
	private String instruction;

	/**
	 * The value for the distance of this step in meters.
	 */
	private int distanceValue;

	/**
	 * Uses only departure and arrival, which both branches of equals compare. When arrival is set,
	 * the departure hash is replaced rather than combined.
	 */
	@Override
	public int hashCode() {
		int hashCode = 0;
		if (this.departure != null) {
			hashCode = this.departure.hashCode();
		}
		if (this.arrival != null) {
			hashCode = this.arrival.hashCode() * 17;
		}
		return hashCode;
	}

	/**
	 * Walks are equal if departure and arrival are equal. Journeys also compare
	 * line, label and the times of departure and arrival.
	 */
	@Override
	public boolean equals(Object obj) {
		// A walk compares stops only. A journey also needs equal line and label, and the two
		// updated times (schedule plus delay) must be equal. Departure
		// and arrival must be set, or a NullPointerException follows.
		if (obj instanceof RouteStep) {
			RouteStep step = (RouteStep) obj;
			if (this.isWalk()) {
				if (step.isWalk() && this.departure.equals(step.getDeparture()) && this.arrival.equals(step.getArrival())) {
					return true;
				}
				return false;
			}
			if (!step.isJourney() || !this.line.equals(step.getLine()) || !this.label.equals(step.getLabel()) || !this.departure.equals(step.getDeparture())
					|| this.departure.getTime() != step.getDeparture().getTime() || !this.arrival.equals(step.getArrival())
					|| this.arrival.getTime() != step.getArrival().getTime()) {
				return false;
			}
			return true;
		}
		// For any other type, and for null, Object.equals gives false.
		return super.equals(obj);
	}

	/**
	 * Both isWalk and isJourney are false until a mode has been set.
	 */
	public boolean isWalk() {
		return this.stepType == StepType.WALK;
	}

	/**
	 * Sets the {@link MeansOfTransportation} to be used by this step.
	 * If not set yet, the color of this step is set to the color of the
	 * {@link MeansOfTransportation} and the {@link StepType} of this step is
	 * set to {@link StepType#WALK} if the {@link MeansOfTransportation} is
	 * {@link MeansOfTransportation#Foot} otherwise {@link StepType#JOURNEY}.
	 * If the {@link StepType} of this step was already set it is not changed.
	 * 
	 * @param means of transportation to set
	 * @throws RouteFileParserException if the {@link MeansOfTransportation} is set after
	 * 			adding at least one {@link RouteStepPoint} to this {@link RouteStep}.
	 */
	public void setMeansOfTransportation(MeansOfTransportation means) throws RouteFileParserException {
		if (!this.points.isEmpty()) {
			throw new RouteFileParserException("MeansOfTransportation (mot) can only be set before adding points to a step");
		}
		this.mot = means;
		// A step type or color set earlier is kept; a second call replaces only the mode.
		if (this.stepType == null) {
			this.stepType = (this.mot == MeansOfTransportation.Foot) ? StepType.WALK : StepType.JOURNEY;
		}
		if (this.color == null) {
			this.color = this.mot.getColor();
		}
	}

	public boolean isJourney() {
		return this.stepType == StepType.JOURNEY;
	}

	/**
	 * Returns the human readable name of the line. If it has no name like
	 * a walk has, then the var represents the transportation mode.
	 */
	public String getLine() {
		return this.line;
	}

	/**
	 * The label of this step in a human readable format. If no label is set a
	 * default label is created by combining the readable {@link MeansOfTransportation} with
	 * {@link #getLine()}.
	 */
	public String getLabel() {
		// A null or empty label falls back to the mode name plus line, e.g. "Foot " for a walk
		// with an empty line.
		if (!(this.label == null || this.label.length() == 0)) {
			return this.label;
		}
		return this.mot.toString() + " " + getLine();
	}

	public RouteStop getDeparture() {
		return this.departure;
	}

	public RouteStop getArrival() {
		return this.arrival;
	}

	/**
	 * Sets the duration of this step.
	 */
	public void setDuration(Integer duration) {
		// MapQuestParser passes the maneuver time field here.
		this.duration = duration;
	}

	/**
	 * Returns The distance of this step in human readable format.
	 */
	public String getDistance() {
		return this.distance;
	}

	/**
	 * Sets the distance of this step in human readable format.
	 * 
	 * @param distance The distance to set
	 */
	public void setDistance(String distance) {
		// This is free text; distanceValue holds the same distance as a number in meters.
		this.distance = distance;
	}

	public String getInstruction() {
		return this.instruction;
	}

	/**
	 * @param instruction the instruction to set
	 */
	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	/**
	 * Adds a {@link RouteStepPoint} to the end of this {@link #points} list.
	 * 
	 * @param point The point to add.
	 */
	public void appendPoint(RouteStepPoint point) {
		// The point is claimed first, so a point owned by another step throws
		// IllegalArgumentException and is not added.
		point.setStep(this);
		this.points.add(point);
	}

	/**
	 * Return the points of this step.
	 * 
	 * @return The points of this step.
	 */
	public LinkedList<RouteStepPoint> getPoints() {
		// Returns the live list; adding to it directly skips the setStep call in appendPoint.
		return this.points;
	}

	/**
	 * Returns the first point of this step.
	 * 
	 * @return the first point of this step.
	 */
	public RouteStepPoint getFirstPoint() {
		// Returns null rather than throwing when there are no points.
		return this.points.isEmpty() ? null : this.points.getFirst();
	}

	/**
	 * @return the turnDirection
	 */
	public String getTurnDirection() {
		return turnDirection;
	}

	/**
	 * @param turnDirection the turnDirection to set
	 */
	public void setTurnDirection(String turnDirection) {
		// MapQuestParser stores the numeric turnType here as text.
		this.turnDirection = turnDirection;
	}

	/**
	 * @return the distanceValue
	 */
	public int getDistanceValue() {
		return distanceValue;
	}

	/**
	 * @param distanceValue the distanceValue to set
	 */
	public void setDistanceValue(int distanceValue) {
		this.distanceValue = distanceValue;
	}
	
	

}
