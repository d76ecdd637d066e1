package de.ixrolor.navigation.types.objects;

/**
 * Each mode carries a six-digit hex color that RouteStep takes as its default color; several modes
 * share one value.
 */
public enum MeansOfTransportation {
	/**
	 * {@link MeansOfTransportation} not specified
	 */
	NotSpecified("00FFFF"),
	/**
	 * Foot
	 */
	Foot("444444"),
	/**
	 * Bike
	 */
	Bike("444444"), 
	/**
	 * Bus
	 */
	Bus("FF0000"),

	/**
	 * S
	 */
	S("00FF00"),
	
	Train("00FF00"),
	
	Tram("0000FF"),
	
	Metro("156A88"),
	
	CableCar("00FFFF"),
	Ferry("00FFFF"),
	Taxi("00FFFF"),
	Car("00FFFF");
	
	private String color;
	
	private MeansOfTransportation(final String color) {
		this.color = color;
	}
	
	public String getColor() {
		return color;
	}
	
	/** Label for the FOOT element of the enum */
	private static String footLabel = "Foot";
	
	@Override
	public String toString() {
		// Only Foot has its own label; every other constant prints its declared name.
		switch (this) {
			case Foot:
				return footLabel;

			default:
				return super.toString();
		}
	}
}
