package de.ixrolor.navigation.types.route;

/**
 * An Exception thrown to signal an error. All parsing or conversions for
 * routes should throw this kind of {@link Exception} to let the caller know that
 * something went wrong.
 */
public class RouteException extends Exception {

	/**
	 * A checked type, so callers must handle failures in route parsing and conversion.
	 */
	public RouteException(String detailMessage) {
		super(detailMessage);
	}
}
