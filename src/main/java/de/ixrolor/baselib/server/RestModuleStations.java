/*
 * Stations module adding nothing to RestModule beyond holding its ServerModule.
 */
package de.ixrolor.baselib.server;

import de.ixrolor.baselib.logic.objects.ServerModules;

public class RestModuleStations extends RestModule implements IRestModuleStations {
	public RestModuleStations(ServerModules.ServerModule module) { super(module); }
}
