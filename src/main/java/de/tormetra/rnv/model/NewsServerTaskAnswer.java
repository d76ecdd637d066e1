package de.tormetra.rnv.model;

import java.util.ArrayList;

/**
 * Result of a news request, posted on the event bus; infoItems stays null until set.
 */
public class NewsServerTaskAnswer {

	private ArrayList<InfoItem> infoItems;

	public ArrayList<InfoItem> getInfoItems() {
		return infoItems;
	}

	public void setInfoItems(ArrayList<InfoItem> infoItems) {
		this.infoItems = infoItems;
	}

}
