/*
 * Gives the app's build settings their own subtype of the shared BuildSettings contract.
 */
package de.tormetra.rnv;

import de.ixrolor.baselib.logic.BuildSettings;

public interface RNVBuildSettings extends BuildSettings {
}
