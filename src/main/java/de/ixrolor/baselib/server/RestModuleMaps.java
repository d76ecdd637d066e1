/*
 * Maps module adding nothing to RestModule beyond holding its ServerModule.
 */
package de.ixrolor.baselib.server;

import de.ixrolor.baselib.logic.objects.ServerModules;

public class RestModuleMaps extends RestModule implements IRestModuleMaps {
	public RestModuleMaps(ServerModules.ServerModule module) { super(module); }
}
