/*
 * Lists two topic kinds, each with a fixed display description returned by getDescription.
 */
package de.tormetra.rnv;

public enum TopicType {
	NEWS("News"),
	TICKER("Ticker");

	private String description;

	private TopicType(String description) {
		this.description = description;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

}
