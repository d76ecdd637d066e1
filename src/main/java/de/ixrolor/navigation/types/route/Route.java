package de.ixrolor.navigation.types.route;

import de.ixrolor.navigation.types.objects.ReportMap;

import java.util.Date;
import java.util.LinkedList;

/**
 * Holds the ordered steps of a route and its start point.
 */
public class Route {

	/**
	 * The steps linked to this route.
	 */
	private LinkedList<RouteStep> steps = new LinkedList<RouteStep>();

	/**
	 * The date on which this route is valid.
	 */
	private Date date = null;

	/**
	 * The duration and/or distance of this route in human readable format.
	 */
	private String duration = "";

	/**
	 * The ID of this route.
	 */
	private String id = "";

	/**
	 * A count of how often the passenger will change means of
	 * {@link MeansOfTransportation}. A value of 0 indicates that the passenger does 
	 * not need to change the {@link MeansOfTransportation} at all.
	 */
	private int numberOfTransfers = -1;

	/**
	 * The distance of this route in human readable format.
	 */
	private String distance = null;

	/**
	 * The starting point of this route in human readable format.
	 */
	private String startPoint = null;

	/**
	 * An empty map for reports.
	 */
	private ReportMap reports = new ReportMap();

	/**
	 * Adds the given step to this route.
	 * 
	 * @param step The step to be added after the last step.
	 */
	public void appendStep(RouteStep step) {
		// Steps keep insertion order, and duplicates are not rejected.
		steps.add(step);
	}

	/**
	 * Returns the steps of this route.
	 * @return The steps of this route.
	 */
	public LinkedList<RouteStep> getSteps() {
		// Returns the live list, so changes by the caller alter this route.
		return steps;
	}
	
	public String getStartPoint() {
		return startPoint;
	}

	/**
	 * @param startPoint the startPoint to set
	 */
	public void setStartPoint(String startPoint) {
		// MapQuestParser fills this from the street of the first location.
		this.startPoint = startPoint;
	}
	
	/**
	 * 
	 * @return Returns a human readable String
	 */
	public String getDistance() {
		// Starts as null and may still be null here.
		return distance;
	}
	
	
	
}
