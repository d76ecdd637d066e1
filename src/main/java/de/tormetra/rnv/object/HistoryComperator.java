package de.tormetra.rnv.object;

import java.util.Comparator;

/*
 * Class for sorting a vector filled with IHistoryEntries descending by Date.
 * The newest will be at lowest index.
 */
public class HistoryComperator implements Comparator<IHistoryEntry>{

	public int compare(IHistoryEntry lhs, IHistoryEntry rhs) {
		// Reversed order puts larger timestamps first, e.g. lhs 200 and rhs 100 give -1.
		long diff = rhs.getTimeStamp() - lhs.getTimeStamp();
		if(diff < 0) {
			return -1;
		}
		else if(diff > 0) {
			return 1;
		}
		else {
			return 0;
		}
	}
}
