/*
 * Holds one lazily created shared instance, which hands out a single event bus that is created on
 * first request.
 */
package de.tormetra.rnv;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class DIObjectTree  {

	private Bus bus;
	
	private static DIObjectTree instance = null;
	
	public static DIObjectTree getInstance() {
		if (DIObjectTree.instance == null) {
			DIObjectTree.instance = new DIObjectTree();
		}
		return DIObjectTree.instance;
	}
	
	public Bus provideEventBus() {
		if (bus == null) {
			// ThreadEnforcer.MAIN makes the Otto bus require that it is used from the main thread.
			bus = new Bus(ThreadEnforcer.MAIN);
		}

		return bus;
	}
	
}
