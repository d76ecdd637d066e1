/*
 * Turns a route JSON response into a Route made of walking RouteSteps. routeOK checks the response
 * status. getRouteFromJSON then takes the first location's street as the start point and makes one
 * step from each maneuver of the first leg, with its distance, time, narrative and turn type. Each
 * step's map points are cut from the flat shapePoints array using maneuverIndexes.
 */
package de.ixrolor.navigation.types.route;

import de.ixrolor.navigation.types.objects.MeansOfTransportation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapQuestParser {

	public MapQuestParser() {
	}

	/**
	 * Returns true only when info.statuscode is 0. If the info object or the status code is
	 * missing, the exception is printed and false is returned.
	 */
	public static Boolean routeOK(JSONObject data) {
		try {
			JSONObject info = data.getJSONObject("info");
			int statusCode = info.getInt("statuscode");
			return statusCode == 0;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static Route getRouteFromJSON(JSONObject data) throws JSONException {

		Route smRoute = new Route();

		JSONObject route = data.getJSONObject("route");

		JSONObject shape = route.getJSONObject("shape");

		JSONArray maneuverIndexes = shape.getJSONArray("maneuverIndexes");

		JSONArray shapePoints = shape.getJSONArray("shapePoints");

		JSONArray locations = route.getJSONArray("locations");
		JSONObject firstLocation = locations.getJSONObject(0);
		smRoute.setStartPoint(firstLocation.getString("street"));

		JSONArray legs = route.getJSONArray("legs");
		JSONObject leg = legs.getJSONObject(0);
		JSONArray maneuvers = leg.getJSONArray("maneuvers");

		for (int i = 0; i < maneuvers.length(); i++) {
			JSONObject tmpObject = maneuvers.getJSONObject(i);

			RouteStep step = new RouteStep();

			// The distance is multiplied by 1000 and truncated, so 0.2567 becomes 256. It is
			// stored both as the text "256 m" and as the number 256.
			int d = (int) (tmpObject.getDouble("distance") * 1000);
			step.setDistance(String.valueOf(d) + " m");
			step.setDistanceValue(d);

			step.setDuration(tmpObject.getInt("time"));

			step.setInstruction(tmpObject.getString("narrative"));

			step.setTurnDirection(String.valueOf(tmpObject.getInt("turnType")));

			// The step is new and holds no points yet, so setting Foot cannot throw here. It makes
			// every parsed step a walk.
			try {
				step.setMeansOfTransportation(MeansOfTransportation.Foot);
			} catch (RouteFileParserException e) {
				e.printStackTrace();
			}
			
			// shapePoints is a flat list of latitude/longitude pairs
			int startIndex = maneuverIndexes.getInt(i) * 2;
			int endIndex;
			
			// For example, with maneuverIndexes [0, 3, 5], step 0 takes pairs 0 to 2 (array
			// indexes 0 to 4) and step 1 takes pairs 3 and 4. The last step takes pairs 4 and 5:
			// its own point and the one before it.
			if (i == maneuvers.length() - 1) {
				endIndex = startIndex;
				startIndex -= 2;
			} else {
				endIndex = (maneuverIndexes.getInt(i + 1) - 1) * 2;
			}
			
			for (int counter = startIndex; counter <= endIndex; counter+=2) {
				double latitude = shapePoints.getDouble(counter);
				double longitude = shapePoints.getDouble(counter + 1);
				
				RouteStepPoint point = new RouteStepPoint(latitude, longitude);
				step.appendPoint(point);
			}
			
			// a step needs at least two points, so a single point is repeated
			if (step.getPoints().size() == 1) {
				// The same point object is added twice, which setStep accepts because the point
				// already belongs to this step.
				step.appendPoint(step.getPoints().get(0));
			}
			
			smRoute.appendStep(step);
			
		}

		return smRoute;
	}
}
