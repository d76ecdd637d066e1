// Stand-in for the unserved com.evlalio SlidingTray library, written from the callers.
package com.evlalio.util;

/**
 * Side of the tray at which its handle sits.
 */
public enum Side {
	RIGHT
}
