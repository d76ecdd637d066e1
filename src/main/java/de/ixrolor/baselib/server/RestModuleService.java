/*
 * Service module adding nothing to RestModule beyond holding its ServerModule.
 */
package de.ixrolor.baselib.server;

import de.ixrolor.baselib.logic.objects.ServerModules;

public class RestModuleService extends RestModule implements IRestModuleService {
	public RestModuleService(ServerModules.ServerModule module) { super(module); }
}
