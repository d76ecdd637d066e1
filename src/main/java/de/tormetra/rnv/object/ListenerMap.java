/*
 * Looks up fragment listeners by an identifier made of a list of strings.
 */
package de.tormetra.rnv.object;

import de.ixrolor.baselib.ui.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListenerMap {

	/**
	 * HashMap keys of type ArrayList compare by their elements in order. Another list with equal
	 * contents therefore finds the entry, but changing a key list after insertion breaks lookups
	 * for it.
	 */
	protected Map<ArrayList<String>, BaseFragment.BaseListener> listenerMap = null;

	public ListenerMap() {
		listenerMap = new HashMap<ArrayList<String>, BaseFragment.BaseListener>();
	}

	/**
	 * Replaces any listener already stored under an equal identifier.
	 */
	public void addListener(ArrayList<String> fragmentIdentifier, BaseFragment.BaseListener from) {
		listenerMap.put(fragmentIdentifier, from);
	}

	/**
	 * Returns null when no listener is stored under this identifier.
	 */
	public BaseFragment.BaseListener getListener(ArrayList<String> fragmentIdentifier) {
		return listenerMap.get(fragmentIdentifier);
	}

}
