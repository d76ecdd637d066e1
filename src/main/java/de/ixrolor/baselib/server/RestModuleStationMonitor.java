/*
 * Station monitor module adding nothing to RestModule beyond holding its ServerModule.
 */
package de.ixrolor.baselib.server;

import de.ixrolor.baselib.logic.objects.ServerModules;

public class RestModuleStationMonitor extends RestModule implements IRestModuleStationMonitor {
	public RestModuleStationMonitor(ServerModules.ServerModule module) { super(module); }
}
