package de.ixrolor.navigation.types.route;

/**
 * In general this exception signals that something unexpected happend while parsing
 * a route file and the parsing process could not be finished.
 */
public class RouteFileParserException extends RouteException {

	/**
	 * RouteStep throws this when the mode is set after points were added.
	 */
	public RouteFileParserException(String detailMessage) {
		super(detailMessage);
	}

}
